/*
 * Keeps a right-click challenge marker at one fixed OSRS tile and turns a click on it into travel
 * to either Brutus form. ensureNear asks BossRoomExit to create or reuse the marker and its gold
 * label when a player is within 48 blocks horizontally and 12 vertically. challenge applies
 * tighter checks before calling EmeraldBossDistrict.travel with a form chosen by sneaking. Both
 * methods find the marker's block through markerPosition, which returns null when the prepared
 * position is not near the expected tile.
 */
package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.magic.TeleportBlockData;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;
import com.alsavia.anotherscape.world.osrs.OsrsMapTraversal;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** Free field-side right-click activation for the shared two-form Brutus encounter. */
final class BrutusChallenge {
    /**
     * This is the same tile that BossRoomExitPlacement.outside gives for "brutus_arena".
     */
    static final int OSRS_X = 3263;
    static final int OSRS_Y = 3293;
    static final int PLANE = 0;
    /**
     * Route tag stored on the marker; the game tests find markers by comparing the entity's
     * "anotherscapeBossRoomExit" persistent string with this value.
     */
    static final String ROUTE = "challenge:brutus";

    private BrutusChallenge() {
    }

    static void ensureNear(ServerPlayer player) {
        if (!isNearField(player, 48.0D)) {
            return;
        }
        final BlockPos anchor = markerPosition(player);
        // The marker is only placed when the player is within 12 blocks of the anchor vertically,
        // so a visitor on another storey above or below does not spawn it.
        if (anchor == null || Math.abs(player.getY() - anchor.getY()) > 12.0D) {
            return;
        }
        BossRoomExit.ensureAt(
                player.serverLevel(), anchor, Vec3.atBottomCenterOf(anchor),
                ROUTE, Component.literal(
                        "Brutus Challenge\nRight-click: Brutus\n"
                                + "Sneak + right-click: Demonic Brutus")
                        .withStyle(ChatFormatting.GOLD));
    }

    static boolean challenge(ServerPlayer player) {
        // The checks run from cheapest to costliest: a dead, spectating or off-field player is
        // rejected before any map coordinate is prepared.
        if (!player.isAlive() || player.isSpectator() || !isNearField(player, 9.0D)) {
            return false;
        }
        final BlockPos anchor = markerPosition(player);
        if (anchor == null
                || player.distanceToSqr(Vec3.atBottomCenterOf(anchor)) > 36.0D) {
            return false;
        }
        // Teleport blocks are checked only after the position tests pass, and a blocked player
        // gets false without any travel.
        if (!TeleportBlockData.allowTeleport(player)) {
            return false;
        }
        // Sneaking selects "demonic_brutus_arena"; a plain click selects "brutus_arena". Both
        // resolve to the same room through BossRoomExitPlacement.roomId.
        return EmeraldBossDistrict.travel(
                player, player.isShiftKeyDown() ? "demonic_brutus_arena" : "brutus_arena");
    }

    /**
     * Uses a square on X and Z, not a circle, and ignores height. It also requires the OSRS
     * dimension, so matching coordinates in another world fail.
     */
    private static boolean isNearField(ServerPlayer player, double distance) {
        return player.level().dimension().equals(OsrsMapDimension.OSRS_LEVEL)
                && Math.abs(player.getX() - OsrsMapData.minecraftCenterX(OSRS_X)) <= distance
                && Math.abs(player.getZ() - OsrsMapData.minecraftCenterZ(OSRS_Y)) <= distance;
    }

    private static BlockPos markerPosition(ServerPlayer player) {
        // The filter drops a prepared position whose X or Z is more than 3 blocks from the tile's
        // centre, and the method then returns null.
        return OsrsMapTraversal.tryPrepareCoordinate(
                        player.serverLevel(), OSRS_X, OSRS_Y, PLANE)
                .filter(pos -> Math.abs(pos.getX() - OsrsMapData.minecraftCenterX(OSRS_X)) <= 3
                        && Math.abs(pos.getZ() - OsrsMapData.minecraftCenterZ(OSRS_Y)) <= 3)
                .orElse(null);
    }
}
