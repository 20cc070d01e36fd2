// Stand-in for Minecraft's net.minecraft.world.phys.shapes.Shapes: only what AnotherScape calls.
package net.minecraft.world.phys.shapes;

public class Shapes {
}
