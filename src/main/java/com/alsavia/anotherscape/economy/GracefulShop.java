/*
 * Runs a shop where the Grace NPC sells Graceful clothing for Marks of Grace, shown as a four-row
 * chest screen that players click but cannot take items from. isMerchant picks out the vendor NPC
 * and open gives a player a Menu bound to that one customer. Each outfit fills one row, with its
 * four pieces in columns 1 to 4 and the full set in column 6. A valid left-click calls buy, which
 * first spends marks and places the new items on copies of the inventory slots and writes the real
 * inventory only if both steps succeed. The display is rebuilt after every purchase attempt.
 */
package com.alsavia.anotherscape.economy;

import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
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
import net.minecraft.world.item.component.ItemLore;

/** Clothing vendor selling Graceful outfits for Marks of Grace. */
public final class GracefulShop {
    /**
     * Matched either against the NPC's spawn-hub role tag or against its display name.
     */
    public static final String ROLE = "Grace";
    public static final String TITLE = "Grace's Graceful Clothing";

    private static final int SHOP_SLOTS = 36;
    /**
     * recolourPrice is added to every piece, so each later outfit costs 5 marks more per piece
     * than the one before it.
     */
    private static final List<Outfit> OUTFITS = List.of(
            new Outfit("graceful", "Graceful", 0),
            new Outfit("graceful_brimhaven", "Brimhaven Graceful", 5),
            new Outfit("graceful_hallowed", "Hallowed Graceful", 10));
    private static final List<String> PIECES = List.of("hood", "top", "legs", "boots");
    /**
     * Index-aligned with PIECES: hood 35, top 55, legs 60, boots 40.
     */
    private static final List<Integer> BASE_PRICES = List.of(35, 55, 60, 40);

    private GracefulShop() {}

    public static boolean isMerchant(OsrsNpcEntity npc) {
        // Player pets never count as the vendor, even when their name matches ROLE.
        return !npc.isPlayerPet() && (ROLE.equals(npc.getPersistentData().getString(
                "anotherscapeSpawnHubRole")) || ROLE.equals(npc.getName().getString()));
    }

    public static void open(ServerPlayer player) {
        // The menu is bound to the ServerPlayer captured here; the player argument the provider
        // passes in is not used.
        player.openMenu(new SimpleMenuProvider((id, inventory, ignored) ->
                new Menu(id, inventory, player), Component.literal(TITLE)));
    }

    /** Constructing every item fails early if a registered shop stack disappears. */
    public static void validateStock() {
        // Builds all twelve stacks, three outfits by four pieces, and discards them; only the
        // lookup failure matters.
        for (Outfit outfit : OUTFITS) for (int piece = 0; piece < PIECES.size(); piece++) outfit.stack(piece);
    }

    private record Outfit(String id, String label, int recolourPrice) {
        /**
         * For example, Hallowed legs cost 60 + 10 = 70 marks.
         */
        int price(int piece) { return BASE_PRICES.get(piece) + recolourPrice; }
        /**
         * The set costs the same as its four pieces bought separately: Graceful 190, Brimhaven 190
         * + 20 = 210, Hallowed 190 + 40 = 230.
         */
        int setPrice() { return BASE_PRICES.stream().mapToInt(Integer::intValue).sum() + PIECES.size() * recolourPrice; }
        ItemStack stack(int piece) {
            // Item ids take the form outfit id, underscore, piece name, such as
            // graceful_brimhaven_boots in the anotherscape namespace.
            var key = ResourceLocation.fromNamespaceAndPath(
                    "anotherscape", id + "_" + PIECES.get(piece));
            return new ItemStack(BuiltInRegistries.ITEM.getOptional(key).orElseThrow(() ->
                    new IllegalStateException("Missing Graceful shop item " + key)));
        }
    }

    private static final class Menu extends ChestMenu {
        private final ServerPlayer customer;
        private final SimpleContainer display;

        Menu(int id, Inventory inventory, ServerPlayer customer) {
            this(id, inventory, customer, new SimpleContainer(SHOP_SLOTS));
        }

        private Menu(int id, Inventory inventory, ServerPlayer customer, SimpleContainer display) {
            // Four rows of nine give exactly SHOP_SLOTS display slots (0 to 35); the customer's
            // inventory slots come after them.
            super(MenuType.GENERIC_9x4, id, inventory, display, 4);
            this.customer = customer;
            this.display = display;
            refreshDisplay();
        }

        @Override public void clicked(int slotId, int button, ClickType clickType, Player player) {
            // Ignores clicks from anyone but the bound customer, and clicks that arrive once this
            // menu is no longer the customer's open one.
            if (player != customer || customer.containerMenu != this || !stillValid(player)) return;
            // Slot ids outside the display, such as the player's own inventory or a click outside
            // the window, go through the normal chest handling.
            if (slotId < 0 || slotId >= SHOP_SLOTS) { super.clicked(slotId, button, clickType, player); return; }
            // Only a plain left-click with an empty cursor buys; every other click on the display
            // does nothing, so display items cannot be taken.
            if (clickType != ClickType.PICKUP || button != 0 || !getCarried().isEmpty()) return;
            // For example, slot 15 gives row 1 and column 6, the Brimhaven set, and slot 12 gives
            // row 1 and column 3, Brimhaven legs (piece 2).
            int row = slotId / 9;
            int column = slotId % 9;
            if (row >= OUTFITS.size()) return; // Rows past the outfits hold nothing for sale.
            // Columns 1 to 4 map to pieces 0 to 3; column 6 is passed as -1 to mean the full set;
            // the other columns hold panes.
            if (column >= 1 && column <= 4) buy(OUTFITS.get(row), column - 1);
            else if (column == 6) buy(OUTFITS.get(row), -1);
            else return;
            refreshDisplay();
        }

        /**
         * Returning an empty stack means shift-click moves nothing between the display and the
         * player's inventory.
         */
        @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
        /**
         * Double-click collecting and dragging skip display slots so they cannot pull items out of
         * the shop or place items into it.
         */
        @Override public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
            return slot.container != display && super.canTakeItemForPickAll(stack, slot);
        }
        @Override public boolean canDragTo(Slot slot) {
            return slot.container != display && super.canDragTo(slot);
        }

        private void refreshDisplay() {
            ItemStack blank = new ItemStack(Items.GRAY_STAINED_GLASS_PANE);
            blank.set(DataComponents.CUSTOM_NAME, Component.literal(" "));
            // Each slot gets its own copy so the slots never share one mutable pane stack.
            for (int slot = 0; slot < SHOP_SLOTS; slot++) display.setItem(slot, blank.copy());
            for (int row = 0; row < OUTFITS.size(); row++) {
                Outfit outfit = OUTFITS.get(row);
                for (int piece = 0; piece < PIECES.size(); piece++) {
                    ItemStack stack = outfit.stack(piece);
                    stack.set(DataComponents.LORE, new ItemLore(List.of(priceLabel(outfit.price(piece)),
                            Component.literal("Left-click to buy one piece").withStyle(ChatFormatting.GRAY))));
                    display.setItem(row * 9 + piece + 1, stack);
                }
                // The set uses the top piece as its icon and sits in column 6, after the four
                // piece columns.
                ItemStack set = outfit.stack(1);
                set.set(DataComponents.CUSTOM_NAME, Component.literal(outfit.label() + " Set")
                        .withStyle(ChatFormatting.GREEN));
                set.set(DataComponents.LORE, new ItemLore(List.of(Component.literal("Hood, top, legs and boots")
                                .withStyle(ChatFormatting.GRAY), priceLabel(outfit.setPrice()),
                        Component.literal("Left-click to buy the full set").withStyle(ChatFormatting.YELLOW))));
                display.setItem(row * 9 + 6, set);
            }
            ItemStack help = new ItemStack(ModItems.MARK_OF_GRACE.get());
            help.set(DataComponents.CUSTOM_NAME, Component.literal("Pay with Marks of Grace")
                    .withStyle(ChatFormatting.GOLD));
            help.set(DataComponents.LORE, new ItemLore(List.of(
                    Component.literal("Earn marks by completing agility courses.").withStyle(ChatFormatting.GRAY),
                    Component.literal("Carry your marks in your inventory or off hand.").withStyle(ChatFormatting.GRAY),
                    Component.literal("Each recolour step costs 5 extra marks per piece.")
                            .withStyle(ChatFormatting.GRAY))));
            // Slot 31 is row 3, column 4, below the outfit rows.
            display.setItem(31, help);
            // Pushes the rebuilt display to the client in place of the changes made by any earlier
            // click.
            broadcastChanges();
        }

        private static Component priceLabel(int price) {
            return Component.literal("Price: " + price + " Marks of Grace").withStyle(ChatFormatting.GOLD);
        }

        private void buy(Outfit outfit, int piece) {
            int price = piece < 0 ? outfit.setPrice() : outfit.price(piece);
            Inventory inventory = customer.getInventory();
            List<ItemStack> planned = new ArrayList<>();
            // Works on copies of every inventory slot, including armour and off hand, so a failed
            // purchase leaves the real inventory untouched.
            for (int slot = 0; slot < inventory.getContainerSize(); slot++) planned.add(inventory.getItem(slot).copy());
            int remaining = price;
            // Takes marks from stacks in slot order until the price is covered. For example, with
            // 25 marks in one slot and 30 in the off hand, a 40-mark hood takes all 25 and then
            // 15.
            for (ItemStack stack : planned) {
                if (!stack.is(ModItems.MARK_OF_GRACE.get())) continue;
                int paid = Math.min(remaining, stack.getCount());
                stack.shrink(paid);
                remaining -= paid;
            }
            if (remaining != 0) { message("You need " + price + " Marks of Grace for that purchase.", ChatFormatting.RED); return; }

            int firstPiece = piece < 0 ? 0 : piece;
            int endPiece = piece < 0 ? PIECES.size() : piece + 1;
            for (int index = firstPiece; index < endPiece; index++) {
                // Pieces go only into main slots, and into the plan after marks are taken, so a
                // slot emptied by payment can hold a piece. If any piece fails to fit, the method
                // returns before writing anything.
                if (!insert(planned, inventory.items.size(), outfit.stack(index))) {
                    message("Make room in your inventory for " + (piece < 0
                            ? "all four Graceful pieces." : "that Graceful piece."), ChatFormatting.RED);
                    return;
                }
            }
            // Writes back only slots whose planned contents differ from the real ones.
            for (int slot = 0; slot < planned.size(); slot++) {
                if (!ItemStack.matches(inventory.getItem(slot), planned.get(slot))) inventory.setItem(slot, planned.get(slot));
            }
            inventory.setChanged();
            message("Bought " + (piece < 0 ? outfit.label() + " Set" : outfit.stack(piece).getHoverName().getString())
                    + " for " + price + " Marks of Grace.", ChatFormatting.GREEN);
        }

        /**
         * Merges into matching stacks up to each one's max size first, then places what is left in
         * the first empty slot. It mutates both the list and wanted, and the caller's stack itself
         * ends up in the list.
         */
        private static boolean insert(List<ItemStack> inventory, int mainSlots, ItemStack wanted) {
            for (int slot = 0; slot < mainSlots; slot++) {
                ItemStack existing = inventory.get(slot);
                if (!ItemStack.isSameItemSameComponents(existing, wanted)) continue;
                int count = Math.min(wanted.getCount(), existing.getMaxStackSize() - existing.getCount());
                if (count > 0) { existing.grow(count); wanted.shrink(count); }
                if (wanted.isEmpty()) return true;
            }
            for (int slot = 0; slot < mainSlots; slot++) if (inventory.get(slot).isEmpty()) {
                inventory.set(slot, wanted); return true;
            }
            return false;
        }

        private void message(String text, ChatFormatting colour) {
            // Passing true shows the message in the action bar instead of chat.
            customer.displayClientMessage(Component.literal(text).withStyle(colour), true);
        }
    }
}
