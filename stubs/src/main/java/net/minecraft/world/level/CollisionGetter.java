// Stand-in for Minecraft's net.minecraft.world.level.CollisionGetter: collision queries over the stored blocks' collision shapes and the entities that block movement (no physics).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface CollisionGetter extends BlockGetter {
    default WorldBorder getWorldBorder() { return WorldBorder.DEFAULT; }
    default boolean isUnobstructed(Entity e) { return true; }
    default boolean isUnobstructed(Entity e, VoxelShape shape) { return true; }
    default boolean noCollision(Entity e) { return noCollision(e, e.getBoundingBox()); }
    default boolean noCollision(AABB box) { return noCollision(null, box); }
    default boolean noCollision(Entity e, AABB box) { return !getCollisions(e, box).iterator().hasNext(); }
    // The shapes of entities that block movement (boats and the like) whose boxes overlap the box; a level has its entities.
    default List<VoxelShape> getEntityCollisions(Entity e, AABB box) { return List.of(); }
    // Each block's collision shape, placed at the block, that overlaps the box (touching is not overlapping).
    default Iterable<VoxelShape> getBlockCollisions(Entity e, AABB box) {
        List<VoxelShape> out = new ArrayList<>();
        CollisionContext ctx = e == null ? CollisionContext.empty() : CollisionContext.of(e);
        for (int x = (int) Math.floor(box.minX); x <= (int) Math.floor(box.maxX); x++)
            for (int y = (int) Math.floor(box.minY); y <= (int) Math.floor(box.maxY); y++)
                for (int z = (int) Math.floor(box.minZ); z <= (int) Math.floor(box.maxZ); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    VoxelShape placed = getBlockState(pos).getCollisionShape(this, pos, ctx).move(x, y, z);
                    for (AABB part : placed.toAabbs()) if (part.intersects(box)) { out.add(placed); break; }
                }
        return out;
    }
    default Iterable<VoxelShape> getCollisions(Entity e, AABB box) {
        List<VoxelShape> out = new ArrayList<>(getEntityCollisions(e, box));
        getBlockCollisions(e, box).forEach(out::add);
        return out;
    }
}
