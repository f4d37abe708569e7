/* Stand-in for the game's particle options: what a particle is asked for with. */
package net.minecraft.core.particles;

public interface ParticleOptions {
	ParticleType getType();
}
