// Stand-in for Minecraft's net.minecraft.world.entity.projectile.Arrow: only what AnotherScape calls.
package net.minecraft.world.entity.projectile;

public class Arrow {
}
