// Stand-in for Minecraft's net.minecraft.world.effect.InstantenousMobEffect: only what AnotherScape calls.
package net.minecraft.world.effect;

public class InstantenousMobEffect {
}
