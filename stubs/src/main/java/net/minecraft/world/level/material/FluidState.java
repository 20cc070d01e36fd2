// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState: only what AnotherScape calls.
package net.minecraft.world.level.material;

public class FluidState {
}
