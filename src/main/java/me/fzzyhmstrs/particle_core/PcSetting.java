/*
 * One particle_core setting: a value read with get() and changed by validateAndSet(), which keeps
 * the old value when the new one fails the setting's check. Volatile, so a change made on one
 * thread is seen by the next tick on any other.
 */
package me.fzzyhmstrs.particle_core;

import java.util.function.Predicate;

public class PcSetting<T> {
	private final Predicate<T> validator;
	private volatile T value;

	public PcSetting( final T value, final Predicate<T> validator ) {
		this.validator = validator;
		this.value = value;
	}

	public T get() {
		return value;
	}

	public boolean validateAndSet( final T newValue ) {
		if ( !validator.test( newValue ) ) {
			return false;
		}
		value = newValue;
		return true;
	}
}
