// Stand-in for Minecraft's net.minecraft.world.entity.projectile.ThrowableItemProjectile: only what AnotherScape calls.
package net.minecraft.world.entity.projectile;

public class ThrowableItemProjectile {
}
