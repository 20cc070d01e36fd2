// Stand-in for Minecraft's net.minecraft.world.level.CollisionGetter: collision queries (no physics: everything is free).
package net.minecraft.world.level;

import java.util.List;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface CollisionGetter extends BlockGetter {
    default WorldBorder getWorldBorder() { return WorldBorder.DEFAULT; }
    default boolean isUnobstructed(Entity e) { return true; }
    default boolean noCollision(Entity e) { return true; }
    default boolean noCollision(AABB box) { return true; }
    default boolean noCollision(Entity e, AABB box) { return true; }
    default Iterable<VoxelShape> getBlockCollisions(Entity e, AABB box) { return List.of(); }
    default Iterable<VoxelShape> getCollisions(Entity e, AABB box) { return List.of(); }
}
