/* Stand-in for the game's registry keys: the particle type registry only. */
package net.minecraft.core.registries;

import net.minecraft.resources.Identifier;

public final class Registries {
	public static final Identifier PARTICLE_TYPE = Identifier.fromNamespaceAndPath( "minecraft", "particle_type" );
}
