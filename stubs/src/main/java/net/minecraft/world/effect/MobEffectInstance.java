// Stand-in for Minecraft's net.minecraft.world.effect.MobEffectInstance: only what AnotherScape calls.
package net.minecraft.world.effect;

public class MobEffectInstance {
}
