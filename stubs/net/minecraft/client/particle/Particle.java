/* Stand-in for the game client's particle: a render type, an age that ends it at its lifetime, and the frustum blacklist mark. */
package net.minecraft.client.particle;

import java.util.Optional;

import me.fzzyhmstrs.particle_core.interfaces.FrustumBlacklisted;
import net.minecraft.core.particles.ParticleLimit;

public class Particle implements FrustumBlacklisted {
	private final ParticleRenderType group;
	private final int lifetime;
	private int age;
	private boolean removed;
	private boolean blacklisted;

	public Particle( final ParticleRenderType group, final int lifetime ) {
		this.group = group;
		this.lifetime = lifetime;
	}

	public void tick() {
		if ( ++age >= lifetime ) {
			remove();
		}
	}

	public boolean isAlive() {
		return !removed;
	}

	public void remove() {
		removed = true;
	}

	public ParticleRenderType getGroup() {
		return group;
	}

	public Optional<ParticleLimit> getParticleLimit() {
		return Optional.empty();
	}

	/** @see FrustumBlacklisted */
	@Override
	public void particle_core_setBlacklisted() {
		blacklisted = true;
	}

	public boolean isBlacklisted() {
		return blacklisted;
	}
}
