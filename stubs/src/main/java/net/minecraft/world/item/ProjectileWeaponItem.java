// Stand-in for Minecraft's net.minecraft.world.item.ProjectileWeaponItem: only what AnotherScape calls.
package net.minecraft.world.item;

public class ProjectileWeaponItem {
}
