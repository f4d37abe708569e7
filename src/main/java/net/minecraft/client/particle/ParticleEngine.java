/*
 * Keeps the client's live particles in groups keyed by render type, ticks them and their
 * entity-tracking emitters, and hands the groups to the renderer in a fixed order. New particles
 * are made by registered providers, filtered by several config checks, counted against optional
 * per-limit caps, and staged in a queue that tick() drains into groups created on demand. Group
 * ticking can run on the common fork-join pool for large groups, with per-particle fallback to the
 * calling thread when a particle class fails off-thread. Call setLevel or clearParticles when the
 * world changes, so groups, the staging queue, emitters and limit counts are reset together.
 */
package net.minecraft.client.particle;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Queues;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import me.flashyreese.mods.sodiumextra.client.SodiumExtraClientMod;
import me.fzzyhmstrs.particle_core.PcConfig;
import me.fzzyhmstrs.particle_core.SynchronizedIdentityHashMap;
import me.fzzyhmstrs.particle_core.interfaces.CachedLightProvider;
import me.fzzyhmstrs.particle_core.interfaces.FrustumBlacklisted;
import me.fzzyhmstrs.particle_core.interfaces.FrustumProvider;
import me.fzzyhmstrs.particle_core.interfaces.ParticleCreator;
import me.fzzyhmstrs.particle_core.interfaces.TickResult;
import me.fzzyhmstrs.particle_core.mixins.ParticleGroupAccessor;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.impl.client.particle.ParticleGroupRegistryImpl;
import net.fabricmc.fabric.mixin.client.particle.ParticleEngineAccessor;
import net.minecraft.ReportedException;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.ParticlesRenderState;
import net.minecraft.core.particles.ParticleLimit;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.util.profiling.Profiler;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Debug;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;

@Debug(export = true)
@Environment(EnvType.CLIENT)
public class ParticleEngine implements ParticleEngineAccessor, CachedLightProvider, ParticleCreator, FrustumProvider {
	/**
	 * Order in which extract walks the groups. The static block swaps this for a mutable
	 * ArrayList, so render types can be appended; a group whose type is not listed is still ticked
	 * but is never extracted.
	 */
	@Final
	private static List<ParticleRenderType> RENDER_ORDER = List.of(ParticleRenderType.SINGLE_QUADS, ParticleRenderType.ITEM_PICKUP, ParticleRenderType.ELDER_GUARDIANS);
	protected ClientLevel level;
	/**
	 * Built by the constructor as a synchronized identity map. Groups are only created in tick(),
	 * when a queued particle first needs its type.
	 */
	@Final
	private final Map<ParticleRenderType, ParticleGroup<?>> particles;
	/**
	 * Emitters are ticked once per tick and dropped once isAlive() turns false.
	 */
	private final Queue<TrackingEmitter> trackingEmitters;
	/**
	 * Staging queue: add() appends under the static lock, and tick() empties it after the groups
	 * have ticked.
	 */
	private final Queue<Particle> particlesToAdd;
	/**
	 * Live count per ParticleLimit. It is raised when add() queues a limited particle and lowered
	 * when a group rejects it or a dead one is removed; an unseen key reads as 0.
	 */
	private final Object2IntOpenHashMap<ParticleLimit> trackedParticleCounts;
	public final ParticleResources resourceManager;
	private final RandomSource random;
	/**
	 * Per-tick light cache: tick() swaps in a fresh map each time, so entries live for one tick.
	 * The volatile field lets other threads see the new map.
	 */
	@Unique
	@MixinMerged( mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineCachedLightMixin", priority = 1000, sessionId = "ffbc9ddd-597c-4817-81b3-56eb2832cd7a" )
	private volatile ConcurrentHashMap cachedLightMap = new ConcurrentHashMap( 64, 0.75f );
	/**
	 * Static, so one frustum is shared by every engine instance.
	 */
	@Unique
	@MixinMerged( mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineFrustumMixin", priority = 1000, sessionId = "ffbc9ddd-597c-4817-81b3-56eb2832cd7a" )
	private static Frustum cachedFrustum;
	/**
	 * Particle types carrying this tag are refused in createParticle.
	 */
	@Unique
	@MixinMerged( mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineTypeMixin", priority = 1000, sessionId = "ffbc9ddd-597c-4817-81b3-56eb2832cd7a" )
	private final TagKey tag = TagKey.create( Registries.PARTICLE_TYPE, Identifier.fromNamespaceAndPath( "particle_core", "excluded_particles" ) );

	public ParticleEngine( final ClientLevel clientLevel, final ParticleResources resources ) {
		// The synchronized map matters because async ticking locks on this map while the groups
		// are ticked.
		particles = wrapOperation$dhe000$particle_core$setupSynchronizedParticleMap();
		trackingEmitters = Queues.<TrackingEmitter>newArrayDeque();
		particlesToAdd = Queues.<Particle>newArrayDeque();
		trackedParticleCounts = new Object2IntOpenHashMap<ParticleLimit>();
		random = RandomSource.create();
		level = clientLevel;
		resourceManager = resources;
	}

	public void createTrackingEmitter( final Entity entity, final ParticleOptions parameters ) {
		trackingEmitters.add( new TrackingEmitter( level, entity, parameters ) );
	}

	public void createTrackingEmitter( final Entity entity, final ParticleOptions parameters, final int lifespan ) {
		trackingEmitters.add( new TrackingEmitter( level, entity, parameters, lifespan ) );
	}

	/**
	 * Runs the config exclusion checks first, then the per-type enabled check; either can end the
	 * call with null. Otherwise it makes the particle, queues it via add(), and passes the result
	 * to the blacklist hook in a non-cancellable callback.
	 */
	@Nullable
	public Particle createParticle( final ParticleOptions parameters, final double x, final double y, final double z, final double velocityX, final double velocityY, final double velocityZ ) {
		CallbackInfoReturnable< Particle > cir = new CallbackInfoReturnable< Particle >( "createParticle", true );
		this.handler$dhi000$particle_core$excludeAndChanceParticles( parameters, x, y, z, velocityX, velocityY, velocityZ, cir );
		
		// setReturnValue on a cancellable callback also cancels it, so any failed exclusion check
		// lands here and returns null.
		if ( cir.isCancelled() ){ return cir.getReturnValue(); }
		CallbackInfoReturnable< Particle > ci = new CallbackInfoReturnable< Particle >( "createParticle", true );
		// Sodium Extra compatibility
		handler$eaa000$sodium_extra$addParticle( parameters, x, y, z, velocityX, velocityY, velocityZ, ci );
		if ( ci.isCancelled() ){ return ci.getReturnValue(); }
		Particle particle = this.makeParticle( parameters, x, y, z, velocityX, velocityY, velocityZ );
		
		if ( particle != null ) {
			// add() may drop the particle when its limit is full, yet it is still returned to the
			// caller.
			this.add( particle );
			ci = new CallbackInfoReturnable< Particle >( "createParticle", false, particle );
			this.handler$dhg000$particle_core$setupBlacklistForParticle( parameters, x, y, z, velocityX, velocityY, velocityZ, ci );
			return particle;
		} else {
			ci = new CallbackInfoReturnable< Particle >( "createParticle", false, null );
			this.handler$dhg000$particle_core$setupBlacklistForParticle( parameters, x, y, z, velocityX, velocityY, velocityZ, ci );
			return null;
		}
	}

	@Nullable
	private <T extends ParticleOptions> Particle makeParticle( final T parameters, final double x, final double y, final double z, final double velocityX, final double velocityY, final double velocityZ ) {
		// Providers are looked up by the type's numeric registry id; a type without a provider
		// yields null, not an exception.
		ParticleProvider<T> particleProvider = (ParticleProvider<T>)(this.resourceManager.getProviders().get( BuiltInRegistries.PARTICLE_TYPE.getId( parameters.getType() ) ));
		return particleProvider == null ? null : particleProvider.createParticle( parameters, this.level, x, y, z, velocityX, velocityY, velocityZ, this.random );
	}

	/**
	 * A limited particle is queued only while its count is below the cap, and the count rises at
	 * queue time. Example: cap 2, count 2 means the particle is silently dropped.
	 */
	public void add( final Particle particle ) {
		Optional<ParticleLimit> particleLimit = particle.getParticleLimit();
		if ( particleLimit.isPresent() ) {
			if ( hasSpaceInParticleLimit( particleLimit.get() ) ) {
				wrapOperation$dhe000$particle_core$synchronizeParticleAdds( particlesToAdd, particle );
				updateCount( particleLimit.get(), 1 );
			}
		} else {
			wrapOperation$dhe000$particle_core$synchronizeParticleAdds( particlesToAdd, particle );
		}
	}

	/**
	 * Order per tick: clear the light cache, tick existing groups, tick emitters, then move queued
	 * particles into groups. Particles queued during this tick are first ticked on the next one.
	 */
	public void tick() {
		this.handler$dhf000$particle_core$clearCache( null );
		wrapOperation$dhe000$particle_core$asyncParticleTicking( particles, (BiConsumer<ParticleRenderType, ParticleGroup>)( type, group ) -> {
			final ProfilerFiller profilerFiller = Profiler.get();
			profilerFiller.push( type.name() );
			group.tickParticles();
			profilerFiller.pop();
		} );
		if ( !trackingEmitters.isEmpty() ) {
			// Dead emitters are gathered first and removed after the loop, so the queue is not
			// changed while it is iterated.
			final List<TrackingEmitter> list = Lists.<TrackingEmitter>newArrayList();
			for ( final TrackingEmitter trackingEmitter : trackingEmitters ) {
				trackingEmitter.tick();
				if ( !trackingEmitter.isAlive() ) {
					list.add( trackingEmitter );
				}
			}
			trackingEmitters.removeAll( list );
		}
		if ( !particlesToAdd.isEmpty() ) {
			Particle particle;
			while ( ( particle = particlesToAdd.poll() ) != null ) {
				// If the group refuses the particle, the count raised in add() is rolled back.
				if ( !(particles.computeIfAbsent( particle.getGroup(), this::createParticleGroup )).add( particle ) ) {
					particle.getParticleLimit().ifPresent( limit -> updateCount( limit, -1 ) );
				}
			}
		}
	}

	/**
	 * Three built-in types get their own group class. Other types ask the registry factory hook,
	 * and fall back to a quad group when no factory is registered.
	 */
	private ParticleGroup<?> createParticleGroup( final ParticleRenderType type ) {
		if ( type == ParticleRenderType.ITEM_PICKUP ) {
			return new ItemPickupParticleGroup( this );
		}
		if ( type == ParticleRenderType.ELDER_GUARDIANS ) {
			return new ElderGuardianParticleGroup( this );
		}
		if ( type == ParticleRenderType.NO_RENDER ) {
			return new NoRenderParticleGroup( this );
		}
		
		CallbackInfoReturnable< ParticleGroup<?> > cir = new CallbackInfoReturnable< ParticleGroup<?> >( "createParticleGroup", true );
		this.handler$bak000$fabric_particles_v1$createParticleGroup( type, cir );
		
		if ( cir.isCancelled() ){ return cir.getReturnValue(); }
		return new QuadParticleGroup( this, type );
	}

	/**
	 * addTo adds the delta to the current value, starting from 0 for a new key.
	 */
	protected void updateCount( final ParticleLimit particleLimit, final int change ) {
		trackedParticleCounts.addTo( particleLimit, change );
	}

	/**
	 * Returns at once when no group exists at all. Otherwise it sets up view distance and extracts
	 * every non-empty group in RENDER_ORDER order.
	 */
	public void extract( final ParticlesRenderState particlesRenderState, final Frustum frustum, final Camera camera, final float partialTickTime ) {
		CallbackInfo info = new CallbackInfo( "extract", true );
		this.handler$zzk000$badoptimizations$onRender( info );
		if ( info.isCancelled() ) {
			return;
		}
		this.handler$dhh000$particle_core$setupViewDistance( particlesRenderState, frustum, camera, partialTickTime, null );
		for ( final ParticleRenderType particleType : RENDER_ORDER ) {
			final ParticleGroup<?> particleGroup = this.particles.get( particleType );
			if ( particleGroup != null && !particleGroup.isEmpty() ) {
				particlesRenderState.add( particleGroup.extractRenderState( frustum, camera, partialTickTime ) );
			}
		}
	}

	public void setLevel( @Nullable final ClientLevel level ) {
		this.level = level;
		// Clearing here also resets the limit counts, so caps start fresh in the new level.
		clearParticles();
		trackingEmitters.clear();
	}

	/**
	 * Builds text such as "<shorthand> 3 <shorthand> 5 T 8" for groups of 3 and 5 particles.
	 * Groups follow the map's iteration order, and empty groups are still listed.
	 */
	public String countParticles() {
		StringBuilder builder = new StringBuilder();
		int total = 0;
		for ( Map.Entry< ParticleRenderType, ParticleGroup<?> > g: particles.entrySet() ) {
			builder.append( g.getKey().shorthand() ).append( " " );
			int size = g.getValue().size();
			builder.append( size ).append( " " );
			total += size;
		}
		builder.append( "T " ).append( total );
		
		return builder.toString();
	}

	private boolean hasSpaceInParticleLimit( final ParticleLimit particleLimit ) {
		// Strict less-than, so a limit of 0 never admits a particle.
		return trackedParticleCounts.getInt( particleLimit ) < particleLimit.limit();
	}

	public void clearParticles() {
		particles.clear();
		particlesToAdd.clear();
		trackingEmitters.clear();
		trackedParticleCounts.clear();
	}

	public RandomSource getRandom() {
		return random;
	}

	@MixinMerged( mixin = "net.fabricmc.fabric.mixin.client.particle.ParticleEngineMixin", priority = 1000, sessionId = "ffbc9ddd-597c-4817-81b3-56eb2832cd7a" )
	private void handler$bak000$fabric_particles_v1$createParticleGroup( ParticleRenderType particleRenderType, CallbackInfoReturnable< ParticleGroup<?> > cir ) {
		Function factory = ParticleGroupRegistryImpl.INSTANCE.getFactory( particleRenderType );
		if ( factory != null ) cir.setReturnValue( (ParticleGroup<?>)factory.apply(this) );
	}

	/** @see CachedLightProvider */
	@Override
	@MixinMerged( mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineCachedLightMixin", priority = 1000, sessionId = "ffbc9ddd-597c-4817-81b3-56eb2832cd7a" )
	public ConcurrentHashMap particle_core_getCache() {
		return this.cachedLightMap;
	}

	/** @see CachedLightProvider */
	@MixinMerged( mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineCachedLightMixin", priority = 1000, sessionId = "ffbc9ddd-597c-4817-81b3-56eb2832cd7a" )
	private void handler$dhf000$particle_core$clearCache( CallbackInfo ci ) {
		int size = this.cachedLightMap.size();
		this.cachedLightMap = new ConcurrentHashMap( size, 0.75f );
	}

	/** @see ParticleCreator */
	@MixinMerged( mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineCreatorMixin", priority = 1000, sessionId = "ffbc9ddd-597c-4817-81b3-56eb2832cd7a" )
	public Particle particle_core_createSafe( final ParticleOptions parameters, final double x, final double y, final double z, final double velocityX, final double velocityY, final double velocityZ ) {
		return particle_core_makeParticle( parameters, x, y, z, velocityX, velocityY, velocityZ );
	}

	/** @see FrustumProvider */
	@Override
	@MixinMerged( mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineFrustumMixin", priority = 1000, sessionId = "ffbc9ddd-597c-4817-81b3-56eb2832cd7a" )
	public void particle_core_setFrustum( Frustum frustum ) {
		// Writes the static field, so the value is seen by all instances.
		cachedFrustum = frustum;
	}

	/** @see FrustumProvider */
	@Override
	@MixinMerged( mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineFrustumMixin", priority = 1000, sessionId = "ffbc9ddd-597c-4817-81b3-56eb2832cd7a" )
	public Frustum particle_core_getFrustum() {
		return cachedFrustum;
	}

	/** @see FrustumProvider */
	@MixinMerged( mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineFrustumMixin", priority = 1000, sessionId = "ffbc9ddd-597c-4817-81b3-56eb2832cd7a" )
	private void handler$dhg000$particle_core$setupBlacklistForParticle( final ParticleOptions parameters, final double x, final double y, final double z, final double velocityX, final double velocityY, final double velocityZ, final CallbackInfoReturnable< Particle > cir ) {
		Particle p = cir.getReturnValue();
		if ( p != null && PcConfig.INSTANCE.getImpl().shouldBlacklistParticle( parameters.getType() ) ) {
			((FrustumBlacklisted)p).particle_core_setBlacklisted();
		}
	}

	@MixinMerged( mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineTypeMixin", priority = 1000, sessionId = "ffbc9ddd-597c-4817-81b3-56eb2832cd7a" )
	private void handler$dhi000$particle_core$excludeAndChanceParticles( final ParticleOptions parameters, final double x, final double y, final double z, final double velocityX, final double velocityY, final double velocityZ, final CallbackInfoReturnable< Particle > cir ) {
		if ( PcConfig.INSTANCE.getImpl().getDisableParticles().get() ) cir.setReturnValue( null );
		if ( BuiltInRegistries.PARTICLE_TYPE.wrapAsHolder( parameters.getType() ).is( this.tag ) ) cir.setReturnValue( null );
		if ( !PcConfig.INSTANCE.getImpl().shouldSpawnParticle( parameters.getType() ) ) cir.setReturnValue( null );
	}

	@MixinMerged( mixin = "me.flashyreese.mods.sodiumextra.mixin.particle.MixinParticleEngine", priority = 1000, sessionId = "ffbc9ddd-597c-4817-81b3-56eb2832cd7a" )
	public void handler$eaa000$sodium_extra$addParticle( ParticleOptions particleOptions, double x, double y, double z, double velocityX, double velocityY, double velocityZ, CallbackInfoReturnable< Particle > cir ) {
		Identifier particleTypeId = BuiltInRegistries.PARTICLE_TYPE.getKey( particleOptions.getType() );
		if ( !SodiumExtraClientMod.options().particleSettings.isParticleEnabled( particleTypeId ) ) {
			cir.setReturnValue( null );
		}
	}

	@MixinMerged( mixin = "me.thosea.badoptimizations.mixin.MixinParticleManager", priority = 1200, sessionId = "ffbc9ddd-597c-4817-81b3-56eb2832cd7a" )
	private void handler$zzk000$badoptimizations$onRender( CallbackInfo ci ) {
		if ( this.particles.isEmpty() ) {
			ci.cancel();
		}
	}

	@MixinMerged( mixin = "net.fabricmc.fabric.mixin.client.particle.ParticleEngineMixin", priority = 1000, sessionId = "ffbc9ddd-597c-4817-81b3-56eb2832cd7a" )
	private static void handler$bak000$fabric_particles_v1$classInit( CallbackInfo ci ) {

		// Replaces the immutable List.of result with a copy that can be appended to.
		ParticleEngine.RENDER_ORDER = new ArrayList<>( ParticleEngine.RENDER_ORDER );
	}

	/**
	 * Static, so one lock is shared by every engine instance; it guards only appends to the
	 * staging queue.
	 */
	@Unique
	@MixinMerged( mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineAsyncMixin", priority = 100000, sessionId = "ffbc9ddd-597c-4817-81b3-56eb2832cd7a" )
	private static final Object lock = new Object();
	/**
	 * Particle classes seen failing off the main thread. Later async ticks skip them and leave
	 * them to finalizeParticles on the calling thread.
	 */
	@Unique
	@MixinMerged( mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineAsyncMixin", priority = 100000, sessionId = "ffbc9ddd-597c-4817-81b3-56eb2832cd7a" )
	private static final Set unsafeParticles = ConcurrentHashMap.newKeySet();

	// Makes RENDER_ORDER mutable so further render types can be registered
	static {
		handler$bak000$fabric_particles_v1$classInit( null );
	}

	@MixinMerged( mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineAsyncMixin", priority = 100000, sessionId = "ffbc9ddd-597c-4817-81b3-56eb2832cd7a" )
	private IdentityHashMap wrapOperation$dhe000$particle_core$setupSynchronizedParticleMap() {
		return new SynchronizedIdentityHashMap( Maps.newIdentityHashMap() );
	}

	@MixinMerged( mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineAsyncMixin", priority = 100000, sessionId = "ffbc9ddd-597c-4817-81b3-56eb2832cd7a" )
	private boolean wrapOperation$dhe000$particle_core$synchronizeParticleAdds( Queue instance, Object e ) {
		synchronized (lock) {
			return instance.add( e );
		}
	}

	@MixinMerged( mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineAsyncMixin", priority = 100000, sessionId = "ffbc9ddd-597c-4817-81b3-56eb2832cd7a" )
	private void wrapOperation$dhe000$particle_core$asyncParticleTicking( Map instance, BiConsumer v ) {
		if ( !((PcConfig.INSTANCE.getImpl().getAsynchronousTicking().get())) ) {
			instance.forEach( v );
			return;
		} else {
			try {
				Set entries = particles.entrySet();
				// The map lock is held for the whole tick, including the wait on futures, so other
				// synchronized map use blocks until ticking ends.
				synchronized (particles) {
					List futures = new ArrayList( entries.size() );
					float threshold = PcConfig.INSTANCE.getImpl().getMaxParticlesPerSheet().get() * 0.35f;
					for ( Object o : entries ) {
						Map.Entry entry = (Map.Entry)o;
						Profiler.get().push( ((ParticleRenderType)entry.getKey()).toString() );
						// Only non-empty groups strictly above the threshold are submitted; the
						// second loop takes the exact complement.
						if ( !((( ParticleGroup)entry.getValue()).isEmpty()) && threshold < ((ParticleGroup)entry.getValue()).size() ) {
							futures.add( CompletableFuture.supplyAsync( () -> asyncTickParticles( (ParticleGroup)entry.getValue() ) ) );
						}
					}
					for ( Object o : entries ) {
						Map.Entry entry = (Map.Entry)o;
						if ( ((( ParticleGroup)entry.getValue()).isEmpty()) || threshold >= ((ParticleGroup)entry.getValue()).size() ) {
							syncTickParticles( (ParticleGroup)entry.getValue() );
							Profiler.get().pop();
						}
					}
					// Every future must finish before finalizing, so requeue and removal run on
					// the calling thread and not inside pool tasks.
					CompletableFuture.allOf( (CompletableFuture[])futures.toArray( new CompletableFuture[0] ) ).join();
					for ( Object future : futures ) {
						CompletableFuture< TickResult.Results > f = (CompletableFuture)future;
						finalizeParticles( f.join() );
						Profiler.get().pop();
					}
				}
				return;
			} catch ( Exception e ) {
				PcConfig.INSTANCE.getLogger().error( "Asynchronous particle ticking may have encountered a concurrency problem; disabling", e );
				PcConfig.INSTANCE.getImpl().getAsynchronousTicking().validateAndSet( false );
			}
		}
	}

	@Unique
	@MixinMerged( mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineAsyncMixin", priority = 100000, sessionId = "ffbc9ddd-597c-4817-81b3-56eb2832cd7a" )
	private void syncTickParticles( ParticleGroup particles ) {
		// The group's own tick, used for small groups on the calling thread.
		particles.tickParticles();
	}

	@Unique
	@MixinMerged( mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineAsyncMixin", priority = 100000, sessionId = "ffbc9ddd-597c-4817-81b3-56eb2832cd7a" )
	private TickResult.Results asyncTickParticles( ParticleGroup particleCollection ) {
		Consumer tick = (Consumer<Particle>)((ParticleGroupAccessor)particleCollection)::callTickParticle;
		List results = (List)((ParticleGroupAccessor)particleCollection).getParticles().parallelStream().map( p -> tickParticleSafe( tick, p ) ).toList();
		return new TickResult.Results( results, particleCollection );
	}

	@Unique
	@MixinMerged( mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineAsyncMixin", priority = 100000, sessionId = "ffbc9ddd-597c-4817-81b3-56eb2832cd7a" )
	private TickResult tickParticleSafe( Consumer tick, Particle particle ) {
		try {
			if ( unsafeParticles.contains( particle.getClass() ) ) {
				return new TickResult( true, particle );
			}
			tick.accept( particle );
		} catch ( ReportedException e ) {
			if ( e.getCause() != null ) {
				String msg = e.getCause().getMessage();
				if ( msg != null && (Objects.equals( msg, "Accessing LegacyRandomSource from multiple threads" ) || (msg.contains( "ThreadLocalRandom accessed from a different thread" ))) ) {
					unsafeParticles.add( particle.getClass() );
					return new TickResult( true, particle );
				}
				if ( checkStackTrace( e.getCause() ) ) {
					unsafeParticles.add( particle.getClass() );
					return new TickResult( true, particle );
				}
			}
			throw e;
		}
		return new TickResult( false, particle );
	}

	@Unique
	@MixinMerged( mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineAsyncMixin", priority = 100000, sessionId = "ffbc9ddd-597c-4817-81b3-56eb2832cd7a" )
	private boolean checkStackTrace( Throwable e ) {
		StackTraceElement[] elements = e.getStackTrace();
		if ( elements.length == 0 ) {
			return false;
		}
		String clazz = elements[0].getClassName();
		return clazz.contains( "ThreadingDetector" ) || clazz.contains( "CheckedThreadLocalRandom" );
	}

	@Unique
	@MixinMerged( mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineAsyncMixin", priority = 100000, sessionId = "ffbc9ddd-597c-4817-81b3-56eb2832cd7a" )
	private void finalizeParticles( TickResult.Results result ) {
		int i = 0;
		for ( TickResult tr : result.results() ) {
			if ( tr.failure() ) {
				++i;
				((ParticleGroupAccessor)result.originalCollection()).callTickParticle( tr.particle() );
			}
		}
		if ( i > 2 * ((ParticleGroupAccessor)result.originalCollection()).getParticles().size() / 3 ) {
			PcConfig.INSTANCE.getLogger().error( "Asynchronous particle ticking encountered issues with over 2/3 of particles; disabling" );
			PcConfig.INSTANCE.getImpl().getAsynchronousTicking().validateAndSet( false );
		}
		Iterator iterator = ((ParticleGroupAccessor)result.originalCollection()).getParticles().iterator();
		while ( iterator.hasNext() ) {
			Particle particle = (Particle)iterator.next();
			if ( !(particle.isAlive()) ) {
				particle.getParticleLimit().ifPresent( limit -> updateCount( limit, -1 ) );
				iterator.remove();
			}
		}
	}

	@MixinMerged( mixin = "me.fzzyhmstrs.particle_core.mixins.ParticleEngineRenderDistanceMixin", priority = 100000, sessionId = "ffbc9ddd-597c-4817-81b3-56eb2832cd7a" )
	private void handler$dhh000$particle_core$setupViewDistance( ParticlesRenderState batch, Frustum frustum, Camera camera, float tickProgress, CallbackInfo ci ) {
		// Runs before each extract, so view distance follows the current config.
		PcConfig.INSTANCE.getImpl().setupParticleViewDistance();
	}

	@Accessor(value="RENDER_ORDER")
	@MixinMerged(mixin="net.fabricmc.fabric.mixin.client.particle.ParticleEngineAccessor", priority=1000, sessionId="ffbc9ddd-597c-4817-81b3-56eb2832cd7a")
	public static List getParticleRenderTypes$fabric_particles_v1_$md$32cd7a$0() {
		// After static init this is the mutable copy, so callers can append render types.
		return RENDER_ORDER;
	}

	@MixinMerged(mixin="me.fzzyhmstrs.particle_core.mixins.ParticleEngineCreatorMixin", priority=1000, sessionId="ffbc9ddd-597c-4817-81b3-56eb2832cd7a")
	@Invoker(value="makeParticle")
	public Particle particle_core_makeParticle(ParticleOptions options, double x, double y, double z, double velocityX, double velocityY, double velocityZ) {
		// Exposes the private makeParticle for particle_core_createSafe and other callers outside
		// this class.
		return makeParticle(options, x, y, z, velocityX, velocityY, velocityZ);
	}
}
