// Stand-in for Minecraft's net.minecraft.world.entity.boss.wither.WitherBoss: only what AnotherScape calls.
package net.minecraft.world.entity.boss.wither;

public class WitherBoss {
}
