/* Stand-in for that client mod's particle settings: which particle types are switched off. */
package me.flashyreese.mods.sodiumextra.client;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

public class ParticleSettings {
	private final Set<Identifier> disabled = ConcurrentHashMap.newKeySet();

	public boolean isParticleEnabled( final Identifier type ) {
		return !disabled.contains( type );
	}

	public void setParticleEnabled( final Identifier type, final boolean enabled ) {
		if ( enabled ) {
			disabled.remove( type );
		} else {
			disabled.add( type );
		}
	}
}
