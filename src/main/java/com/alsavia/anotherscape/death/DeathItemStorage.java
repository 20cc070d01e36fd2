/*
 * Holds, for each player UUID, the items dropped on death, as saved data on the overworld's
 * storage, so every level resolves to one shared instance. store appends non-empty copies to the
 * owner's list. open shows the first 54 in a 9x6 chest that the player can take from but not put
 * into. Every change to that chest rebuilds the owner's list from the visible slots plus the items
 * beyond the first page and writes it back through replace, which drops the owner once nothing
 * remains. load and save round-trip the map through an "Owners" list of compound tags holding
 * "Owner" and "Items".
 */
package com.alsavia.anotherscape.death;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

public final class DeathItemStorage extends SavedData {
    private static final String DATA_NAME = "anotherscape_death_items";
    private static final Factory<DeathItemStorage> FACTORY =
        new Factory<>(DeathItemStorage::new, DeathItemStorage::load);
    private static final int PAGE_SIZE = 54;
    /**
     * Insertion-ordered, so owners are saved in the order they first stored items. Within a list,
     * earlier deaths come first.
     */
    private final Map<UUID, List<ItemStack>> items = new LinkedHashMap<>();

    public static DeathItemStorage get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    public static void store(ServerPlayer player, List<ItemStack> stacks) {
        get(player.serverLevel()).add(player.getUUID(), stacks);
    }

    public static boolean open(ServerPlayer player) {
        DeathItemStorage storage = get(player.serverLevel());
        // With no entry, the empty default makes open return false without showing anything.
        List<ItemStack> stored = storage.items.getOrDefault(player.getUUID(), List.of());
        if (stored.isEmpty()) return false;
        ReclamationContainer container = new ReclamationContainer(storage, player.getUUID(), stored);
        player.openMenu(new SimpleMenuProvider((id, inv, ignored) ->
            new ChestMenu(MenuType.GENERIC_9x6, id, inv, container, 6) {
                // A chest's plain slots don't ask the container, so Death's ask canPlaceItem, and a
                // shift-click from the player's inventory moves nothing in.
                @Override protected Slot addSlot(Slot slot) {
                    // Only slots backed by the reclamation container are swapped; the player's
                    // inventory slots pass through unchanged. The new slot keeps the same index
                    // and screen position.
                    return super.addSlot(slot.container != container ? slot
                        : new Slot(container, slot.getContainerSlot(), slot.x, slot.y) {
                            @Override public boolean mayPlace(ItemStack stack) {
                                return container.canPlaceItem(getContainerSlot(), stack);
                            }
                        });
                }

                @Override public ItemStack quickMoveStack(Player taker, int index) {
                    // Indices below 54 are chest slots, so shift-clicking moves items out of the
                    // chest. Indices of 54 or more are player slots and return EMPTY.
                    return index < PAGE_SIZE ? super.quickMoveStack(taker, index) : ItemStack.EMPTY;
                }
            }, Component.literal("Items held by Death")));
        return true;
    }

    private void add(UUID owner, List<ItemStack> stacks) {
        // Builds a new list, so the stored list is replaced rather than changed in place.
        List<ItemStack> combined = new ArrayList<>(items.getOrDefault(owner, List.of()));
        for (ItemStack stack : stacks) if (!stack.isEmpty()) combined.add(stack.copy());
        replace(owner, combined);
    }

    private void replace(UUID owner, List<ItemStack> stacks) {
        // Empty stacks are filtered out again and the rest copied, since the container passes its
        // own list here.
        List<ItemStack> nonEmpty = stacks.stream().filter(s -> !s.isEmpty()).map(ItemStack::copy).toList();
        // Removing the owner when nothing is left makes later calls to open return false.
        if (nonEmpty.isEmpty()) items.remove(owner); else items.put(owner, new ArrayList<>(nonEmpty));
        setDirty();
    }

    private static DeathItemStorage load(CompoundTag tag, HolderLookup.Provider registries) {
        DeathItemStorage storage = new DeathItemStorage();
        ListTag owners = tag.getList("Owners", Tag.TAG_COMPOUND);
        for (int index = 0; index < owners.size(); index++) {
            CompoundTag ownerTag = owners.getCompound(index);
            // Entries without an owner UUID are skipped.
            if (!ownerTag.hasUUID("Owner")) continue;
            List<ItemStack> stacks = new ArrayList<>();
            ListTag savedItems = ownerTag.getList("Items", Tag.TAG_COMPOUND);
            for (int itemIndex = 0; itemIndex < savedItems.size(); itemIndex++) {
                // parseOptional yields an empty stack for an empty or unreadable tag, and such
                // stacks are dropped.
                ItemStack stack = ItemStack.parseOptional(registries, savedItems.getCompound(itemIndex));
                if (!stack.isEmpty()) stacks.add(stack);
            }
            // Owners whose items all failed to load are not restored.
            if (!stacks.isEmpty()) storage.items.put(ownerTag.getUUID("Owner"), stacks);
        }
        return storage;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag owners = new ListTag();
        for (Map.Entry<UUID, List<ItemStack>> entry : items.entrySet()) {
            CompoundTag ownerTag = new CompoundTag();
            ownerTag.putUUID("Owner", entry.getKey());
            ListTag savedItems = new ListTag();
            for (ItemStack stack : entry.getValue()) if (!stack.isEmpty()) savedItems.add(stack.save(registries));
            ownerTag.put("Items", savedItems);
            owners.add(ownerTag);
        }
        tag.put("Owners", owners);
        return tag;
    }

    // Shows the first page of held items; the rest is kept aside and written back with whatever remains.
    private static final class ReclamationContainer extends SimpleContainer {
        private final DeathItemStorage storage;
        private final UUID owner;
        private final List<ItemStack> tail;
        /**
         * SimpleContainer.setItem calls setChanged. Without this flag, each item placed while the
         * constructor runs would write back a partial list and lose the unplaced items.
         */
        private boolean ready;

        private ReclamationContainer(DeathItemStorage storage, UUID owner, List<ItemStack> stored) {
            super(PAGE_SIZE);
            this.storage = storage;
            this.owner = owner;
            this.tail = new ArrayList<>();
            // Example: 60 stored stacks put 54 in the slots and 6 in tail.
            int visible = Math.min(PAGE_SIZE, stored.size());
            for (int slot = 0; slot < visible; slot++) super.setItem(slot, stored.get(slot).copy());
            for (int index = visible; index < stored.size(); index++) tail.add(stored.get(index).copy());
            ready = true;
        }

        /**
         * Because this always returns false, the wrapped slots refuse every insertion and the
         * player can only take items.
         */
        @Override public boolean canPlaceItem(int slot, ItemStack stack) { return false; }

        @Override
        public void setChanged() {
            super.setChanged();
            if (!ready) return;
            // The rebuilt list keeps the visible slots in slot order, followed by tail. Taking
            // slot 0 out of 60 leaves 59, so the next open shows former items 1 to 54.
            List<ItemStack> remaining = new ArrayList<>();
            for (int slot = 0; slot < getContainerSize(); slot++) {
                ItemStack stack = getItem(slot);
                if (!stack.isEmpty()) remaining.add(stack.copy());
            }
            remaining.addAll(tail);
            storage.replace(owner, remaining);
        }
    }
}
