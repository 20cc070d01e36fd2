/*
 * Portable 28-slot fishing storage whose contents live in the item stack's custom data under a
 * single key. On the server, using the item builds a PersistentContainer over the held stack and
 * opens a FishingStorageMenu on it. The container loads from the stack when it is created,
 * rewrites the whole contents back on each later change, and asks the storage type whether an item
 * may go into a slot.
 */
package com.alsavia.anotherscape.item;

import java.util.List;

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

public final class FishingStorageItem extends Item {
    /**
     * The tooltip text hardcodes 28, so it has to change along with this value.
     */
    public static final int STORAGE_SLOTS = 28;

    private static final String STORAGE_TAG = "AnotherscapeFishingStorage";

    private final FishingStorageType storageType;

    public FishingStorageItem(FishingStorageType storageType, Properties properties) {
        super(properties);
        this.storageType = storageType;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player instanceof ServerPlayer serverPlayer) {
            // A new container is built on every open from the stack's current data, and it keeps a
            // reference to this stack so that saves write straight into it.
            PersistentContainer storage = new PersistentContainer(stack, serverPlayer.registryAccess(), storageType);
            serverPlayer.openMenu(new SimpleMenuProvider(
                    (windowId, inventory, ignoredPlayer) -> new FishingStorageMenu(windowId, inventory, storage,
                            storageType),
                    Component.translatable(storageType.titleKey())
            ));
        }
        // Success is returned on both sides; only the server opens the menu.
        return InteractionResultHolder.success(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.literal("28 portable storage slots.").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal(storageType.restriction()).withStyle(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.literal("Right-click to open.").withStyle(ChatFormatting.DARK_GRAY));
    }

    private static final class PersistentContainer extends SimpleContainer {
        private final ItemStack owner;
        private final RegistryAccess registries;
        private final FishingStorageType storageType;
        /**
         * While this is true, setChanged does not save, so nothing is written back until loading
         * has finished.
         */
        private boolean loading = true;

        private PersistentContainer(ItemStack owner, RegistryAccess registries, FishingStorageType storageType) {
            super(STORAGE_SLOTS);
            this.owner = owner;
            this.registries = registries;
            this.storageType = storageType;

            // copyTag works on a copy of the stored data. A stack with no custom data, or without
            // the storage key, loads from an empty compound, so a new item opens empty.
            CompoundTag custom = owner.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            ContainerHelper.loadAllItems(custom.getCompound(STORAGE_TAG), getItems(), registries);
            loading = false;
        }

        @Override
        public boolean canPlaceItem(int slot, ItemStack stack) {
            // The slot index is ignored, so the same type filter applies to all 28 slots.
            return storageType.accepts(stack);
        }

        @Override
        public void setChanged() {
            super.setChanged();
            if (!loading) {
                save();
            }
        }

        private void save() {
            CompoundTag custom = owner.getOrDefault(DataComponents.CUSTOM_DATA,
                    CustomData.EMPTY).copyTag();
            CompoundTag storedItems = new CompoundTag();
            // Passing true writes the item list even when every slot is empty, so emptying the
            // container replaces the old saved contents instead of leaving them in place.
            ContainerHelper.saveAllItems(storedItems, getItems(), true, registries);
            custom.put(STORAGE_TAG, storedItems);
            // Starting from a copy of the existing tag keeps any other custom-data keys on the
            // stack.
            owner.set(DataComponents.CUSTOM_DATA, CustomData.of(custom));
        }
    }
}
