// Stand-in for Minecraft's net.minecraft.world.level.block.entity.SpawnerBlockEntity: a spawner that remembers its entity kind (never spawns).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.state.BlockState;

public class SpawnerBlockEntity extends BlockEntity implements net.minecraft.world.level.Spawner {
    /**
     * Not saved here, unlike the game, which saves its spawner data.
     */
    private EntityType<?> entityType;
    public SpawnerBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.MOB_SPAWNER, pos, state); }
    @Override public void setEntityId(EntityType<?> type, RandomSource random) { entityType = type; setChanged(); }
    public EntityType<?> getEntityType() { return entityType; }
}
