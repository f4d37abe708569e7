/* Stand-in for that client mod's options: the particle settings only. */
package me.flashyreese.mods.sodiumextra.client;

public class SodiumExtraGameOptions {
	public final ParticleSettings particleSettings = new ParticleSettings();
}
