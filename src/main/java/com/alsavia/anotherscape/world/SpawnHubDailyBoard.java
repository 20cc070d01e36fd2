/*
 * Installs the daily quest board at origin + OFFSET in the spawn dimension and routes clicks on
 * the tagged steward to the board's menu. tick checks every 100 server ticks and only once
 * SpawnHubGarden reports complete. A successful install, or finding the board already there, then
 * calls SpawnHubDailyBoardPlaza.install. talkToSteward runs at highest priority and cancels the
 * interaction for any steward click. Only a server-side main-hand click within 8 blocks of a
 * present board opens DailyQuestMenu.
 */
package com.alsavia.anotherscape.world;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.block.DailyQuestBoardBlock;
import com.alsavia.anotherscape.daily.DailyQuestMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Places the daily quest board in the spawn hub and lets its steward open it for nearby players.
 */
@EventBusSubscriber(modid = "anotherscape")
public final class SpawnHubDailyBoard {
    /**
     * Entities carrying this exact tag are treated as the steward; the game test adds the same
     * literal.
     */
    private static final String STEWARD_TAG = "anotherscape.spawn_hub_slot.daily_board_steward";

    public static final BlockPos OFFSET = new BlockPos(4, 1, 33);
    static final String STEWARD_SLOT = "daily_board_steward";
    static final String ADVENTURER_SLOT = "daily_board_adventurer";

    private SpawnHubDailyBoard() {
    }

    static void tick(ServerLevel level, BlockPos origin) {
        // A null origin skips the check entirely; the modulo limits the work to one server tick in
        // 100.
        if (origin != null && level.getServer().getTickCount() % 100 == 0
                && SpawnHubGarden.complete(level)) {
            if (install(level, origin)) {
                // The court is furnished only once the board itself is in place.
                SpawnHubDailyBoardPlaza.install(level, origin);
            }
        }
    }

    public static boolean install(ServerLevel level, BlockPos origin) {
        if (!level.dimension().equals(SpawnHubDimension.SPAWN_LEVEL)) {
            return false;
        }
        BlockPos pos = origin.offset(OFFSET);
        // An existing board counts as success, so tick keeps calling the plaza install on each
        // later check.
        if (level.getBlockState(pos).is(ModBlocks.DAILY_QUEST_BOARD.get())) {
            return true;
        }
        // Refuses to place unless the spot is replaceable, holds no fluid, and the block below has
        // a sturdy top face.
        if (!level.getBlockState(pos).canBeReplaced()
                || !level.getFluidState(pos).isEmpty()
                || !level.getBlockState(pos.below())
                .isFaceSturdy(level, pos.below(), Direction.UP)) {
            return false;
        }
        // Flag 3 both notifies neighbours and sends the change to clients; the result is whatever
        // setBlock reports.
        return level.setBlock(pos, ModBlocks.DAILY_QUEST_BOARD.get()
                .defaultBlockState()
                .setValue(DailyQuestBoardBlock.FACING, Direction.WEST), 3);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void talkToSteward(PlayerInteractEvent.EntityInteract event) {
        if (!event.getLevel().dimension().equals(SpawnHubDimension.SPAWN_LEVEL)
                || !event.getTarget().getTags().contains(STEWARD_TAG)) {
            return;
        }
        // Cancelling before the hand and side checks means off-hand or client-side clicks on the
        // steward also skip normal NPC interaction; sidedSuccess returns SUCCESS on the client and
        // CONSUME on the server.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide));
        if (event.getHand() != InteractionHand.MAIN_HAND
                || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        BlockPos origin = WorldSpawnHub.origin(player.server);
        if (origin == null) {
            return;
        }
        BlockPos board = origin.offset(OFFSET);
        // 64.0 is 8 blocks squared, measured from the player to the centre of the board block.
        if (player.distanceToSqr(board.getX() + 0.5, board.getY() + 0.5, board.getZ() + 0.5) <= 64.0
                && player.level().getBlockState(board).is(ModBlocks.DAILY_QUEST_BOARD.get())) {
            DailyQuestMenu.open(player, board);
        }
    }
}
