/* Stand-in for the game client's camera; the renderer that reads it is not here. */
package net.minecraft.client;

public class Camera {
}
