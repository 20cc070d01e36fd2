// Stand-in for Minecraft's net.minecraft.world.phys.shapes.Shapes: shape factory over lists of boxes.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of()), BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));
    public static VoxelShape empty() { return EMPTY; }
    public static VoxelShape block() { return BLOCK; }
    public static VoxelShape create(AABB b) { return box(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ); }
    /**
     * An inverted box gives EMPTY here, where Minecraft's box throws IllegalArgumentException.
     */
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return x1 < x2 && y1 < y2 && z1 < z2 ? new VoxelShape(List.of(new AABB(x1, y1, z1, x2, y2, z2))) : EMPTY;
    }
    public static VoxelShape or(VoxelShape a, VoxelShape... others) {
        List<AABB> l = new ArrayList<>(a.boxes);
        for (VoxelShape o : others) l.addAll(o.boxes);
        return new VoxelShape(l);
    }
    /**
     * ONLY_FIRST and NOT_SAME return a unchanged here, where Minecraft subtracts b or keeps only
     * the parts that do not overlap.
     */
    public static VoxelShape join(VoxelShape a, VoxelShape b, BooleanOp op) { return op.apply(true, true) && op.apply(true, false) && op.apply(false, true) ? or(a, b) : op.apply(true, false) ? a : op.apply(false, true) ? b : joinIsNotEmpty(a, b, op) ? intersection(a, b) : EMPTY; }
    private static VoxelShape intersection(VoxelShape a, VoxelShape b) {
        List<AABB> l = new ArrayList<>();
        for (AABB x : a.boxes) for (AABB y : b.boxes) if (x.intersects(y)) l.add(x.intersect(y));
        return new VoxelShape(l);
    }
    public static boolean joinIsNotEmpty(VoxelShape a, VoxelShape b, BooleanOp op) {
        if (op.apply(true, false) && !a.isEmpty() || op.apply(false, true) && !b.isEmpty()) return true;
        return op.apply(true, true) && !intersection(a, b).isEmpty();
    }
}
