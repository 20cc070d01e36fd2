// Stand-in for Minecraft's net.minecraft.world.level.ExplosionDamageCalculator: only what AnotherScape calls.
package net.minecraft.world.level;

public class ExplosionDamageCalculator {
}
