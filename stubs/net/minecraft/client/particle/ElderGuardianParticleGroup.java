/* Stand-in for the game client's ElderGuardianParticleGroup, the built-in group of its render type. */
package net.minecraft.client.particle;

public class ElderGuardianParticleGroup extends ParticleGroup<Particle> {
	public ElderGuardianParticleGroup( final ParticleEngine engine ) {
		super( engine );
	}
}
