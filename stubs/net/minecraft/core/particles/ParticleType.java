/* Stand-in for the game's particle type; types are told apart by identity and registered in BuiltInRegistries. */
package net.minecraft.core.particles;

public class ParticleType {
}
