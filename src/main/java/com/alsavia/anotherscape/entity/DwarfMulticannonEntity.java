/*
 * Runs a placeable cannon entity that either stands on the ground, spinning through eight
 * directions, or sits on a boat, where it faces a broadside direction taken from the hull and
 * mount slot. Each server tick keeps it attached to its boat and recounts the cannonballs in the
 * boat's chest. On its firing period it looks for the nearest hostile target inside the current
 * aim arc with a clear line of sight, then launches one cannonball. Ground cannons draw from their
 * own synced ammo stack, loaded by right-clicking with cannonballs. Mounted cannons draw from the
 * boat's chest. The owner toggles firing with an empty hand, and sneak-clicking returns the cannon
 * and its loaded ammo.
 */
package com.alsavia.anotherscape.entity;

import com.alsavia.anotherscape.ModEntities;
import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.combat.CombatAchievementData;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;

import java.util.Comparator;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class DwarfMulticannonEntity extends Entity {
    /**
     * Synced to clients; a mounted boat ID of -1 means not mounted, and the boat ammo value is a
     * server-side count of cannonballs in the boat chest, shown to clients through remainingAmmo.
     */
    private static final EntityDataAccessor<ItemStack> DATA_AMMO_STACK =
            SynchedEntityData.defineId(DwarfMulticannonEntity.class, EntityDataSerializers.ITEM_STACK);
    private static final EntityDataAccessor<Integer> DATA_BOAT_AMMO =
            SynchedEntityData.defineId(DwarfMulticannonEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_ACTIVE =
            SynchedEntityData.defineId(DwarfMulticannonEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_DIRECTION =
            SynchedEntityData.defineId(DwarfMulticannonEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_MOUNTED_BOAT_ID =
            SynchedEntityData.defineId(DwarfMulticannonEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_MOUNT_SLOT =
            SynchedEntityData.defineId(DwarfMulticannonEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_SAILING_CANNON =
            SynchedEntityData.defineId(DwarfMulticannonEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<String> DATA_SAILING_PART =
            SynchedEntityData.defineId(DwarfMulticannonEntity.class, EntityDataSerializers.STRING);
    private static final int BASE_MAX_AMMO = 30;
    /**
     * Ground cannons advance one 45-degree step per interval, so a full turn takes 8 × 4 = 32
     * ticks.
     */
    private static final int TURN_INTERVAL_TICKS = 4;
    private static final double GROUND_TARGET_RANGE = 30.0;
    private static final double BOAT_TARGET_RANGE = 35.0;
    /**
     * Half-width of the aim cone in degrees; with 45-degree steps, neighbouring ±25 cones overlap
     * by 5 degrees, so no bearing is missed.
     */
    private static final float DIRECTION_ARC = 25.0f;
    /**
     * A mob that hurt the owner counts as attacking for this many ticks after the hit.
     */
    private static final int RETALIATION_MEMORY_TICKS = 100;

    @Nullable private UUID ownerUuid;
    /**
     * Server-side identity of the mounted boat; it is kept in saves, while the synced entity ID is
     * rebuilt after loading.
     */
    @Nullable private UUID mountedBoatUuid;
    /**
     * Counts consecutive ticks in which a remembered boat could not be found; reset whenever it is
     * found.
     */
    private int missingBoatTicks;

    public DwarfMulticannonEntity(EntityType<? extends DwarfMulticannonEntity> type, Level level) {
        super(type, level);
        // Position is set explicitly from the boat or stays fixed, so gravity would only pull it
        // away.
        setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_AMMO_STACK, ItemStack.EMPTY);
        builder.define(DATA_BOAT_AMMO, 0);
        builder.define(DATA_ACTIVE, false);
        builder.define(DATA_DIRECTION, 0);
        builder.define(DATA_MOUNTED_BOAT_ID, -1);
        builder.define(DATA_MOUNT_SLOT, 0);
        builder.define(DATA_SAILING_CANNON, false);
        builder.define(DATA_SAILING_PART, "boat_cannon");
    }

    public void setOwner(Player owner) { ownerUuid = owner.getUUID(); }
    public int ammo() { return ammoStack().getCount(); }
    /**
     * The owner must be online for the raised cap: 40 with the "cannonier" task, otherwise 30, and
     * always 30 on the client.
     */
    private int maxAmmo() {
        if (ownerUuid != null && level() instanceof ServerLevel serverLevel) {
            ServerPlayer owner = serverLevel.getServer().getPlayerList().getPlayer(ownerUuid);
            if (owner != null && CombatAchievementData.hasTask(owner, "cannonier")) return 40;
        }
        return BASE_MAX_AMMO;
    }
    /**
     * Reports the internal stack count only when unmounted by both UUID and synced ID; otherwise
     * it reports the synced chest count, which lets clients without the UUID still show boat ammo.
     */
    public int remainingAmmo() {
        return mountedBoatUuid == null && getEntityData().get(DATA_MOUNTED_BOAT_ID) < 0
                ? ammo() : getEntityData().get(DATA_BOAT_AMMO);
    }
    public boolean isActive() { return getEntityData().get(DATA_ACTIVE); }

    public void mountOn(Boat boat) { mountOn(boat, 0); }

    /**
     * Non-sailing boats allow only slot 0, so a requested slot 2 on a plain boat is clamped to 0;
     * the broadside yaw uses the clamped slot, read back through mountSlot.
     */
    public void mountOn(Boat boat, int mountSlot) {
        mountedBoatUuid = boat.getUUID();
        getEntityData().set(DATA_SAILING_CANNON, boat instanceof SailingBoatEntity);
        getEntityData().set(DATA_MOUNTED_BOAT_ID, boat.getId());
        int maximumSlot = boat instanceof SailingBoatEntity metalBoat
                ? metalBoat.cannonMountCount() - 1 : 0;
        getEntityData().set(DATA_MOUNT_SLOT, Mth.clamp(mountSlot, 0, maximumSlot));
        setPos(mountPosition(boat));
        // Only the server may read the chest, so the ammo count is pushed into synced data here.
        if (!level().isClientSide()) syncBoatAmmo(boat);
        if (isSailingCannon()) {
            setYRot(SailingBoatLayout.broadsideYaw(boat.getYRot(), mountSlot()));
        }
    }
    public boolean isSailingCannon() { return getEntityData().get(DATA_SAILING_CANNON); }
    /**
     * Falls back to the basic cannon part when the stored ID is unknown or names a part for a
     * different facility.
     */
    public SailingPart sailingPart() {
        SailingPart part = SailingPart.byId(getEntityData().get(DATA_SAILING_PART));
        return part != null && part.facility() == SailingFacility.CANNON
                ? part : SailingPart.basic(SailingFacility.CANNON);
    }
    public void setSailingPart(SailingPart part) { getEntityData().set(DATA_SAILING_PART, part.id()); }
    public int mountSlot() { return getEntityData().get(DATA_MOUNT_SLOT); }
    /**
     * Prefers the UUID comparison on the server, where it is set, and falls back to the synced
     * entity ID on clients.
     */
    public boolean isMountedTo(Boat boat) {
        return mountedBoatUuid != null ? mountedBoatUuid.equals(boat.getUUID())
                : getEntityData().get(DATA_MOUNTED_BOAT_ID) == boat.getId();
    }

    @Override
    public void tick() {
        super.tick();
        Boat mountedBoat = mountedBoat();
        // Recounting every tick keeps remainingAmmo current even when players change the chest
        // directly.
        if (!level().isClientSide()) syncBoatAmmo(mountedBoat);
        if (mountedBoat != null) {
            // Cannons on metal hulls always use broadside controls.
            if (mountedBoat instanceof SailingBoatEntity && !isSailingCannon()) {
                getEntityData().set(DATA_SAILING_CANNON, true);
            }
            missingBoatTicks = 0;
            setPos(mountPosition(mountedBoat));
            if (isSailingCannon()) {
                setYRot(SailingBoatLayout.broadsideYaw(mountedBoat.getYRot(), mountSlot()));
            }
            // Move along with the boat.
            setDeltaMovement(mountedBoat.getDeltaMovement());
        } else {
            setDeltaMovement(Vec3.ZERO);
            // A remembered boat that cannot be found, for example when unloaded, stops all firing;
            // after more than 100 server ticks the cannon drops its items at its own location and
            // removes itself.
            if (mountedBoatUuid != null) {
                if (level() instanceof ServerLevel && ++missingBoatTicks > 100) {
                    returnItems(null);
                }
                return;
            }
        }
        // Everything below is server-only and runs once every 4 ticks.
        if (!(level() instanceof ServerLevel level) || tickCount % TURN_INTERVAL_TICKS != 0) return;
        if (!isSailingCannon()) {
            // Steps the direction 0 through 7 and wraps with the mask, so 7 + 1 becomes 0 (yaw 0)
            // and 3 + 1 becomes 4 (yaw 180).
            int direction = getEntityData().get(DATA_DIRECTION) + 1 & 7;
            getEntityData().set(DATA_DIRECTION, direction);
            setYRot(direction * 45.0f);
        } else {
            // Broadside cannons fire on a slower period that shortens with the part's tier.
            int aimPeriod = Math.max(8, 32 - Math.min(6, sailingPart().tier()) * 4);
            if (tickCount % aimPeriod != 0) return;
        }
        if (!isActive()) return;
        ServerPlayer owner = owner(level);
        // The owner must be online, alive and within 96 blocks, or the cannon idles without losing
        // its active flag.
        if (owner == null || !owner.isAlive() || owner.distanceToSqr(this) > 96 * 96) return;
        // Checked before targeting so an empty cannon switches off and tells the owner instead of
        // scanning every period.
        if (!hasAmmunition(mountedBoat)) {
            stopForMissingAmmunition(owner, mountedBoat != null);
            return;
        }

        LivingEntity target = targetForDirection(level, owner, getYRot(), mountedBoat != null);
        if (target != null) fire(level, owner, target, mountedBoat);
    }

    @Nullable
    private LivingEntity targetForDirection(ServerLevel level, ServerPlayer owner, float directionYaw, boolean boatMounted) {
        double targetRange = boatMounted ? BOAT_TARGET_RANGE : GROUND_TARGET_RANGE;
        double verticalRange = boatMounted ? BOAT_TARGET_RANGE : 12.0;
        AABB search = getBoundingBox().inflate(targetRange, verticalRange, targetRange);
        return level.getEntitiesOfClass(LivingEntity.class, search,
                        target -> target.isAlive() && isHostile(target, owner, boatMounted)
                                && distanceToSqr(target) <= targetRange * targetRange
                                && insideDirectionArc(target, directionYaw)
                                && hasClearShot(level, target))
                .stream().min(Comparator.comparingDouble(this::distanceToSqr)).orElse(null);
    }

    /**
     * Order matters: the owner is never a target, bounty targets only count from a boat, any
     * monster-category mob counts, and aquatic NPCs count only from a boat while they attack the
     * owner.
     */
    private boolean isHostile(LivingEntity target, ServerPlayer owner, boolean boatMounted) {
        if (target == owner) return false;
        if (boatMounted && SailingPortTasks.isBountyTarget(owner, target)) return true;
        if (target.getType().getCategory() == MobCategory.MONSTER) return true;
        return boatMounted && target instanceof OsrsNpcEntity npc && npc.isAquaticCreature()
                && isAttackingOwner(npc, owner);
    }

    /**
     * True while the creature targets the owner, or when it was the owner's last attacker within
     * 100 ticks of the hit.
     */
    private boolean isAttackingOwner(Mob seaCreature, ServerPlayer owner) {
        if (seaCreature.getTarget() == owner) return true;
        return owner.getLastHurtByMob() == seaCreature
                && owner.tickCount - owner.getLastHurtByMobTimestamp() <= RETALIATION_MEMORY_TICKS;
    }

    boolean insideDirectionArc(LivingEntity target, float directionYaw) {
        Vec3 delta = target.getBoundingBox().getCenter().subtract(position());
        // Uses the game's yaw convention, where 0 faces +Z and 90 faces -X: a target straight down
        // -X gives atan2(1, 0) = 90 degrees.
        float targetYaw = (float) Math.toDegrees(Math.atan2(-delta.x, delta.z));
        return Math.abs(Mth.wrapDegrees(targetYaw - directionYaw)) <= DIRECTION_ARC;
    }

    private Vec3 muzzlePosition() {
        // Broadside cannons fire from a point 0.72 forward along their yaw and 0.55 up; ground
        // cannons fire from 1.15 straight above their base.
        return isSailingCannon()
                ? position().add(new Vec3(0.0, 0.55, 0.72).yRot(-(float) Math.toRadians(getYRot())))
                : position().add(0.0, 1.15, 0.0);
    }

    private boolean hasClearShot(ServerLevel level, LivingEntity target) {
        Vec3 muzzle = muzzlePosition();
        Vec3 targetCenter = target.getBoundingBox().getCenter();
        // Collision shapes of blocks block the shot but fluids do not, so targets in water stay
        // hittable; any block hit rejects the target.
        return level.clip(new ClipContext(muzzle, targetCenter, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                .getType() == HitResult.Type.MISS;
    }

    private void fire(ServerLevel level, ServerPlayer owner, LivingEntity target, @Nullable Boat mountedBoat) {
        // Ammo is removed before the cannonball is built, so an empty result from a chest emptied
        // since the check stops the cannon without firing.
        ItemStack ammunition = mountedBoat == null ? consumeInternalAmmunition() : consumeBoatAmmunition(mountedBoat);
        if (ammunition.isEmpty()) {
            stopForMissingAmmunition(owner, mountedBoat != null);
            return;
        }

        DwarfCannonballEntity cannonball = new DwarfCannonballEntity(ModEntities.DWARF_CANNONBALL.get(), owner, level);
        cannonball.setItem(ammunition);
        Vec3 muzzle = muzzlePosition();
        Vec3 targetCenter = target.getBoundingBox().getCenter();
        Vec3 trajectory = targetCenter.subtract(muzzle);
        double horizontalDistance = Math.sqrt(trajectory.x * trajectory.x + trajectory.z * trajectory.z);
        // Estimates flight time from horizontal distance at the launch speed of 1.65 per tick;
        // then lifts the aim by 0.01 × t² to offset the drop. For example, 16.5 blocks gives 10
        // ticks and raises the aim point by 1.0.
        double estimatedFlightTicks = horizontalDistance / 1.65;
        trajectory = trajectory.add(0.0, 0.010 * estimatedFlightTicks * estimatedFlightTicks, 0.0);

        cannonball.setPos(muzzle.x, muzzle.y, muzzle.z);
        // Speed 1.65 matches the flight-time estimate above; 0.5 is the spread passed to shoot.
        cannonball.shoot(trajectory.x, trajectory.y, trajectory.z, 1.65f, 0.5f);
        level.addFreshEntity(cannonball);
        level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 0.75f, 1.45f);

        // Rechecked after the shot so the owner learns at once that the last ball was fired,
        // rather than on the next period.
        if (!hasAmmunition(mountedBoat)) {
            getEntityData().set(DATA_ACTIVE, false);
            owner.displayClientMessage(Component.literal(mountedBoat == null
                    ? "Your multicannon is out of cannonballs." : "Your boat chest is out of cannonballs."), true);
        }
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // An owner-less cannon accepts anyone, and creative players may always use it.
        if (!isOwner(player) && !player.getAbilities().instabuild) {
            if (!level().isClientSide()) player.displayClientMessage(Component.literal("This multicannon belongs to another player."), true);
            return InteractionResult.FAIL;
        }

        ItemStack held = player.getItemInHand(hand);
        if (isCannonball(held)) {
            // The client reports success so the hand animates, and the server decides the outcome.
            if (level().isClientSide()) return InteractionResult.SUCCESS;
            // Mounted cannons never hold their own stack; ammo must come from the chest.
            if (mountedBoatUuid != null) {
                player.displayClientMessage(Component.literal("Store cannonballs in the boat's chest; the mounted cannon draws from it automatically."), true);
                return InteractionResult.CONSUME;
            }
            ItemStack currentAmmo = ammoStack();
            // One stack holds all loaded ammo, so mixing items or components is refused.
            if (!currentAmmo.isEmpty() && !ItemStack.isSameItemSameComponents(currentAmmo, held)) {
                player.displayClientMessage(Component.literal("Empty the multicannon before switching cannonball types."), true);
                return InteractionResult.FAIL;
            }
            int capacity = maxAmmo();
            // Loads only up to the free space: with capacity 30, 25 loaded and 64 held, 5 are
            // loaded and the player keeps 59.
            int loaded = Math.min(capacity - ammo(), held.getCount());
            if (loaded <= 0) {
                player.displayClientMessage(Component.literal("The multicannon is at its " + capacity + " cannonball capacity."), true);
                return InteractionResult.FAIL;
            }
            ItemStack nextAmmo = currentAmmo.isEmpty() ? held.copyWithCount(loaded) : currentAmmo.copyWithCount(ammo() + loaded);
            setAmmoStack(nextAmmo);
            // Loading always arms the cannon.
            getEntityData().set(DATA_ACTIVE, true);
            if (!player.getAbilities().instabuild) held.shrink(loaded);
            level().playSound(null, blockPosition(), SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.BLOCKS, 0.7f, 1.3f);
            player.displayClientMessage(Component.literal("Loaded " + loaded + " cannonballs (" + ammo() + "/" + capacity + ")."), true);
            return InteractionResult.CONSUME;
        }

        // Other held items pass through so their own use can run.
        if (!held.isEmpty()) return InteractionResult.PASS;
        if (level().isClientSide()) return InteractionResult.SUCCESS;
        if (player.isShiftKeyDown()) return pickUp(player);
        Boat mountedBoat = mountedBoat();
        // Works as a toggle: an active cannon always switches off, and an inactive one only
        // switches on when ammunition is available.
        boolean active = !isActive() && hasAmmunition(mountedBoat);
        getEntityData().set(DATA_ACTIVE, active);
        player.displayClientMessage(Component.literal(active
                ? isSailingCannon() ? "The broadside cannon is ready to fire." : "The multicannon starts rotating."
                : !hasAmmunition(mountedBoat)
                ? mountedBoat != null ? "Put cannonballs in the boat's chest first." : "Load the multicannon with cannonballs."
                : isSailingCannon() ? "The broadside cannon stops." : "The multicannon stops."), true);
        return InteractionResult.CONSUME;
    }

    private InteractionResult pickUp(Player player) {
        returnItems(player);
        return InteractionResult.CONSUME;
    }

    /**
     * A null player means nothing goes to an inventory and everything drops at the cannon. Only
     * the internal stack is returned; chest ammo stays in the boat. Sailing cannons return their
     * part item, and others return the standard multicannon.
     */
    private void returnItems(@Nullable Player player) {
        ItemStack cannon = new ItemStack(isSailingCannon()
                ? ModItems.sailingPart(sailingPart()) : OsrsGeneratedContent.DWARF_MULTICANNON.get());
        if (player == null || !player.addItem(cannon)) spawnAtLocation(cannon);
        ItemStack cannonballs = ammoStack().copy();
        if (!cannonballs.isEmpty() && (player == null || !player.addItem(cannonballs))) spawnAtLocation(cannonballs);
        level().playSound(null, blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.BLOCKS, 0.6f, 1.45f);
        discard();
    }

    @Nullable
    private Boat mountedBoat() {
        int entityId = getEntityData().get(DATA_MOUNTED_BOAT_ID);
        if (entityId >= 0 && level().getEntity(entityId) instanceof Boat boat
                && (mountedBoatUuid == null || mountedBoatUuid.equals(boat.getUUID()))) {
            return boat;
        }
        if (mountedBoatUuid != null && level() instanceof ServerLevel server
                && server.getEntity(mountedBoatUuid) instanceof Boat serverBoat) {
            getEntityData().set(DATA_MOUNTED_BOAT_ID, serverBoat.getId());
            return serverBoat;
        }
        return null;
    }

    private Vec3 mountPosition(Boat boat) {
        if (boat instanceof SailingBoatEntity metalBoat) {
            return metalBoat.cannonMountPosition(mountSlot());
        }
        // Plain boats get a fixed offset 0.42 forward and 0.56 up, rotated by the boat's yaw;
        // sailing boats supply the point for each slot.
        Vec3 offset = new Vec3(0.0, 0.56, 0.42).yRot(-boat.getYRot() * Mth.DEG_TO_RAD);
        return boat.position().add(offset);
    }

    private ItemStack ammoStack() { return getEntityData().get(DATA_AMMO_STACK); }

    private void setAmmoStack(ItemStack stack) {
        // Stores a copy so later changes to the caller's stack cannot change the synced value
        // behind its back.
        getEntityData().set(DATA_AMMO_STACK, stack.isEmpty() ? ItemStack.EMPTY : stack.copy());
    }

    private boolean hasAmmunition(@Nullable Boat boat) {
        return boat == null ? !ammoStack().isEmpty() : !findBoatAmmunition(boat, false).isEmpty();
    }

    /**
     * Takes one ball, then writes the shrunken copy back through setAmmoStack so the change passes
     * through entity data; an empty result clears the stack.
     */
    private ItemStack consumeInternalAmmunition() {
        ItemStack current = ammoStack();
        if (current.isEmpty()) return ItemStack.EMPTY;
        ItemStack consumed = current.copyWithCount(1);
        ItemStack remaining = current.copy();
        remaining.shrink(1);
        setAmmoStack(remaining);
        return consumed;
    }

    private ItemStack consumeBoatAmmunition(Boat boat) {
        ItemStack ammunition = findBoatAmmunition(boat, true);
        syncBoatAmmo(boat);
        return ammunition;
    }

    /**
     * Sums every cannonball stack in the chest, of any type, and writes 0 when there is no boat or
     * no usable chest.
     */
    private void syncBoatAmmo(@Nullable Boat boat) {
        Container chest = boat == null ? null : boatChest(boat);
        int count = 0;
        if (chest != null) {
            for (int slot = 0; slot < chest.getContainerSize(); slot++) {
                ItemStack stack = chest.getItem(slot);
                if (isCannonball(stack)) count += stack.getCount();
            }
        }
        getEntityData().set(DATA_BOAT_AMMO, count);
    }

    /**
     * Scans slots in index order and uses the first cannonball stack. Without consume it returns
     * that stack as found, which callers only test for emptiness. With consume it removes one item
     * and marks the chest changed.
     */
    private ItemStack findBoatAmmunition(Boat boat, boolean consume) {
        Container chest = boatChest(boat);
        if (chest == null) return ItemStack.EMPTY;
        for (int slot = 0; slot < chest.getContainerSize(); slot++) {
            ItemStack stack = chest.getItem(slot);
            if (!isCannonball(stack)) continue;
            if (!consume) return stack;
            ItemStack removed = chest.removeItem(slot, 1);
            chest.setChanged();
            return removed.isEmpty() ? ItemStack.EMPTY : removed.copyWithCount(1);
        }
        return ItemStack.EMPTY;
    }

    @Nullable
    private Container boatChest(Boat boat) {
        // A sailing boat counts as having no chest until one is installed, even though it may
        // implement Container.
        if (boat instanceof SailingBoatEntity metalBoat && !metalBoat.hasInstalledChest()) return null;
        return boat instanceof Container container ? container : null;
    }
    private boolean isCannonball(ItemStack stack) {
        if (stack.isEmpty()) return false;
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // Accepts only this mod's items whose path CannonballRules allows, so look-alike items
        // from other namespaces are refused.
        return "anotherscape".equals(itemId.getNamespace()) && CannonballRules.isSupported(itemId.getPath());
    }

    private void stopForMissingAmmunition(ServerPlayer owner, boolean boatMounted) {
        getEntityData().set(DATA_ACTIVE, false);
        owner.displayClientMessage(Component.literal(boatMounted
                ? "Put cannonballs in the boat's chest to resume firing."
                : "Load the multicannon with cannonballs to resume firing."), true);
    }

    private boolean isOwner(Player player) { return ownerUuid == null || ownerUuid.equals(player.getUUID()); }
    @Nullable private ServerPlayer owner(@Nullable ServerLevel level) {
        // Also returns null when the owner is offline, which makes tick skip firing.
        return level == null || ownerUuid == null ? null : level.getServer().getPlayerList().getPlayer(ownerUuid);
    }

    @Override public boolean isPickable() { return true; }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.hasUUID("Owner")) ownerUuid = tag.getUUID("Owner");
        mountedBoatUuid = tag.hasUUID("MountedBoat") ? tag.getUUID("MountedBoat") : null;
        getEntityData().set(DATA_SAILING_CANNON, tag.getBoolean("SailingCannon"));
        SailingPart savedPart = SailingPart.byId(tag.getString("SailingPart"));
        setSailingPart(savedPart != null && savedPart.facility() == SailingFacility.CANNON
                ? savedPart : SailingPart.basic(SailingFacility.CANNON));
        // Entity IDs from a previous session are meaningless, so the ID is cleared and mountedBoat
        // re-resolves the boat by its saved UUID.
        getEntityData().set(DATA_MOUNTED_BOAT_ID, -1);
        // Clamped to 0..3 here; mountOn clamps against the boat's actual mount count.
        getEntityData().set(DATA_MOUNT_SLOT, Mth.clamp(tag.getInt("MountedBoatSlot"), 0, 3));
        if (tag.contains("AmmoStack", Tag.TAG_COMPOUND)) {
            ItemStack loaded = ItemStack.parse(registryAccess(), tag.getCompound("AmmoStack")).orElse(ItemStack.EMPTY);
            // Clamped to 40, the highest capacity; a saved stack that is not a cannonball is
            // dropped.
            loaded.setCount(Mth.clamp(loaded.getCount(), 0, 40));
            setAmmoStack(isCannonball(loaded) ? loaded : ItemStack.EMPTY);
        } else {
            // Older saves stored only an ammo count; restore it as steel cannonballs.
            int legacyAmmo = Mth.clamp(tag.getInt("Ammo"), 0, 40);
            setAmmoStack(legacyAmmo == 0 ? ItemStack.EMPTY
                    : new ItemStack(OsrsGeneratedContent.STEEL_CANNONBALL.get(), legacyAmmo));
        }
        getEntityData().set(DATA_ACTIVE, tag.getBoolean("Active"));
        // Masking keeps the direction in 0..7 even if the saved value is corrupt.
        getEntityData().set(DATA_DIRECTION, tag.getInt("Direction") & 7);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (ownerUuid != null) tag.putUUID("Owner", ownerUuid);
        if (mountedBoatUuid != null) {
            tag.putUUID("MountedBoat", mountedBoatUuid);
            // The slot is written only while mounted, so an unmounted cannon reloads with slot 0.
            tag.putInt("MountedBoatSlot", mountSlot());
        }
        // An empty stack is not written; on load, that missing tag goes through the legacy branch
        // and yields no ammo.
        if (!ammoStack().isEmpty()) tag.put("AmmoStack", ammoStack().save(registryAccess()));
        tag.putBoolean("SailingCannon", isSailingCannon());
        tag.putString("SailingPart", sailingPart().id());
        tag.putBoolean("Active", isActive());
        tag.putInt("Direction", getEntityData().get(DATA_DIRECTION));
    }
}
