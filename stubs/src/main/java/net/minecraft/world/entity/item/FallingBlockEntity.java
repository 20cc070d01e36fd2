// Stand-in for Minecraft's net.minecraft.world.entity.item.FallingBlockEntity: a falling block state; no physics.
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class FallingBlockEntity extends Entity {
    private BlockState blockState = Blocks.SAND.defaultBlockState();
    private boolean hurtEntities, dropItem = true;
    private float fallDamagePerDistance;
    private int fallDamageMax = 40;
    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) { super(type, level); }
    public static FallingBlockEntity fall(Level level, BlockPos pos, BlockState state) {
        FallingBlockEntity entity = new FallingBlockEntity(EntityType.FALLING_BLOCK, level);
        entity.blockState = state;
        entity.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        // This always leaves air; Minecraft leaves the block's fluid, so a waterlogged block
        // leaves water behind.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        level.addFreshEntity(entity);
        return entity;
    }
    public BlockState getBlockState() { return blockState; }
    public void setHurtsEntities(float damagePerDistance, int max) { hurtEntities = true; fallDamagePerDistance = damagePerDistance; fallDamageMax = max; }
    public void disableDrop() { dropItem = false; }
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) { tag.put("BlockState", NbtUtils.writeBlockState(blockState)); tag.putBoolean("HurtEntities", hurtEntities); tag.putBoolean("DropItem", dropItem); }
    /**
     * Unlike Minecraft, the saved block state is never read back, so a loaded entity holds sand.
     */
    @Override protected void readAdditionalSaveData(CompoundTag tag) { hurtEntities = tag.getBoolean("HurtEntities"); if (tag.contains("DropItem")) dropItem = tag.getBoolean("DropItem"); }
}
