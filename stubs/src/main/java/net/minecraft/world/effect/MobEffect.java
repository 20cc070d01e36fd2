// Stand-in for Minecraft's net.minecraft.world.effect.MobEffect: only what AnotherScape calls.
package net.minecraft.world.effect;

public class MobEffect {
}
