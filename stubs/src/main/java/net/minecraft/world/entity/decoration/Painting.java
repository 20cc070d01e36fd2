// Stand-in for Minecraft's net.minecraft.world.entity.decoration.Painting: a hanging picture.
package net.minecraft.world.entity.decoration;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Painting extends Entity {
    public Painting(EntityType<? extends Painting> type, Level level) { super(type, level); }
    /**
     * The direction is ignored and a painting always comes back; Minecraft gives empty when no
     * variant fits.
     */
    public static java.util.Optional<Painting> create(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos, net.minecraft.core.Direction direction) {
        Painting painting = new Painting(EntityType.PAINTING, level);
        painting.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        return java.util.Optional.of(painting);
    }
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}
    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
}
