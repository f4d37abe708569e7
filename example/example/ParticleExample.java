/*
 * Does the game client's part for the particle engine: registers particle types and their
 * providers, a render type with its own group factory, builds the level and the engine, spawns
 * particles and a tracking emitter, ticks, extracts and prints what it got.
 * Arguments: how many particles to spawn (default 100) and how many ticks to run (default 5).
 */
package example;

import java.util.List;
import java.util.Optional;

import net.fabricmc.fabric.impl.client.particle.ParticleGroupRegistryImpl;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.ParticleResources;
import net.minecraft.client.particle.QuadParticleGroup;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.ParticlesRenderState;
import net.minecraft.core.particles.ParticleLimit;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

/**
 * Runs the example game-client side of the particle engine. Its static initialisers register the
 * render type, limit and particle types, and also back the engine tests.
 */
public final class ParticleExample {
	/**
	 * The shorthand "GL" is how this render type's group shows up in countParticles(), as in "GL 8
	 * T 8".
	 */
	public static final ParticleRenderType GLOW = new ParticleRenderType( "GLOW", "GL" );
	/**
	 * Each GLOW_DUST particle returns this limit, so at most 8 of them are live at once; the
	 * engine tests spawn 9 and count 8.
	 */
	public static final ParticleLimit GLOW_LIMIT = new ParticleLimit( 8 );
	/**
	 * The types are registered while the class initialises, so a provider can be keyed to each
	 * one's registry id in createEngine().
	 */
	public static final ParticleType SPARK = register( "spark" );
	public static final ParticleType GLOW_DUST = register( "glow_dust" );

	static {
		// The first registration of GLOW also appends it to the engine's render order, so its
		// group is extracted after the built-in ones.
		ParticleGroupRegistryImpl.INSTANCE.register( GLOW, engine -> new QuadParticleGroup( engine, GLOW ) );
	}

	/**
	 * Registers a new type under the "example" namespace, for instance "example:spark", and
	 * returns the registered type.
	 */
	public static ParticleType register( final String name ) {
		return BuiltInRegistries.PARTICLE_TYPE.register( Identifier.fromNamespaceAndPath( "example", name ), new ParticleType() );
	}

	public static ParticleEngine createEngine() {
		final ParticleResources resources = new ParticleResources();
		// SPARK particles are single quads that live 20 ticks. The provider ignores the position,
		// velocity and random it is given.
		resources.register( SPARK, ( options, level, x, y, z, velocityX, velocityY, velocityZ, random ) -> new Particle( ParticleRenderType.SINGLE_QUADS, 20 ) );
		// GLOW_DUST particles live 40 ticks. Overriding getParticleLimit() makes the engine count
		// each one against GLOW_LIMIT.
		resources.register( GLOW_DUST, ( options, level, x, y, z, velocityX, velocityY, velocityZ, random ) -> new Particle( GLOW, 40 ) {
			@Override
			public Optional<ParticleLimit> getParticleLimit() {
				return Optional.of( GLOW_LIMIT );
			}
		} );
		final ClientLevel level = new ClientLevel();
		final ParticleEngine engine = new ParticleEngine( level, resources );
		// Links the level back to the engine. Without this, ClientLevel.addParticle would
		// dereference a null engine.
		level.particleEngine = engine;
		return engine;
	}

	public static void main( final String[] args ) {
		// A first argument that is not a number throws NumberFormatException before anything is
		// spawned.
		final int count = args.length > 0 ? Integer.parseInt( args[0] ) : 100;
		final int ticks = args.length > 1 ? Integer.parseInt( args[1] ) : 5;
		final ParticleEngine engine = createEngine();
		for ( int i = 0; i < count; i++ ) {
			// Even indices spawn SPARK and odd ones GLOW_DUST. With the default 100 that is 50 of
			// each, but GLOW_LIMIT keeps only 8 GLOW_DUST.
			final ParticleType type = i % 2 == 0 ? SPARK : GLOW_DUST;
			// The spawn x and z are Gaussian around 0, at height 64, with an upward velocity of
			// 0.1. Particles stay queued until the next tick.
			engine.createParticle( () -> type, engine.getRandom().nextGaussian(), 64, engine.getRandom().nextGaussian(), 0, 0.1, 0 );
		}
		engine.createTrackingEmitter( new Entity( 0, 64, 0 ), () -> SPARK );
		for ( int i = 0; i < ticks; i++ ) {
			engine.tick();
		}
		final ParticlesRenderState state = new ParticlesRenderState();
		engine.extract( state, new Frustum(), new Camera(), 0f );
		// Prints each group's shorthand and size, then "T" and the total.
		System.out.println( "particles: " + engine.countParticles() );
		for ( final List<Particle> group : state.groups ) {
			// Each group is labelled by the render type name of its first particle.
			System.out.println( "extracted " + group.get( 0 ).getGroup().name() + ": " + group.size() );
		}
	}
}
