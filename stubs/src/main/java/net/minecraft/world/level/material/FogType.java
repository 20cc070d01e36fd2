// Stand-in for Minecraft's net.minecraft.world.level.material.FogType: only what AnotherScape calls.
package net.minecraft.world.level.material;

public class FogType {
}
