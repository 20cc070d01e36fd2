// Stand-in for Minecraft's net.minecraft.world.entity.Interaction: an invisible clickable box sized from its saved width and height.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;

public class Interaction extends Entity {
    private float width = 1.0F, height = 1.0F;
    private boolean response;
    public Interaction(EntityType<?> type, Level level) { super(type, level); noPhysics = true; }
    /**
     * Vanilla syncs width, height and response; here they're plain, unsynced fields.
     */
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    public float getWidth() { return width; }
    public float getHeight() { return height; }
    public void setWidth(float width) { this.width = width; refreshDimensions(); }
    public void setHeight(float height) { this.height = height; refreshDimensions(); }
    @Override public EntityDimensions getDimensions(Pose pose) { return EntityDimensions.scalable(width, height); }
    @Override public boolean isPickable() { return true; }
    /**
     * Vanilla also saves the last attack and interaction.
     */
    @Override protected void addAdditionalSaveData(CompoundTag tag) { tag.putFloat("width", width); tag.putFloat("height", height); tag.putBoolean("response", response); }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("width")) width = tag.getFloat("width");
        if (tag.contains("height")) height = tag.getFloat("height");
        response = tag.getBoolean("response");
        refreshDimensions();
    }
}
