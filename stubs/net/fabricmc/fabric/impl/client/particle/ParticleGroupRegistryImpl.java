/* Stand-in for the mod loader API's registry of particle group factories per render type. */
package net.fabricmc.fabric.impl.client.particle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.fabricmc.fabric.mixin.client.particle.ParticleEngineAccessor;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleGroup;
import net.minecraft.client.particle.ParticleRenderType;

public final class ParticleGroupRegistryImpl {
	public static final ParticleGroupRegistryImpl INSTANCE = new ParticleGroupRegistryImpl();
	private final Map<ParticleRenderType, Function<ParticleEngine, ParticleGroup<?>>> factories = new ConcurrentHashMap<>();

	public void register( final ParticleRenderType renderType, final Function<ParticleEngine, ParticleGroup<?>> factory ) {
		if ( factories.put( renderType, factory ) == null ) {
			ParticleEngineAccessor.getParticleRenderTypes().add( renderType );
		}
	}

	public Function<ParticleEngine, ParticleGroup<?>> getFactory( final ParticleRenderType renderType ) {
		return factories.get( renderType );
	}
}
