// Stand-in for Minecraft's net.minecraft.world.phys.shapes.BooleanOp: only what AnotherScape calls.
package net.minecraft.world.phys.shapes;

public class BooleanOp {
}
