// Stand-in for Minecraft's net.minecraft.world.level.material.Fluid: only what AnotherScape calls.
package net.minecraft.world.level.material;

public class Fluid {
}
