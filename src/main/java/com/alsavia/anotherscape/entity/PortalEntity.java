/*
 * Models a two-block-tall portal that sits flush against a wall, records its owner and an optional
 * link target, and removes itself when its opening or backing stops being valid. Look and
 * placement (variant, colour, active flag, sword flag, facing, bottom and top cells) are held in
 * synched entity data, while owner, link target, creation time and link-behavior version are plain
 * fields carried only through NBT save and load. initialize sets every field at once, and tick
 * snaps the entity back onto its anchor each tick. On the server, tick discards an invalid portal
 * after calling PortalGunEndpointData.forgetIfMatches, and otherwise calls
 * PortalGunEndpointData.reconcile on a fixed interval.
 */
package com.alsavia.anotherscape.entity;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.item.PortalGunEndpointData;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class PortalEntity extends Entity {

    /**
     * Defaults to "iron", and setPortalVariant maps a null or blank variant back to "iron", so the
     * value is never empty.
     */
    private static final EntityDataAccessor<String> DATA_VARIANT =
        SynchedEntityData.defineId(PortalEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Boolean> DATA_BLUE =
        SynchedEntityData.defineId(PortalEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_ACTIVE =
        SynchedEntityData.defineId(PortalEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_SWORD =
        SynchedEntityData.defineId(PortalEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Holds Direction.get3DDataValue rather than the enum, and defaults to NORTH.
     */
    private static final EntityDataAccessor<Integer> DATA_FACING =
        SynchedEntityData.defineId(PortalEntity.class, EntityDataSerializers.INT);
    /**
     * Stays empty until initialize or a load sets it; getBottomPos then falls back to the entity's
     * block position, and getTopPos falls back to one above the bottom.
     */
    private static final EntityDataAccessor<Optional<BlockPos>> DATA_BOTTOM =
        SynchedEntityData.defineId(PortalEntity.class, EntityDataSerializers.OPTIONAL_BLOCK_POS);
    private static final EntityDataAccessor<Optional<BlockPos>> DATA_TOP =
        SynchedEntityData.defineId(PortalEntity.class, EntityDataSerializers.OPTIONAL_BLOCK_POS);

    @Nullable
    private UUID ownerId;
    @Nullable
    private BlockPos linkedPortalPos;
    /**
     * initialize stamps this onto new portals, while a save without the key loads as 0, below this
     * value.
     */
    private static final int CURRENT_LINK_BEHAVIOR_VERSION = 1;

    @Nullable
    private ResourceKey<Level> linkedPortalDimension;
    private long createdGameTime;
    private int linkBehaviorVersion;

    /**
     * No physics, no gravity and invulnerability keep the portal fixed in place; tick also zeroes
     * its motion.
     */
    public PortalEntity(EntityType<? extends PortalEntity> entityType, Level level) {
        super(entityType, level);
        noPhysics = true;
        setNoGravity(true);
        setInvulnerable(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_VARIANT, "iron");
        builder.define(DATA_BLUE, true);
        builder.define(DATA_ACTIVE, false);
        builder.define(DATA_SWORD, false);
        builder.define(DATA_FACING, Direction.NORTH.get3DDataValue());
        builder.define(DATA_BOTTOM, Optional.empty());
        builder.define(DATA_TOP, Optional.empty());
    }

    /**
     * The top is always one block above the bottom, and the link is cleared, so the portal starts
     * inactive. updatePosition runs last, once bottom and facing are both set.
     */
    public void initialize(UUID ownerId, BlockPos bottomPos, Direction facing, String variant, boolean blueFace) {
        this.ownerId = ownerId;
        setBottomPos(bottomPos);
        setTopPos(bottomPos.above());
        setFacingDirection(facing);
        setPortalVariant(variant);
        setBluePortal(blueFace);
        setSwordPortal(false);
        this.createdGameTime = level().getGameTime();
        this.linkBehaviorVersion = CURRENT_LINK_BEHAVIOR_VERSION;
        clearLink();
        updatePosition();
    }

    /**
     * Returns false when no owner was set, because equals against a null owner is false.
     */
    public boolean belongsTo(UUID playerId) {
        return playerId.equals(ownerId);
    }

    @Nullable
    public UUID getOwnerId() {
        return ownerId;
    }

    public BlockPos getBottomPos() {
        return entityData.get(DATA_BOTTOM).orElseGet(this::blockPosition);
    }

    public BlockPos getTopPos() {
        return entityData.get(DATA_TOP).orElseGet(() -> getBottomPos().above());
    }

    public Direction getFacingDirection() {
        int encoded = entityData.get(DATA_FACING);
        // A negative stored value falls back to NORTH instead of being decoded.
        if (encoded < 0) {
            return Direction.NORTH;
        }
        return Direction.from3DDataValue(encoded);
    }

    public void setFacingDirection(Direction direction) {
        entityData.set(DATA_FACING, direction.get3DDataValue());
        updatePosition();
    }

    public String getPortalVariant() {
        return entityData.get(DATA_VARIANT);
    }

    public void setPortalVariant(String variant) {
        entityData.set(DATA_VARIANT, variant == null || variant.isBlank() ? "iron" : variant);
    }

    public boolean isBluePortal() {
        return entityData.get(DATA_BLUE);
    }

    public void setBluePortal(boolean bluePortal) {
        entityData.set(DATA_BLUE, bluePortal);
    }

    public boolean isActive() {
        return entityData.get(DATA_ACTIVE);
    }

    public void setActive(boolean active) {
        entityData.set(DATA_ACTIVE, active);
    }

    public boolean isSwordPortal() {
        return entityData.get(DATA_SWORD);
    }

    public void setSwordPortal(boolean swordPortal) {
        entityData.set(DATA_SWORD, swordPortal);
    }

    @Nullable
    public BlockPos getLinkedPortalPos() {
        return linkedPortalPos;
    }

    @Nullable
    public ResourceKey<Level> getLinkedPortalDimension() {
        return linkedPortalDimension;
    }

    /**
     * The active flag follows only whether a position was given, so a position with a null
     * dimension still counts as active.
     */
    public void setLinkedPortal(@Nullable BlockPos portalPos, @Nullable ResourceKey<Level> dimension) {
        this.linkedPortalPos = portalPos;
        this.linkedPortalDimension = dimension;
        setActive(portalPos != null);
    }

    public void clearLink() {
        setLinkedPortal(null, null);
    }

    // Red diamond gateways saved before the current link behavior version are treated as stale.
    public boolean isObsoleteRedDiamondGateway() {
        return "red_diamond".equals(getPortalVariant()) && linkBehaviorVersion < CURRENT_LINK_BEHAVIOR_VERSION;
    }

    public long getCreatedGameTime() {
        return createdGameTime;
    }

    @Override
    public void tick() {
        // Motion is zeroed on both sides of super.tick, and the position is then re-snapped, so
        // the entity cannot drift off its anchor.
        setDeltaMovement(0.0, 0.0, 0.0);
        super.tick();
        setDeltaMovement(0.0, 0.0, 0.0);
        updatePosition();

        if (!level().isClientSide()) {
            // Removes an obsolete gateway before any other check, and forgets its endpoint record.
            if (isObsoleteRedDiamondGateway()) {
                PortalGunEndpointData.forgetIfMatches(this);
                discard();
                return;
            }
            BlockState bottomState = level().getBlockState(getBottomPos());
            BlockState topState = level().getBlockState(getTopPos());
            // Both cells of the opening must be air and the wall behind must still hold, otherwise
            // the portal is forgotten and discarded.
            if (!bottomState.isAir() || !topState.isAir() || !hasValidBacking()) {
                PortalGunEndpointData.forgetIfMatches(this);
                discard();
                return;
            }
            // Reconcile runs when tickCount is 1 and then on every 40th tick, for example at 40
            // and 80, not on every tick.
            if (tickCount == 1 || tickCount % 40 == 0) {
                PortalGunEndpointData.reconcile(this);
            }
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Each key is optional, and a missing one leaves the value already set, so positions fall
        // back to the getter defaults.
        if (tag.contains("bottom_pos")) {
            setBottomPos(BlockPos.of(tag.getLong("bottom_pos")));
        }
        if (tag.contains("top_pos")) {
            setTopPos(BlockPos.of(tag.getLong("top_pos")));
        }
        if (tag.contains("facing")) {
            setFacingDirection(Direction.from3DDataValue(tag.getInt("facing")));
        }
        if (tag.contains("owner")) {
            ownerId = tag.getUUID("owner");
        }
        if (tag.contains("linked_pos")) {
            linkedPortalPos = BlockPos.of(tag.getLong("linked_pos"));
        }
        if (tag.contains("linked_dimension")) {
            // A malformed id makes tryParse return null, which leaves the link dimension null.
            ResourceLocation dimensionId = ResourceLocation.tryParse(tag.getString("linked_dimension"));
            linkedPortalDimension = dimensionId == null
                ? null
                : ResourceKey.create(Registries.DIMENSION, dimensionId);
        }
        // Missing keys read as 0, empty or false. An empty variant becomes "iron", and a version
        // of 0 marks an older red diamond gateway as obsolete.
        this.createdGameTime = tag.getLong("created_game_time");
        this.linkBehaviorVersion = tag.getInt("link_behavior_version");
        setPortalVariant(tag.getString("variant"));
        setBluePortal(tag.getBoolean("blue"));
        setSwordPortal(tag.getBoolean("sword"));
        // Restores the active flag only when a linked position was loaded, so a saved true flag
        // with no position loads as inactive.
        setActive(linkedPortalPos != null && tag.getBoolean("active"));
        updatePosition();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Writes bottom and top through their getters, so the fallback positions are saved even
        // when the synched values were never set.
        tag.putLong("bottom_pos", getBottomPos().asLong());
        tag.putLong("top_pos", getTopPos().asLong());
        tag.putInt("facing", getFacingDirection().get3DDataValue());
        if (ownerId != null) {
            tag.putUUID("owner", ownerId);
        }
        if (linkedPortalPos != null) {
            tag.putLong("linked_pos", linkedPortalPos.asLong());
        }
        if (linkedPortalDimension != null) {
            tag.putString("linked_dimension", linkedPortalDimension.location().toString());
        }
        tag.putString("variant", getPortalVariant());
        tag.putBoolean("blue", isBluePortal());
        tag.putBoolean("sword", isSwordPortal());
        tag.putBoolean("active", isActive());
        tag.putLong("created_game_time", createdGameTime);
        tag.putInt("link_behavior_version", linkBehaviorVersion);
    }

    /**
     * Together with isPushable and the piston reaction below, this keeps players, entities and
     * pistons from targeting or moving the portal.
     */
    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public PushReaction getPistonPushReaction() {
        return PushReaction.IGNORE;
    }

    private void setBottomPos(BlockPos pos) {
        entityData.set(DATA_BOTTOM, Optional.of(pos));
    }

    private void setTopPos(BlockPos pos) {
        entityData.set(DATA_TOP, Optional.of(pos));
    }

    private void updatePosition() {
        // Reads the raw synched value rather than getBottomPos, whose fallback is the entity's own
        // position and would feed back into itself.
        BlockPos bottomPos = entityData.get(DATA_BOTTOM).orElse(null);
        if (bottomPos == null) {
            return;
        }
        Direction facing = getFacingDirection();
        // Shift toward the backing wall so the portal sits flush against its face.
        double x = bottomPos.getX() + 0.5 - facing.getStepX() * 0.475;
        double y = bottomPos.getY();
        double z = bottomPos.getZ() + 0.5 - facing.getStepZ() * 0.475;
        setPos(x, y, z);
    }

    /**
     * Checks the two blocks directly behind the bottom and top cells.
     */
    private boolean hasValidBacking() {
        Direction facing = getFacingDirection();
        // An empty context gives each block's general collision shape, not one tied to a
        // particular entity.
        CollisionContext collisionContext = CollisionContext.empty();
        BlockPos supportBottom = getBottomPos().relative(facing.getOpposite());

        for (BlockPos supportPos : List.of(supportBottom, supportBottom.above())) {
            BlockState supportState = level().getBlockState(supportPos);
            VoxelShape supportCollision = supportState.getCollisionShape(level(), supportPos, collisionContext);

            // For this block, any non-empty collision shape is enough, and an empty one fails the
            // check.
            if (supportState.is(ModBlocks.OSRS_MAP_COLLISION.get())) {
                if (supportCollision.isEmpty()) {
                    return false;
                }
                continue;
            }

            // Any other block must present a full collision face on the side that faces the
            // portal.
            if (!Block.isFaceFull(supportCollision, facing)) {
                return false;
            }
        }
        return true;
    }
}
