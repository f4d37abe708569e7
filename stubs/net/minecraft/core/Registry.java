/* Stand-in for the game's registry: numeric ids, keys and tag bindings of registered values. */
package net.minecraft.core;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;

public class Registry<T> {
	private final Map<T, Integer> ids = new IdentityHashMap<>();
	private final Map<T, Identifier> keys = new IdentityHashMap<>();
	private final Map<T, Set<TagKey>> tags = new IdentityHashMap<>();

	public synchronized T register( final Identifier key, final T value ) {
		ids.put( value, ids.size() );
		keys.put( value, key );
		return value;
	}

	public synchronized void bind( final TagKey tag, final T value ) {
		tags.computeIfAbsent( value, v -> new HashSet<>() ).add( tag );
	}

	public synchronized int getId( final T value ) {
		return ids.getOrDefault( value, -1 );
	}

	public synchronized Identifier getKey( final T value ) {
		return keys.get( value );
	}

	public synchronized Holder wrapAsHolder( final T value ) {
		// The holder copies the tags bound so far, so later bind calls do not reach it, unlike the
		// game's live holders.
		return new Holder( Set.copyOf( tags.getOrDefault( value, Set.of() ) ) );
	}
}
