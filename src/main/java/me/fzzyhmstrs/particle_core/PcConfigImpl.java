/*
 * particle_core's settings. Defaults: particles enabled, asynchronous ticking on, 16384 particles
 * per sheet (groups above 35% of that tick asynchronously), a particle view distance of 64 blocks,
 * no spawn chances and no frustum blacklist. Chances and the blacklist are keyed by particle type id.
 */
package me.fzzyhmstrs.particle_core;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public class PcConfigImpl {
	private final PcSetting<Boolean> disableParticles = new PcSetting<>( false, Objects::nonNull );
	private final PcSetting<Boolean> asynchronousTicking = new PcSetting<>( true, Objects::nonNull );
	private final PcSetting<Integer> maxParticlesPerSheet = new PcSetting<>( 16384, max -> max != null && max > 0 );
	private final PcSetting<Integer> particleViewDistance = new PcSetting<>( 64, distance -> distance != null && distance >= 0 );
	private final Map<Identifier, Float> particleChances = new ConcurrentHashMap<>();
	private final Set<Identifier> frustumBlacklist = ConcurrentHashMap.newKeySet();
	private volatile double particleViewDistanceSq;

	public PcSetting<Boolean> getDisableParticles() {
		return disableParticles;
	}

	public PcSetting<Boolean> getAsynchronousTicking() {
		return asynchronousTicking;
	}

	public PcSetting<Integer> getMaxParticlesPerSheet() {
		return maxParticlesPerSheet;
	}

	public PcSetting<Integer> getParticleViewDistance() {
		return particleViewDistance;
	}

	public Map<Identifier, Float> getParticleChances() {
		return particleChances;
	}

	public Set<Identifier> getFrustumBlacklist() {
		return frustumBlacklist;
	}

	/**
	 * A chance of 0 always refuses and 1 always admits; one between is drawn for each particle.
	 */
	public boolean shouldSpawnParticle( final ParticleType type ) {
		return ThreadLocalRandom.current().nextFloat() < particleChances.getOrDefault( BuiltInRegistries.PARTICLE_TYPE.getKey( type ), 1f );
	}

	public boolean shouldBlacklistParticle( final ParticleType type ) {
		return frustumBlacklist.contains( BuiltInRegistries.PARTICLE_TYPE.getKey( type ) );
	}

	/**
	 * Called once a frame: particles farther from the camera than the square root of
	 * getParticleViewDistanceSq() are not drawn in that frame.
	 */
	public void setupParticleViewDistance() {
		final double distance = particleViewDistance.get();
		particleViewDistanceSq = distance * distance;
	}

	public double getParticleViewDistanceSq() {
		return particleViewDistanceSq;
	}
}
