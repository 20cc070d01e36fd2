/*
 * Controls travel between the two Motherlode floors and keeps players off the upper floor until it
 * is unlocked. A right-click on a traversal block at the ladder toggles floors through
 * MotherlodeMining. The tick method teleports any locked, non-spectator player found on the upper
 * floor back down beside the ladder. onUpperFloor decides the floor from map coordinates and the
 * two reconstructed surface heights, and refreshLabels renames the ladder's armor stand label.
 */
package com.alsavia.anotherscape.world;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Motherlode ladder between the floors; the upper floor needs a one-time unlock. */
@EventBusSubscriber(modid = "anotherscape")
public final class MotherlodeUpperAccess {
    private MotherlodeUpperAccess() {}

    static boolean authorize(ServerPlayer player) {
        // An unlocked player returns at once; otherwise a purchase of the upper unlock is
        // attempted, and the answer is whatever the re-check then reports.
        if (MotherlodeMining.upperAllowed(player)) return true;
        MotherlodeMining.buy(player, "upper");
        return MotherlodeMining.upperAllowed(player);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void ladder(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !MotherlodeMine.inMine(player)) return;
        if (!(event.getLevel().getBlockState(event.getPos()).getBlock() instanceof
                com.alsavia.anotherscape.block.OsrsMapTraversalBlock)) return;
        int x = com.alsavia.anotherscape.world.osrs.OsrsMapData.osrsX(event.getPos().getX());
        int y = com.alsavia.anotherscape.world.osrs.OsrsMapData.osrsY(event.getPos().getZ());
        // Only clicks within one column of x 3755 and with y in 5672..5675 count as the ladder;
        // other traversal blocks keep their normal handling.
        if (Math.abs(x - 3755) > 1 || y < 5672 || y > 5675) return;
        // Cancelling with SUCCESS for both hands stops the block's own interaction, but only the
        // main-hand event moves the player, so one click does not toggle the floor twice.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        if (onUpperFloor(player)) MotherlodeMining.lower(player);
        else MotherlodeMining.upper(player);
    }

    static boolean onUpperFloor(ServerPlayer player) {
        if (!MotherlodeMine.inMine(player)) return false;
        net.minecraft.core.BlockPos p = player.blockPosition();
        var data = com.alsavia.anotherscape.world.osrs.OsrsMapData.forServer(player.server);
        int x = com.alsavia.anotherscape.world.osrs.OsrsMapData.osrsX(p.getX());
        int y = com.alsavia.anotherscape.world.osrs.OsrsMapData.osrsY(p.getZ());
        boolean ladder = Math.abs(x - 3755) <= 1 && y >= 5672 && y <= 5675;
        // Away from the ladder, a position where the upper plane is not materialized is never the
        // upper floor.
        if (!ladder && !data.shouldMaterializeUpperPlane(1, x, y)) return false;
        int upper = com.alsavia.anotherscape.world.osrs.OsrsMapChunkMaterializer
                .reconstructedSurfaceYAtBlock(data, 1, p.getX(), p.getZ());
        int lower = com.alsavia.anotherscape.world.osrs.OsrsMapChunkMaterializer
                .reconstructedSurfaceYAtBlock(data, 0, p.getX(), p.getZ());
        // At the ladder, raw surface heights are used instead when reconstruction returns
        // Integer.MIN_VALUE.
        if (ladder && upper == Integer.MIN_VALUE) upper = data.surfaceY(1, x, y);
        if (ladder && lower == Integer.MIN_VALUE) lower = data.surfaceY(0, x, y);
        // Both surfaces must be known and at least 4 blocks apart, and the player's feet must be
        // at least half a block above the upper one: with upper 70 and lower 64, Y 70.5 counts as
        // the upper floor and Y 70.4 does not.
        return upper != Integer.MIN_VALUE && lower != Integer.MIN_VALUE && upper - lower >= 4
                && player.getY() >= upper + 0.5;
    }

    static boolean blocked(ServerPlayer player) {
        return !player.isSpectator() && !MotherlodeMining.upperAllowed(player) && onUpperFloor(player);
    }

    static void tick(net.minecraft.server.MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!MotherlodeMine.inMine(player) || !blocked(player)) continue;
            var target = com.alsavia.anotherscape.world.osrs.OsrsMapTraversal.prepareCoordinate(
                    player.serverLevel(), 3752, 5673, 0);
            player.teleportTo(player.serverLevel(), target.getX() + 0.5, target.getY(),
                    target.getZ() + 0.5, player.getYRot(), player.getXRot());
            // Fall distance is cleared so that falling built up before the teleport is not applied
            // afterwards, and the player's vein session is dropped.
            player.fallDistance = 0.0F;
            MotherlodeVeins.SESSIONS.remove(player.getUUID());
            MotherlodeMine.tell(player, "Floor 2 requires a one-time payment of 50 golden nuggets and 57 Mining. Right-click the ladder to unlock it.");
        }
    }

    public static void refreshLabels(net.minecraft.server.MinecraftServer server) {
        var world = server.getLevel(com.alsavia.anotherscape.world.osrs.OsrsMapDimension.OSRS_LEVEL);
        if (world == null) return;
        // Station stands are found by their persistent tag; stands without the tag read an empty
        // string and are skipped.
        for (net.minecraft.world.entity.Entity entity : world.getAllEntities()) {
            if (entity instanceof net.minecraft.world.entity.decoration.ArmorStand
                    && "ladder".equals(entity.getPersistentData().getString(
                    "AnotherscapeMotherlodeStation"))) {
                entity.setCustomName(net.minecraft.network.chat.Component.literal(
                        "Floor 2 - 50 golden nuggets / 57 Mining")
                        .withStyle(net.minecraft.ChatFormatting.GOLD));
            }
        }
    }
}
