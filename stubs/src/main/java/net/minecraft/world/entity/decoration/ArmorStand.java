// Stand-in for Minecraft's net.minecraft.world.entity.decoration.ArmorStand: a living stand with equipment and pose flags.
package net.minecraft.world.entity.decoration;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    private boolean small, showArms, noBasePlate, marker;
    public long lastHit;
    private net.minecraft.core.Rotations headPose = new net.minecraft.core.Rotations(0.0F, 0.0F, 0.0F), bodyPose = new net.minecraft.core.Rotations(0.0F, 0.0F, 0.0F);
    private net.minecraft.core.Rotations leftArmPose = new net.minecraft.core.Rotations(-10.0F, 0.0F, -10.0F), rightArmPose = new net.minecraft.core.Rotations(-15.0F, 0.0F, 10.0F);
    private net.minecraft.core.Rotations leftLegPose = new net.minecraft.core.Rotations(-1.0F, 0.0F, -1.0F), rightLegPose = new net.minecraft.core.Rotations(1.0F, 0.0F, 1.0F);
    public net.minecraft.core.Rotations getHeadPose() { return headPose; }
    public void setHeadPose(net.minecraft.core.Rotations pose) { headPose = pose; }
    public net.minecraft.core.Rotations getBodyPose() { return bodyPose; }
    public void setBodyPose(net.minecraft.core.Rotations pose) { bodyPose = pose; }
    public net.minecraft.core.Rotations getLeftArmPose() { return leftArmPose; }
    public void setLeftArmPose(net.minecraft.core.Rotations pose) { leftArmPose = pose; }
    public net.minecraft.core.Rotations getRightArmPose() { return rightArmPose; }
    public void setRightArmPose(net.minecraft.core.Rotations pose) { rightArmPose = pose; }
    public net.minecraft.core.Rotations getLeftLegPose() { return leftLegPose; }
    public void setLeftLegPose(net.minecraft.core.Rotations pose) { leftLegPose = pose; }
    public net.minecraft.core.Rotations getRightLegPose() { return rightLegPose; }
    public void setRightLegPose(net.minecraft.core.Rotations pose) { rightLegPose = pose; }
    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) { super(type, level); }
    public ArmorStand(Level level, double x, double y, double z) { this(EntityType.ARMOR_STAND, level); setPos(x, y, z); }
    public static AttributeSupplier.Builder createAttributes() { return LivingEntity.createLivingAttributes().add(Attributes.STEP_HEIGHT, 0.0); }
    public boolean isSmall() { return small; }
    public void setSmall(boolean small) { this.small = small; }
    public boolean isShowArms() { return showArms; }
    public void setShowArms(boolean showArms) { this.showArms = showArms; }
    public boolean isNoBasePlate() { return noBasePlate; }
    public void setNoBasePlate(boolean noBasePlate) { this.noBasePlate = noBasePlate; }
    public boolean isMarker() { return marker; }
    public void setMarker(boolean marker) { this.marker = marker; }
    @Override public void addAdditionalSaveData(CompoundTag tag) { super.addAdditionalSaveData(tag); tag.putBoolean("Small", small); tag.putBoolean("ShowArms", showArms); tag.putBoolean("NoBasePlate", noBasePlate); tag.putBoolean("Marker", marker); }
    @Override public void readAdditionalSaveData(CompoundTag tag) { super.readAdditionalSaveData(tag); small = tag.getBoolean("Small"); showArms = tag.getBoolean("ShowArms"); noBasePlate = tag.getBoolean("NoBasePlate"); marker = tag.getBoolean("Marker"); }
}
