/*
 * An identity map whose operations lock on the map itself, so a caller holding that lock, as
 * asynchronous particle ticking does, keeps every other user out until it is done.
 */
package me.fzzyhmstrs.particle_core;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

public class SynchronizedIdentityHashMap<K, V> extends IdentityHashMap<K, V> {
	public SynchronizedIdentityHashMap( final Map<? extends K, ? extends V> map ) {
		super( map );
	}

	@Override
	public synchronized V get( final Object key ) {
		return super.get( key );
	}

	@Override
	public synchronized V computeIfAbsent( final K key, final Function<? super K, ? extends V> mappingFunction ) {
		return super.computeIfAbsent( key, mappingFunction );
	}

	@Override
	public synchronized void forEach( final BiConsumer<? super K, ? super V> action ) {
		super.forEach( action );
	}

	@Override
	public synchronized boolean isEmpty() {
		return super.isEmpty();
	}

	@Override
	public synchronized void clear() {
		super.clear();
	}
}
