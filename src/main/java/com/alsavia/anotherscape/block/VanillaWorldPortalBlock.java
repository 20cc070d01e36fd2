/*
 * Defines the portal block linking the spawn hub and the overworld. When an entity stands inside,
 * it is registered with this portal, and the game then asks for the delay and the destination.
 * getPortalDestination turns back any entity that is not a player. Otherwise it picks a direction
 * from the current dimension: from the hub it goes to a point in front of the overworld endpoint
 * that VanillaWorldGateway supplies. From any other dimension it goes to the hub arrival point
 * given by WorldSpawnHub, and it cancels when the hub level is not loaded.
 */
package com.alsavia.anotherscape.block;

import com.mojang.serialization.MapCodec;
import com.alsavia.anotherscape.world.SpawnHubDimension;
import com.alsavia.anotherscape.world.VanillaWorldGateway;
import com.alsavia.anotherscape.world.WorldSpawnHub;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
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
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The gold-framed gateway between the spawn hub and the overworld. From the hub it leads to the
 * overworld gateway beside the world spawn, building it when missing; from anywhere else it leads
 * back to the hub's vanilla gateway.
 */
public final class VanillaWorldPortalBlock extends Block implements Portal {
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.HORIZONTAL_AXIS;
    /**
     * A centred slab 4 pixels thick, matching the Red Diamond portal's outline; the Z shape is the
     * same slab turned.
     */
    private static final VoxelShape X_AXIS_AABB = Block.box(0, 0, 6, 16, 16, 10);
    private static final VoxelShape Z_AXIS_AABB = Block.box(6, 0, 0, 10, 16, 16);

    public VanillaWorldPortalBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(AXIS, Direction.Axis.X));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return MapCodec.unit(this);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return state.getValue(AXIS) == Direction.Axis.X ? X_AXIS_AABB : Z_AXIS_AABB;
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        if (entity.canUsePortal(false)) {
            // Entities that carry passengers are refused because false is passed.
            entity.setAsInsidePortal(this, pos);
        }
    }

    @Override
    public int getPortalTransitionTime(ServerLevel level, Entity entity) {
        if (entity instanceof Player player) {
            GameRules.Key<GameRules.IntegerValue> delay = player.getAbilities().invulnerable
                    ? GameRules.RULE_PLAYERS_NETHER_PORTAL_CREATIVE_DELAY
                    : GameRules.RULE_PLAYERS_NETHER_PORTAL_DEFAULT_DELAY;
            // The delay is never under one tick; for example, a creative delay rule of 0 becomes
            // 1.
            return Math.max(1, level.getGameRules().getInt(delay));
        }
        // Non-player entities get no delay, though getPortalDestination later refuses to move
        // them.
        return 0;
    }

    @Override
    public DimensionTransition getPortalDestination(ServerLevel currentLevel, Entity entity, BlockPos portalPos) {
        // Only players travel.
        if (!(entity instanceof ServerPlayer)) {
            // A null destination cancels the trip, so mobs stay on this side.
            return null;
        }
        MinecraftServer server = currentLevel.getServer();
        if (currentLevel.dimension().equals(SpawnHubDimension.SPAWN_LEVEL)) {
            ServerLevel overworld = server.overworld();
            // Lands two blocks in front of the overworld gateway, on the pocket it keeps clear.
            BlockPos arrival = VanillaWorldGateway.ensureOverworldEndpoint(overworld)
                    .relative(VanillaWorldGateway.OVERWORLD_FACING, 2);
            // atBottomCenterOf puts the player at the centre of the arrival block's floor, with
            // zero velocity, facing OVERWORLD_FACING and with a pitch of 0.
            return new DimensionTransition(overworld, Vec3.atBottomCenterOf(arrival), Vec3.ZERO,
                    VanillaWorldGateway.OVERWORLD_FACING.toYRot(), 0, DimensionTransition.PLAY_PORTAL_SOUND);
        }
        ServerLevel hub = server.getLevel(SpawnHubDimension.SPAWN_LEVEL);
        // getLevel returns null when the hub dimension is not loaded, so the trip is cancelled
        // instead of failing.
        if (hub == null) {
            return null;
        }
        return new DimensionTransition(hub, Vec3.atBottomCenterOf(WorldSpawnHub.vanillaPortalArrival(server)), Vec3.ZERO,
                WorldSpawnHub.vanillaPortalFacing().toYRot(), 0, DimensionTransition.PLAY_PORTAL_SOUND);
    }

    @Override
    public Portal.Transition getLocalTransition() {
        // CONFUSION gives the nausea-style screen wobble while a player waits inside.
        return Portal.Transition.CONFUSION;
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Only quarter turns change a horizontal axis; a half turn leaves the plane on the same
        // axis.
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
