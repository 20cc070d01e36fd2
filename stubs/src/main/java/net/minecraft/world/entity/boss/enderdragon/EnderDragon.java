// Stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.EnderDragon: only what AnotherScape calls.
package net.minecraft.world.entity.boss.enderdragon;

public class EnderDragon {
}
