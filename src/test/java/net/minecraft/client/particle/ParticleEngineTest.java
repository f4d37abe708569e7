/*
 * JUnit tests of the particle engine's particle_core behaviour. They cover refused spawns, limits,
 * asynchronous ticking and its fallback, emitters, extraction order, view distance, the light
 * cache and the shared frustum. JUnit builds a new instance per test, so each test gets a fresh
 * engine from ParticleExample.createEngine(). The config, the registries and the Sodium Extra
 * settings are process-wide singletons, so every test must put back what it changes. Results are
 * mostly read from countParticles() strings, where "SQ 1 T 1" means one SINGLE_QUADS particle and
 * one in total, and "T 0" means no group exists yet.
 */
package net.minecraft.client.particle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import example.ParticleExample;
import me.flashyreese.mods.sodiumextra.client.SodiumExtraClientMod;
import me.fzzyhmstrs.particle_core.PcConfig;
import me.fzzyhmstrs.particle_core.PcConfigImpl;
import net.fabricmc.fabric.impl.client.particle.ParticleGroupRegistryImpl;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.ParticlesRenderState;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ParticleEngineTest {
	private static final PcConfigImpl CONFIG = PcConfig.INSTANCE.getImpl();
	/**
	 * Registered with NoRenderParticleGroup, whose extraction is always an empty list.
	 */
	private static final ParticleRenderType HIDDEN = new ParticleRenderType( "HIDDEN", "HI" );
	private static final ParticleType EXCLUDED = ParticleExample.register( "excluded" );
	/**
	 * createEngine() registers no provider for this type, so spawning it gives null unless a test
	 * registers one.
	 */
	private static final ParticleType UNPROVIDED = ParticleExample.register( "unprovided" );
	private final ParticleEngine engine = ParticleExample.createEngine();

	static {
		ParticleGroupRegistryImpl.INSTANCE.register( HIDDEN, NoRenderParticleGroup::new );
		// Binding EXCLUDED into the particle_core:excluded_particles tag makes the engine refuse
		// it, even once it has a provider.
		BuiltInRegistries.PARTICLE_TYPE.bind( TagKey.create( Registries.PARTICLE_TYPE, Identifier.fromNamespaceAndPath( "particle_core", "excluded_particles" ) ), EXCLUDED );
	}

	/** Ticks on whatever thread runs it, recording that thread; with an error message, it throws that off the game thread. */
	private static class ThreadParticle extends Particle {
		/**
		 * Captured when the particle is built, which is on the test thread.
		 */
		private final Thread gameThread = Thread.currentThread();
		private final String offThreadError;
		/**
		 * A concurrent set, because asynchronous ticks add to it from worker threads.
		 */
		final Set<Thread> tickedOn = ConcurrentHashMap.newKeySet();

		ThreadParticle( final String offThreadError ) {
			super( ParticleRenderType.SINGLE_QUADS, 100 );
			this.offThreadError = offThreadError;
		}

		@Override
		public void tick() {
			if ( offThreadError != null && Thread.currentThread() != gameThread ) {
				throw new IllegalStateException( offThreadError );
			}
			tickedOn.add( Thread.currentThread() );
			super.tick();
		}
	}

	/**
	 * Only these three settings are reset here. Disabling, chances, the blacklist and the Sodium
	 * Extra switch are restored inside the test that sets them.
	 */
	@AfterEach
	void resetConfig() {
		CONFIG.getAsynchronousTicking().validateAndSet( true );
		CONFIG.getMaxParticlesPerSheet().validateAndSet( 16384 );
		CONFIG.getParticleViewDistance().validateAndSet( 64 );
	}

	private Particle spawn( final ParticleType type ) {
		return engine.createParticle( () -> type, 0, 0, 0, 0, 0, 0 );
	}

	private void spawn( final ParticleType type, final int count ) {
		for ( int i = 0; i < count; i++ ) {
			spawn( type );
		}
	}

	private static Identifier key( final ParticleType type ) {
		return BuiltInRegistries.PARTICLE_TYPE.getKey( type );
	}

	@Test
	void createdParticleIsQueuedUntilTheNextTick() {
		// A created particle is returned at once but only enters a group on the next tick.
		assertNotNull( spawn( ParticleExample.SPARK ) );
		assertEquals( "T 0", engine.countParticles() );
		engine.tick();
		assertEquals( "SQ 1 T 1", engine.countParticles() );
	}

	/**
	 * Each refusal is checked alone and then undone. The causes are: particles disabled, the
	 * excluded tag, a chance of 0 (nextFloat() < 0 is never true), the type switched off in Sodium
	 * Extra, and a type with no provider.
	 */
	@Test
	void refusedParticlesAreNotQueuedAndBlacklistedOnesMarked() {
		engine.resourceManager.register( EXCLUDED, ( options, level, x, y, z, velocityX, velocityY, velocityZ, random ) -> new Particle( ParticleRenderType.SINGLE_QUADS, 20 ) );
		CONFIG.getDisableParticles().validateAndSet( true );
		assertNull( spawn( ParticleExample.SPARK ) );
		CONFIG.getDisableParticles().validateAndSet( false );
		assertNull( spawn( EXCLUDED ) );
		CONFIG.getParticleChances().put( key( ParticleExample.SPARK ), 0f );
		assertNull( spawn( ParticleExample.SPARK ) );
		CONFIG.getParticleChances().clear();
		SodiumExtraClientMod.options().particleSettings.setParticleEnabled( key( ParticleExample.SPARK ), false );
		assertNull( spawn( ParticleExample.SPARK ) );
		SodiumExtraClientMod.options().particleSettings.setParticleEnabled( key( ParticleExample.SPARK ), true );
		assertNull( spawn( UNPROVIDED ) );
		engine.tick();
		assertEquals( "T 0", engine.countParticles() );

		CONFIG.getFrustumBlacklist().add( key( ParticleExample.SPARK ) );
		// The blacklist mark is set when the particle is created, and only on types whose id is in
		// the set.
		assertTrue( spawn( ParticleExample.SPARK ).isBlacklisted() );
		assertFalse( spawn( ParticleExample.GLOW_DUST ).isBlacklisted() );
		CONFIG.getFrustumBlacklist().clear();
	}

	/**
	 * With a per-sheet cap of 2, the group takes 2 of 3 GLOW_DUST. The refused third is taken off
	 * the limit count, so 7 more bring it to 2 + 6 = 8. After 40 ticks every particle has reached
	 * its lifetime of 40 and counted down. Then 9 give 8 again, so the count returned to 0.
	 */
	@Test
	void limitCapsRollsBackWhenRefusedAndCountsDownOnDeath() {
		CONFIG.getMaxParticlesPerSheet().validateAndSet( 2 );
		spawn( ParticleExample.GLOW_DUST, 3 );
		engine.tick();
		assertEquals( "GL 2 T 2", engine.countParticles() );
		CONFIG.getMaxParticlesPerSheet().validateAndSet( 16384 );
		spawn( ParticleExample.GLOW_DUST, 7 );
		engine.tick();
		assertEquals( "GL 8 T 8", engine.countParticles() );
		for ( int i = 0; i < 40; i++ ) {
			engine.tick();
		}
		assertEquals( "GL 0 T 0", engine.countParticles() );
		spawn( ParticleExample.GLOW_DUST, 9 );
		engine.tick();
		assertEquals( "GL 8 T 8", engine.countParticles() );
	}

	@Test
	void groupsAboveTheThresholdTickOffTheGameThread() {
		// The threshold is 35% of 20, which is 7. Seven particles are not above it, so they tick
		// on the test thread; an eighth puts the group above it.
		CONFIG.getMaxParticlesPerSheet().validateAndSet( 20 );
		final ThreadParticle first = new ThreadParticle( null );
		engine.add( first );
		for ( int i = 0; i < 6; i++ ) {
			engine.add( new ThreadParticle( null ) );
		}
		engine.tick();
		engine.tick();
		assertEquals( Set.of( Thread.currentThread() ), first.tickedOn );
		engine.add( new ThreadParticle( null ) );
		engine.tick();
		first.tickedOn.clear();
		engine.tick();
		// After the eighth is added, one tick runs the first particle exactly once, and on a
		// worker thread.
		assertEquals( 1, first.tickedOn.size() );
		assertFalse( first.tickedOn.contains( Thread.currentThread() ) );
	}

	@Test
	void unsafeParticlesFallBackToTheGameThreadAndFailuresTurnAsyncOff() {
		CONFIG.getMaxParticlesPerSheet().validateAndSet( 20 );
		// These two errors carry thread-safety messages, so the particles that throw them are
		// ticked again on the test thread while asynchronous ticking stays on.
		final ThreadParticle unsafe = new ThreadParticle( "Accessing LegacyRandomSource from multiple threads" ) {};
		engine.add( unsafe );
		engine.add( new ThreadParticle( "ThreadLocalRandom accessed from a different thread" ) {} );
		for ( int i = 0; i < 6; i++ ) {
			engine.add( new ThreadParticle( null ) );
		}
		engine.tick();
		engine.tick();
		assertEquals( Set.of( Thread.currentThread() ), unsafe.tickedOn );
		assertTrue( CONFIG.getAsynchronousTicking().get() );

		engine.clearParticles();
		// The same unsafe particle is added 8 times, which puts the group above the threshold of
		// 7. Ticking it then turns asynchronous ticking off in the shared config.
		for ( int i = 0; i < 8; i++ ) {
			engine.add( unsafe );
		}
		engine.tick();
		engine.tick();
		assertFalse( CONFIG.getAsynchronousTicking().get() );

		CONFIG.getAsynchronousTicking().validateAndSet( true );
		engine.clearParticles();
		for ( int i = 0; i < 8; i++ ) {
			// An error with any other message also turns asynchronous ticking off.
			engine.add( new ThreadParticle( "other failure" ) );
		}
		engine.tick();
		engine.tick();
		assertFalse( CONFIG.getAsynchronousTicking().get() );
	}

	@Test
	void trackingEmitterSpawnsEachTickUntilItDies() {
		// With a last argument of 2, the emitter adds 16 SPARKs on each of two ticks. The count
		// stays at 32 after the third tick, since SPARKs live 20 ticks.
		engine.createTrackingEmitter( new Entity( 0, 64, 0 ), () -> ParticleExample.SPARK, 2 );
		engine.tick();
		assertEquals( "SQ 16 T 16", engine.countParticles() );
		engine.tick();
		engine.tick();
		assertEquals( "SQ 32 T 32", engine.countParticles() );
	}

	@Test
	void extractHandsOnGroupsInRenderOrder() {
		// One particle goes into each of seven render types, including NO_RENDER and an
		// unregistered one.
		for ( final ParticleRenderType type : List.of( HIDDEN, ParticleExample.GLOW, ParticleRenderType.NO_RENDER, new ParticleRenderType( "OTHER", "OT" ), ParticleRenderType.ELDER_GUARDIANS, ParticleRenderType.ITEM_PICKUP, ParticleRenderType.SINGLE_QUADS ) ) {
			engine.add( new Particle( type, 20 ) );
		}
		engine.tick();
		final ParticlesRenderState state = new ParticlesRenderState();
		engine.extract( state, new Frustum(), new Camera(), 0f );
		// Groups come out in render order: SINGLE_QUADS, ITEM_PICKUP, ELDER_GUARDIANS, then the
		// registered GLOW. HIDDEN is last with an empty list, and NO_RENDER and OTHER are absent,
		// yet all 7 particles are counted.
		assertEquals( List.of( ParticleRenderType.SINGLE_QUADS, ParticleRenderType.ITEM_PICKUP, ParticleRenderType.ELDER_GUARDIANS, ParticleExample.GLOW ), state.groups.stream().limit( 4 ).map( group -> group.get( 0 ).getGroup() ).toList() );
		assertEquals( List.of(), state.groups.get( 4 ) );
		assertEquals( 5, state.groups.size() );
		assertTrue( engine.countParticles().endsWith( "T 7" ) );
	}

	@Test
	void extractSetsUpViewDistanceUnlessThereAreNoParticles() {
		CONFIG.getParticleViewDistance().validateAndSet( 16 );
		// With no particles, extract() leaves the squared distance as it was instead of setting it
		// to 16 * 16 = 256.
		engine.extract( new ParticlesRenderState(), new Frustum(), new Camera(), 0f );
		assertNotEquals( 256.0, CONFIG.getParticleViewDistanceSq() );
		spawn( ParticleExample.SPARK );
		engine.tick();
		engine.extract( new ParticlesRenderState(), new Frustum(), new Camera(), 0f );
		assertEquals( 256.0, CONFIG.getParticleViewDistanceSq() );
	}

	@Test
	void countParticlesListsEmptyGroups() {
		// A lifetime of 1 still survives the tick that moves it into its group. The next tick
		// removes it, but the emptied group is still listed.
		engine.add( new Particle( ParticleRenderType.SINGLE_QUADS, 1 ) );
		engine.tick();
		assertEquals( "SQ 1 T 1", engine.countParticles() );
		engine.tick();
		assertEquals( "SQ 0 T 0", engine.countParticles() );
	}

	@Test
	void setLevelEmptiesGroupsQueueEmittersAndLimits() {
		spawn( ParticleExample.GLOW_DUST, 8 );
		engine.tick();
		spawn( ParticleExample.SPARK );
		engine.createTrackingEmitter( new Entity( 0, 0, 0 ), () -> ParticleExample.SPARK );
		// Replacing the level drops the live GLOW_DUST, the queued SPARK, the emitter and the
		// limit count, so 8 new GLOW_DUST fit afterwards.
		engine.setLevel( new ClientLevel() );
		engine.tick();
		assertEquals( "T 0", engine.countParticles() );
		spawn( ParticleExample.GLOW_DUST, 8 );
		engine.tick();
		assertEquals( "GL 8 T 8", engine.countParticles() );
	}

	@Test
	void providersGetTheEnginesRandom() {
		final AtomicReference<Object> seen = new AtomicReference<>();
		engine.resourceManager.register( UNPROVIDED, ( options, level, x, y, z, velocityX, velocityY, velocityZ, random ) -> {
			seen.set( random );
			// A provider that returns null makes the spawn give null. The test only checks which
			// random the provider was handed.
			return null;
		} );
		spawn( UNPROVIDED );
		assertSame( engine.getRandom(), seen.get() );
	}

	@Test
	void lightCacheIsClearedEachTick() {
		engine.particle_core_getCache().put( "light", 15 );
		assertEquals( 15, engine.particle_core_getCache().get( "light" ) );
		engine.tick();
		assertTrue( engine.particle_core_getCache().isEmpty() );
	}

	@Test
	void frustumSetByTheRendererIsTheOneParticlesRead() {
		final Frustum frustum = new Frustum();
		engine.particle_core_setFrustum( frustum );
		// A frustum set on one engine is read back from a different, new engine.
		assertSame( frustum, ParticleExample.createEngine().particle_core_getFrustum() );
	}

	@Test
	void createSafeMakesAParticleWithoutQueueingIt() {
		assertNotNull( engine.particle_core_createSafe( () -> ParticleExample.SPARK, 0, 0, 0, 0, 0, 0 ) );
		engine.tick();
		assertEquals( "T 0", engine.countParticles() );
	}
}
