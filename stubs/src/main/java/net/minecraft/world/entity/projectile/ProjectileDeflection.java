// Stand-in for Minecraft's net.minecraft.world.entity.projectile.ProjectileDeflection: only what AnotherScape calls.
package net.minecraft.world.entity.projectile;

public class ProjectileDeflection {
}
