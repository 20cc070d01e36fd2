/*
 * Runs the lifetime of a wall of fire blocks. scheduleExpiry queues one tick at the anchor, the
 * wall's lowest-x, lowest-y, lowest-z corner, and tick then clears the fire blocks in the 5x2x5
 * box extending from it. Clicks on any wall block go to GreatOlmEncounter.tryExtinguish on the
 * server. Expiry also drops the trap entry of any online player who has a stored position inside
 * that box.
 */
package com.alsavia.anotherscape.block;

import com.alsavia.anotherscape.entity.GreatOlmEncounter;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * 5x2x5 fire wall used by the Great Olm encounter. When its scheduled expiry
 * ticks at the anchor, the whole wall is removed, the owning player's stored
 * trap is cleared and a small explosion goes off at the wall's centre.
 */
public final class OlmFireWallBlock extends Block {
    private static final int LIFETIME_TICKS = 140;
    private static final int WALL_DIAMETER = 5;
    private static final int WALL_HEIGHT = 2;
    /**
     * Collision is a full cube whatever the outline, so entities cannot walk through the fire.
     */
    private static final VoxelShape FULL_COLLISION = Block.box(0, 0, 0, 16, 16, 16);

    public OlmFireWallBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected VoxelShape getCollisionShape(
            BlockState state, BlockGetter level, BlockPos pos, CollisionContext context
    ) {
        return FULL_COLLISION;
    }

    /** Schedules the wall's expiry 140 ticks (7 seconds) from now at the given anchor. */
    public void scheduleExpiry(ServerLevel level, BlockPos anchor) {
        level.scheduleTick(anchor, this, LIFETIME_TICKS);
    }

    @Override
    protected void tick(
            BlockState state, ServerLevel level, BlockPos anchor, RandomSource random
    ) {
        // The scheduled tick may fire after the anchor block was replaced. In that case nothing is
        // removed or cleared and no explosion happens.
        if (!state.is(this)) return;
        for (int dx = 0; dx < WALL_DIAMETER; dx++) {
            for (int dy = 0; dy < WALL_HEIGHT; dy++) {
                for (int dz = 0; dz < WALL_DIAMETER; dz++) {
                    BlockPos wallPos = anchor.offset(dx, dy, dz);
                    // Only this block type is removed, so other blocks inside the box are left
                    // alone.
                    if (level.getBlockState(wallPos).is(this)) {
                        level.removeBlock(wallPos, false);
                    }
                }
            }
        }
        clearExpiredOwner(level, anchor);

        // WALL_DIAMETER / 2 is 2, so the blast sits at anchor plus (2.5, 0.75, 2.5). Interaction
        // NONE means it breaks no blocks.
        BlockPos center = anchor.offset(WALL_DIAMETER / 2, 0, WALL_DIAMETER / 2);
        level.explode(null, center.getX() + 0.5, center.getY() + 0.75, center.getZ() + 0.5,
                1.5F, Level.ExplosionInteraction.NONE);
    }

    @Override
    protected ItemInteractionResult useItemOn(
            ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hitResult
    ) {
        // The client reports success without deciding; the server settles the outcome.
        if (level.isClientSide()) return ItemInteractionResult.SUCCESS;
        if (player instanceof ServerPlayer serverPlayer) {
            // SUCCESS only when tryExtinguish returns true for the held stack.
            return GreatOlmEncounter.tryExtinguish(serverPlayer, pos, stack)
                    ? ItemInteractionResult.SUCCESS : ItemInteractionResult.FAIL;
        }
        return ItemInteractionResult.FAIL;
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult
    ) {
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer) {
            // The extinguish result is ignored, and the empty-hand click reports SUCCESS.
            GreatOlmEncounter.tryExtinguish(serverPlayer, pos, ItemStack.EMPTY);
        }
        return InteractionResult.SUCCESS;
    }

    private static void clearExpiredOwner(ServerLevel level, BlockPos anchor) {
        // Inclusive bounds of the wall box. For example, anchor (10, 64, 10) gives x and z from 10
        // to 14 and y from 64 to 65.
        int maxX = anchor.getX() + WALL_DIAMETER - 1;
        int maxY = anchor.getY() + WALL_HEIGHT - 1;
        int maxZ = anchor.getZ() + WALL_DIAMETER - 1;
        // Only online players are checked. A missing tag reads as an empty array, so those players
        // are skipped.
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            for (long stored : player.getPersistentData().getLongArray("anotherscapeOlmFireTrapBlocks")) {
                BlockPos storedPos = BlockPos.of(stored);
                if (storedPos.getX() >= anchor.getX()
                        && storedPos.getX() <= maxX
                        && storedPos.getY() >= anchor.getY()
                        && storedPos.getY() <= maxY
                        && storedPos.getZ() >= anchor.getZ()
                        && storedPos.getZ() <= maxZ) {
                    // One stored position inside the box is enough to drop that player's whole
                    // entry. break then moves on to the next player.
                    player.getPersistentData().remove("anotherscapeOlmFireTrapBlocks");
                    break;
                }
            }
        }
    }
}
