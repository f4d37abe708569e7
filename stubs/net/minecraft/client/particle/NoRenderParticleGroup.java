/* Stand-in for the game client's group of particles that are ticked but never drawn. */
package net.minecraft.client.particle;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.culling.Frustum;

public class NoRenderParticleGroup extends ParticleGroup<Particle> {
	public NoRenderParticleGroup( final ParticleEngine engine ) {
		super( engine );
	}

	@Override
	public List<Particle> extractRenderState( final Frustum frustum, final Camera camera, final float partialTickTime ) {
		return List.of();
	}
}
