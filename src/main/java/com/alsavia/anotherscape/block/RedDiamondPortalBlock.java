/*
 * Defines a portal block lit inside a Red Diamond frame. entityInside marks entities that may use
 * portals, and the game then asks this block for the delay and the destination.
 * getPortalDestination checks the frame with RedDiamondPortalGateway before building the trip
 * through OsrsPortalBlock.createOsrsTransition. It passes its own return tag, the overworld with a
 * spawn-adjusting function, and a check that only accepts a saved return portal that is still
 * safe. AXIS picks the thin hitbox and is swapped by quarter-turn rotations.
 */
package com.alsavia.anotherscape.block;

import com.mojang.serialization.MapCodec;
import com.alsavia.anotherscape.arena.RedDiamondPortalGateway;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Portal;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Portal lit inside a Red Diamond block frame. It links a vanilla dimension with the OSRS world
 * like the OSRS portal, but keeps its own return point, and it only works while its frame is whole
 * and clear of protected areas.
 */
public final class RedDiamondPortalBlock extends Block implements Portal {
    /**
     * X means the portal plane runs along the x axis; Z means it runs along the z axis.
     */
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.HORIZONTAL_AXIS;
    /**
     * A 4-pixel-thick slab centred in the cell, spanning the full x width for X-axis portals; the
     * next shape is the same slab turned for Z.
     */
    private static final VoxelShape X_AXIS_AABB = Block.box(0, 0, 6, 16, 16, 10);
    private static final VoxelShape Z_AXIS_AABB = Block.box(6, 0, 0, 10, 16, 16);

    public RedDiamondPortalBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(AXIS, Direction.Axis.X));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return MapCodec.unit(this);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Only the outline depends on the axis, so one state property decides which thin slab is
        // shown.
        return state.getValue(AXIS) == Direction.Axis.X ? X_AXIS_AABB : Z_AXIS_AABB;
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        // Passing false leaves out entities that carry passengers; entities that pass are
        // registered with this portal so the game can count their time inside it.
        if (entity.canUsePortal(false)) {
            entity.setAsInsidePortal(this, pos);
        }
    }

    @Override
    public int getPortalTransitionTime(ServerLevel level, Entity entity) {
        // The same delays as the OSRS portal: the nether portal rules for players, none for others.
        if (entity instanceof Player player) {
            GameRules.Key<GameRules.IntegerValue> delay = player.getAbilities().invulnerable
                    ? GameRules.RULE_PLAYERS_NETHER_PORTAL_CREATIVE_DELAY
                    : GameRules.RULE_PLAYERS_NETHER_PORTAL_DEFAULT_DELAY;
            // Math.max keeps the delay at least one tick, so a game rule of 0 still gives a delay
            // of 1.
            return Math.max(1, level.getGameRules().getInt(delay));
        }
        return 0;
    }

    @Override
    public DimensionTransition getPortalDestination(ServerLevel currentLevel, Entity entity, BlockPos portalPos) {
        // The axis is read from the world at portalPos rather than taken from a parameter, so it
        // reflects the block currently standing there.
        Direction.Axis axis = currentLevel.getBlockState(portalPos).getValue(AXIS);
        // A broken or protected frame cancels the trip.
        if (!RedDiamondPortalGateway.isSafeForTravel(currentLevel, portalPos, axis)) {
            // A null destination means no teleport happens, and the entity stays where it is.
            return null;
        }
        // The way back is accepted only while the portal it was taken from still stands safely.
        return OsrsPortalBlock.createOsrsTransition(
                currentLevel,
                entity,
                portalPos,
                axis,
                OsrsPortalBlock.RED_DIAMOND_RETURN_TAG,
                Level.OVERWORLD,
                (level, player) -> player.adjustSpawnLocation(level, level.getSharedSpawnPos()),
                (level, player, saved) -> saved.portalPosition() != null && saved.portalAxis() != null
                        && RedDiamondPortalGateway.isSafeForTravel(level, saved.portalPosition(), saved.portalAxis())
        );
    }

    @Override
    public Portal.Transition getLocalTransition() {
        // CONFUSION is the nausea-style screen effect the nether portal uses while an entity waits
        // inside.
        return Portal.Transition.CONFUSION;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // A 90-degree turn swaps X and Z; a 180-degree turn or no turn leaves a plane on the same
        // axis, so the state is returned unchanged.
        return switch (rotation) {
            case CLOCKWISE_90, COUNTERCLOCKWISE_90 ->
                    state.setValue(AXIS, state.getValue(AXIS) == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X);
            default -> state;
        };
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AXIS);
    }
}
