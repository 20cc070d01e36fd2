// Stand-in for Minecraft's net.minecraft.world.level.LightLayer: only what AnotherScape calls.
package net.minecraft.world.level;

public class LightLayer {
}
