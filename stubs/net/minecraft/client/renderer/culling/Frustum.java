/* Stand-in for the game client's view frustum; the renderer that culls with it is not here. */
package net.minecraft.client.renderer.culling;

public class Frustum {
}
