// Stand-in for Minecraft's net.minecraft.world.effect.MobEffects: only what AnotherScape calls.
package net.minecraft.world.effect;

public class MobEffects {
}
