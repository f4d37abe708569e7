/* One particle's asynchronous tick: failure means it is left to be ticked on the calling thread. */
package me.fzzyhmstrs.particle_core.interfaces;

import net.minecraft.client.particle.Particle;

public record TickResult( boolean failure, Particle particle ) {
}
