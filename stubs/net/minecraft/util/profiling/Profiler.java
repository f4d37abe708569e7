/* Stand-in for the game's profiler access: there is no profiling here. */
package net.minecraft.util.profiling;

public final class Profiler {
	private static final ProfilerFiller INACTIVE = new ProfilerFiller();

	public static ProfilerFiller get() {
		return INACTIVE;
	}
}
