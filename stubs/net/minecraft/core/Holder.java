/* Stand-in for the game's registry holder: the tags a registered value is bound to. */
package net.minecraft.core;

import java.util.Set;

import net.minecraft.tags.TagKey;

public record Holder( Set<TagKey> tags ) {
	public boolean is( final TagKey tag ) {
		return tags.contains( tag );
	}
}
