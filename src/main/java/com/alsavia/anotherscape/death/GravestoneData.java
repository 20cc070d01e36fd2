/*
 * NeoForge event handlers move a player's death drops into DeathItemStorage instead of letting
 * them fall. This does not happen when keepInventory is on, when the player has a raid assignment,
 * or when the death counts as PvP. A UUID recorded at death makes the respawned player get a chat
 * notice after the clone event. Right-clicking an NPC whose persistent data names the Death role
 * opens the reclamation chest, or says that nothing is held.
 */
package com.alsavia.anotherscape.death;

import com.alsavia.anotherscape.arena.RaidDimension;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class GravestoneData {
    public static final String DEATH_ROLE = "Death - Item Reclamation";
    private static final String ROLE_DATA = "anotherscapeSpawnHubRole";
    /**
     * In memory only and not saved. Entries are added at death and removed once the clone event
     * sends the notice.
     */
    private static final Set<UUID> RECLAIM_NOTICES = new HashSet<>();

    private GravestoneData() {}

    /**
     * Lowest priority, so this handler sees the drop list as other handlers left it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDrops(LivingDropsEvent event) {
        // Returning early leaves the drops to spawn normally.
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getDrops().isEmpty()
            || player.level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)
            || RaidDimension.hasRaidAssignment(player) || isPvpDeath(player, event.getSource()))
            return;

        List<ItemStack> reclaimed = new ArrayList<>();
        for (ItemEntity drop : event.getDrops()) {
            if (!drop.getItem().isEmpty()) reclaimed.add(drop.getItem().copy());
            // Each drop entity is discarded as well as the list being cleared and the event
            // cancelled.
            drop.discard();
        }
        event.getDrops().clear();
        event.setCanceled(true);
        DeathItemStorage.store(player, reclaimed);
        RECLAIM_NOTICES.add(player.getUUID());
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // isWasDeath leaves out clones that are not deaths, and remove returns true only once per
        // recorded death.
        if (event.isWasDeath() && event.getEntity() instanceof ServerPlayer player
            && RECLAIM_NOTICES.remove(event.getOriginal().getUUID()))
            player.sendSystemMessage(Component.literal("Death is holding your dropped items at the spawn hub.")
                .withStyle(ChatFormatting.YELLOW));
    }

    @SubscribeEvent
    public static void onDeathInteract(PlayerInteractEvent.EntityInteract event) {
        // Entity interaction fires once per hand, so the main-hand check stops the chest being
        // handled twice.
        if (event.getHand() != InteractionHand.MAIN_HAND
            || !(event.getEntity() instanceof ServerPlayer player)
            || !(event.getTarget() instanceof OsrsNpcEntity npc)
            || !DEATH_ROLE.equals(npc.getPersistentData().getString(ROLE_DATA)))
            return;

        // The event is cancelled on both sides so the default entity interaction does not run.
        // Only the server goes on to open the chest.
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
        if (player.level().isClientSide()) return;
        if (!DeathItemStorage.open(player)) {
            player.sendSystemMessage(Component.literal("Death is not holding any items for you.")
                .withStyle(ChatFormatting.GRAY));
        }
    }

    public static boolean isPvpDeath(ServerPlayer victim, DamageSource source) {
        Entity attacker = source.getEntity();
        // A death counts as PvP if the damage source's entity is a player or if the victim's kill
        // credit is a player.
        return attacker instanceof Player || victim.getKillCredit() instanceof Player;
    }
}
