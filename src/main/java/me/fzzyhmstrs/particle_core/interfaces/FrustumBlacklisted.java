/* Marks a particle whose type is in the frustum blacklist. */
package me.fzzyhmstrs.particle_core.interfaces;

public interface FrustumBlacklisted {
	void particle_core_setBlacklisted();
}
