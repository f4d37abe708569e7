/* Stand-in for the game client's tracking emitter: spawns particles around an entity through the level each tick until its lifespan ends. */
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;

public class TrackingEmitter {
	private static final int PARTICLES_PER_TICK = 16;
	private final ClientLevel level;
	private final Entity entity;
	private final ParticleOptions options;
	private final int lifespan;
	private final RandomSource random = RandomSource.create();
	private int age;

	public TrackingEmitter( final ClientLevel level, final Entity entity, final ParticleOptions options ) {
		this( level, entity, options, 3 );
	}

	public TrackingEmitter( final ClientLevel level, final Entity entity, final ParticleOptions options, final int lifespan ) {
		this.level = level;
		this.entity = entity;
		this.options = options;
		this.lifespan = lifespan;
	}

	public void tick() {
		for ( int i = 0; i < PARTICLES_PER_TICK; i++ ) {
			// Particles scatter in a Gaussian spread about the entity's position, where the game
			// picks points in the entity's bounding box.
			level.addParticle( options, entity.x + random.nextGaussian() * 0.5, entity.y + random.nextDouble(), entity.z + random.nextGaussian() * 0.5, random.nextGaussian() * 0.1, random.nextDouble() * 0.2, random.nextGaussian() * 0.1 );
		}
		age++;
	}

	public boolean isAlive() {
		return age < lifespan;
	}
}
