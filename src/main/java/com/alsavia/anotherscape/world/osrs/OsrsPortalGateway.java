/*
 * Builds and detects emerald-block portal frames, and fills the empty interior with portal blocks
 * when a frame is lit with flint and steel or a fire charge in the spawn hub or OSRS dimension.
 * findFrame is the shared scanner: from a candidate interior block it walks down and toward the
 * low side to the lower-left interior corner, measures width and height, and checks every border
 * block. isComplete and tryCreate both use it. buildFrame instead writes a fixed 2 by 3 portal
 * with its frame through a caller-supplied setter.
 */
package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.block.OsrsPortalBlock;
import com.alsavia.anotherscape.world.SpawnHubDimension;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class OsrsPortalGateway {
    /**
     * Scan limits: interiors up to 21 blocks wide and 21 high are recognised.
     */
    private static final int MAX_WIDTH = 21;
    private static final int MAX_HEIGHT = 21;
    /**
     * Size that buildFrame places, and also the smallest interior findFrame accepts.
     */
    private static final int FIXED_WIDTH = 2;
    private static final int FIXED_HEIGHT = 3;
    /**
     * Clients are updated, but neighbour shape updates are skipped while the interior is filled.
     */
    private static final int FLAGS = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE;

    private OsrsPortalGateway() {
    }

    public static void buildFrame(BiConsumer<BlockPos, BlockState> setter, BlockPos portalBottom, Direction facing) {
        // right is the width direction, and the portal axis follows it. The loops write a 4 by 5
        // ring, from -1 to 2 across and -1 to 3 up, with the top and bottom rows covering the
        // corners, around the 2 by 3 interior.
        Direction right = facing.getClockWise();
        BlockState frame = Blocks.EMERALD_BLOCK.defaultBlockState();
        BlockState portal = ModBlocks.OSRS_PORTAL.get().defaultBlockState().setValue(OsrsPortalBlock.AXIS, right.getAxis());

        for (int horizontal = -1; horizontal <= FIXED_WIDTH; horizontal++) {
            setter.accept(portalBottom.relative(right, horizontal).below(), frame);
            setter.accept(portalBottom.relative(right, horizontal).above(FIXED_HEIGHT), frame);
        }
        for (int vertical = 0; vertical < FIXED_HEIGHT; vertical++) {
            setter.accept(portalBottom.relative(right, -1).above(vertical), frame);
            setter.accept(portalBottom.relative(right, FIXED_WIDTH).above(vertical), frame);
            for (int horizontal = 0; horizontal < FIXED_WIDTH; horizontal++) {
                setter.accept(portalBottom.relative(right, horizontal).above(vertical), portal);
            }
        }
    }

    /**
     * A valid frame whose interior is still air or fire returns false; every interior block must
     * already be a portal block.
     */
    public static boolean isComplete(LevelAccessor level, BlockPos portalPosition, Direction.Axis axis) {
        Frame frame = findFrame(level, portalPosition, axis);
        if (frame == null) {
            return false;
        }
        for (int horizontal = 0; horizontal < frame.width(); horizontal++) {
            for (int vertical = 0; vertical < frame.height(); vertical++) {
                if (!level.getBlockState(frame.lowerLeft().relative(frame.widthDirection(), horizontal).above(vertical))
                        .is(ModBlocks.OSRS_PORTAL.get())) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean tryCreate(LevelAccessor level, BlockPos candidate) {
        // The X axis is tried before Z, and the first axis with a valid frame is filled.
        for (Direction.Axis axis : new Direction.Axis[]{Direction.Axis.X, Direction.Axis.Z}) {
            Frame frame = findFrame(level, candidate, axis);
            if (frame == null) {
                continue;
            }
            BlockState portal = ModBlocks.OSRS_PORTAL.get().defaultBlockState().setValue(OsrsPortalBlock.AXIS, axis);
            for (int horizontal = 0; horizontal < frame.width(); horizontal++) {
                for (int vertical = 0; vertical < frame.height(); vertical++) {
                    level.setBlock(frame.lowerLeft().relative(frame.widthDirection(), horizontal).above(vertical), portal, FLAGS);
                }
            }
            return true;
        }
        return false;
    }

    @SubscribeEvent
    public static void onIgnite(PlayerInteractEvent.RightClickBlock event) {
        ItemStack stack = event.getEntity().getItemInHand(event.getHand());
        if (!(stack.is(Items.FLINT_AND_STEEL) || stack.is(Items.FIRE_CHARGE))) {
            return;
        }
        if (!event.getLevel().getBlockState(event.getPos()).is(Blocks.EMERALD_BLOCK)) {
            return;
        }
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof ServerPlayer player)
                || (!level.dimension().equals(SpawnHubDimension.SPAWN_LEVEL) && !level.dimension().equals(OsrsMapDimension.OSRS_LEVEL))) {
            return;
        }

        // The block beside the clicked face of the emerald block is taken as the candidate
        // interior position.
        BlockPos candidate = event.getPos().relative(event.getFace());
        if (!tryCreate(level, candidate)) {
            return;
        }
        level.playSound(null, candidate, SoundEvents.FLINTANDSTEEL_USE, SoundSource.BLOCKS, 1.0F, 1.0F);
        // Creative players keep the item. Flint and steel loses one durability point in the hand
        // used, and a fire charge is consumed.
        if (!player.getAbilities().instabuild) {
            if (stack.is(Items.FLINT_AND_STEEL)) {
                stack.hurtAndBreak(1, player, event.getHand() == InteractionHand.MAIN_HAND
                        ? EquipmentSlot.MAINHAND
                        : EquipmentSlot.OFFHAND);
            } else {
                stack.shrink(1);
            }
        }
        // Cancelling with SUCCESS reports the click as handled instead of letting the item's
        // normal use also run.
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
    }

    private static Frame findFrame(LevelAccessor level, BlockPos candidate, Direction.Axis axis) {
        // For axis X the width runs east, for Z it runs south; lowerLeft is the interior block at
        // the low end of that direction.
        Direction widthDirection = axis == Direction.Axis.X ? Direction.EAST : Direction.SOUTH;
        BlockPos bottom = candidate;
        int moved = 0;
        // Walk down through interior blocks for at most 21 steps; the block under the lowest one
        // must be frame.
        while (moved < MAX_HEIGHT && isInterior(level, bottom.below())) {
            bottom = bottom.below();
            moved++;
        }
        if (!isFrame(level, bottom.below())) {
            return null;
        }

        BlockPos lowerLeft = bottom;
        int movedLeft = 0;
        // Walk against the width direction to the first interior column; the block past it must be
        // frame.
        while (movedLeft < MAX_WIDTH && isInterior(level, lowerLeft.relative(widthDirection.getOpposite()))) {
            lowerLeft = lowerLeft.relative(widthDirection.getOpposite());
            movedLeft++;
        }
        if (!isFrame(level, lowerLeft.relative(widthDirection.getOpposite()))) {
            return null;
        }

        int width = 0;
        // Count interior blocks along the bottom row. At least 2 are required, the row must end at
        // a frame block, and every block below it must be frame.
        while (width < MAX_WIDTH && isInterior(level, lowerLeft.relative(widthDirection, width))) {
            width++;
        }
        if (width < FIXED_WIDTH || !isFrame(level, lowerLeft.relative(widthDirection, width))) {
            return null;
        }
        for (int horizontal = 0; horizontal < width; horizontal++) {
            if (!isFrame(level, lowerLeft.relative(widthDirection, horizontal).below())) {
                return null;
            }
        }

        // Rows are counted upward while every block in the row is interior, with a frame block at
        // both ends. For a frame from buildFrame, rows 0 to 2 are interior and row 3 is emerald,
        // so height becomes 3 and the top-row check then passes.
        int height = 0;
        while (height < MAX_HEIGHT) {
            if (!isFrame(level, lowerLeft.relative(widthDirection.getOpposite()).above(height))
                    || !isFrame(level, lowerLeft.relative(widthDirection, width).above(height))) {
                return null;
            }
            boolean fullRow = true;
            for (int horizontal = 0; horizontal < width; horizontal++) {
                if (!isInterior(level, lowerLeft.relative(widthDirection, horizontal).above(height))) {
                    fullRow = false;
                    break;
                }
            }
            if (!fullRow) {
                break;
            }
            height++;
        }
        // Interiors shorter than 3 rows are rejected.
        if (height < FIXED_HEIGHT || height > MAX_HEIGHT) {
            return null;
        }
        for (int horizontal = 0; horizontal < width; horizontal++) {
            if (!isFrame(level, lowerLeft.relative(widthDirection, horizontal).above(height))) {
                return null;
            }
        }
        return new Frame(lowerLeft.immutable(), widthDirection, width, height);
    }

    /**
     * Fire, soul fire and existing portal blocks count as interior, so a frame that is burning or
     * already lit is still found.
     */
    private static boolean isInterior(LevelAccessor level, BlockPos position) {
        BlockState state = level.getBlockState(position);
        return state.isAir()
                || state.is(Blocks.FIRE)
                || state.is(Blocks.SOUL_FIRE)
                || state.is(ModBlocks.OSRS_PORTAL.get());
    }

    private static boolean isFrame(LevelAccessor level, BlockPos position) {
        return level.getBlockState(position).is(Blocks.EMERALD_BLOCK);
    }

    /**
     * lowerLeft is the bottom interior block at the low end of widthDirection; width and height
     * count interior blocks only.
     */
    private record Frame(BlockPos lowerLeft, Direction widthDirection, int width, int height) {
    }
}
