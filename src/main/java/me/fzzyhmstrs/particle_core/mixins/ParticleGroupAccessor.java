/* Reaches into a particle group: its tick of one particle and its live particle queue. */
package me.fzzyhmstrs.particle_core.mixins;

import java.util.Queue;

import net.minecraft.client.particle.Particle;

public interface ParticleGroupAccessor {
	void callTickParticle( Particle particle );

	Queue<Particle> getParticles();
}
