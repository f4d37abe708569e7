/* Stand-in for the game's entity: only its position. */
package net.minecraft.world.entity;

public class Entity {
	public double x;
	public double y;
	public double z;

	public Entity( final double x, final double y, final double z ) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
