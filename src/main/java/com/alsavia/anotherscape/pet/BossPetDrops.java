/*
 * On a living-drops event for a server-side OsrsNpcEntity whose entity type is in the
 * "anotherscape" namespace, rolls a boss pet and any transmog items and adds them to the event's
 * drops. The loot key comes from passing the entity id through GreatOlmEncounter.rewardKey and
 * then LeagueEchoBosses.rewardKey. Encounters that suppress drops, and loot entries that replace
 * drops with nothing, return before any roll. A pet hit also announces the reward to a player
 * recipient when one can be found.
 */
package com.alsavia.anotherscape.pet;

import com.alsavia.anotherscape.arena.ToaRaidFlow;
import com.alsavia.anotherscape.arena.TobRaidFlow;
import com.alsavia.anotherscape.entity.GreatOlmEncounter;
import com.alsavia.anotherscape.entity.LeagueEchoBosses;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.item.BossPetItem;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

/**
 * Performs the boss roll for boss pets and any transmog pieces the boss also
 * drops. Every chance here comes from the generated content tables.
 */
public final class BossPetDrops {
    private BossPetDrops() {
    }

    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event) {
        // Only server-side deaths of OsrsNpcEntity roll; client levels and other entities return
        // at once.
        if (!(event.getEntity() instanceof OsrsNpcEntity boss) || boss.level().isClientSide()) {
            return;
        }
        ResourceLocation bossId = BuiltInRegistries.ENTITY_TYPE.getKey(boss.getType());
        // Types with no registry key, or from another namespace, are skipped.
        if (bossId == null || !"anotherscape".equals(bossId.getNamespace())) {
            return;
        }
        // Raid and encounter flows that handle their own rewards skip the drop here.
        boolean encounterControlled = GreatOlmEncounter.suppressesDrops(boss)
                || ToaRaidFlow.suppressesDrops(boss)
                || TobRaidFlow.suppressesDrops(boss);
        if (encounterControlled) {
            return;
        }
        var encounterRoll = GreatOlmEncounter.rewardKey(boss, bossId);
        ResourceLocation lootId = LeagueEchoBosses.rewardKey(encounterRoll);
        var replacement = OsrsGeneratedContent.npcLoot(lootId);
        // A replacing loot entry with an empty drop list means the kill yields nothing, so neither
        // the pet nor any transmog rolls. A null entry or a non-replacing one carries on.
        if (replacement != null && replacement.replace() && replacement.drops().isEmpty()) {
            return;
        }
        Item pet = OsrsGeneratedContent.bossPetDropItem(lootId);
        int denominator = OsrsGeneratedContent.bossPetDropDenominator(lootId);
        // The chance is 1 in denominator: nextInt(5000) returns 0 to 4999, so exactly one of 5000
        // values hits. A missing pet or a denominator of zero or less skips the roll, which also
        // keeps nextInt from throwing on a bound that is not positive.
        if (pet != null && denominator > 0 && boss.getRandom().nextInt(denominator) == 0) {
            ItemStack reward = BossPetItem.createReward(pet, boss.registryAccess());
            // The world item gets a copy, so the reward stack later passed to the announcement is
            // not the dropped stack itself.
            event.getDrops().add(new ItemEntity(boss.level(), boss.getX(), boss.getY(), boss.getZ(), reward.copy()));
            // The recipient is the kill credit first, then the damage source's entity.
            // No player recipient means no announcement.
            ServerPlayer recipient = null;
            if (boss.getKillCredit() instanceof ServerPlayer credited) {
                recipient = credited;
            } else if (event.getSource().getEntity() instanceof ServerPlayer attacker) {
                recipient = attacker;
            }
            if (recipient != null && boss.level() instanceof ServerLevel level) {
                PetAcquisitionEffects.announce(recipient, reward, boss.getDisplayName(),
                        level, boss.getX(), boss.getY(), boss.getZ());
            }
        }
        // Each transmog rolls independently against its own denominator, so one kill can drop
        // several. This loop runs whether or not the pet roll hit.
        for (OsrsGeneratedContent.BossPetTransmogDrop transmog : OsrsGeneratedContent.bossPetTransmogDrops(lootId)) {
            if (transmog.item() != null && transmog.denominator() > 0
                    && boss.getRandom().nextInt(transmog.denominator()) == 0) {
                event.getDrops().add(new ItemEntity(boss.level(), boss.getX(), boss.getY(), boss.getZ(), new ItemStack(transmog.item())));
            }
        }
    }
}
