/* Stand-in for the game client's particle resources: the providers, by the numeric registry id of their type. */
package net.minecraft.client.particle;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;

public class ParticleResources {
	private final Map<Integer, ParticleProvider<?>> providers = new HashMap<>();

	public void register( final ParticleType type, final ParticleProvider<?> provider ) {
		providers.put( BuiltInRegistries.PARTICLE_TYPE.getId( type ), provider );
	}

	public Map<Integer, ParticleProvider<?>> getProviders() {
		return providers;
	}
}
