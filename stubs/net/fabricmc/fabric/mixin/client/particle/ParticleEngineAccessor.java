/* Stand-in for the mod loader API's accessor of the particle engine's render order. */
package net.fabricmc.fabric.mixin.client.particle;

import java.util.List;

import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleRenderType;

public interface ParticleEngineAccessor {
	static List<ParticleRenderType> getParticleRenderTypes() {
		return ParticleEngine.getParticleRenderTypes$fabric_particles_v1_$md$32cd7a$0();
	}
}
