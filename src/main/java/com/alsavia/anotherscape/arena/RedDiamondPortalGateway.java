/*
 * Turns a rectangular Red Diamond Block frame into Red Diamond Portal blocks when a player uses
 * flint and steel or a fire charge on it. It also rechecks existing portals before travel.
 * onIgniteFrame finds a frame next to the clicked face and applies the dimension, tutorial,
 * assignment and protected-area rules. It then fills the interior with portal blocks whose axis
 * matches the frame. findFrame is the one geometry check shared by ignition, isComplete and
 * isSafeForTravel, and because it accepts portal blocks as interior, a lit frame is still
 * recognised. intersectsProtectedArea scans the frame ring and a five-block-thick slab around the
 * interior.
 */
package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.block.RedDiamondPortalBlock;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.item.PortalGunDimensionPolicy;
import com.alsavia.anotherscape.world.osrs.TutorialIslandQuest;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Lights Red Diamond block frames into Red Diamond Portal blocks and validates those portals
 * against protected areas.
 */
public final class RedDiamondPortalGateway {
    /**
     * These limits count interior cells only, excluding the frame; the smallest accepted interior
     * is 2 wide by 3 tall.
     */
    private static final int MAX_PORTAL_WIDTH = 21;
    private static final int MAX_PORTAL_HEIGHT = 21;
    /**
     * Sends changes to clients but, without UPDATE_NEIGHBORS and with UPDATE_KNOWN_SHAPE, skips
     * neighbour and shape updates while the interior is filled block by block.
     */
    private static final int PORTAL_PLACEMENT_FLAGS = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE;

    private RedDiamondPortalGateway() {
    }

    /** Returns whether this immediate gateway is permitted in the supplied dimension. */
    public static boolean canOpenIn(final ResourceKey<Level> dimension) {
        return PortalGunDimensionPolicy.canCreatePortal("red_diamond", dimension);
    }

    /** Returns whether a complete axis-aligned frame is filled by Red Diamond Portal blocks. */
    public static boolean isComplete(final LevelAccessor level, final BlockPos portalPosition, final Direction.Axis axis) {
        // Only the given axis is tried here, unlike ignition, which tries X and then Z.
        final @Nullable Frame frame = findFrame(level, portalPosition, axis);
        return frame != null && isPortalFilled(level, frame);
    }

    /** Revalidates geometry and every protected area around the portal. */
    public static boolean isSafeForTravel(final ServerLevel level, final BlockPos portalPosition, final Direction.Axis axis) {
        final @Nullable Frame frame = findFrame(level, portalPosition, axis);
        // The frame is rebuilt from the blocks in the world at call time before the protected-area
        // scan.
        return frame != null && isPortalFilled(level, frame) && !intersectsProtectedArea(level, frame);
    }

    /**
     * Walks every interior cell from lowerLeft along widthDirection and upward; a single
     * non-portal cell fails the check.
     */
    private static boolean isPortalFilled(final LevelAccessor level, final Frame frame) {
        for (int horizontal = 0; horizontal < frame.width(); horizontal++) {
            for (int vertical = 0; vertical < frame.height(); vertical++) {
                if (!level.getBlockState(frame.lowerLeft()
                        .relative(frame.widthDirection(), horizontal).above(vertical))
                        .is(ModBlocks.RED_DIAMOND_PORTAL.get())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Fills a complete Red Diamond Block frame. Flint and Steel consumes durability; Fire Charge
     * consumes one item; Creative ignites free. Partial, oversized, or wrong-material frames do
     * nothing and leave the interaction to the normal block action.
     */
    @SubscribeEvent
    public static void onIgniteFrame(final PlayerInteractEvent.RightClickBlock event) {
        final ItemStack stack = event.getEntity().getItemInHand(event.getHand());
        // Any other held item falls through without touching the event.
        if (!stack.is(Items.FLINT_AND_STEEL) && !stack.is(Items.FIRE_CHARGE)) {
            return;
        }
        // Only a click on a Red Diamond Block, by a server player on a server level, is handled.
        if (!event.getLevel().getBlockState(event.getPos()).is(OsrsGeneratedContent.RED_DIAMOND_BLOCK.get())
                || !(event.getLevel() instanceof final ServerLevel level)
                || !(event.getEntity() instanceof final net.minecraft.server.level.ServerPlayer player)) {
            return;
        }
        // The frame is searched from the block in front of the clicked face.
        final BlockPos candidate = event.getPos().relative(event.getFace());
        final @Nullable Frame frame = findFrame(level, candidate);
        // When no frame is found, the event is left uncancelled, so ordinary flint and steel or
        // fire charge behaviour still applies.
        if (frame == null) {
            return;
        }
        // The rule checks come after frame detection, so rejection messages only appear for a
        // valid frame; each rejection cancels the event with FAIL.
        if (!canOpenIn(level.dimension())) {
            reject(event, player, "message.anotherscape.red_diamond_portal_dimension_restricted");
            return;
        }
        if (!TutorialIslandQuest.hasDeparted(player)) {
            reject(event, player, "message.anotherscape.portal_gun_tutorial_required");
            return;
        }
        // Refused while the player has a raid or boss assignment or stands in a protected area, or
        // when the frame or the space around it touches one.
        if (RaidDimension.hasRaidAssignment(player) || EmeraldBossDistrict.hasBossAssignment(player)
                || PortalGunDimensionPolicy.isProtectedArea(level, player.blockPosition())
                || intersectsProtectedArea(level, frame)) {
            reject(event, player, "message.anotherscape.red_diamond_portal_protected");
            return;
        }
        fillPortal(level, frame);
        // Pitch ranges from 0.8 up to just under 1.2.
        level.playSound(null, candidate, SoundEvents.FLINTANDSTEEL_USE, SoundSource.BLOCKS, 1.0F,
                level.getRandom().nextFloat() * 0.4F + 0.8F);
        // Creative players (instabuild) light the portal at no cost.
        if (!player.getAbilities().instabuild) {
            if (stack.is(Items.FLINT_AND_STEEL)) {
                // Durability damage is charged to the slot of the hand that was used.
                stack.hurtAndBreak(1, player, event.getHand() == InteractionHand.MAIN_HAND
                        ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
            } else {
                stack.shrink(1);
            }
        }
        // Cancelling with SUCCESS stops the default item use, so no fire is placed on the new
        // portal.
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
    }

    private static void reject(final PlayerInteractEvent.RightClickBlock event,
            final net.minecraft.server.level.ServerPlayer player, final String messageKey) {
        player.sendSystemMessage(Component.translatable(messageKey));
        event.setCancellationResult(InteractionResult.FAIL);
        event.setCanceled(true);
    }

    /**
     * Tries the X axis before Z, so a candidate that fits frames on both axes lights the X-aligned
     * one.
     */
    private static @Nullable Frame findFrame(final LevelAccessor level, final BlockPos candidate) {
        for (final Direction.Axis axis : new Direction.Axis[] {Direction.Axis.X, Direction.Axis.Z}) {
            final @Nullable Frame frame = findFrame(level, candidate, axis);
            if (frame != null) {
                return frame;
            }
        }
        return null;
    }

    private static void fillPortal(final LevelAccessor level, final Frame frame) {
        // The axis follows widthDirection, X for EAST and Z for SOUTH, matching the axis findFrame
        // was given.
        final BlockState portal = ModBlocks.RED_DIAMOND_PORTAL.get().defaultBlockState()
                .setValue(RedDiamondPortalBlock.AXIS, frame.widthDirection().getAxis());
        for (int horizontal = 0; horizontal < frame.width(); horizontal++) {
            for (int vertical = 0; vertical < frame.height(); vertical++) {
                level.setBlock(frame.lowerLeft().relative(frame.widthDirection(), horizontal).above(vertical),
                        portal, PORTAL_PLACEMENT_FLAGS);
            }
        }
    }

    private static boolean intersectsProtectedArea(final ServerLevel level, final Frame frame) {
        // Clockwise of EAST is SOUTH and clockwise of SOUTH is WEST, giving the horizontal
        // direction across the portal plane.
        final Direction normal = frame.widthDirection().getClockWise();
        // The bounds -1 to width and -1 to height cover the frame ring as well as the interior; a
        // 2 by 3 interior checks 4 × 5 = 20 cells here.
        for (int horizontal = -1; horizontal <= frame.width(); horizontal++) {
            for (int vertical = -1; vertical <= frame.height(); vertical++) {
                final BlockPos position = frame.lowerLeft()
                        .relative(frame.widthDirection(), horizontal).above(vertical);
                if (PortalGunDimensionPolicy.isProtectedArea(level, position)) {
                    return true;
                }
                // Frame-ring cells check only their own position.
                if ((horizontal < 0 || horizontal >= frame.width()
                        || vertical < 0 || vertical >= frame.height())) {
                    continue;
                }
                // Interior portal blocks also check two blocks to either side of the portal plane.
                for (int depth = -2; depth <= 2; depth++) {
                    // For a 2 by 3 interior, the 6 interior cells add 4 checks each, for 44 checks
                    // in all.
                    if (depth != 0 && PortalGunDimensionPolicy.isProtectedArea(
                            level, position.relative(normal, depth))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Builds a Frame for one axis, starting from a cell inside the opening, or returns null.
     */
    private static @Nullable Frame findFrame(final LevelAccessor level, final BlockPos candidate,
            final Direction.Axis axis) {
        final Direction widthDirection = axis == Direction.Axis.X ? Direction.EAST : Direction.SOUTH;
        BlockPos bottom = candidate;
        int moved = 0;
        // First slides down to the lowest interior block, taking at most 21 steps.
        while (moved < MAX_PORTAL_HEIGHT && isInterior(level, bottom.below())) {
            bottom = bottom.below();
            moved++;
        }
        int leftDistance = 0;
        // Then slides toward the negative width side; lowerLeft is the bottom-row interior cell at
        // that end.
        while (leftDistance < MAX_PORTAL_WIDTH
                && isInterior(level, bottom.relative(widthDirection.getOpposite(), leftDistance + 1))) {
            leftDistance++;
        }
        final BlockPos lowerLeft = bottom.relative(widthDirection.getOpposite(), leftDistance);
        // A frame block must sit just beyond lowerLeft on the negative side.
        if (!isFrame(level, lowerLeft.relative(widthDirection.getOpposite()))) {
            return null;
        }
        int width = 0;
        // Counts interior cells up to 21; if interior still continues after the 21st, the frame
        // check below fails and null results.
        while (width < MAX_PORTAL_WIDTH && isInterior(level, lowerLeft.relative(widthDirection, width))) {
            width++;
        }
        if (width < 2 || !isFrame(level, lowerLeft.relative(widthDirection, width))) {
            return null;
        }
        // Every interior column needs a frame block directly under its bottom cell.
        for (int horizontal = 0; horizontal < width; horizontal++) {
            if (!isFrame(level, lowerLeft.relative(widthDirection, horizontal).below())) {
                return null;
            }
        }
        int height = 0;
        // Counts full interior rows, and each counted row needs frame blocks on both sides or the
        // whole frame is rejected; a 3 wide, 4 tall opening stops at row 4, where the top frame
        // blocks sit.
        while (height < MAX_PORTAL_HEIGHT) {
            boolean fullInteriorRow = true;
            for (int horizontal = 0; horizontal < width; horizontal++) {
                if (!isInterior(level, lowerLeft.relative(widthDirection, horizontal).above(height))) {
                    fullInteriorRow = false;
                    break;
                }
            }
            if (!fullInteriorRow) {
                break;
            }
            if (!isFrame(level, lowerLeft.relative(widthDirection.getOpposite()).above(height))
                    || !isFrame(level, lowerLeft.relative(widthDirection, width).above(height))) {
                return null;
            }
            height++;
        }
        if (height < 3 || height > MAX_PORTAL_HEIGHT) {
            return null;
        }
        // The top row needs a frame block above every interior column; the four corner blocks of
        // the ring are never checked, so any block may stand there.
        for (int horizontal = 0; horizontal < width; horizontal++) {
            if (!isFrame(level, lowerLeft.relative(widthDirection, horizontal).above(height))) {
                return null;
            }
        }
        return new Frame(lowerLeft.immutable(), widthDirection, width, height);
    }

    /**
     * Air, fire, soul fire and existing portal blocks all count as open interior, so a frame
     * holding fire, or one already lit, is still found.
     */
    private static boolean isInterior(final LevelAccessor level, final BlockPos position) {
        final BlockState state = level.getBlockState(position);
        return state.isAir() || state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE)
                || state.is(ModBlocks.RED_DIAMOND_PORTAL.get());
    }

    private static boolean isFrame(final LevelAccessor level, final BlockPos position) {
        return level.getBlockState(position).is(OsrsGeneratedContent.RED_DIAMOND_BLOCK.get());
    }

    /**
     * lowerLeft is the bottom interior cell at the west end for EAST and at the north end for
     * SOUTH; width and height count interior cells only.
     */
    private record Frame(BlockPos lowerLeft, Direction widthDirection, int width, int height) {
    }
}
