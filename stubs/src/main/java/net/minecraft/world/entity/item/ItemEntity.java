// Stand-in for Minecraft's net.minecraft.world.entity.item.ItemEntity: a dropped stack with pickup delay, thrower and target owner, which falls, moves by its motion, stops on blocks and slows by friction.
package net.minecraft.world.entity.item;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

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
    /**
     * Always null in this stub; Minecraft looks the thrower up in the level.
     */
    @Nullable public Entity getOwner() { return null; }
    public void setThrower(Entity thrower) { this.thrower = thrower.getUUID(); }
    @Nullable public UUID getTarget() { return target; }
    public void setTarget(@Nullable UUID target) { this.target = target; }
    // Each tick it falls under gravity, moves by its motion until a block stops it (a blocked direction's motion ends), and slows by
    // the air's drag, more on the ground by the friction of the block under it.
    @Override public void tick() {
        // Unlike Minecraft, this tick never merges with nearby matching items and never floats the
        // item in water or lava.
        super.tick();
        if (pickupDelay > 0 && pickupDelay != 32767) pickupDelay--;
        if (!isNoGravity()) setDeltaMovement(getDeltaMovement().add(0.0, -0.04, 0.0));
        Vec3 motion = getDeltaMovement(), moved = collide(motion);
        setPos(getX() + moved.x, getY() + moved.y, getZ() + moved.z);
        setOnGround(motion.y < 0.0 && moved.y != motion.y);
        float friction = onGround() ? level().getBlockState(BlockPos.containing(getX(), getY() - 0.5, getZ())).getBlock().getFriction() * 0.98F : 0.98F;
        // A blocked axis stops dead here; on landing, Minecraft's item instead reverses half its
        // downward speed, so it bounces slightly.
        setDeltaMovement(moved.x != motion.x ? 0.0 : motion.x * friction, moved.y != motion.y ? 0.0 : motion.y * 0.98, moved.z != motion.z ? 0.0 : motion.z * friction);
        if (age != -32768) age++;
        if (item.isEmpty() || age >= lifespan) discard();
    }
    // The motion as far as the blocks' collision boxes let it go, up or down first, then along x and z.
    private Vec3 collide(Vec3 motion) {
        List<AABB> blocks = new ArrayList<>();
        for (VoxelShape shape : level().getBlockCollisions(this, getBoundingBox().expandTowards(motion))) blocks.addAll(shape.toAabbs());
        AABB box = getBoundingBox();
        double y = clip(blocks, box, Direction.Axis.Y, motion.y);
        box = box.move(0.0, y, 0.0);
        double x = clip(blocks, box, Direction.Axis.X, motion.x);
        box = box.move(x, 0.0, 0.0);
        return new Vec3(x, y, clip(blocks, box, Direction.Axis.Z, motion.z));
    }
    private static double clip(List<AABB> blocks, AABB box, Direction.Axis axis, double move) {
        for (AABB block : blocks) {
            boolean across = true;
            for (Direction.Axis other : Direction.Axis.values())
                if (other != axis) across &= block.max(other) > box.min(other) + 1.0E-7 && block.min(other) < box.max(other) - 1.0E-7;
            if (!across) continue;
            if (move > 0.0 && block.min(axis) >= box.max(axis) - 1.0E-7) move = Math.min(move, block.min(axis) - box.max(axis));
            else if (move < 0.0 && block.max(axis) <= box.min(axis) + 1.0E-7) move = Math.max(move, block.max(axis) - box.min(axis));
        }
        return move;
    }
    public static void tryToMerge(ItemEntity into, ItemStack intoStack, ItemEntity from, ItemStack fromStack) {
        int move = Math.min(Math.min(intoStack.getMaxStackSize() - intoStack.getCount(), 64), fromStack.getCount());
        if (move <= 0) return;
        // Unlike Minecraft, the kept entity does not take the larger pickup delay and the smaller
        // age of the two.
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
        // Minecraft follows a pickup with the pickup animation and a picked-up stat; this stub
        // does neither.
        if (player.getInventory().add(item)) {
            if (item.isEmpty()) discard();
        } else if (item.getCount() < count && item.isEmpty()) discard();
    }
    @Override public boolean isAttackable() { return false; }
    /**
     * Minecraft also saves the item entity's health, which this stub does not have.
     */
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
