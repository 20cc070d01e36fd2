/*
 * Server-side checks and messages for letting a player bring one companion through a teleport orb.
 * canSelect filters candidates, announceSelection tells both players, resolve looks the companion
 * up again by UUID once a destination is chosen, canEnterRaid applies raid party rules, and travel
 * moves the traveler first and then the companion. Failures in resolve and canEnterRaid, and a
 * companion who cannot follow in travel, message the traveler in red and return null or false so
 * the caller stops.
 */
package com.alsavia.anotherscape.item;

import com.alsavia.anotherscape.arena.RaidDestination;
import com.alsavia.anotherscape.arena.RaidDimension;
import com.alsavia.anotherscape.magic.TeleportBlockData;

import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

final class OrbCompanionTravel {
    /**
     * 64 is 8 squared, matching the 8-block limit in resolve's message; comparing against
     * distanceToSqr avoids a square root.
     */
    private static final double MAX_MENU_DISTANCE_SQUARED = 64.0D;

    private OrbCompanionTravel() {
    }

    /**
     * The companion must be a living non-spectator other than the traveler, in the same level, and
     * both players must pass TeleportBlockData.allowTeleport; distance is not checked here, only
     * later in resolve.
     */
    static boolean canSelect(ServerPlayer traveler, ServerPlayer companion) {
        return traveler != companion
                && companion.isAlive()
                && !companion.isSpectator()
                && traveler.level() == companion.level()
                && TeleportBlockData.allowTeleport(traveler)
                && TeleportBlockData.allowTeleport(companion);
    }

    static void announceSelection(ServerPlayer traveler, ServerPlayer companion) {
        traveler.sendSystemMessage(Component.literal(
                "Choose a destination to bring " + companion.getDisplayName().getString() + " with you.")
                .withStyle(ChatFormatting.AQUA));
        companion.sendSystemMessage(Component.literal(
                traveler.getDisplayName().getString() + " linked you to their teleport orb.")
                .withStyle(ChatFormatting.AQUA));
    }

    /**
     * Looks the companion up by UUID because they may have left, died or moved since selection;
     * returns the live player only if present, alive, not spectating, in the same level within 8
     * blocks and allowed to teleport, otherwise tells the traveler why and returns null.
     */
    static ServerPlayer resolve(ServerPlayer traveler, UUID companionId) {
        ServerPlayer companion = traveler.server.getPlayerList().getPlayer(companionId);
        if (companion == null || !companion.isAlive() || companion.isSpectator()) {
            traveler.sendSystemMessage(Component.literal("That player is no longer available to travel with you.")
                    .withStyle(ChatFormatting.RED));
            return null;
        }
        if (traveler.level() != companion.level()
                || traveler.distanceToSqr(companion) > MAX_MENU_DISTANCE_SQUARED) {
            traveler.sendSystemMessage(Component.literal(
                    companion.getDisplayName().getString() + " must stay within 8 blocks until you choose a destination.")
                    .withStyle(ChatFormatting.RED));
            return null;
        }
        if (!TeleportBlockData.allowTeleport(companion)) {
            traveler.sendSystemMessage(Component.literal(companion.getDisplayName().getString() + " cannot teleport right now.")
                    .withStyle(ChatFormatting.RED));
            return null;
        }
        return companion;
    }

    /**
     * A null companion means solo travel and always passes; solo encounters refuse any companion,
     * and every other destination passes unless it is Tombs of Amascut.
     */
    static boolean canEnterRaid(ServerPlayer traveler, ServerPlayer companion, RaidDestination destination) {
        if (companion == null) {
            return true;
        }
        if (destination.isSoloEncounter()) {
            traveler.sendSystemMessage(Component.literal(
                    destination.displayName().getString() + " is a solo encounter and cannot take a companion.")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        if (destination != RaidDestination.TOMBS_OF_AMASCUT) {
            return true;
        }

        // With no assigned raid level for the traveler there is no party to count yet, so entry is
        // allowed.
        ServerLevel raidLevel = RaidDimension.assignedLevel(traveler).orElse(null);
        if (raidLevel == null) {
            return true;
        }
        // Counts players already in the raid level who are assigned to this destination, then adds
        // one for each of traveler and companion not yet assigned; 6 occupants plus two newcomers
        // gives 8 and passes, while 7 plus two gives 9 and is refused.
        long occupants = raidLevel.players().stream()
                .filter(player -> RaidDimension.isAssignedTo(player, destination))
                .count();
        long incoming = 0L;
        if (!RaidDimension.isAssignedTo(traveler, destination)) {
            incoming++;
        }
        if (!RaidDimension.isAssignedTo(companion, destination)) {
            incoming++;
        }
        if (occupants + incoming <= 8L) {
            return true;
        }
        traveler.sendSystemMessage(Component.literal(
                "The Tombs of Amascut party does not have room for both players.")
                .withStyle(ChatFormatting.RED));
        return false;
    }

    /**
     * The traveler teleports first, and if that fails nothing happens to the companion; a null
     * companion then means success.
     */
    static boolean travel(ServerPlayer traveler, ServerPlayer companion, Predicate<ServerPlayer> destination) {
        if (!destination.test(traveler)) {
            return false;
        }
        if (companion == null) {
            return true;
        }
        // The traveler's group raid assignment is copied to the companion before their teleport is
        // tried; if that teleport fails, a copied assignment is cleared again so the companion is
        // not left assigned, though the traveler has already moved.
        boolean copiedRaidAssignment = RaidDimension.copyGroupRaidAssignment(traveler, companion);
        if (!destination.test(companion)) {
            if (copiedRaidAssignment) {
                RaidDimension.clearSelection(companion);
            }
            traveler.sendSystemMessage(Component.literal(
                    companion.getDisplayName().getString() + " could not follow the completed teleport.")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        traveler.sendSystemMessage(Component.literal(companion.getDisplayName().getString() + " traveled with your orb.")
                .withStyle(ChatFormatting.AQUA));
        companion.sendSystemMessage(Component.literal("You traveled with " + traveler.getDisplayName().getString() + "'s orb.")
                .withStyle(ChatFormatting.AQUA));
        return true;
    }
}
