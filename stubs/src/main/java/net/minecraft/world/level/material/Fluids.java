// Stand-in for Minecraft's net.minecraft.world.level.material.Fluids: only what AnotherScape calls.
package net.minecraft.world.level.material;

public class Fluids {
}
