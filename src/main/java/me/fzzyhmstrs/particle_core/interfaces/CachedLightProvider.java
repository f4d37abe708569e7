/* Gives the per-tick light cache that particles read their light values from. */
package me.fzzyhmstrs.particle_core.interfaces;

import java.util.concurrent.ConcurrentHashMap;

public interface CachedLightProvider {
	ConcurrentHashMap particle_core_getCache();
}
