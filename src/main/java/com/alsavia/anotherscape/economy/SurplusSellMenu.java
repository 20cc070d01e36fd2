/*
 * Runs a chest-style sell tray in which one server player drops items into 27 deposit slots, reads
 * per-row price lists and a running total, and trades the sellable stacks for coins added to their
 * carried pouch. Each valid click and each broadcast calls refreshTotal, which rebuilds the
 * control row only when the deposits differ from its last snapshot; any such rebuild also clears a
 * pending confirmation. A sale starts in requestSale, which sells at once when no protected stack
 * is present. Otherwise it snapshots the deposits and coin total and shows a red confirm button,
 * and confirmSale sells only if both still match. Closing returns every unsold deposit to the
 * player.
 */
package com.alsavia.anotherscape.economy;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.ItemLore;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

/** Sell tray that exchanges deposited items for carried coins; items with stored contents are refused. */
public final class SurplusSellMenu extends AbstractContainerMenu {
    /** Three rows of deposit slots. */
    static final int DEPOSIT_SLOTS = 27;
    /**
     * Menu slots 0–26 are deposits and 27–35 the control row, so the player's inventory begins at
     * slot 36.
     */
    static final int PLAYER_SLOT_START = DEPOSIT_SLOTS + 9;
    /**
     * Control-row slot numbers: 31 is control index 4 (the total icon), 33 is index 6 (confirm),
     * 34 is index 7 (back) and 35 is index 8 (cancel).
     */
    static final int SELL_SLOT = 31;
    static final int CONFIRM_SLOT = 33;
    static final int BACK_SLOT = 34;
    static final int CANCEL_SLOT = 35;

    private final ServerPlayer customer;
    private final Runnable returnToShop;
    private final SimpleContainer deposits = new SimpleContainer(DEPOSIT_SLOTS);
    private final SimpleContainer controls = new SimpleContainer(9);
    /**
     * Set once in removed; after that stillValid fails, so later clicks and shift-clicks do
     * nothing.
     */
    private boolean closed;
    /**
     * Copies of the deposits as of the last refresh; refreshTotal compares against them to tell
     * whether anything changed.
     */
    private List<ItemStack> displayedDeposits = List.of();
    /**
     * Deposit copies taken when a protected sale was requested; an empty list means no
     * confirmation is pending.
     */
    private List<ItemStack> confirmationDeposits = List.of();
    private long confirmationCoins;

    public static void open(ServerPlayer player) {
        open(player, "Sell surplus", null);
    }

    public static void openForShop(ServerPlayer player, String shopTitle, Runnable returnToShop) {
        // With a shop title of "General" the tray is titled "General - Sell", and the callback
        // enables the Back button.
        open(player, shopTitle + " - Sell", returnToShop);
    }

    public static ItemStack shopButton() {
        return icon(Items.GOLD_INGOT, "Sell items",
                "Open the sell tray and review your prices.",
                "Sale prices stay below known high-alchemy values.", "Left-click with an empty cursor to open.");
    }

    /**
     * The provider builds a fresh menu bound to this player each time it opens, and a chat message
     * explains the tray.
     */
    private static void open(ServerPlayer player, String title, Runnable returnToShop) {
        player.openMenu(new SimpleMenuProvider((id, inventory, ignored) ->
                new SurplusSellMenu(id, inventory, player, returnToShop), Component.literal(title)));
        player.sendSystemMessage(Component.literal("Deposit unwanted items, then review the prices and click Sell to confirm. "
                + "Prices stay below known high-alchemy values. Valuable items need a second confirmation. "
                + "Closing returns unsold items.").withStyle(ChatFormatting.GRAY));
    }

    /**
     * Leaves the shop callback null, so the Back icon is not shown and clicking its slot does
     * nothing.
     */
    SurplusSellMenu(int containerId, Inventory playerInventory, ServerPlayer customer) {
        this(containerId, playerInventory, customer, null);
    }

    private SurplusSellMenu(int containerId, Inventory playerInventory, ServerPlayer customer, Runnable returnToShop) {
        super(MenuType.GENERIC_9x4, containerId);
        this.customer = customer;
        this.returnToShop = returnToShop;
        // Lays out deposits nine to a row; index 10, for example, sits at x 26, y 36. Each slot
        // refuses any stack canSell rejects.
        for (int index = 0; index < DEPOSIT_SLOTS; index++) {
            addSlot(new Slot(deposits, index, 8 + index % 9 * 18, 18 + index / 9 * 18) {
                @Override public boolean mayPlace(ItemStack stack) { return canSell(stack); }
            });
        }
        for (int index = 0; index < 9; index++) {
            // Control slots can neither take nor give items. All nine start as blank panes and are
            // then overwritten by the specific icons.
            addSlot(new Slot(controls, index, 8 + index * 18, 72) {
                @Override public boolean mayPlace(ItemStack stack) { return false; }
                @Override public boolean mayPickup(Player player) { return false; }
            });
            controls.setItem(index, icon(Items.GRAY_STAINED_GLASS_PANE, " "));
        }
        controls.setItem(0, icon(Items.PAPER, "Sell unwanted items",
                "Place items in the top three rows.",
                "Shop prices start at 5% of normal purchase prices.",
                "Prices are capped below known high-alchemy values.",
                "Items worth 1 coin in high alchemy have no coin offer.",
                "Hover the price lists to review each stack.",
                "Valuable items need a separate confirmation.",
                "Empty containers before selling them.",
                "Sales are permanent. Closing returns unsold items."));
        controls.setItem(8, icon(Items.BARRIER, "Cancel and return items",
                "Return all unsold items and close."));
        if (returnToShop != null) {
            controls.setItem(7, icon(Items.ARROW, "Back to shop",
                    "Return unsold items and reopen the shop."));
        }
        // Main inventory indices 9–35 come first, then the hotbar 0–8, which places them at menu
        // slots 36–71 after the control row.
        for (int row = 0; row < 3; row++) for (int column = 0; column < 9; column++)
            addSlot(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, 103 + row * 18));
        for (int column = 0; column < 9; column++) addSlot(new Slot(playerInventory, column, 8 + column * 18, 161));
        // The snapshot starts as an empty list, which never matches the 27 current slots, so the
        // total and price icons are built before the first click.
        refreshTotal();
    }

    /**
     * Rejects empty or unpriced stacks and any stack holding items in a container component,
     * bundle contents or an item-handler capability. The same check guards slot placement, totals
     * and removal in sell.
     */
    static boolean canSell(ItemStack stack) {
        if (stack.isEmpty() || SurplusSellPrices.unitPrice(stack) <= 0) return false;
        ItemContainerContents container = stack.get(DataComponents.CONTAINER);
        if (container != null && container.nonEmptyItems().iterator().hasNext()) return false;
        BundleContents bundle = stack.get(DataComponents.BUNDLE_CONTENTS);
        if (bundle != null && !bundle.isEmpty()) return false;
        // Every handler slot is scanned, and one non-empty slot is enough to refuse the stack.
        IItemHandler storage = stack.getCapability(Capabilities.ItemHandler.ITEM);
        if (storage != null) for (int slot = 0; slot < storage.getSlots(); slot++)
            if (!storage.getStackInSlot(slot).isEmpty()) return false;
        return true;
    }

    /**
     * Clicks on the control row never reach vanilla handling. Only a plain left-click with an
     * empty cursor triggers an action there; other clicks on it are swallowed.
     */
    @Override public void clicked(int slotId, int button, ClickType clickType, Player player) {
        if (!stillValid(player)) return;
        // Refreshing before acting means a deposit change since the last snapshot clears any
        // pending confirmation before confirmSale checks it.
        refreshTotal();
        if (slotId >= DEPOSIT_SLOTS && slotId < PLAYER_SLOT_START) {
            if (clickType == ClickType.PICKUP && button == 0 && getCarried().isEmpty()) {
                if (slotId == SELL_SLOT) requestSale();
                if (slotId == CONFIRM_SLOT) confirmSale();
                // Closing leads to removed, which hands the deposits back.
                if (slotId == CANCEL_SLOT) customer.closeContainer();
                if (slotId == BACK_SLOT && returnToShop != null) returnToShop.run();
            }
            return;
        }
        // Normal clicks on deposits or the inventory go to vanilla, then a second refresh shows
        // the result.
        super.clicked(slotId, button, clickType, player);
        refreshTotal();
    }

    /**
     * Shift-click moves deposits into the player inventory, filling from its end, and moves
     * inventory stacks into deposits only when canSell accepts them. On success it returns a copy
     * of the stack as it was before the move; on failure it returns EMPTY.
     */
    @Override public ItemStack quickMoveStack(Player player, int index) {
        if (!stillValid(player) || index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        // Only real deposit and player storage are accepted; control-tray items are immovable.
        if (index >= DEPOSIT_SLOTS && index < PLAYER_SLOT_START) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        if (index < DEPOSIT_SLOTS) {
            if (!moveItemStackTo(stack, PLAYER_SLOT_START, slots.size(), true)) return ItemStack.EMPTY;
        } else if (!(canSell(stack) && moveItemStackTo(stack, 0, DEPOSIT_SLOTS, false))) return ItemStack.EMPTY;
        // A fully moved stack clears its source slot; a partly moved one just marks the slot
        // changed.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        slot.onTake(player, stack);
        refreshTotal();
        return original;
    }

    @Override public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        // Keeps double-click gathering from pulling the display icons out of the control row.
        return slot.container != controls && super.canTakeItemForPickAll(stack, slot);
    }

    @Override public boolean canDragTo(Slot slot) {
        // Keeps drag-splitting from dropping items onto control slots.
        return slot.container != controls && super.canDragTo(slot);
    }

    @Override public void broadcastChanges() {
        // Refreshing here also catches deposit changes that did not come through clicked.
        refreshTotal();
        super.broadcastChanges();
    }

    @Override
    public boolean stillValid(Player player) {
        // Only the customer, while alive, connected and before close, may use the menu.
        return !closed && player == customer && player.isAlive() && !customer.hasDisconnected();
    }

    @Override
    public void removed(Player player) {
        // Guarded so items are returned once, and only for the customer.
        if (closed || player != customer) return;
        closed = true;
        resetConfirmation();
        super.removed(player);
        // Unsold items go back to the player when the menu closes.
        clearContainer(player, deposits);
    }

    /**
     * Adds counts and unit price times count over sellable deposits only; 16 items at 4 coins plus
     * 2 at 10 gives 18 items for 84 coins.
     */
    private SaleTotal total() {
        long items = 0, coins = 0;
        for (int slot = 0; slot < DEPOSIT_SLOTS; slot++) {
            ItemStack stack = deposits.getItem(slot);
            // Stacks that cannot be sold are left out of the total.
            if (!canSell(stack)) continue;
            items += stack.getCount();
            coins += SurplusSellPrices.unitPrice(stack) * stack.getCount();
        }
        return new SaleTotal(items, coins);
    }

    private void requestSale() {
        SaleTotal total = total();
        // With no coin value nothing happens, and no confirmation is set up.
        if (total.coins() == 0) return;
        if (!hasProtectedItems()) {
            sell();
            return;
        }
        // The snapshot copies displayedDeposits, which match the live deposits because clicked
        // refreshed just before.
        confirmationDeposits = displayedDeposits.stream().map(ItemStack::copy).toList();
        confirmationCoins = total.coins();
        List<String> warning = new ArrayList<>();
        warning.add("Permanently sell " + total.items() + " items for " + total.coins() + " coins.");
        int protectedStacks = 0;
        for (ItemStack stack : confirmationDeposits) {
            if (!canSell(stack) || !SurplusSellPrices.needsConfirmation(stack)) continue;
            // At most five protected stacks are named; with eight, five lines appear followed by
            // "Plus 3 more protected stacks."
            if (++protectedStacks <= 5)
                warning.add(stack.getCount() + "x " + stack.getHoverName().getString());
        }
        if (protectedStacks > 5) warning.add("Plus " + (protectedStacks - 5) + " more protected stacks.");
        warning.add("Review every marked item in the row price lists.");
        warning.add("Changing any deposit cancels this confirmation.");
        warning.add("Left-click here to confirm, or Cancel to keep everything.");
        // Placed in control index 6, which is CONFIRM_SLOT.
        controls.setItem(6, icon(Items.RED_DYE, "Confirm permanent sale of valuable items",
                warning.toArray(String[]::new)));
        customer.sendSystemMessage(Component.literal("This sale includes protected items. Review the marked "
                + "price lists, then use the separate red Confirm button. Cancel or close to keep your items.")
                .withStyle(ChatFormatting.YELLOW));
        // The deposits are unchanged, so the refresh inside broadcastChanges keeps this
        // confirmation.
        broadcastChanges();
    }

    private void confirmSale() {
        // Without a pending request the confirm slot is a blank pane, and clicking it does
        // nothing.
        if (confirmationDeposits.isEmpty()) return;
        List<ItemStack> current = new ArrayList<>(DEPOSIT_SLOTS);
        for (int slot = 0; slot < DEPOSIT_SLOTS; slot++) current.add(deposits.getItem(slot));
        // Both the items and a fresh coin total must equal the snapshot; on any mismatch the
        // confirmation is dropped and nothing is sold.
        if (!ItemStack.listMatches(current, confirmationDeposits) || total().coins() != confirmationCoins) {
            resetConfirmation();
            return;
        }
        sell();
    }

    private boolean hasProtectedItems() {
        for (int slot = 0; slot < DEPOSIT_SLOTS; slot++) {
            ItemStack stack = deposits.getItem(slot);
            if (canSell(stack) && SurplusSellPrices.needsConfirmation(stack)) return true;
        }
        return false;
    }

    /**
     * Restores the blank pane in control index 6 so the confirm button disappears.
     */
    private void resetConfirmation() {
        confirmationDeposits = List.of();
        confirmationCoins = 0;
        controls.setItem(6, icon(Items.GRAY_STAINED_GLASS_PANE, " "));
    }

    private void sell() {
        // Recomputes the total at the moment of sale and clears the confirmation first, so a sale
        // refused below also discards it.
        SaleTotal total = total(); long coins = total.coins(); resetConfirmation(); if (coins == 0) return;
        // If adding the coins to the carried amount would pass Long.MAX_VALUE, nothing is removed.
        if (Long.MAX_VALUE - CoinPouchData.carried(customer) < coins) {
            customer.sendSystemMessage(Component.literal("Your coin pouch is full. Bank some coins first.").withStyle(ChatFormatting.RED));
            return;
        }
        for (int slot = 0; slot < DEPOSIT_SLOTS; slot++) {
            // Only sellable stacks are removed; refused ones stay and are returned on close.
            if (canSell(deposits.getItem(slot))) deposits.removeItemNoUpdate(slot);
        }
        CoinPouchData.addCarried(customer, coins);
        customer.sendSystemMessage(Component.literal("Sold " + total.items() + " items for " + coins + " coins (added to your carried coin pouch).").withStyle(ChatFormatting.GREEN));
        // The deposits changed, so this refresh rebuilds the total and price lists.
        broadcastChanges();
    }

    private void refreshTotal() {
        List<ItemStack> current = new ArrayList<>(DEPOSIT_SLOTS);
        for (int slot = 0; slot < DEPOSIT_SLOTS; slot++) current.add(deposits.getItem(slot));
        // Unchanged deposits leave both the icons and any pending confirmation untouched.
        if (ItemStack.listMatches(current, displayedDeposits)) return;
        resetConfirmation();
        displayedDeposits = current.stream().map(ItemStack::copy).toList();
        SaleTotal total = total();
        long coins = total.coins();
        boolean protectedItems = hasProtectedItems();
        // The total icon is gray when nothing is worth coins, orange when protected stacks need
        // review, and lime when a direct sale is possible.
        controls.setItem(4, icon(coins == 0 ? Items.GRAY_DYE : protectedItems ? Items.ORANGE_DYE : Items.LIME_DYE,
                coins == 0 ? "Deposit items to sell" : (protectedItems ? "Review " : "Sell ") + total.items()
                        + " items for " + coins + " coins",
                "Prices vary by item. Review the price lists.",
                protectedItems ? "Protected items: click to review, then confirm separately."
                        : "Left-click with an empty cursor to sell.", "Sold items cannot be recovered."));
        // Rows 1–3 of deposits get price lists in control indices 1–3, one line per non-empty
        // slot.
        for (int row = 0; row < 3; row++) {
            List<String> prices = new ArrayList<>();
            for (int slot = row * 9; slot < (row + 1) * 9; slot++) {
                ItemStack stack = deposits.getItem(slot);
                if (stack.isEmpty()) continue;
                String name = (SurplusSellPrices.needsConfirmation(stack) ? "[PROTECTED] " : "")
                        + stack.getCount() + "x " + stack.getHoverName().getString();
                if (canSell(stack)) {
                    long unit = SurplusSellPrices.unitPrice(stack);
                    prices.add(name + ": " + unit + " each = " + unit * stack.getCount() + " coins");
                } else {
                    // A zero price and stored contents are told apart, because canSell refuses for
                    // either reason.
                    prices.add(name + (SurplusSellPrices.unitPrice(stack) <= 0
                            ? ": no coin offer below high-alchemy value" : ": empty stored contents first"));
                }
            }
            if (prices.isEmpty()) prices.add("This row is empty.");
            controls.setItem(row + 1, icon(Items.PAPER, "Prices - row " + (row + 1), prices.toArray(String[]::new)));
        }
    }

    /**
     * Item count and coin sum over sellable deposits.
     */
    private record SaleTotal(long items, long coins) {}

    /**
     * Builds a display item with a gold custom name and gray lore lines.
     */
    private static ItemStack icon(Item item, String name, String... lore) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(name).withStyle(ChatFormatting.GOLD));
        stack.set(DataComponents.LORE, new ItemLore(List.of(lore).stream()
                .<Component>map(line -> Component.literal(line).withStyle(ChatFormatting.GRAY)).toList()));
        return stack;
    }
}
