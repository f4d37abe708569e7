/* Stand-in for the game client's particle render state: keeps each group's extracted particles in the order added. */
package net.minecraft.client.renderer.state.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.particle.Particle;

public class ParticlesRenderState {
	public final List<List<Particle>> groups = new ArrayList<>();

	public void add( final List<Particle> groupState ) {
		groups.add( groupState );
	}
}
