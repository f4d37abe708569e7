/* One particle's asynchronous tick: failure means it is left to be ticked on the calling thread. */
package me.fzzyhmstrs.particle_core.interfaces;

import java.util.List;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleGroup;

public record TickResult( boolean failure, Particle particle ) {

	/* The tick results of one group ticked asynchronously, with the group they came from. */
	public record Results( List<TickResult> results, ParticleGroup<?> originalCollection ) {
	}
}
