/* Stand-in for the game client's group of quad particles, the group any render type falls back to. */
package net.minecraft.client.particle;

public class QuadParticleGroup extends ParticleGroup<Particle> {
	public QuadParticleGroup( final ParticleEngine engine, final ParticleRenderType type ) {
		super( engine );
	}
}
