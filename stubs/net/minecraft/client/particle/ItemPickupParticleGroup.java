/* Stand-in for the game client's ItemPickupParticleGroup, the built-in group of its render type. */
package net.minecraft.client.particle;

public class ItemPickupParticleGroup extends ParticleGroup<Particle> {
	public ItemPickupParticleGroup( final ParticleEngine engine ) {
		super( engine );
	}
}
