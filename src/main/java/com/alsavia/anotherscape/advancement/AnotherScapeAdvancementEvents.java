/*
 * Routes server-side player and entity events into the achievement tracker. On login and on player
 * clone, the tracker backfills progress and re-evaluates it. On an NPC death credited to a server
 * player, it records the kill. For a flagged primary boss, the kill may also count as a raid
 * completion for the player's selected destination.
 */
package com.alsavia.anotherscape.advancement;

import com.alsavia.anotherscape.arena.RaidDestination;
import com.alsavia.anotherscape.arena.RaidDimension;
import com.alsavia.anotherscape.entity.LeagueEchoBosses;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class AnotherScapeAdvancementEvents {
    private AnotherScapeAdvancementEvents() {
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            AnotherScapeAdvancements.initialize(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Copying must come before initialize, so backfilling and evaluation write into the
        // carried-over progress rather than into a fresh tag that a later copy would overwrite.
        AnotherScapeAdvancements.copyPersistentData(event.getOriginal(), event.getEntity());
        if (event.getEntity() instanceof ServerPlayer player) {
            AnotherScapeAdvancements.initialize(player);
        }
    }

    @SubscribeEvent
    public static void onNpcDeath(LivingDeathEvent event) {
        // Only deaths of OSRS NPC entities whose damage source entity is a server player go
        // further; the entity type's registry key is passed through rewardKey before it is
        // recorded.
        if (!(event.getEntity() instanceof OsrsNpcEntity npc)
                || !(event.getSource().getEntity() instanceof ServerPlayer player)) {
            return;
        }
        ResourceLocation npcId = LeagueEchoBosses.rewardKey(BuiltInRegistries.ENTITY_TYPE.getKey(npc.getType()));
        boolean primaryBoss = npc.getPersistentData().getBoolean("anotherscapeArenaPrimaryBoss");
        AnotherScapeAdvancements.recordNpcKill(player, npcId, primaryBoss);
        // Only a kill flagged as the arena's primary boss can complete a raid, and of the
        // destinations only NEX and HUEYCOATL are recorded this way.
        if (!primaryBoss) {
            return;
        }
        RaidDimension.selectedDestination(player).ifPresent(destination -> {
            if (destination == RaidDestination.NEX || destination == RaidDestination.HUEYCOATL) {
                AnotherScapeAdvancements.recordRaidCompletion(player, destination);
            }
        });
    }
}
