// Stand-in for Minecraft's net.minecraft.world.phys.shapes.EntityCollisionContext: a collision context for one entity.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

/**
 * Wraps one entity, or none for EMPTY, but never overrides isDescending, so that stays false even
 * for a descending entity, unlike Minecraft.
 */
public class EntityCollisionContext implements CollisionContext {
    static final CollisionContext EMPTY = new EntityCollisionContext(null);
    private final Entity entity;
    protected EntityCollisionContext(Entity entity) { this.entity = entity; }
    public Entity getEntity() { return entity; }
    @Override public boolean isAbove(VoxelShape shape, net.minecraft.core.BlockPos pos, boolean canAscend) { return entity != null && !shape.isEmpty() && entity.getY() > pos.getY() + shape.max(net.minecraft.core.Direction.Axis.Y) - 1.0E-5F; }
}
