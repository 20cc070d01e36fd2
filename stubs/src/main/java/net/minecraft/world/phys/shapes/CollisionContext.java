// Stand-in for Minecraft's net.minecraft.world.phys.shapes.CollisionContext: who is colliding.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    static CollisionContext empty() { return EntityCollisionContext.EMPTY; }
    static CollisionContext of(Entity e) { return new EntityCollisionContext(e); }
    /**
     * isDescending and isAbove default to false here, where Minecraft declares both abstract.
     */
    default boolean isDescending() { return false; }
    default boolean isAbove(VoxelShape shape, net.minecraft.core.BlockPos pos, boolean canAscend) { return false; }
}
