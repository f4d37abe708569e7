/* Stand-in for the game's tag key: a tag's name in a registry. */
package net.minecraft.tags;

import net.minecraft.resources.Identifier;

public record TagKey( Identifier registry, Identifier location ) {
	public static TagKey create( final Identifier registry, final Identifier location ) {
		return new TagKey( registry, location );
	}
}
