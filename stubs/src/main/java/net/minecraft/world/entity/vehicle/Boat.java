// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.Boat: a rideable vehicle of a wood type; no paddling physics.
package net.minecraft.world.entity.vehicle;

import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class Boat extends VehicleEntity {
    public enum Type {
        OAK("oak"), SPRUCE("spruce"), BIRCH("birch"), JUNGLE("jungle"), ACACIA("acacia"), CHERRY("cherry"), DARK_OAK("dark_oak"), MANGROVE("mangrove"), BAMBOO("bamboo");
        private final String name;
        Type(String name) { this.name = name; }
        public String getName() { return name; }
        public String getSerializedName() { return name; }
        public static Type byName(String name) { for (Type t : values()) if (t.name.equals(name)) return t; return OAK; }
    }
    private Type variant = Type.OAK;
    public Boat(EntityType<? extends Boat> type, Level level) { super(type, level); }
    public Boat(Level level, double x, double y, double z) { this(EntityType.BOAT, level); setPos(x, y, z); }
    public void setVariant(Type variant) { this.variant = variant; }
    /**
     * Always gives the oak boat item whatever the variant, whereas Minecraft drops the boat item
     * of the boat's own wood type.
     */
    @Override public Item getDropItem() { return Items.OAK_BOAT; }
    /**
     * Only counts riders here; Minecraft also refuses a new rider while the boat's eyes are in
     * water.
     */
    @Override protected boolean canAddPassenger(Entity passenger) { return getPassengers().size() < getMaxPassengers(); }
    @Override protected int getMaxPassengers() { return 2; }
    protected float getSinglePassengerXOffset() { return 0.0F; }
    @Nullable @Override public LivingEntity getControllingPassenger() { return getFirstPassenger() instanceof LivingEntity living ? living : null; }
    @Override public boolean isPickable() { return !isRemoved(); }
    @Override public boolean canBeCollidedWith() { return true; }
    @Override public boolean isPushable() { return true; }
    @Override public InteractionResult interact(Player player, InteractionHand hand) {
        if (player.isSecondaryUseActive()) return InteractionResult.PASS;
        if (!level().isClientSide) return player.startRiding(this) ? InteractionResult.CONSUME : InteractionResult.PASS;
        return InteractionResult.SUCCESS;
    }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { tag.putString("Type", variant.getSerializedName()); }
    @Override protected void readAdditionalSaveData(CompoundTag tag) { if (tag.contains("Type")) variant = Type.byName(tag.getString("Type")); }
}
