/* Makes a particle without queueing it. */
package me.fzzyhmstrs.particle_core.interfaces;

import net.minecraft.client.particle.Particle;
import net.minecraft.core.particles.ParticleOptions;

public interface ParticleCreator {
	/**
	 * The engine tests show the returned particle is never counted by a later tick.
	 */
	Particle particle_core_createSafe( ParticleOptions parameters, double x, double y, double z, double velocityX, double velocityY, double velocityZ );
}
