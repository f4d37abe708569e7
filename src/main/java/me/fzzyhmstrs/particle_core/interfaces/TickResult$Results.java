/* The tick results of one group ticked asynchronously, with the group they came from. */
package me.fzzyhmstrs.particle_core.interfaces;

import java.util.List;

import net.minecraft.client.particle.ParticleGroup;

public record TickResult$Results( List<TickResult> results, ParticleGroup<?> originalCollection ) {
}
