// Stand-in for Minecraft's net.minecraft.world.entity.projectile.FishingHook: only what AnotherScape calls.
package net.minecraft.world.entity.projectile;

public class FishingHook {
}
