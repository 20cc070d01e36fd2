// Stand-in for Minecraft's net.minecraft.world.entity.item.ItemEntity: a dropped stack with pickup delay, thrower and target owner.
package net.minecraft.world.entity.item;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int age, pickupDelay;
    public int lifespan = 6000;
    @Nullable private UUID thrower, target;
    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) { this(level, x, y, z, stack, 0.0, 0.2, 0.0); }
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setDeltaMovement(dx, dy, dz);
        setItem(stack);
    }
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    public ItemStack getItem() { return item; }
    public void setItem(ItemStack stack) { this.item = stack; }
    @Override public Component getName() { return hasCustomName() ? super.getName() : item.getHoverName(); }
    public int getAge() { return age; }
    public void setDefaultPickUpDelay() { pickupDelay = 10; }
    public void setNoPickUpDelay() { pickupDelay = 0; }
    public void setPickUpDelay(int ticks) { pickupDelay = ticks; }
    public boolean hasPickUpDelay() { return pickupDelay > 0; }
    public void setUnlimitedLifetime() { age = -32768; }
    @Nullable public Entity getOwner() { return null; }
    public void setThrower(Entity thrower) { this.thrower = thrower.getUUID(); }
    @Nullable public UUID getTarget() { return target; }
    public void setTarget(@Nullable UUID target) { this.target = target; }
    @Override public void tick() {
        super.tick();
        if (pickupDelay > 0 && pickupDelay != 32767) pickupDelay--;
        if (age != -32768) age++;
        if (item.isEmpty() || age >= lifespan) discard();
    }
    public static void tryToMerge(ItemEntity into, ItemStack intoStack, ItemEntity from, ItemStack fromStack) {
        int move = Math.min(Math.min(intoStack.getMaxStackSize() - intoStack.getCount(), 64), fromStack.getCount());
        if (move <= 0) return;
        intoStack.grow(move); fromStack.shrink(move);
        into.setItem(intoStack);
        if (fromStack.isEmpty()) from.discard(); else from.setItem(fromStack);
    }
    @Override public void playerTouch(Player player) {
        if (level().isClientSide) return;
        net.neoforged.neoforge.common.util.TriState canPickup = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent.Pre(player, this)).canPickup();
        if (canPickup == net.neoforged.neoforge.common.util.TriState.FALSE) return;
        // Without the event's say-so: not while the pickup delay runs, nor by another player than its target until its last 10 seconds.
        if (canPickup != net.neoforged.neoforge.common.util.TriState.TRUE
                && (pickupDelay > 0 || target != null && lifespan - age > 200 && !target.equals(player.getUUID()))) return;
        int count = item.getCount();
        if (player.getInventory().add(item)) {
            if (item.isEmpty()) discard();
        } else if (item.getCount() < count && item.isEmpty()) discard();
    }
    @Override public boolean isAttackable() { return false; }
    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putShort("Age", (short) age);
        tag.putShort("PickupDelay", (short) pickupDelay);
        if (thrower != null) tag.putUUID("Thrower", thrower);
        if (target != null) tag.putUUID("Owner", target);
        if (!item.isEmpty()) tag.put("Item", item.save(registryAccess()));
    }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        age = tag.getShort("Age");
        if (tag.contains("PickupDelay")) pickupDelay = tag.getShort("PickupDelay");
        thrower = tag.hasUUID("Thrower") ? tag.getUUID("Thrower") : null;
        target = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        item = tag.contains("Item") ? ItemStack.parse(registryAccess(), tag.getCompound("Item")).orElse(ItemStack.EMPTY) : ItemStack.EMPTY;
        if (item.isEmpty()) discard();
    }
}
