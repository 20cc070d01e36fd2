// Stand-in for Minecraft's net.minecraft.world.entity.projectile.ThrownEnderpearl: only what AnotherScape calls.
package net.minecraft.world.entity.projectile;

public class ThrownEnderpearl {
}
