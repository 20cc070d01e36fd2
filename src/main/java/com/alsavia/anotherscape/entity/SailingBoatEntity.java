/*
 * Models a sailable chest boat whose kind (raft, skiff or sloop) and installed parts drive its
 * size, hull health, cargo capacity, speed and available actions. Parts live in a synced compound
 * that maps station names to part ids, and every facility check reads that map. Player
 * interactions install or remove fittings, repair the hull, open cargo or board, after checks
 * through ShipbuildingAccess. The tick adds sail thrust and runs server upkeep, and move replaces
 * vanilla floating with its own pull toward the water surface. Damage lowers hull health until
 * destroy captures recovery data or drops the parts, and save and load round-trip the parts map
 * while converting saves that carry no SailingHull key.
 */
package com.alsavia.anotherscape.entity;

import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.item.RepairKitItem;
import com.alsavia.anotherscape.item.SailingFacilityItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.entity.vehicle.ChestBoat;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps its own 54-slot cargo list, exposes only getContainerSize slots of it, and ignores vanilla
 * boat variants in favour of SailingBoatKind.
 */
public class SailingBoatEntity extends ChestBoat {
    /**
     * Holds the SailingBoatKind ordinal, which kind() turns back into a kind; it is synced so the
     * client can build the same layout and bounding box.
     */
    private static final EntityDataAccessor<Integer> BOAT_KIND =
            SynchedEntityData.defineId(SailingBoatEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> FACILITIES =
            SynchedEntityData.defineId(SailingBoatEntity.class, EntityDataSerializers.INT);
    /**
     * Current hull health, which setHullHealth always clamps to between zero and maxHullHealth.
     */
    private static final EntityDataAccessor<Float> HULL =
            SynchedEntityData.defineId(SailingBoatEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> SAIL_RAISED =
            SynchedEntityData.defineId(SailingBoatEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Maps station keys, either a facility name such as HULL or "utility_<slot>", to part id
     * strings; putPart replaces the whole tag on every change.
     */
    private static final EntityDataAccessor<CompoundTag> PARTS =
            SynchedEntityData.defineId(SailingBoatEntity.class, EntityDataSerializers.COMPOUND_TAG);
    /**
     * Only counts while a trawling part is installed, and putPart clears it when that part goes.
     */
    private static final EntityDataAccessor<Boolean> NETS_DEPLOYED =
            SynchedEntityData.defineId(SailingBoatEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Only counts while an anchor part is installed, and putPart clears it when that part goes.
     */
    private static final EntityDataAccessor<Boolean> ANCHORED =
            SynchedEntityData.defineId(SailingBoatEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Set by moor and cleared on the server whenever a passenger boards; while set, move strips
     * horizontal motion.
     */
    private static final EntityDataAccessor<Boolean> MOORED =
            SynchedEntityData.defineId(SailingBoatEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * The first player to claim the boat; claimOwner never overwrites it, and only loading can
     * replace it.
     */
    @Nullable private UUID boatOwner;
    /**
     * Always sized for the largest hold, so upgrading cargo needs no resize and the lower slots
     * keep their items.
     */
    private NonNullList<ItemStack> cargo = NonNullList.withSize(54, ItemStack.EMPTY);
    /**
     * Operation state shared with the other sailing classes; it is saved under SailingOperations,
     * and loading clears it in place because the field is final.
     */
    final CompoundTag operations = new CompoundTag();
    /**
     * Items owed from saves without SailingHull; the next server tick spawns and clears them, or
     * destroy drops them first.
     */
    private final List<ItemStack> legacyReturns = new ArrayList<>();
    /**
     * True only while super.tick runs, so ejectPassengers can tell a vanilla ejection during the
     * boat's own tick from any other.
     */
    private boolean buoyancyTick;
    /**
     * Makes getDropItem return air while super.destroy runs, so no boat item drops.
     */
    private boolean droppingStructure;
    /**
     * Set when hull and keel come from wood crafting; it blocks removing them and suppresses the
     * boat item drop.
     */
    private boolean craftedStructure;
    /**
     * Records whether recovery capture succeeded, so remove does not capture again after destroy
     * has done so.
     */
    private boolean savedForRecovery;
    /**
     * Position at the last activity sample; null means the next sample counts zero distance.
     */
    @Nullable private Vec3 activityPosition;
    private double activitySpeed;

    /**
     * Kind must be set before setHullHealth, since maxHullHealth reads it, and the box is rebuilt
     * because the superclass built it before the synced data existed.
     */
    public SailingBoatEntity(EntityType<? extends SailingBoatEntity> type, Level level, SailingBoatKind kind) {
        super(type, level);
        setVariant(Boat.Type.OAK);
        entityData.set(BOAT_KIND, kind.ordinal());
        setHullHealth(maxHullHealth());
        setBoundingBox(makeBoundingBox());
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(BOAT_KIND, 0);
        builder.define(FACILITIES, 0);
        builder.define(PARTS, new CompoundTag());
        builder.define(NETS_DEPLOYED, false);
        builder.define(ANCHORED, false);
        builder.define(MOORED, false);
        builder.define(HULL, 60F);
        builder.define(SAIL_RAISED, false);
    }

    public SailingBoatKind kind() {
        return SailingBoatKind.byNetworkId(entityData.get(BOAT_KIND));
    }
    public boolean has(SailingFacility facility) { return part(facility) != null; }
    /**
     * Scans every station and returns the first part of the facility, or null; if two stations
     * hold the same facility, key iteration order decides which one comes back.
     */
    public SailingPart part(SailingFacility facility) {
        for (String id : entityData.get(PARTS).getAllKeys()) {
            SailingPart part = partAt(id);
            if (part != null && part.facility() == facility) return part;
        }
        return null;
    }
    public SailingPart partAt(String station) {
        return SailingPart.byId(entityData.get(PARTS).getString(station));
    }
    /**
     * Keeps the compound's key order and drops stations whose id no longer resolves to a part.
     */
    public Map<String,SailingPart> installedParts() {
        LinkedHashMap<String,SailingPart> result = new LinkedHashMap<>();
        for (String station : entityData.get(PARTS).getAllKeys()) {
            SailingPart part = partAt(station);
            if (part != null) result.put(station, part);
        }
        return result;
    }
    /**
     * A missing part counts as tier 0, so the health, cargo and speed formulas fall back to their
     * base values.
     */
    public int partTier(SailingFacility facility) { SailingPart p = part(facility); return p == null ? 0 : p.tier(); }
    /**
     * Resets health after installing, because the hull tier changes the maximum.
     */
    public void installCraftedStructure(SailingWood wood) {
        craftedStructure = true;
        putPart(SailingFacility.HULL.name(), wood.hull());
        putPart(SailingFacility.KEEL.name(), wood.keel());
        setHullHealth(maxHullHealth());
    }
    /**
     * Works on a copy because synced data ignores a set with an equal value, so editing the stored
     * tag in place would not be sent to clients; dependent flags are then dropped when their
     * facility is gone.
     */
    private void putPart(String station, @Nullable SailingPart part) {
        CompoundTag parts = entityData.get(PARTS).copy();
        if (part == null) parts.remove(station); else parts.putString(station, part.id());
        entityData.set(PARTS, parts);
        if (!hasInstalledSail()) entityData.set(SAIL_RAISED, false);
        if (!has(SailingFacility.TRAWLING)) entityData.set(NETS_DEPLOYED, false);
        if (!has(SailingFacility.ANCHOR)) entityData.set(ANCHORED, false);
        BoatCallSavedData.track(this);
    }
    public boolean netsDeployed() { return has(SailingFacility.TRAWLING) && entityData.get(NETS_DEPLOYED); }
    /**
     * Distance since the previous sample; a jump over 4 blocks counts as 0. For example, a move of
     * 0.3 with velocity 0.1 gives 0.3, while a move of 10 gives 0.
     */
    void sampleActivityMovement() {
        double moved = activityPosition == null ? 0 : position().subtract(activityPosition).horizontalDistance();
        activityPosition = position(); activitySpeed = moved > 4 ? 0 : Math.max(moved, getDeltaMovement().horizontalDistance());
    }
    /**
     * Takes the larger of the last sample and the current horizontal velocity, so a stopped sample
     * does not hide current motion.
     */
    double activitySpeed() { return Math.max(activitySpeed, getDeltaMovement().horizontalDistance()); }

    public boolean anchored() { return has(SailingFacility.ANCHOR) && entityData.get(ANCHORED); }

    @Nullable public UUID boatOwner() { return boatOwner; }
    public void claimOwner(Player player) { if (boatOwner == null) boatOwner = player.getUUID(); BoatCallSavedData.track(this); }
    public boolean moored() { return entityData.get(MOORED); }
    /**
     * Besides freezing the boat, mooring claims ownership, lowers the sail and stops salvaging.
     */
    public void moor(Player player) {
        claimOwner(player); entityData.set(MOORED, true); entityData.set(SAIL_RAISED, false); setDeltaMovement(Vec3.ZERO);
        SailingSalvaging.stop(this);
    }
    /**
     * Boarding always unmoors, so a moored boat can be sailed again just by getting in.
     */
    @Override protected void addPassenger(Entity passenger) {
        super.addPassenger(passenger);
        if (!level().isClientSide()) entityData.set(MOORED, false);
    }

    /**
     * Only the controlling passenger can toggle; unlike the anchor, a bystander gets no effect and
     * no message.
     */
    public void toggleNets(Player player) {
        if (!has(SailingFacility.TRAWLING) || getControllingPassenger() != player) return;
        entityData.set(NETS_DEPLOYED, !netsDeployed()); message(player, netsDeployed() ? "nets_lowered" : "nets_raised");
    }
    public void toggleAnchor(Player player) {
        if (!has(SailingFacility.ANCHOR)) return;
        entityData.set(ANCHORED, !anchored()); message(player, anchored() ? "anchored" : "anchor_raised");
    }
    public void operate(Player player, SailingPart part) { SailingFacilityOperations.use(this, player, part); }

    public boolean hasInstalledChest() { return has(SailingFacility.CARGO); }
    public boolean hasInstalledSail() { return has(SailingFacility.SAIL); }
    public boolean isSailRaised() { return hasInstalledSail() && entityData.get(SAIL_RAISED); }

    public float hullHealth() { return entityData.get(HULL); }
    /**
     * Each hull tier adds 25% of the kind's base health; a base of 40 with a tier-2 hull gives 40
     * × 1.5 = 60.
     */
    public float maxHullHealth() { return kind().health * (1 + partTier(SailingFacility.HULL) * .25F); }
    /**
     * NaN or infinite input resets to full health; anything else is clamped, so with a max of 60,
     * -5 stores 0 and 75 stores 60.
     */
    public void setHullHealth(float value) {
        entityData.set(HULL, Float.isFinite(value) ? Math.max(0, Math.min(maxHullHealth(), value)) : maxHullHealth());
    }

    private void setFacility(SailingFacility part, boolean installed) {
        putPart(part.name(), installed ? SailingPart.basic(part) : null);
    }
    /**
     * Cannons are separate entities rather than parts, so they are added to the count of utility
     * parts.
     */
    public int installedUtilities() { return (int) installedParts().values().stream().filter(p -> p.facility().utility).count() + mountedCannons().size(); }
    /**
     * Finds cannons within 5 blocks of the box that report being mounted to this boat.
     */
    private List<DwarfMulticannonEntity> mountedCannons() {
        return level().getEntitiesOfClass(DwarfMulticannonEntity.class, getBoundingBox().inflate(5), cannon -> cannon.isMountedTo(this));
    }
    public boolean utilityOccupied(int slot) {
        return partAt("utility_" + slot) != null || mountedCannons().stream().anyMatch(cannon -> cannon.mountSlot() == slot);
    }

    public int cannonMountCount() { return kind() == SailingBoatKind.SLOOP ? 4 : 2; }
    public double deckY() { return SailingBoatLayout.deck(kind(), partTier(SailingFacility.HULL)); }
    /**
     * Rotates the layout's boat-local offset by the yaw and adds the boat's position to get a
     * world point.
     */
    public Vec3 cannonMountPosition(int slot) { return position().add(rotateLocal(SailingBoatLayout.utility(kind(), slot, deckY()))); }
    private Vec3 rotateLocal(Vec3 local) { return local.yRot(-(float) Math.toRadians(getYRot())); }
    /**
     * Casts a 6-block ray from the eyes against the box; on a miss it uses the player's feet. The
     * result is rotated by +yaw into boat-local space, the inverse of rotateLocal.
     */
    public Vec3 localHit(Player player) {
        Vec3 start = player.getEyePosition(), end = start.add(player.getViewVector(1).scale(6));
        return getBoundingBox().clip(start, end).orElse(player.position()).subtract(position()).yRot((float) Math.toRadians(getYRot()));
    }
    public int utilitySlot(Player player, boolean broadside) { return SailingBoatLayout.nearest(kind(), localHit(player), broadside); }

    /**
     * The hit vector is relative to the boat, so rotating by yaw makes it boat-local. With an
     * empty main hand and no sneaking, the nearest non-broadside utility station is operated, but
     * only when the hit lies less than 1 block horizontally from that part's fitting point.
     */
    public InteractionResult interactAt(Player player, Vec3 hit, InteractionHand hand) {
        if (player.getItemInHand(hand).getItem() instanceof SailingFacilityItem fitting) return install(player, hand, fitting.part, hit.yRot((float) Math.toRadians(getYRot())));
        if (hand != InteractionHand.MAIN_HAND || !player.getItemInHand(hand).isEmpty() || player.isSecondaryUseActive()) return InteractionResult.PASS;
        Vec3 local = hit.yRot((float) Math.toRadians(getYRot())); int slot = SailingBoatLayout.nearest(kind(), local, false); SailingPart part = partAt("utility_" + slot);
        if (part == null || local.subtract(SailingBoatLayout.fitting(kind(), slot, deckY(), part.facility())).horizontalDistanceSqr() >= 1) return InteractionResult.PASS;
        if (!level().isClientSide()) operate(player, part);
        return InteractionResult.sidedSuccess(level().isClientSide());
    }

    /**
     * Runs on the server only and returns SUCCESS on the client. Cannons, trawls and salvaging
     * pick broadside slots; other utilities use the nearest slot, and non-utility facilities key
     * on their own name.
     */
    private InteractionResult install(Player player, InteractionHand hand, SailingPart fitting, Vec3 local) {
        if (level().isClientSide()) return InteractionResult.SUCCESS;
        SailingFacility facility = fitting.facility();
        boolean broadside = facility == SailingFacility.CANNON || facility == SailingFacility.TRAWLING || facility == SailingFacility.SALVAGING;
        int slot = SailingBoatLayout.nearest(kind(), local, broadside); String station = facility.utility ? "utility_" + slot : facility.name(); SailingPart previous = partAt(station);
        if (facility == SailingFacility.CANNON) { BoatCannonEvents.installSailingCannon(this, player, hand, fitting, slot); return InteractionResult.CONSUME; }
        // Sneaking with a fitting of the same facility removes the installed part, unless it is
        // crafted structure, the boat is ridden, or cargo still holds items.
        if (previous != null && player.isSecondaryUseActive()) {
            if (previous.facility() != facility) { message(player, "station_occupied"); return InteractionResult.CONSUME; }
            if (craftedStructure && (facility == SailingFacility.HULL || facility == SailingFacility.KEEL)) { message(player, "structural_required"); return InteractionResult.CONSUME; }
            if (isVehicle() || (facility == SailingFacility.CARGO && !isEmpty())) { message(player, "empty_before_removing"); return InteractionResult.CONSUME; }
            // The health fraction is kept across the tier change; at 45/75 (0.6), removing hull
            // tiers back to a max of 60 leaves 36.
            float healthRatio = hullHealth() / maxHullHealth();
            putPart(station, null);
            if (facility == SailingFacility.HULL) setHullHealth(maxHullHealth() * healthRatio);
            if (!player.isCreative()) giveOrDrop(player, new ItemStack(ModItems.sailingPart(previous)));
            message(player, "removed");
            return InteractionResult.CONSUME;
        }
        // Clicking with the exact part already installed operates it instead of reinstalling.
        if (previous != null && previous.id().equals(fitting.id())) { operate(player, previous); return InteractionResult.CONSUME; }
        // Read as (slot occupied and the station empty, for example by a cannon) or (the station
        // holds a different facility); swapping for a same-facility part of another tier is
        // allowed.
        if (facility.utility && (utilityOccupied(slot) && previous == null || previous != null && previous.facility() != facility)) {
            message(player, "station_occupied"); return InteractionResult.CONSUME; }
        if (!ShipbuildingAccess.canInstallPart(player, this, fitting, previous != null)) return InteractionResult.CONSUME;
        if (facility == SailingFacility.CARGO && (isVehicle() || !isEmpty())) { message(player, "empty_before_removing"); return InteractionResult.CONSUME; }
        // The health fraction is captured before putPart changes the hull tier, as in removal.
        float healthRatio = hullHealth() / maxHullHealth(); claimOwner(player); putPart(station, fitting);
        if (facility == SailingFacility.HULL) setHullHealth(maxHullHealth() * healthRatio);
        // The part is consumed before the old one is given back, so a full inventory drops the old
        // part rather than refusing the swap.
        player.getItemInHand(hand).consume(1, player); if (previous != null && !player.isCreative()) giveOrDrop(player, new ItemStack(ModItems.sailingPart(previous)));
        level().playSound(null, blockPosition(), SoundEvents.WOOD_PLACE, SoundSource.BLOCKS, 1, 1);
        // Even utility slots are reported as port and odd ones as starboard.
        player.displayClientMessage(Component.literal(fitting.name() + " installed" + (facility.utility ? " on " + (slot % 2 == 0 ? "port" : "starboard") : "") + "."), true);
        return InteractionResult.CONSUME;
    }

    public void toggleSail(Player player) {
        if (!hasInstalledSail() || getControllingPassenger() != player) return;
        entityData.set(SAIL_RAISED, !isSailRaised()); message(player, isSailRaised() ? "sail_raised" : "sail_lowered");
    }

    /**
     * Order matters: cannon item, fittings, sail item, repair kit and sneak-to-open-cargo all come
     * before the helm requirement, so they work without a helm, and boarding through super comes
     * last.
     */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        if (held.is(OsrsGeneratedContent.DWARF_MULTICANNON.get())) return install(player, hand, SailingPart.basic(SailingFacility.CANNON), localHit(player));
        if (held.getItem() instanceof SailingFacilityItem fitting) return install(player, hand, fitting.part, localHit(player));
        if (held.is(ModItems.LARGE_BOAT_SAIL.get()) && !hasInstalledSail()) {
            if (!level().isClientSide() && ShipbuildingAccess.canInstallFacility(player, this, SailingFacility.SAIL)) {
                setFacility(SailingFacility.SAIL, true);
                held.consume(1, player);
            }
            return InteractionResult.sidedSuccess(level().isClientSide());
        }
        if (held.getItem() instanceof RepairKitItem kit) {
            if (!level().isClientSide()) {
                // The kit is only consumed if health actually rose, so using it on a full hull
                // costs nothing.
                float before = hullHealth(); setHullHealth(before + kit.repairAmount());
                if (hullHealth() > before) held.consume(1, player);
                showHull(player);
            }
            return InteractionResult.sidedSuccess(level().isClientSide());
        }
        if (player.isSecondaryUseActive() && hasInstalledChest()) {
            if (!level().isClientSide()) openCustomInventoryScreen(player);
            return InteractionResult.sidedSuccess(level().isClientSide());
        }
        if (!has(SailingFacility.HELM)) {
            if (!level().isClientSide()) message(player, "requires_helm");
            return InteractionResult.sidedSuccess(level().isClientSide());
        }
        // Permission is only checked on the server; the client goes on to the vanilla handling.
        if (!level().isClientSide() && !ShipbuildingAccess.canSail(player, kind())) return InteractionResult.CONSUME;
        return super.interact(player, hand);
    }

    public void salvage(Player player) { if (!level().isClientSide()) SailingSalvaging.toggle(this, player); }
    /**
     * Carries a single rider, who stands rather than sits.
     */
    @Override protected int getMaxPassengers() { return 1; }
    @Override public boolean shouldRiderSit() { return false; }
    @Override protected float getSinglePassengerXOffset() { return 0; }
    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity entity, EntityDimensions dimensions, float scale) {
        // The pilot spot comes from the layout at deck height and is rotated with the boat.
        return rotateLocal(SailingBoatLayout.pilot(kind(), deckY())).add(entity.getVehicleAttachmentPoint(this));
    }

    /**
     * Builds an axis-aligned box around the rotated hull rectangle, from the boat's feet up to
     * deckHeight.
     */
    @Override
    protected AABB makeBoundingBox() {
        // Called from the superclass constructor before the synched data exists
        if (entityData == null) return super.makeBoundingBox();
        // At yaw 0 (c = 1, s = 0) the half extents are width/2 on X and length/2 on Z; at yaw 90
        // they swap; at 45 both become 0.707·(width + length)/2.
        double yaw = Math.toRadians(getYRot()), c = Math.abs(Math.cos(yaw)), s = Math.abs(Math.sin(yaw));
        double halfX = (c * kind().width + s * kind().length) / 2, halfZ = (s * kind().width + c * kind().length) / 2;
        return new AABB(getX() - halfX, getY(), getZ() - halfZ, getX() + halfX, getY() + kind().deckHeight, getZ() + halfZ);
    }

    /**
     * The box depends on yaw, so each rotation rebuilds it.
     */
    @Override public void setYRot(float yaw) { super.setYRot(yaw); setBoundingBox(makeBoundingBox()); }

    @Override
    public void tick() {
        SailingBrazier.tick(this);
        buoyancyTick = true;
        try { super.tick(); }
        finally { buoyancyTick = false; }
        if (isSailRaised() && isInWater() && getControllingPassenger() instanceof Player) {
            Vec3 velocity = getDeltaMovement(); double speed = velocity.horizontalDistance();
            // Sail thrust applies only when moving faster than 0.004 and forward along the boat's
            // local +Z.
            if (speed > .004 && velocity.dot(rotateLocal(new Vec3(0, 0, 1))) > 0) {
                // Speed grows by 2.5% plus 0.002 each tick until the cap and is never lowered; at
                // 0.2 with a cap of 0.35 the target is min(0.35, 0.207) = 0.207.
                double target = Math.max(speed, Math.min(kind().sailSpeed + partTier(SailingFacility.SAIL) * .04 + partTier(SailingFacility.MAST) * .01, speed * 1.025 + .002));
                // Scaling X and Z by the same factor changes speed but keeps the heading and
                // vertical motion.
                setDeltaMovement(velocity.x * target / speed, velocity.y, velocity.z * target / speed);
            }
        }
        if (!level().isClientSide()) {
            if (boatOwner == null && getControllingPassenger() instanceof Player captain) claimOwner(captain);
            // Registers the boat on its first tick and then every 20 ticks.
            if (tickCount == 1 || tickCount % 20 == 0) BoatCallSavedData.track(this);
            SailingFacilityOperations.tick(this);
            // Owed items spawn once and the list is emptied right away, so they never spawn twice.
            for (ItemStack stack : legacyReturns) spawnAtLocation(stack); legacyReturns.clear();
            // Shows the rider hull health every 40 ticks.
            if (tickCount % 40 == 0 && getControllingPassenger() instanceof Player rider) showHull(rider);
        }
        setBoundingBox(makeBoundingBox());
    }

    @Override
    public void move(MoverType type, Vec3 movement) {
        if (anchored() || moored()) movement = new Vec3(0, movement.y, 0);
        double surface = type == MoverType.SELF ? waterSurface() : Double.NaN;
        if (Double.isFinite(surface)) {
            double vertical = BoatBuoyancyRules.surfaceVelocity(getY(), surface, kind().deckHeight);
            super.move(type, new Vec3(movement.x, vertical, movement.z));
            Vec3 velocity = getDeltaMovement();
            // Keeps the post-move horizontal velocity unless held in place, and zeroes the
            // vertical part after a vertical collision so the boat does not keep pushing into a
            // block.
            setDeltaMovement(anchored() || moored() ? 0 : velocity.x,
                    verticalCollision ? 0 : vertical, anchored() || moored() ? 0 : velocity.z);
            // Floating never builds fall distance, so checkFallDamage cannot hurt a boat that has
            // been on water.
            resetFallDistance();
        } else super.move(type, movement);
    }

    @Override
    public void remove(RemovalReason reason) {
        if (level() instanceof ServerLevel level) {
            if (reason == RemovalReason.KILLED && !savedForRecovery) savedForRecovery = BoatRecoverySavedData.capture(this);
            if (reason.shouldDestroy()) BoatCallSavedData.get(level.getServer()).forget(getUUID());
            else BoatCallSavedData.track(this);
        }
        super.remove(reason);
    }

    /**
     * Scans every block column under the slightly shrunk box, from 0.05 below its bottom to its
     * top, and returns the highest water top not lower than that bottom bound, or NaN if there is
     * none.
     */
    private double waterSurface() {
        AABB box = getBoundingBox().deflate(.01); double surface = Double.NaN; BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = (int) Math.floor(box.minX); x <= (int) Math.floor(box.maxX); x++)
            for (int z = (int) Math.floor(box.minZ); z <= (int) Math.floor(box.maxZ); z++)
                for (int y = (int) Math.floor(box.minY - .05); y <= (int) Math.floor(box.maxY); y++) {
                    cursor.set(x, y, z); FluidState fluid = level().getFluidState(cursor);
                    if (fluid.is(FluidTags.WATER)) {
                        // The fluid height adds the partial height of the water block to its Y.
                        double top = y + fluid.getHeight(level(), cursor);
                        if (top >= box.minY - .05 && (!Double.isFinite(surface) || top > surface)) surface = top;
                    }
                }
        return surface;
    }

    /**
     * Bubble columns have no effect, so they cannot drag the boat up or down.
     */
    @Override public void onAboveBubbleCol(boolean down) {}
    @Override public void onInsideBubbleColumn(boolean down) {}

    /**
     * Health is set to 0 first so destroy's full-destruction check passes.
     */
    @Override protected void onBelowWorld() { if (!level().isClientSide()) { setHullHealth(0); destroy(damageSources().fellOutOfWorld()); } }
    // Keeps the rider aboard while the intact boat is still floating during its own tick
    @Override public void ejectPassengers() { if (buoyancyTick && !isRemoved() && hullHealth() > 0 && Double.isFinite(waterSurface())) return; super.ejectPassengers(); }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide() || isRemoved()) return true;
        if (isInvulnerableTo(source) || !Float.isFinite(amount) || amount <= 0) return false;
        if (source.getEntity() instanceof Player player && player.isCreative()) setHullHealth(0);
        else setHullHealth(hullHealth() - SailingFacilityOperations.reduceDamage(this, source, amount));
        // Vanilla shake state; the shake amount adds 10 per damage point and stops at 40.
        setHurtDir(-getHurtDir()); setHurtTime(10); markHurt(); setDamage(Math.min(40, getDamage() + amount * 10)); gameEvent(GameEvent.ENTITY_DAMAGE, source.getEntity());
        if (source.getEntity() instanceof Player player) showHull(player);
        if (hullHealth() <= 0) destroy(source);
        return true;
    }

    @Override
    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
        if (onGround) { if (!level().isClientSide() && fallDistance > 3.0F) hurt(damageSources().fall(), fallDistance); resetFallDistance(); }
        else if (isInWater()) resetFallDistance();
        else if (y < 0) fallDistance -= (float) y;
    }

    /**
     * The boat item matches the kind, unless droppingStructure suppresses it during destroy.
     */
    @Override public Item getDropItem() {
        if (droppingStructure) return Items.AIR;
        return switch (kind()) { case RAFT -> ModItems.RAFT.get(); case SKIFF -> ModItems.SKIFF.get(); case SLOOP -> ModItems.SLOOP.get(); };
    }

    @Override
    public void destroy(DamageSource source) {
        if (isRemoved() || !BoatHullRules.isFullyDestroyed(hullHealth())) return;
        savedForRecovery = BoatRecoverySavedData.capture(this);
        boolean drops = level().getGameRules().getBoolean(GameRules.RULE_DOENTITYDROPS);
        if (drops) {
            if (!savedForRecovery) for (SailingPart part : installedParts().values()) spawnAtLocation(ModItems.sailingPart(part));
            for (ItemStack stack : legacyReturns) spawnAtLocation(stack);
        }
        legacyReturns.clear();
        // Captured or crafted boats drop no boat item, and the finally resets the flag even if
        // destroy throws.
        droppingStructure = savedForRecovery || craftedStructure; try { super.destroy(source); } finally { droppingStructure = false; }
    }

    @Override public void openCustomInventoryScreen(Player player) { if (hasInstalledChest()) super.openCustomInventoryScreen(player); }
    /**
     * Maps the hold size to chest rows; with a tier-2 cargo part the size is 45, which opens a 9×5
     * menu, and any unlisted size falls back to three rows.
     */
    @Override public @Nullable AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        if (!hasInstalledChest()) return null;
        return switch (getContainerSize()) {
            case 36 -> new ChestMenu(MenuType.GENERIC_9x4, id, inventory, this, 4);
            case 45 -> new ChestMenu(MenuType.GENERIC_9x5, id, inventory, this, 5);
            case 54 -> ChestMenu.sixRows(id, inventory, this);
            default -> ChestMenu.threeRows(id, inventory, this);
        };
    }
    /**
     * Each cargo tier adds one 9-slot row to 27; tier 3 reaches 54, and any higher tier stays at
     * 54 to match the cargo list.
     */
    @Override public int getContainerSize() { return Math.min(54, 27 + partTier(SailingFacility.CARGO) * 9); }
    @Override public NonNullList<ItemStack> getItemStacks() { return cargo; }
    /**
     * Clears by replacing the list, keeping all 54 slots.
     */
    @Override public void clearItemStacks() { cargo = NonNullList.withSize(54, ItemStack.EMPTY); }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("SailingHull", kind().id); tag.putBoolean("CraftedStructure", craftedStructure);
        if (boatOwner != null) tag.putUUID("SailingOwner", boatOwner);
        tag.putBoolean("Moored", moored());
        int flags = 0;
        for (SailingPart part : installedParts().values()) flags |= part.facility().bit();
        tag.putInt("SailingFacilities", flags);
        tag.put("SailingParts", entityData.get(PARTS).copy());
        tag.put("SailingOperations", operations.copy()); tag.putBoolean("NetsDeployed", netsDeployed());
        tag.putBoolean("Anchored", anchored());
        tag.putFloat("HullHealth", hullHealth()); tag.putBoolean("SailRaised", isSailRaised());
        ListTag returns = new ListTag();
        for (ItemStack stack : legacyReturns) returns.add(stack.save(registryAccess()));
        tag.put("LegacyBoatReturns", returns);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        boolean legacy = !tag.contains("SailingHull"); craftedStructure = tag.getBoolean("CraftedStructure");
        boatOwner = tag.hasUUID("SailingOwner") ? tag.getUUID("SailingOwner") : null; entityData.set(MOORED, tag.getBoolean("Moored"));
        if (!legacy) entityData.set(BOAT_KIND, SailingBoatKind.byId(tag.getString("SailingHull")).ordinal());
        int flags = legacy ? SailingFacility.HELM.bit() : SailingFacility.persistedMask(tag.getInt("SailingFacilities"));
        if (legacy && (tag.getBoolean("HasInstalledChest") || tag.getInt("InstalledChestCount") > 0 || !isEmpty())) {
            flags |= SailingFacility.CARGO.bit();
        }
        if (legacy && tag.getBoolean("HasInstalledSail")) {
            flags |= SailingFacility.SAIL.bit();
        }
        entityData.set(FACILITIES, flags);
        CompoundTag parts = new CompoundTag();
        // Stored parts are kept only if they resolve, fit this kind and sit on a station the
        // layout accepts; everything else is dropped silently.
        if (tag.contains("SailingParts", 10)) {
            CompoundTag stored = tag.getCompound("SailingParts");
            for (String station : stored.getAllKeys()) {
                SailingPart part = SailingPart.byId(stored.getString(station));
                if (part != null && part.fits(kind()) && SailingBoatLayout.validStation(kind(), station, part.facility()))
                    parts.putString(station, part.id());
            }
        } else {
            // Older saves only stored facility flags; place basic parts at their default stations
            for (SailingFacility facility : new SailingFacility[]{SailingFacility.HELM, SailingFacility.SAIL,
                    SailingFacility.CARGO, SailingFacility.SALVAGING}) {
                // Utility parts from flag-only saves go to slot 0 on a raft, 2 on a skiff and 4 on
                // a sloop.
                if (facility.installed(flags)) parts.putString(facility.utility
                        ? "utility_" + (kind() == SailingBoatKind.RAFT ? 0 : kind() == SailingBoatKind.SKIFF ? 2 : 4)
                        : facility.name(), SailingPart.basic(facility).id());
            }
        }
        entityData.set(PARTS, parts);
        // The final field is emptied in place by iterating a copy of its keys, since removing
        // while iterating the live key set would fail; the saved operations are then merged in.
        for (String key : List.copyOf(operations.getAllKeys())) operations.remove(key); operations.merge(tag.getCompound("SailingOperations"));
        // Salvaging, trawl progress and speed sampling always start fresh after a load.
        SailingSalvaging.stop(this); operations.putInt("TrawlProgress", 0); activityPosition = null; activitySpeed = 0;
        entityData.set(NETS_DEPLOYED, has(SailingFacility.TRAWLING) && tag.getBoolean("NetsDeployed"));
        entityData.set(ANCHORED, has(SailingFacility.ANCHOR) && tag.getBoolean("Anchored"));
        // Health is loaded after the parts, because the clamp depends on the hull tier.
        setHullHealth(tag.contains("HullHealth") ? tag.getFloat("HullHealth") : maxHullHealth());
        entityData.set(SAIL_RAISED, hasInstalledSail() && tag.getBoolean("SailRaised"));
        legacyReturns.clear();
        // Entries that fail to parse are skipped.
        for (Tag value : tag.getList("LegacyBoatReturns", 10)) ItemStack.parse(registryAccess(), value).ifPresent(legacyReturns::add);
        if (legacy) {
            // At most one extra chest is returned, whatever the old count.
            int extraChests = Math.min(1, Math.max(0, tag.getInt("InstalledChestCount") - 1));
            if (extraChests > 0) legacyReturns.add(new ItemStack(Items.CHEST, extraChests));
            ItemStack waystone = ItemStack.parseOptional(registryAccess(), tag.getCompound("MountedWaystone"));
            if (!waystone.isEmpty()) legacyReturns.add(waystone);
        }
        // Rebuilt here because the kind may have changed during load.
        setBoundingBox(makeBoundingBox());
    }

    /**
     * The current health is rounded up, so a damaged hull never shows 0 until it reaches 0, while
     * the maximum is truncated.
     */
    private void showHull(Player player) {
        player.displayClientMessage(Component.translatable("message.anotherscape.metal_boat.health",
                (int) Math.ceil(hullHealth()), (int) maxHullHealth()), true);
    }
    private static void message(Player player, String key) { player.displayClientMessage(Component.translatable("message.anotherscape.sailing." + key), true); }
    /**
     * Drops the stack at the player when the inventory cannot take all of it.
     */
    private static void giveOrDrop(Player player, ItemStack stack) { if (!player.addItem(stack)) player.drop(stack, false); }
}
