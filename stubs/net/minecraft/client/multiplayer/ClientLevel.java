/* Stand-in for the game client's level: particles it is asked to spawn go to the client's particle engine. */
package net.minecraft.client.multiplayer;

import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.particles.ParticleOptions;

public class ClientLevel {
	public ParticleEngine particleEngine;

	public void addParticle( final ParticleOptions options, final double x, final double y, final double z, final double velocityX, final double velocityY, final double velocityZ ) {
		particleEngine.createParticle( options, x, y, z, velocityX, velocityY, velocityZ );
	}
}
