/*
 * Runs a server-driven container menu for a player-to-player exchange board. It has two setup
 * slots (Sell and Want), eight read-only display slots showing four offers per page, and the
 * player's 36 inventory slots. Button clicks reach clickMenuButton, which routes them to listing,
 * claiming, paging or trading; each of these reads and writes the level's shared GrandExchangeData
 * and then refreshes the view. updateDisplayState copies the current page's offers into the
 * display container and packs page, page count, mailbox count and per-row flags into syncState,
 * which data slots mirror to the client. Coins move by value through the player's pouch, and
 * virtual coin stacks carry their amount in custom data.
 */
package com.alsavia.anotherscape.economy;

import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.ModMenus;
import com.alsavia.anotherscape.advancement.AnotherScapeAdvancements;
import com.alsavia.anotherscape.item.CoinItem;
import com.alsavia.anotherscape.player.AccountModeCommands;
import com.alsavia.anotherscape.skill.SkillCapeAccessEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

public class GrandExchangeMenu extends AbstractContainerMenu {
    /**
     * Button ids sent by the client; ids 10 to 13 each select one visible row, found by
     * subtracting ROW_BUTTON_START.
     */
    public static final int CREATE_BUTTON = 0;
    public static final int CLAIM_BUTTON = 1;
    public static final int PREVIOUS_PAGE_BUTTON = 2;
    public static final int NEXT_PAGE_BUTTON = 3;
    public static final int ROW_BUTTON_START = 10;
    /**
     * Custom-data key holding a virtual coin stack's value, read by currencyValue and written by
     * virtualCoinStack.
     */
    private static final String VIRTUAL_COIN_VALUE_TAG = "AnotherscapeGeCoinValue";

    /**
     * Screen layout in pixels; the four offer rows sit at y 94, 116, 138 and 160.
     */
    public static final int VISIBLE_ROWS = 4;
    public static final int SELL_SLOT_X = 17;
    public static final int WANT_SLOT_X = 53;
    public static final int SETUP_SLOT_Y = 22;
    public static final int OFFERED_SLOT_X = 17;
    public static final int REQUESTED_SLOT_X = 83;
    public static final int OFFER_ROW_START_Y = 94;
    public static final int OFFER_ROW_SPACING = 22;
    public static final int PLAYER_INVENTORY_Y = 186;

    /**
     * Menu slot indices follow the order slots are added in the constructor: 0 is Sell, 1 is Want,
     * 2 to 9 are display slots, and player slots start at 10.
     */
    private static final int SELL_SLOT = 0;
    private static final int WANT_SLOT = 1;
    private static final int DISPLAY_SLOT_START = 2;
    private static final int DISPLAY_SLOTS = VISIBLE_ROWS * 2;
    private static final int PLAYER_SLOT_START = DISPLAY_SLOT_START + DISPLAY_SLOTS;
    /**
     * Payment scans and fit simulations cover only inventory indices 0 to 35, the hotbar and main
     * grid.
     */
    private static final int MAIN_INVENTORY_SIZE = 36;

    /**
     * Indices into syncState: 0 page, 1 total pages, 2 mailbox stack count, and 3 to 6 one flag
     * word per visible row.
     */
    private static final int SYNC_PAGE = 0;
    private static final int SYNC_TOTAL_PAGES = 1;
    private static final int SYNC_MAILBOX_STACKS = 2;
    private static final int SYNC_ROW_FLAGS = 3;
    /**
     * Bit flags in a row's sync word; a row showing the viewer's own offer has value 3.
     */
    private static final int ROW_FLAG_HAS_OFFER = 1;
    private static final int ROW_FLAG_OWN_OFFER = 2;

    private final SimpleContainer setupContainer = new SimpleContainer(2);
    private final SimpleContainer displayContainer = new SimpleContainer(DISPLAY_SLOTS);
    private final Player viewer;
    /**
     * Written on the server and overwritten on the client by the data slots registered in the
     * constructor, so client getters read server values.
     */
    private final int[] syncState = new int[SYNC_ROW_FLAGS + VISIBLE_ROWS];
    /**
     * True while Sell holds a virtual coin stack; its coins stay in the pouch until createOffer
     * spends them, and the slot is locked meanwhile.
     */
    private boolean pouchCoinTemplate;

    /**
     * Client-side constructor used when the menu is opened over the network; the buffer is unused
     * and the local player becomes the viewer.
     */
    public GrandExchangeMenu(int id, Inventory playerInventory, RegistryFriendlyByteBuf ignored) {
        this(id, playerInventory, playerInventory.player);
    }

    public GrandExchangeMenu(int id, Inventory playerInventory, Player player) {
        super(ModMenus.GRAND_EXCHANGE.get(), id);
        this.viewer = player;
        // Starts at one page so the client reports a single page before the first sync arrives.
        syncState[SYNC_TOTAL_PAGES] = 1;
        // Each array entry becomes a data slot, so changes made on the server reach the client
        // without custom packets.
        for (int index = 0; index < syncState.length; index++) {
            addDataSlot(DataSlot.shared(syncState, index));
        }

        // Slots must be added in this order to match SELL_SLOT, WANT_SLOT, DISPLAY_SLOT_START and
        // PLAYER_SLOT_START.
        this.addSlot(new SellSlot(this.setupContainer, SELL_SLOT, SELL_SLOT_X, SETUP_SLOT_Y));
        this.addSlot(new TemplateSlot(this.setupContainer, WANT_SLOT, WANT_SLOT_X, SETUP_SLOT_Y));
        for (int row = 0; row < VISIBLE_ROWS; row++) {
            int y = OFFER_ROW_START_Y + row * OFFER_ROW_SPACING;
            this.addSlot(new DisplaySlot(this.displayContainer, row * 2, OFFERED_SLOT_X, y));
            this.addSlot(new DisplaySlot(this.displayContainer, row * 2 + 1, REQUESTED_SLOT_X, y));
        }
        this.addPlayerInventory(playerInventory);
        // On the client this returns at once because the viewer's level is not a ServerLevel.
        this.updateDisplayState();
    }

    public int getCurrentPage() {
        return syncState[SYNC_PAGE];
    }

    public int getTotalPages() {
        // Clamped to at least 1 so canPageForward compares against page index 0 or higher.
        return Math.max(1, syncState[SYNC_TOTAL_PAGES]);
    }

    public int getMailboxStackCount() {
        return Math.max(0, syncState[SYNC_MAILBOX_STACKS]);
    }

    /**
     * Out-of-range rows report no offer rather than reading past the row flags.
     */
    public boolean hasOffer(int row) {
        return row >= 0 && row < VISIBLE_ROWS && (syncState[SYNC_ROW_FLAGS + row] & ROW_FLAG_HAS_OFFER) != 0;
    }

    public boolean isOwnOffer(int row) {
        return row >= 0 && row < VISIBLE_ROWS && (syncState[SYNC_ROW_FLAGS + row] & ROW_FLAG_OWN_OFFER) != 0;
    }

    public ItemStack getOfferedDisplayStack(int row) {
        return getDisplayStack(row, 0);
    }

    public ItemStack getRequestedDisplayStack(int row) {
        return getDisplayStack(row, 1);
    }

    public boolean canPageBack() {
        return getCurrentPage() > 0;
    }

    public boolean canPageForward() {
        // With 3 pages the last index is 2, so page 2 cannot move forward and page 1 can.
        return getCurrentPage() < getTotalPages() - 1;
    }

    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        // Buttons act only on the server; the client's own call returns false.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return false;
        }
        // Fails for a different player or a server player who is not a Main Account, so only Main
        // Accounts reach the actions below.
        if (!this.stillValid(player)) {
            player.sendSystemMessage(Component.literal("Only Main Accounts can use the Grand Exchange."));
            return false;
        }

        if (buttonId == CREATE_BUTTON) {
            return this.createOffer(serverPlayer);
        }
        if (buttonId == CLAIM_BUTTON) {
            return this.claimMailbox(serverPlayer);
        }
        if (buttonId == PREVIOUS_PAGE_BUTTON) {
            this.setPage(this.getCurrentPage() - 1);
            return true;
        }
        if (buttonId == NEXT_PAGE_BUTTON) {
            this.setPage(this.getCurrentPage() + 1);
            return true;
        }
        if (buttonId >= ROW_BUTTON_START && buttonId < ROW_BUTTON_START + VISIBLE_ROWS) {
            return this.tradeRow(serverPlayer, buttonId - ROW_BUTTON_START);
        }
        return false;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (!this.stillValid(player)) {
            return ItemStack.EMPTY;
        }

        Slot slot = this.slots.get(index);
        if (slot == null || !slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        // A pouch template is virtual and must not be shift-moved into the inventory as real
        // coins.
        if (index == SELL_SLOT && pouchCoinTemplate) {
            return ItemStack.EMPTY;
        }

        ItemStack slotStack = slot.getItem();
        ItemStack original = slotStack.copy();
        if (index == SELL_SLOT) {
            if (!this.moveItemStackTo(slotStack, PLAYER_SLOT_START, this.slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (index == WANT_SLOT) {
            return ItemStack.EMPTY;
        } else if (index < PLAYER_SLOT_START) {
            return ItemStack.EMPTY;
        } else if (!this.moveItemStackTo(slotStack, SELL_SLOT, WANT_SLOT, false)) {
            return ItemStack.EMPTY;
        }

        if (slotStack.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return original;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        if (player instanceof ServerPlayer) {
            this.dropSellStack(player);
            this.setupContainer.setItem(WANT_SLOT, ItemStack.EMPTY);
        }
    }

    @Override
    public void broadcastChanges() {
        // Refreshing before each broadcast lets offers listed or bought by other players appear
        // while the menu stays open.
        this.updateDisplayState();
        super.broadcastChanges();
    }

    @Override
    public void broadcastFullState() {
        this.updateDisplayState();
        super.broadcastFullState();
    }

    @Override
    public boolean stillValid(Player player) {
        // On the client only the viewer identity is checked; the account-mode check needs a server
        // player.
        return player == this.viewer && (!(player instanceof ServerPlayer serverPlayer) || AccountModeCommands.isMainAccount(serverPlayer));
    }

    private boolean createOffer(ServerPlayer player) {
        // Listing checks in order: both slots filled, no skill capes, room on the board, then
        // pouch escrow, so coins are spent only once the other checks have passed.
        ItemStack offered = this.setupContainer.getItem(SELL_SLOT);
        ItemStack requested = this.setupContainer.getItem(WANT_SLOT);
        if (offered.isEmpty() || requested.isEmpty()) {
            player.sendSystemMessage(Component.literal("Put the item you are selling in Sell and the item stack you want in Want."));
            return true;
        }
        if (!SkillCapeAccessEvents.canTransfer(offered) || !SkillCapeAccessEvents.canTransfer(requested)) {
            player.sendSystemMessage(Component.literal("Skill capes cannot be traded on the Grand Exchange."));
            return true;
        }

        GrandExchangeData data = data(player);
        if (!data.hasOfferRoom()) {
            player.sendSystemMessage(Component.literal("The Grand Exchange board is full right now."));
            return true;
        }
        // Only a pouch template is escrowed from the pouch; a real coin item placed in Sell leaves
        // the slot with the offer like any other item.
        boolean escrowPouchCoins = this.pouchCoinTemplate && offered.getItem() instanceof CoinItem;
        long pouchCoins = escrowPouchCoins ? currencyValue(offered) : 0L;
        if (escrowPouchCoins && !CoinPouchData.spendCarried(player, pouchCoins)) {
            this.pouchCoinTemplate = false;
            this.setupContainer.setItem(SELL_SLOT, ItemStack.EMPTY);
            player.sendSystemMessage(Component.literal("Your pouch no longer contains enough coins for that offer."));
            this.refreshAndBroadcast();
            return true;
        }
        GrandExchangeData.Offer offer = data.createOffer(player, offered, requested);
        if (offer == null) {
            // Refunds the escrowed pouch coins when the listing fails, so the failure leaves the
            // pouch as it was.
            if (escrowPouchCoins) CoinPouchData.addCarried(player, pouchCoins);
            player.sendSystemMessage(Component.literal("The Grand Exchange could not list that offer."));
            return true;
        }

        // Both setup slots are cleared because the listed offer now holds the goods; leaving Sell
        // filled would let the same item be listed or returned twice.
        this.pouchCoinTemplate = false;
        this.setupContainer.setItem(SELL_SLOT, ItemStack.EMPTY);
        this.setupContainer.setItem(WANT_SLOT, ItemStack.EMPTY);
        // Jumps the viewer to the last page index, totalPages minus one.
        this.syncState[SYNC_PAGE] = data.totalPages(VISIBLE_ROWS) - 1;
        player.sendSystemMessage(Component.literal("Listed " + describe(offer.offered()) + " for " + describe(offer.requested()) + "."));
        this.refreshAndBroadcast();
        return true;
    }

    /** Fills the Sell slot with a virtual coin stack paid from the player's pouch when the offer is listed. */
    public void setPouchCoinOffer(ServerPlayer player, long requestedCount) {
        if (player == null || player.containerMenu != this || !stillValid(player)) return;
        ItemStack current = setupContainer.getItem(SELL_SLOT);
        if (!current.isEmpty() && !this.pouchCoinTemplate) {
            player.sendSystemMessage(Component.literal("Clear the Sell slot before using pouch coins."));
            return;
        }
        // A request of 0 or less becomes 1 coin.
        long amount = Math.max(1L, requestedCount);
        if (CoinPouchData.carried(player) < amount) {
            // An unaffordable amount also clears any earlier template, so a stale amount cannot
            // remain in Sell.
            this.pouchCoinTemplate = false;
            setupContainer.setItem(SELL_SLOT, ItemStack.EMPTY);
            player.sendSystemMessage(Component.literal("Your pouch does not contain " + amount + " coins."));
            this.broadcastFullState();
            return;
        }
        ItemStack template = virtualCoinStack(amount);
        this.pouchCoinTemplate = true;
        setupContainer.setItem(SELL_SLOT, template);
        this.broadcastFullState();
    }

    /** Stores an exact requested want-slot stack. */
    public void setRequestedTemplate(ServerPlayer player, ResourceLocation itemId, long requestedCount) {
        if (player == null || player.containerMenu != this || !stillValid(player) || itemId == null) return;
        Item item = BuiltInRegistries.ITEM.get(itemId);
        // An unknown id or air cannot be requested.
        if (item == null || item == Items.AIR) {
            player.sendSystemMessage(Component.literal("That item is not available for Grand Exchange requests."));
            return;
        }
        if (!SkillCapeAccessEvents.canTransfer(new ItemStack(item))) {
            player.sendSystemMessage(Component.literal("Skill capes cannot be requested on the Grand Exchange."));
            return;
        }
        // Coin requests keep the full value in one virtual stack, so amounts larger than a stack
        // can be asked for.
        if (item instanceof CoinItem) {
            setupContainer.setItem(WANT_SLOT, virtualCoinStack(Math.max(1L, requestedCount)));
        } else {
            // Other items are clamped between 1 and the default max stack size; for an item that
            // stacks to 64, a request of 100 becomes 64 and a request of 0 becomes 1.
            int count = (int) Math.max(1L, Math.min(requestedCount, item.getDefaultMaxStackSize()));
            setupContainer.setItem(WANT_SLOT, new ItemStack(item, count));
        }
        this.broadcastFullState();
    }

    private boolean claimMailbox(ServerPlayer player) {
        // Empties the viewer's mailbox in the shared data and hands each stack out through
        // giveOrDrop, so coin payments land in the pouch.
        GrandExchangeData data = data(player);
        List<ItemStack> claimed = data.claimMailbox(player.getUUID().toString());
        if (claimed.isEmpty()) {
            player.sendSystemMessage(Component.literal("You do not have any Grand Exchange payments to claim."));
            this.refreshAndBroadcast();
            return true;
        }
        for (ItemStack stack : claimed) {
            giveOrDrop(player, stack);
        }
        player.sendSystemMessage(Component.literal("Collected " + claimed.size() + " Grand Exchange payment stack(s)."));
        this.refreshAndBroadcast();
        return true;
    }

    private boolean tradeRow(ServerPlayer player, int row) {
        // Looks the offer up again by current page and row, because the board may have changed
        // since the client last drew it.
        GrandExchangeData data = data(player);
        Optional<GrandExchangeData.Offer> offer = data.getOfferAt(this.getCurrentPage(), row, VISIBLE_ROWS);
        if (offer.isEmpty()) {
            player.sendSystemMessage(Component.literal("That Grand Exchange offer is no longer available."));
            this.refreshAndBroadcast();
            return true;
        }
        GrandExchangeData.Offer selectedOffer = offer.get();
        boolean ownOffer = selectedOffer.sellerId().equals(player.getUUID().toString());
        // The row must still hold the offer last shown to the player.
        if (!ItemStack.matches(selectedOffer.offered(), this.getOfferedDisplayStack(row))
                || !ItemStack.matches(selectedOffer.requested(), this.getRequestedDisplayStack(row))
                || ownOffer != this.isOwnOffer(row)) {
            player.sendSystemMessage(Component.literal("That Grand Exchange offer is no longer available."));
            this.refreshAndBroadcast();
            return true;
        }
        // Clicking one's own offer cancels it; clicking anyone else's offer buys it.
        if (ownOffer) {
            return this.cancelOffer(player, data, selectedOffer);
        }
        return this.buyOffer(player, data, selectedOffer);
    }

    private boolean cancelOffer(ServerPlayer player, GrandExchangeData data, GrandExchangeData.Offer offer) {
        // Removing by id means two viewers cannot both cancel or buy the same offer; the second
        // gets an empty result.
        Optional<GrandExchangeData.Offer> removed = data.removeOffer(offer.id());
        if (removed.isEmpty()) {
            player.sendSystemMessage(Component.literal("That Grand Exchange offer is no longer available."));
            this.refreshAndBroadcast();
            return true;
        }
        giveOrDrop(player, removed.get().offered());
        player.sendSystemMessage(Component.literal("Cancelled your Grand Exchange offer for " + describe(removed.get().offered()) + "."));
        // Re-clamps the current page, since removing an offer can drop the page count.
        this.setPage(this.syncState[SYNC_PAGE]);
        this.refreshAndBroadcast();
        return true;
    }

    private boolean buyOffer(ServerPlayer player, GrandExchangeData data, GrandExchangeData.Offer offer) {
        // Buying checks run before the offer is removed: a Main Account seller, no capes, enough
        // payment and room for the goods.
        if (!hasMainSeller(player, offer)) {
            player.sendSystemMessage(Component.literal("That offer is unavailable: only Main Accounts can trade on the Grand Exchange."));
            return true;
        }
        if (!SkillCapeAccessEvents.canTransfer(offer.offered()) || !SkillCapeAccessEvents.canTransfer(offer.requested())) {
            player.sendSystemMessage(Component.literal("Skill-cape offers are non-transferable and cannot be purchased."));
            return true;
        }
        if (!hasPayment(player, offer.requested())) {
            player.sendSystemMessage(Component.literal("You need " + describe(offer.requested()) + " to buy that offer."));
            return true;
        }
        if (!canInventoryAcceptAfterPayment(player, offer.offered(), offer.requested())) {
            player.sendSystemMessage(Component.literal("Make room in your inventory before buying that offer."));
            return true;
        }

        // The offer is removed before payment is taken, so a failed payment needs the compensating
        // step below.
        Optional<GrandExchangeData.Offer> removed = data.removeOffer(offer.id());
        if (removed.isEmpty()) {
            player.sendSystemMessage(Component.literal("That Grand Exchange offer is no longer available."));
            this.refreshAndBroadcast();
            return true;
        }
        GrandExchangeData.Offer purchased = removed.get();
        if (!removePayment(player, purchased.requested())) {
            // If payment fails after removal, the offered goods go to the seller's mailbox so they
            // are not lost.
            data.addMailboxStack(purchased.sellerId(), purchased.offered());
            player.sendSystemMessage(Component.literal("Your payment changed before the exchange could complete."));
            this.refreshAndBroadcast();
            return true;
        }
        // The seller is paid through their mailbox and the buyer gets the goods right away.
        data.addMailboxStack(purchased.sellerId(), purchased.requested());
        giveOrDrop(player, purchased.offered());
        // Uses the larger coin value of the two sides, which is 0 when neither side is coins.
        long coinValue = Math.max(currencyValue(purchased.offered()), currencyValue(purchased.requested()));
        AnotherScapeAdvancements.recordGrandExchangeTrade(player, coinValue);
        player.sendSystemMessage(Component.literal("Bought " + describe(purchased.offered()) + " for " + describe(purchased.requested()) + "."));
        this.refreshAndBroadcast();
        return true;
    }

    private void setPage(int page) {
        // The server clamps against the stored board; the client clamps to its synced page count,
        // so page -1 becomes 0.
        if (this.viewer.level() instanceof ServerLevel serverLevel) {
            GrandExchangeData data = GrandExchangeData.get(serverLevel);
            this.syncState[SYNC_PAGE] = data.clampPage(page, VISIBLE_ROWS);
        } else {
            this.syncState[SYNC_PAGE] = Math.max(0, Math.min(page, this.getTotalPages() - 1));
        }
        this.refreshAndBroadcast();
    }

    private void updateDisplayState() {
        // Runs only on the server and only for a valid viewer; the client relies on the synced
        // slots.
        if (!(this.viewer.level() instanceof ServerLevel serverLevel) || !this.stillValid(this.viewer)) {
            return;
        }

        GrandExchangeData data = GrandExchangeData.get(serverLevel);
        // Clamped first so the rows below are read from a page that still exists after offers were
        // removed.
        this.syncState[SYNC_PAGE] = data.clampPage(this.syncState[SYNC_PAGE], VISIBLE_ROWS);
        this.syncState[SYNC_TOTAL_PAGES] = data.totalPages(VISIBLE_ROWS);
        this.syncState[SYNC_MAILBOX_STACKS] = data.mailboxStackCount(this.viewer.getUUID().toString());

        for (int row = 0; row < VISIBLE_ROWS; row++) {
            Optional<GrandExchangeData.Offer> offer = data.getOfferAt(this.syncState[SYNC_PAGE], row, VISIBLE_ROWS);
            if (offer.isPresent()) {
                GrandExchangeData.Offer visibleOffer = offer.get();
                // Copies are shown so slot syncing never touches the stored offer stacks.
                this.displayContainer.setItem(row * 2, visibleOffer.offered().copy());
                this.displayContainer.setItem(row * 2 + 1, visibleOffer.requested().copy());
                int flags = ROW_FLAG_HAS_OFFER;
                // Seller ids are stored as UUID strings and compared to the viewer's UUID string.
                if (visibleOffer.sellerId().equals(this.viewer.getUUID().toString())) {
                    flags |= ROW_FLAG_OWN_OFFER;
                }
                this.syncState[SYNC_ROW_FLAGS + row] = flags;
            } else {
                this.displayContainer.setItem(row * 2, ItemStack.EMPTY);
                this.displayContainer.setItem(row * 2 + 1, ItemStack.EMPTY);
                this.syncState[SYNC_ROW_FLAGS + row] = 0;
            }
        }
    }

    private void refreshAndBroadcast() {
        this.updateDisplayState();
        this.broadcastFullState();
    }

    /**
     * Column 0 is the offered stack and column 1 the requested stack; row 3 column 1 reads
     * container index 7.
     */
    private ItemStack getDisplayStack(int row, int column) {
        if (row < 0 || row >= VISIBLE_ROWS) {
            return ItemStack.EMPTY;
        }
        return this.displayContainer.getItem(row * 2 + column);
    }

    private static GrandExchangeData data(ServerPlayer player) {
        return GrandExchangeData.get((ServerLevel) player.level());
    }

    private static boolean hasMainSeller(ServerPlayer buyer, GrandExchangeData.Offer offer) {
        // A seller id that is not a valid UUID string counts as a non-Main seller, so the offer
        // cannot be bought.
        try {
            return AccountModeCommands.isMainAccount(buyer.server, UUID.fromString(offer.sellerId()));
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }

    /**
     * Coins are paid from the pouch by value; other items need enough exactly matching
     * item-and-component stacks in the 36 main slots.
     */
    private static boolean hasPayment(ServerPlayer player, ItemStack requested) {
        if (requested.getItem() instanceof CoinItem) return CoinPouchData.carried(player) >= currencyValue(requested);        return countMatching(player, requested) >= requested.getCount();
    }

    private static int countMatching(ServerPlayer player, ItemStack requested) {
        if (requested.isEmpty()) {
            return 0;
        }
        int count = 0;
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < MAIN_INVENTORY_SIZE; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (ItemStack.isSameItemSameComponents(stack, requested)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    private static boolean removePayment(ServerPlayer player, ItemStack requested) {
        // Re-checks the payment, since the inventory can change between hasPayment and this call.
        if (!hasPayment(player, requested)) {
            return false;
        }
        if (requested.getItem() instanceof CoinItem) {
            return CoinPouchData.spendCarried(player, currencyValue(requested));
        }
        int remaining = requested.getCount();
        Inventory inventory = player.getInventory();
        // Takes from slots in index order; needing 10 with 6 in slot 0 and 8 in slot 4 leaves slot
        // 0 empty and 4 in slot 4.
        for (int slot = 0; slot < MAIN_INVENTORY_SIZE && remaining > 0; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!ItemStack.isSameItemSameComponents(stack, requested)) {
                continue;
            }
            int removed = Math.min(remaining, stack.getCount());
            stack.shrink(removed);
            remaining -= removed;
            if (stack.isEmpty()) {
                inventory.setItem(slot, ItemStack.EMPTY);
            }
        }
        return remaining == 0;
    }

    /**
     * Simulates the trade on copies: first removes the payment, then tops up matching partial
     * stacks, then fills empty slots, including slots emptied by the payment.
     */
    private static boolean canInventoryAcceptAfterPayment(ServerPlayer player, ItemStack offered, ItemStack requested) {
        if (offered.isEmpty()) {
            return true;
        }
        // Coin goods go to the pouch, so they never need inventory room.
        if (offered.getItem() instanceof CoinItem) {
            return true;
        }

        List<ItemStack> simulatedInventory = new ArrayList<>(MAIN_INVENTORY_SIZE);
        for (int slot = 0; slot < MAIN_INVENTORY_SIZE; slot++) {
            simulatedInventory.add(player.getInventory().getItem(slot).copy());
        }

        // A coin payment comes from the pouch and frees no inventory space.
        int paymentRemaining = requested.getItem() instanceof CoinItem ? 0 : requested.getCount();
        for (int slot = 0; slot < MAIN_INVENTORY_SIZE && paymentRemaining > 0; slot++) {
            ItemStack existing = simulatedInventory.get(slot);
            if (!ItemStack.isSameItemSameComponents(existing, requested)) {
                continue;
            }
            int removed = Math.min(paymentRemaining, existing.getCount());
            existing.shrink(removed);
            paymentRemaining -= removed;
            if (existing.isEmpty()) {
                simulatedInventory.set(slot, ItemStack.EMPTY);
            }
        }

        ItemStack remaining = offered.copy();
        for (int slot = 0; slot < MAIN_INVENTORY_SIZE && !remaining.isEmpty(); slot++) {
            ItemStack existing = simulatedInventory.get(slot);
            if (existing.isEmpty() || !ItemStack.isSameItemSameComponents(existing, remaining)) {
                continue;
            }
            // Each matching slot is visited once, so its stored count need not be raised; with 20
            // offered and a 60-of-64 stack, 4 fit there and 16 remain.
            int space = existing.getMaxStackSize() - existing.getCount();
            if (space > 0) {
                remaining.shrink(Math.min(space, remaining.getCount()));
            }
        }
        for (int slot = 0; slot < MAIN_INVENTORY_SIZE && !remaining.isEmpty(); slot++) {
            if (simulatedInventory.get(slot).isEmpty()) {
                // Each empty slot takes up to one full stack of what remains.
                remaining.shrink(Math.min(remaining.getMaxStackSize(), remaining.getCount()));
            }
        }
        return remaining.isEmpty();
    }

    private static void giveOrDrop(ServerPlayer player, ItemStack stack) {
        // Coins are credited to the pouch by value; other stacks go into the inventory through
        // vanilla placeItemBackInInventory, which drops what does not fit.
        if (stack.getItem() instanceof CoinItem) { CoinPouchData.addCoins(player, currencyValue(stack)); }
        else if (!stack.isEmpty()) { player.getInventory().placeItemBackInInventory(stack.copy()); }
    }

    private void dropSellStack(Player player) {
        // A pouch template is only discarded, since its coins were never taken from the pouch.
        if (this.pouchCoinTemplate) {
            this.pouchCoinTemplate = false;
            this.setupContainer.setItem(SELL_SLOT, ItemStack.EMPTY);
            return;
        }
        ItemStack stack = this.setupContainer.removeItemNoUpdate(SELL_SLOT);
        if (!stack.isEmpty()) {
            player.getInventory().placeItemBackInInventory(stack);
        }
    }

    private void addPlayerInventory(Inventory inventory) {
        // Three rows of main inventory, indices 9 to 35, then the hotbar, indices 0 to 8, drawn 4
        // pixels lower.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                this.addSlot(new Slot(inventory, column + row * 9 + 9, 8 + column * 18, PLAYER_INVENTORY_Y + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            this.addSlot(new Slot(inventory, column, 8 + column * 18, PLAYER_INVENTORY_Y + 3 * 18 + 4));
        }
    }

    private static String describe(ItemStack stack) {
        if (stack.isEmpty()) {
            return "nothing";
        }
        if (stack.getItem() instanceof CoinItem) {
            // Coins are described by total value with locale-neutral grouping, so 1500 reads as
            // 1,500 coins.
            return String.format(Locale.ROOT, "%,d coins", currencyValue(stack));
        }
        return stack.getCount() + "x " + stack.getHoverName().getString();
    }

    /** Coin value of a stack, capped at Long.MAX_VALUE; virtual coin stacks carry their value in custom data. */
    public static long currencyValue(ItemStack stack) {
        // A virtual stack's value is its tag value times its count, with the count taken as at
        // least 1; a plain coin stack is item value times count, so 5 coins worth 10 give 50. Both
        // products return Long.MAX_VALUE when value is larger than Long.MAX_VALUE divided by
        // count.
        if (stack.getItem() instanceof CoinItem coinItem) {
            CompoundTag custom = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            long virtualValue = custom.getLong(VIRTUAL_COIN_VALUE_TAG);
            if (virtualValue > 0L) {
                long count = Math.max(1, stack.getCount());
                return virtualValue > Long.MAX_VALUE / count ? Long.MAX_VALUE : virtualValue * count;
            }
            long count = Math.max(0, stack.getCount());
            return coinItem.value() > Long.MAX_VALUE / Math.max(1L, count) ? Long.MAX_VALUE : coinItem.value() * count;
        }
        return 0L;
    }

    /**
     * Builds one coin item whose value tag holds the amount, at least 1, and whose custom name
     * shows it, for example 2,500 coins.
     */
    private static ItemStack virtualCoinStack(long amount) {
        long safeAmount = Math.max(1L, amount);
        ItemStack stack = new ItemStack(ModItems.COINS.get());
        CompoundTag custom = new CompoundTag();
        custom.putLong(VIRTUAL_COIN_VALUE_TAG, safeAmount);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(custom));
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(String.format(Locale.ROOT, "%,d coins", safeAmount)));
        return stack;
    }

    /**
     * Shows board offers only; players can neither place nor take items here.
     */
    private static final class DisplaySlot extends Slot {
        private DisplaySlot(SimpleContainer container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return false;
        }

        @Override
        public boolean mayPickup(Player player) {
            return false;
        }
    }

    /**
     * Locked while a pouch template is present, and rejects stacks that canTransfer refuses, such
     * as skill capes.
     */
    private final class SellSlot extends Slot {
        private SellSlot(SimpleContainer container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return !pouchCoinTemplate && SkillCapeAccessEvents.canTransfer(stack);
        }

        @Override
        public boolean mayPickup(Player player) {
            return !pouchCoinTemplate;
        }
    }

    /**
     * Filled only by setRequestedTemplate on the server; players can neither place nor take items
     * here.
     */
    private static final class TemplateSlot extends Slot {
        private TemplateSlot(SimpleContainer container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return false;
        }

        @Override
        public boolean mayPickup(Player player) {
            return false;
        }
    }
}
