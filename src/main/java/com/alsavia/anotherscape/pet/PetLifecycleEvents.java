/*
 * Event handlers that keep summoned pets' items from being lost when their owner logs out,
 * respawns or dies. On logout each owned pet's item is taken and saved into a queue in the
 * player's persistent data, the pets are dismissed, and the queue is tried against the inventory
 * at once. Login, clone, and every 20th tick of a living player carry or retry that queue until
 * each item fits. On death the items go into the drop list instead.
 */
package com.alsavia.anotherscape.pet;

import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.item.BossPetItem;

import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class PetLifecycleEvents {
    /**
     * Persistent-data key for the list of saved item compounds waiting for inventory room.
     */
    private static final String PENDING_ITEMS = "AnotherScapePendingPetItems";

    private PetLifecycleEvents() {
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Tag type 10 asks for compound entries. If the key is missing, getList gives a new list
        // that is not attached to the player's data, which is why it is written back below.
        ListTag pending = player.getPersistentData().getList(PENDING_ITEMS, 10);
        for (OsrsNpcEntity pet : BossPetItem.findOwnedPets(player)) {
            ItemStack stack = BossPetItem.takeSummonedItem(player, pet);
            if (!stack.isEmpty()) pending.add(stack.save(player.registryAccess()));
        }
        if (!pending.isEmpty()) player.getPersistentData().put(PENDING_ITEMS, pending);
        // Dismisses the pets only after their items were taken, so each item is kept in the queue.
        BossPetItem.dismissOwnedPets(player);
        // Tries the queue at once, so a player with room gets the items back and the key is
        // cleared.
        restorePendingItems(player);
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) restorePendingItems(player);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Retries only every 20 ticks, for living players who still have a queue.
        if (event.getEntity() instanceof ServerPlayer player
                && player.isAlive()
                && player.tickCount % 20 == 0
                && player.getPersistentData().contains(PENDING_ITEMS)) {
            restorePendingItems(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (event.getOriginal().getPersistentData().contains(PENDING_ITEMS)) {
            event.getEntity().getPersistentData().put(PENDING_ITEMS,
                event.getOriginal().getPersistentData().getList(PENDING_ITEMS, 10).copy());
        }
    }

    /**
     * High priority puts the pet items into the drop list before listeners at normal or lower
     * priority see it.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPlayerDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        for (OsrsNpcEntity pet : BossPetItem.findOwnedPets(player)) {
            ItemStack stack = BossPetItem.takeSummonedItem(player, pet);
            // An empty stack means the pet had no item left to give, so nothing is added to the
            // drops.
            if (!stack.isEmpty()) {
                event.getDrops().add(new ItemEntity(player.level(), player.getX(), player.getY(), player.getZ(), stack));
            }
        }
    }

    private static void restorePendingItems(ServerPlayer player) {
        // A dead player's inventory is discarded on respawn, so items stay queued until then.
        if (!player.isAlive()) return;
        ListTag pending = player.getPersistentData().getList(PENDING_ITEMS, 10);
        // The index moves on only when an item stays, because remove shifts later entries down.
        // With [A, B] and A fitting, A is removed and B, now at index 0, is checked next. Entries
        // that fail to parse stay queued.
        for (int index = 0; index < pending.size();) {
            ItemStack stack = ItemStack.parse(player.registryAccess(), pending.getCompound(index)).orElse(ItemStack.EMPTY);
            if (!stack.isEmpty()
                    && BossPetItem.hasInventoryRoom(player, stack)
                    && player.getInventory().add(stack)) {
                pending.remove(index);
            } else {
                index++;
            }
        }
        // Drops the key once the queue is empty, so onPlayerTick's contains check stops retrying.
        if (pending.isEmpty()) {
            player.getPersistentData().remove(PENDING_ITEMS);
        } else {
            player.getPersistentData().put(PENDING_ITEMS, pending);
        }
    }
}
