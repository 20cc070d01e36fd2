// Stand-in for Minecraft's net.minecraft.world.entity.decoration.ArmorStand: a living stand with equipment and pose flags; a right-click puts on or takes off equipment.
package net.minecraft.world.entity.decoration;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ArmorStand extends LivingEntity {
    private boolean small, showArms, noBasePlate, marker;
    public long lastHit;
    private net.minecraft.core.Rotations headPose = new net.minecraft.core.Rotations(0.0F, 0.0F, 0.0F), bodyPose = new net.minecraft.core.Rotations(0.0F, 0.0F, 0.0F);
    private net.minecraft.core.Rotations leftArmPose = new net.minecraft.core.Rotations(-10.0F, 0.0F, -10.0F), rightArmPose = new net.minecraft.core.Rotations(-15.0F, 0.0F, 10.0F);
    private net.minecraft.core.Rotations leftLegPose = new net.minecraft.core.Rotations(-1.0F, 0.0F, -1.0F), rightLegPose = new net.minecraft.core.Rotations(1.0F, 0.0F, 1.0F);
    public net.minecraft.core.Rotations getHeadPose() { return headPose; }
    public void setHeadPose(net.minecraft.core.Rotations pose) { headPose = pose; }
    public net.minecraft.core.Rotations getBodyPose() { return bodyPose; }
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
    // A stand is not pushed, and pushes nothing (the host's pushes only a minecart that stands on it).
    @Override public boolean isPushable() { return false; }
    @Override protected void pushEntities() {}
    public static AttributeSupplier.Builder createAttributes() { return LivingEntity.createLivingAttributes().add(Attributes.STEP_HEIGHT, 0.0); }
    public boolean isSmall() { return small; }
    public void setShowArms(boolean showArms) { this.showArms = showArms; }
    public void setNoBasePlate(boolean noBasePlate) { this.noBasePlate = noBasePlate; }
    public boolean isMarker() { return marker; }
    public void setMarker(boolean marker) { this.marker = marker; }
    // A held item goes into its own slot, swapping with what was there; an empty hand takes the item from the part clicked.
    @Override public InteractionResult interactAt(Player player, Vec3 vec, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        if (marker) return InteractionResult.PASS;
        if (player.isSpectator()) return InteractionResult.SUCCESS;
        if (player.level().isClientSide) return InteractionResult.CONSUME;
        if (held.isEmpty()) {
            EquipmentSlot clicked = getClickedSlot(vec), slot = clicked.getType() == EquipmentSlot.Type.HAND && !showArms ? EquipmentSlot.MAINHAND : clicked;
            return hasItemInSlot(slot) && swapItem(player, slot, held, hand) ? InteractionResult.SUCCESS : InteractionResult.PASS;
        }
        EquipmentSlot slot = getEquipmentSlotForItem(held);
        if (slot.getType() == EquipmentSlot.Type.HAND && !showArms) return InteractionResult.FAIL;
        return swapItem(player, slot, held, hand) ? InteractionResult.SUCCESS : InteractionResult.PASS;
    }
    // The worn part at the click's height above the feet; else the off hand when only it holds something, else the main hand.
    private EquipmentSlot getClickedSlot(Vec3 vec) {
        double y = vec.y / getScale();
        if (y >= 0.1 && y < 0.1 + (small ? 0.8 : 0.45) && hasItemInSlot(EquipmentSlot.FEET)) return EquipmentSlot.FEET;
        if (y >= 0.9 + (small ? 0.3 : 0.0) && y < 0.9 + (small ? 1.0 : 0.7) && hasItemInSlot(EquipmentSlot.CHEST)) return EquipmentSlot.CHEST;
        if (y >= 0.4 && y < 0.4 + (small ? 1.0 : 0.8) && hasItemInSlot(EquipmentSlot.LEGS)) return EquipmentSlot.LEGS;
        if (y >= 1.6 && hasItemInSlot(EquipmentSlot.HEAD)) return EquipmentSlot.HEAD;
        return !hasItemInSlot(EquipmentSlot.MAINHAND) && hasItemInSlot(EquipmentSlot.OFFHAND) ? EquipmentSlot.OFFHAND : EquipmentSlot.MAINHAND;
    }
    // With infinite materials a copy of one goes onto an empty slot; a single item (or none) trades places with the slot's; from a stack, one goes onto an empty slot.
    private boolean swapItem(Player player, EquipmentSlot slot, ItemStack held, InteractionHand hand) {
        ItemStack worn = getItemBySlot(slot);
        if (player.hasInfiniteMaterials() && worn.isEmpty() && !held.isEmpty()) setItemSlot(slot, held.copyWithCount(1));
        else if (held.getCount() <= 1) { setItemSlot(slot, held); player.setItemInHand(hand, worn); }
        else if (!worn.isEmpty()) return false;
        else setItemSlot(slot, held.split(1));
        return true;
    }
    @Override public void addAdditionalSaveData(CompoundTag tag) { super.addAdditionalSaveData(tag); tag.putBoolean("Small", small); tag.putBoolean("ShowArms", showArms); tag.putBoolean("NoBasePlate", noBasePlate); tag.putBoolean("Marker", marker); }
    @Override public void readAdditionalSaveData(CompoundTag tag) { super.readAdditionalSaveData(tag); small = tag.getBoolean("Small"); showArms = tag.getBoolean("ShowArms"); noBasePlate = tag.getBoolean("NoBasePlate"); marker = tag.getBoolean("Marker"); }
}
