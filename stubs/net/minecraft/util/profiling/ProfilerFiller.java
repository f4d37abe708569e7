/* Stand-in for the game's profiler sections; with no profiler here, push and pop record nothing. */
package net.minecraft.util.profiling;

public class ProfilerFiller {
	public void push( final String name ) {
	}

	public void pop() {
	}
}
