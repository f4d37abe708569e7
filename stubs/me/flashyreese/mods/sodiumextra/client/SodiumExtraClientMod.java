/* Stand-in for the client mod that lets particle types be switched off: its options. */
package me.flashyreese.mods.sodiumextra.client;

public final class SodiumExtraClientMod {
	private static final SodiumExtraGameOptions OPTIONS = new SodiumExtraGameOptions();

	public static SodiumExtraGameOptions options() {
		return OPTIONS;
	}
}
