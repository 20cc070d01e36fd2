// Stand-in for Minecraft's net.minecraft.world.effect.MobEffectUtil: only what AnotherScape calls.
package net.minecraft.world.effect;

public class MobEffectUtil {
}
