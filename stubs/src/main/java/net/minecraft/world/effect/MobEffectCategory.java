// Stand-in for Minecraft's net.minecraft.world.effect.MobEffectCategory: only what AnotherScape calls.
package net.minecraft.world.effect;

public class MobEffectCategory {
}
