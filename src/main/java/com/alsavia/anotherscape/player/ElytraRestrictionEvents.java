/*
 * Stops elytra gliding on each server-side player tick while the player is in a restricted place,
 * and shows a throttled yellow action-bar notice. The last notice time lives in the player's
 * persistent data, so the throttle needs no extra state. Restricted places are: a raid assignment,
 * being an active emerald boss participant, the echo boss or minigame dimensions, and, inside the
 * OSRS dimension, the Wintertodt and Tempoross arenas, the Tempoross lobby, or any map coordinate
 * marked underground.
 */
package com.alsavia.anotherscape.player;

import com.alsavia.anotherscape.arena.EmeraldBossDistrict;
import com.alsavia.anotherscape.arena.RaidDimension;
import com.alsavia.anotherscape.minigame.SkillingBossEvents;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;
import com.alsavia.anotherscape.world.osrs.TemporossArena;
import com.alsavia.anotherscape.world.osrs.WintertodtArena;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Elytras are unusable in raids, boss arenas, skilling minigames and
 * underground map areas.
 */
public final class ElytraRestrictionEvents {
    /**
     * Holds the game time before which no new notice is shown; a missing key reads as 0, so the
     * first notice appears at once.
     */
    private static final String NOTICE_TICK_TAG =
            "anotherscapeElytraRestrictionNoticeTick";
    private static final int NOTICE_COOLDOWN_TICKS = 40;

    private ElytraRestrictionEvents() {
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // The fall-flying check runs before the more costly location lookup, so players who are
        // not gliding skip it.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !player.isFallFlying()
                || !isRestrictedLocation(player)) {
            return;
        }

        // Flight is stopped on every tick that matches; only the message is throttled.
        player.stopFallFlying();
        long now = player.level().getGameTime();
        long nextNotice = player.getPersistentData().getLong(NOTICE_TICK_TAG);
        if (now < nextNotice) {
            return;
        }
        // For example, a stop at game time 1000 stores 1040, so ticks 1000 to 1039 stop flight
        // silently.
        player.getPersistentData().putLong(
                NOTICE_TICK_TAG, now + NOTICE_COOLDOWN_TICKS);
        // Passing true sends the text to the action bar rather than to chat.
        player.displayClientMessage(Component.literal(
                        "Elytras cannot be used in raids, boss arenas, or caves.")
                .withStyle(ChatFormatting.YELLOW), true);
    }

    static boolean isRestrictedLocation(ServerPlayer player) {
        if (RaidDimension.hasRaidAssignment(player)
                || EmeraldBossDistrict.isActiveBossParticipant(player)
                || player.level().dimension().equals(
                        OsrsMapDimension.ECHO_BOSS_LEVEL)) {
            return true;
        }
        if (player.level().dimension().equals(OsrsMapDimension.OSRS_LEVEL)) {
            int blockX = player.getBlockX();
            int blockZ = player.getBlockZ();
            if (WintertodtArena.containsMinecraftBlock(blockX, blockZ)
                    || TemporossArena.containsMinecraftBlock(blockX, blockZ)
                    || TemporossArena.containsLobbyMinecraftBlock(blockX, blockZ)) {
                return true;
            }
            // Block X and Z are converted to OSRS map X and Y before the underground lookup.
            OsrsMapData map = OsrsMapData.forServer(player.server);
            return map.isUndergroundMapCoordinate(
                    OsrsMapData.osrsX(blockX), OsrsMapData.osrsY(blockZ));
        }
        return player.level().dimension().equals(SkillingBossEvents.MINIGAME_LEVEL);
    }
}
