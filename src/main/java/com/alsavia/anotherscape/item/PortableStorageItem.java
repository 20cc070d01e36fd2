/*
 * An item whose contents live inside its own stack's custom data under one key. Each use loads
 * that data into a fresh PersistentContainer, and any change made after loading is written
 * straight back to the stack. The static helpers scan the player's inventory for storage items of
 * a given type so callers can count or take stored items by predicate. The rune helpers look only
 * at the first rune pouch found. On the server, right-clicking opens a PortableStorageMenu backed
 * by a container bound to the held stack, so edits in the menu are saved to that stack.
 */
package com.alsavia.anotherscape.item;

import com.alsavia.anotherscape.magic.RuneType;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

public final class PortableStorageItem extends Item {
    /**
     * Key of the nested tag that holds the slot list inside the stack's custom data. Other keys in
     * that data are kept when saving.
     */
    private static final String STORAGE_TAG = "AnotherscapePortableStorage";

    private final PortableStorageType storageType;

    public PortableStorageItem(PortableStorageType storageType, Properties properties) {
        super(properties);
        this.storageType = storageType;
    }

    public PortableStorageType storageType() {
        return storageType;
    }

    /**
     * Sums the counts of matching stored stacks across every inventory stack of the given type, so
     * two herb sacks holding 5 matching herbs each give 10. Each container is loaded only to read
     * it, and nothing is written back.
     */
    public static int storedCount(Player player, PortableStorageType type, Predicate<ItemStack> predicate) {
        int total = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack container = player.getInventory().getItem(slot);
            if (!(container.getItem() instanceof PortableStorageItem storage) || storage.storageType != type) {
                continue;
            }
            PersistentContainer contents = new PersistentContainer(container, player.registryAccess(), type);
            for (int itemSlot = 0; itemSlot < contents.getContainerSize(); itemSlot++) {
                if (predicate.test(contents.getItem(itemSlot))) {
                    total += contents.getItem(itemSlot).getCount();
                }
            }
        }
        return total;
    }

    /**
     * Removes up to amount matching items, walking inventory slots and then storage slots in
     * order, and stops once remaining reaches zero. Returns how many were actually removed.
     * Example: amount 10, with a first bag holding matching stacks of 4 and 3 and a second holding
     * 8, takes 4, 3 and then 3, and returns 10. If only 6 exist, it returns 6.
     */
    public static int consumeStored(Player player, PortableStorageType type, Predicate<ItemStack> predicate, int amount) {
        int remaining = amount;
        for (int slot = 0; slot < player.getInventory().getContainerSize() && remaining > 0; slot++) {
            ItemStack container = player.getInventory().getItem(slot);
            if (!(container.getItem() instanceof PortableStorageItem storage) || storage.storageType != type) {
                continue;
            }
            PersistentContainer contents = new PersistentContainer(container, player.registryAccess(), type);
            for (int itemSlot = 0; itemSlot < contents.getContainerSize() && remaining > 0; itemSlot++) {
                ItemStack stored = contents.getItem(itemSlot);
                if (!predicate.test(stored)) {
                    continue;
                }
                int used = Math.min(remaining, stored.getCount());
                // getItem returns the container's live stack, so shrinking it changes the
                // container's slot directly.
                stored.shrink(used);
                remaining -= used;
            }
            // Without this save the shrunken stacks would stay in the throwaway container and
            // never reach the item's data. It runs for each visited container of the type, even
            // when nothing in it matched.
            contents.setChanged();
        }
        return amount - remaining;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Only the server builds the persistent container and opens the menu. The client just
        // reports success.
        if (player instanceof ServerPlayer serverPlayer) {
            // The container keeps a reference to the held stack, so every slot change in the open
            // menu rewrites that stack's data.
            PersistentContainer contents = new PersistentContainer(stack, serverPlayer.registryAccess(), storageType);
            serverPlayer.openMenu(new SimpleMenuProvider(
                    (containerId, inventory, menuPlayer) -> new PortableStorageMenu(containerId, inventory, contents, storageType),
                    Component.translatable(storageType.titleKey())));
        }
        return InteractionResultHolder.success(stack);
    }

    @Override
    public void appendHoverText(
            ItemStack stack,
            TooltipContext context,
            List<Component> tooltipComponents,
            TooltipFlag tooltipFlag) {
        tooltipComponents.add(Component.literal(storageType.slots() + " portable storage slots.")
                .withStyle(ChatFormatting.GRAY));
        tooltipComponents.add(Component.literal(storageType.restriction()).withStyle(ChatFormatting.DARK_GRAY));
        if (storageType == PortableStorageType.RUNE_POUCH) {
            tooltipComponents.add(Component.literal("Combat spells consume stored runes automatically.")
                    .withStyle(ChatFormatting.AQUA));
        }
        tooltipComponents.add(Component.literal("Right-click to open.").withStyle(ChatFormatting.DARK_GRAY));
    }

    /**
     * Adds counts from the first rune pouch only into the caller's map, merging with totals
     * already there. For example, AIR=5 in the map plus 20 air runes in the pouch gives AIR=25.
     * Slots for which fromStack yields null are skipped.
     */
    public static void addRuneCounts(Player player, EnumMap<RuneType, Integer> counts) {
        ItemStack pouch = firstRunePouch(player);
        if (pouch.isEmpty()) {
            return;
        }
        PersistentContainer contents = new PersistentContainer(pouch, player.registryAccess(), PortableStorageType.RUNE_POUCH);
        for (int slot = 0; slot < contents.getContainerSize(); slot++) {
            ItemStack stack = contents.getItem(slot);
            RuneType type = RuneType.fromStack(stack);
            if (type != null) {
                counts.merge(type, stack.getCount(), Integer::sum);
            }
        }
    }

    /**
     * Takes runes from the first pouch to cover the amounts in remaining, lowering each entry in
     * place so the caller sees what is still owed. Example: FIRE=5 with a pouch stack of 3 fire
     * runes empties that stack and leaves FIRE=2. The need is re-read per slot, so a second stack
     * of the same type covers only the reduced amount.
     */
    public static void consumeRunes(Player player, Map<RuneType, Integer> remaining) {
        ItemStack pouch = firstRunePouch(player);
        if (pouch.isEmpty()) {
            return;
        }
        PersistentContainer contents = new PersistentContainer(pouch, player.registryAccess(), PortableStorageType.RUNE_POUCH);
        boolean changed = false;
        for (int slot = 0; slot < contents.getContainerSize(); slot++) {
            ItemStack stack = contents.getItem(slot);
            RuneType type = RuneType.fromStack(stack);
            int needed = type == null ? 0 : remaining.getOrDefault(type, 0);
            // Slots with no rune type, or whose type is not needed or already covered, are left
            // untouched.
            if (needed <= 0) {
                continue;
            }
            int used = Math.min(needed, stack.getCount());
            stack.shrink(used);
            remaining.put(type, needed - used);
            changed = true;
        }
        // Saves only when a stack was actually shrunk.
        if (changed) {
            contents.setChanged();
        }
    }

    /**
     * Returns the inventory's own stack rather than a copy, so containers built on it write into
     * the player's item. Returns EMPTY when the player has no pouch.
     */
    private static ItemStack firstRunePouch(Player player) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.getItem() instanceof PortableStorageItem storage
                    && storage.storageType == PortableStorageType.RUNE_POUCH) {
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * A SimpleContainer sized to the storage type. It fills itself from the owner's custom data on
     * construction and saves the whole slot list back whenever setChanged is called after loading.
     */
    private static final class PersistentContainer extends SimpleContainer {
        private final ItemStack owner;
        private final RegistryAccess registries;
        private final PortableStorageType storageType;
        /**
         * While true, setChanged does not save, which keeps the constructor's loading step from
         * writing back.
         */
        private boolean loading = true;

        private PersistentContainer(ItemStack owner, RegistryAccess registries, PortableStorageType storageType) {
            super(storageType.slots());
            this.owner = owner;
            this.registries = registries;
            this.storageType = storageType;
            // copyTag gives an independent tag. A stack with no custom data reads as empty, so a
            // new item starts with every slot empty.
            CompoundTag tag = owner.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            ContainerHelper.loadAllItems(tag.getCompound(STORAGE_TAG), getItems(), registries);
            loading = false;
        }

        @Override
        public boolean canPlaceItem(int slot, ItemStack stack) {
            return storageType.accepts(stack);
        }

        @Override
        public boolean stillValid(Player player) {
            // Compares by identity, so the container stays valid only while this exact stack
            // object is in one of the player's inventory slots. If the stack leaves the inventory,
            // the menu checking this closes.
            for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
                if (player.getInventory().getItem(slot) == owner) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void setChanged() {
            super.setChanged();
            if (!loading) {
                save();
            }
        }

        private void save() {
            // Starts from a copy of the current data so keys other than STORAGE_TAG survive.
            // Passing true to saveAllItems writes the item list even when all slots are empty, so
            // emptying the bag clears its stored list. The result then replaces the stack's custom
            // data.
            CompoundTag root = owner.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            CompoundTag storageTag = new CompoundTag();
            ContainerHelper.saveAllItems(storageTag, getItems(), true, registries);
            root.put(STORAGE_TAG, storageTag);
            owner.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
        }
    }
}
