/*
 * Event handlers that pass deaths and logouts to GreatOlmEncounter: a server player who dies or
 * logs out has their trap cleared, and every dying OsrsNpcEntity is handed to onPartDeath.
 */
package com.alsavia.anotherscape.entity;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class GreatOlmEncounterEvents {
    private GreatOlmEncounterEvents() {}

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            GreatOlmEncounter.clearTrap(player);
        } else if (event.getEntity() instanceof OsrsNpcEntity part) {
            GreatOlmEncounter.onPartDeath(part);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) GreatOlmEncounter.clearTrap(player);
    }
}
