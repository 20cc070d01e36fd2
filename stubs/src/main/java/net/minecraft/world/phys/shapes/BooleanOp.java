// Stand-in for Minecraft's net.minecraft.world.phys.shapes.BooleanOp: how two shapes combine.
package net.minecraft.world.phys.shapes;

public interface BooleanOp {
    BooleanOp FALSE = (a, b) -> false, AND = (a, b) -> a && b, OR = (a, b) -> a || b, ONLY_FIRST = (a, b) -> a && !b, ONLY_SECOND = (a, b) -> b && !a, NOT_SAME = (a, b) -> a != b;
    boolean apply(boolean a, boolean b);
}
