/* Stand-in for the game client's particle render type: a name and the shorthand the particle count shows. */
package net.minecraft.client.particle;

public record ParticleRenderType( String name, String shorthand ) {
	public static final ParticleRenderType SINGLE_QUADS = new ParticleRenderType( "SINGLE_QUADS", "SQ" );
	public static final ParticleRenderType ITEM_PICKUP = new ParticleRenderType( "ITEM_PICKUP", "IP" );
	public static final ParticleRenderType ELDER_GUARDIANS = new ParticleRenderType( "ELDER_GUARDIANS", "EG" );
	public static final ParticleRenderType NO_RENDER = new ParticleRenderType( "NO_RENDER", "NR" );
}
