// Stand-in for Minecraft's net.minecraft.world.entity.animal.Sheep: a sheep that can be sheared.
package net.minecraft.world.entity.animal;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Sheep extends Animal {
    private boolean sheared;
    private net.minecraft.world.item.DyeColor color = net.minecraft.world.item.DyeColor.WHITE;
    public net.minecraft.world.item.DyeColor getColor() { return color; }
    public void setColor(net.minecraft.world.item.DyeColor color) { this.color = color; }
    public Sheep(EntityType<? extends Sheep> type, Level level) { super(type, level); }
    public boolean isSheared() { return sheared; }
    public void setSheared(boolean sheared) { this.sheared = sheared; }
    /**
     * Only the sheared flag is saved; Minecraft also saves the wool colour under Color.
     */
    @Override public void addAdditionalSaveData(CompoundTag tag) { super.addAdditionalSaveData(tag); tag.putBoolean("Sheared", sheared); }
    @Override public void readAdditionalSaveData(CompoundTag tag) { super.readAdditionalSaveData(tag); sheared = tag.getBoolean("Sheared"); }
}
