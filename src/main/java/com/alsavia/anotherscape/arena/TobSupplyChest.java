/*
 * A two-row chest menu sells raid supplies for Theatre supply points, and items can't be withdrawn
 * from it. open builds the offers and shows a SupplyMenu titled with the player's balance at that
 * moment. The menu fills its display container with new copies of each offer's item, adding lore
 * with the price and balance. Plain left-clicks on those slots spend points through TobRaidFlow,
 * hand over a newly made stack and redraw the display.
 */
package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.generated.OsrsGeneratedContent;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.component.ItemLore;

final class TobSupplyChest {
    private static final int ROWS = 2;
    /**
     * 2 × 9 = 18 slots. The nine offers fill slots 0–8 and the rest are left empty.
     */
    private static final int SLOTS = ROWS * 9;

    private TobSupplyChest() {}

    static void open(ServerPlayer player) {
        // Each offer holds a supplier, so every preview and every purchase gets its own new stack.
        List<Offer> offers = offers();
        // The title is computed once at open, so it isn't updated after a purchase; only the lore
        // balance is refreshed.
        player.openMenu(new SimpleMenuProvider(
                (containerId, inventory, ignored) -> new SupplyMenu(
                        containerId, inventory, offers),
                Component.literal("Theatre Supplies - "
                        + TobRaidFlow.supplyPoints(player) + " points")));
    }

    private static List<Offer> offers() {
        return List.of(
                offer(() -> new ItemStack(OsrsGeneratedContent.COOKED_KARAMBWAN.get(), 4), 80),
                offer(() -> new ItemStack(OsrsGeneratedContent.SHARK.get(), 4), 100),
                offer(() -> new ItemStack(OsrsGeneratedContent.MANTA_RAY.get(), 4), 120),
                offer(() -> new ItemStack(OsrsGeneratedContent.ANGLERFISH.get(), 4), 140),
                offer(() -> new ItemStack(Items.ARROW, 32), 40),
                potion(Potions.STRONG_HEALING, 2, 120),
                potion(Potions.STRONG_REGENERATION, 1, 100),
                potion(Potions.STRONG_STRENGTH, 1, 80),
                potion(Potions.STRONG_SWIFTNESS, 1, 60));
    }

    private static Offer offer(Supplier<ItemStack> item, int price) {
        return new Offer(item, price);
    }

    /**
     * Builds a potion stack of the given count whose potion contents are set to the given potion.
     */
    private static Offer potion(Holder<Potion> potion, int count, int price) {
        return offer(() -> {
            ItemStack stack = new ItemStack(Items.POTION, count);
            stack.set(DataComponents.POTION_CONTENTS,
                    PotionContents.EMPTY.withPotion(potion));
            return stack;
        }, price);
    }

    private static final class SupplyMenu extends ChestMenu {
        private final SimpleContainer display;
        private final List<Offer> offers;

        private SupplyMenu(int containerId, Inventory inventory, List<Offer> offers) {
            this(containerId, inventory, offers, new SimpleContainer(SLOTS));
        }

        private SupplyMenu(int containerId, Inventory inventory, List<Offer> offers,
                SimpleContainer display) {
            super(MenuType.GENERIC_9x2, containerId, inventory, display, ROWS);
            this.display = display;
            this.offers = offers;
            // The cast requires the menu to be opened for a server-side player; any other
            // inventory owner would throw.
            refresh((ServerPlayer) inventory.player);
        }

        /**
         * Rebuilds every display slot on each call, so the lore balance always reflects the latest
         * points. broadcastChanges then sends the new contents to the client.
         */
        private void refresh(ServerPlayer player) {
            for (int slot = 0; slot < SLOTS; slot++) {
                if (slot >= offers.size()) {
                    display.setItem(slot, ItemStack.EMPTY);
                    continue;
                }
                Offer offer = offers.get(slot);
                ItemStack preview = offer.item().get();
                preview.set(DataComponents.LORE, new ItemLore(List.of(
                        Component.literal("Buy - " + offer.price()
                                + " damage points").withStyle(ChatFormatting.GOLD),
                        Component.literal("Your balance: "
                                + TobRaidFlow.supplyPoints(player)).withStyle(ChatFormatting.AQUA))));
                display.setItem(slot, preview);
            }
            broadcastChanges();
        }

        @Override
        public void clicked(int slotId, int button, ClickType clickType, Player player) {
            // Clicks on the offer display buy instead of moving items; other slots behave normally.
            if (slotId >= 0 && slotId < SLOTS) {
                // Only a plain left-click pickup on an occupied offer slot buys. Any other click
                // on the display is swallowed by the return, and slot ids from 18 up are the
                // player's inventory.
                if (button == 0 && clickType == ClickType.PICKUP && slotId < offers.size()
                        && player instanceof ServerPlayer serverPlayer) {
                    buy(serverPlayer, offers.get(slotId));
                }
                return;
            }
            super.clicked(slotId, button, clickType, player);
        }

        private void buy(ServerPlayer player, Offer offer) {
            // The purchase goes ahead only when spendSupplyPoints returns true. Otherwise an
            // action-bar message shows the price and the current balance.
            if (!TobRaidFlow.spendSupplyPoints(player, offer.price())) {
                player.sendSystemMessage(Component.literal("You need " + offer.price()
                        + " Theatre supply points. You have "
                        + TobRaidFlow.supplyPoints(player) + ".")
                        .withStyle(ChatFormatting.RED), true);
                return;
            }
            ItemStack purchased = offer.item().get();
            // Count and name are read before the stack goes to the inventory, because adding can
            // shrink the stack to zero.
            int count = purchased.getCount();
            String name = purchased.getHoverName().getString();
            // Whatever part of the stack didn't fit in the inventory is dropped at the player.
            if (!player.getInventory().add(purchased) && !purchased.isEmpty()) {
                player.drop(purchased, false);
            }
            player.sendSystemMessage(Component.literal("Bought "
                    + (count > 1 ? count + "x " : "") + name + ". "
                    + TobRaidFlow.supplyPoints(player) + " points remain.")
                    .withStyle(ChatFormatting.GREEN), true);
            refresh(player);
        }

        @Override
        public ItemStack quickMoveStack(Player player, int index) {
            // Shift-click transfer is disabled in both directions.
            return ItemStack.EMPTY;
        }

        @Override
        public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
            // Double-click collecting skips the display container, so previews can't be gathered
            // onto the cursor.
            return slot.container != this.display && super.canTakeItemForPickAll(stack, slot);
        }
    }

    private record Offer(Supplier<ItemStack> item, int price) {}
}
