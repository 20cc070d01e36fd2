/*
 * Builds the trade window one participant sees. Slots 0-11 are that player's own editable offer,
 * 12-23 are a read-only copy of the partner's offer, and the player's inventory follows. Integer
 * data slots carry the acceptance flags and three coin amounts to the client. On the server,
 * `broadcastChanges` first copies the current session state into those arrays and then syncs it.
 * Button clicks and closing the window are passed on to the session. Client-side instances have no
 * session, so the client fills them only through sync.
 */
package com.alsavia.anotherscape.economy;

import com.alsavia.anotherscape.ModMenus;
import com.alsavia.anotherscape.skill.SkillCapeAccessEvents;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class PlayerTradeMenu extends AbstractContainerMenu {
    public static final int CONFIRM_BUTTON = 0;
    public static final int CANCEL_BUTTON = 1;
    public static final int OFFER_COLUMNS = 6;
    public static final int OFFER_ROWS = 2;
    public static final int YOUR_OFFER_X = 23;
    public static final int THEIR_OFFER_X = 177;
    public static final int OFFER_Y = 32;
    public static final int PLAYER_INVENTORY_X = 71;
    public static final int PLAYER_INVENTORY_Y = 160;

    /**
     * The offer grid is 6 x 2 = 12 slots, so the partner's slots start at 12 and the inventory at
     * 24: 27 main slots, then 9 hotbar slots.
     */
    private static final int OFFER_SLOT_COUNT = OFFER_COLUMNS * OFFER_ROWS;
    private static final int REMOTE_SLOT_START = OFFER_SLOT_COUNT;
    private static final int PLAYER_SLOT_START = REMOTE_SLOT_START + OFFER_SLOT_COUNT;

    private final ServerPlayer viewer;
    private final PlayerTradeSession session;
    /**
     * Packed as in `session.statusFor`: bit 0 means this viewer has accepted, bit 1 means the
     * partner has.
     */
    private final int[] status = new int[1];
    /**
     * Holds three 64-bit amounts, each split into four 16-bit words so every word fits a data
     * slot: the local offer at 0-3, the partner's offer at 4-7 and the viewer's carried balance at
     * 8-11.
     */
    private final int[] coins = new int[12];
    /**
     * Changes on every `setCoinOffer` call, even when the amount is rejected or unchanged, so the
     * client sees that its request was handled.
     */
    private final int[] coinOfferRevision = new int[1];

    /**
     * Client path: with no session or viewer, both grids are empty local containers, and
     * `updateStatus` returns early.
     */
    public PlayerTradeMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, (RegistryFriendlyByteBuf) null);
    }

    public PlayerTradeMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf ignored) {
        this(containerId, inventory, null, null);
    }

    PlayerTradeMenu(int containerId, Inventory inventory, PlayerTradeSession session,
            ServerPlayer viewer) {
        super(ModMenus.PLAYER_TRADE.get(), containerId);
        this.viewer = viewer;
        this.session = session;

        SimpleContainer local = session == null ? new SimpleContainer(PlayerTradeSession.OFFER_SLOTS)
                : session.localOffer(viewer);
        SimpleContainer remote = session == null ? new SimpleContainer(PlayerTradeSession.OFFER_SLOTS)
                : session.otherOffer(viewer);
        addOfferSlots(local, YOUR_OFFER_X, false);
        addOfferSlots(remote, THEIR_OFFER_X, true);
        addPlayerInventory(inventory);
        // Data slots are added in the same order on client and server (status, then 12 coin words,
        // then revision), so their indices match.
        addDataSlot(DataSlot.shared(status, 0));
        for (int index = 0; index < coins.length; index++) {
            addDataSlot(DataSlot.shared(coins, index));
        }
        addDataSlot(DataSlot.shared(coinOfferRevision, 0));
        // Fills the arrays before the first sync so the client never starts from zeros.
        updateStatus();
    }

    PlayerTradeSession session() {
        return session;
    }

    public boolean localAccepted() {
        return (status[0] & 0b01) != 0;
    }

    public boolean otherAccepted() {
        return (status[0] & 0b10) != 0;
    }

    public long localCoins() {
        return readCoins(0);
    }

    public long otherCoins() {
        return readCoins(4);
    }

    public long carriedCoins() {
        return readCoins(8);
    }

    public int coinOfferRevision() {
        return coinOfferRevision[0] & 0xFFFF;
    }

    public boolean setCoinOffer(ServerPlayer player, long amount) {
        // Only the menu's own viewer may change the offer, and only while this menu is open and
        // the session can still stay open.
        if (session == null || viewer != player || player.containerMenu != this || !session.canRemainOpen(player)) {
            return false;
        }
        boolean changed = session.setCoinOffer(player, amount);
        // Wraps within 16 bits, so 65535 becomes 0.
        coinOfferRevision[0] = (coinOfferRevision[0] + 1) & 0xFFFF;
        broadcastChanges();
        return changed;
    }

    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        // Buttons act only on the server instance belonging to the viewer.
        if (!(player instanceof ServerPlayer serverPlayer) || session == null || viewer != serverPlayer) {
            return false;
        }
        if (buttonId == CONFIRM_BUTTON) {
            session.toggleAccepted(serverPlayer);
            return true;
        }
        if (buttonId == CANCEL_BUTTON) {
            session.cancel(serverPlayer, serverPlayer.getGameProfile().getName() + " cancelled the trade.");
            return true;
        }
        return false;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Indices 12-23 (the partner's offer) and any out-of-range index move nothing.
        if (index < 0 || index >= slots.size() || index >= REMOTE_SLOT_START && index < PLAYER_SLOT_START) {
            return ItemStack.EMPTY;
        }
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        // An offer slot moves its stack into the inventory, filling from the end. An inventory
        // slot moves only into the viewer's offer slots 0-11, where `TradeOfferSlot.mayPlace`
        // still applies.
        if (index < REMOTE_SLOT_START) {
            if (!moveItemStackTo(stack, PLAYER_SLOT_START, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (!moveItemStackTo(stack, 0, OFFER_SLOT_COUNT, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return original;
    }

    @Override
    public void broadcastChanges() {
        // Reads the session first so the values about to be synced are current.
        updateStatus();
        super.broadcastChanges();
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // The viewer closing the window cancels the whole trade for both players through
        // `session.menuClosed`.
        if (session != null && player == viewer) {
            session.menuClosed(viewer);
        }
    }

    @Override
    public boolean stillValid(Player player) {
        // A menu without a session never closes itself. A server menu closes as soon as the
        // session reports it can no longer stay open.
        return session == null || player == viewer && session.canRemainOpen(viewer);
    }

    private void updateStatus() {
        if (session == null || viewer == null) {
            return;
        }
        status[0] = session.statusFor(viewer);
        writeCoins(0, session.localCoins(viewer));
        writeCoins(4, session.otherCoins(viewer));
        writeCoins(8, CoinPouchData.carried(viewer));
    }

    private long readCoins(int offset) {
        long amount = 0L;
        for (int word = 0; word < 4; word++) {
            // For example, the words 0x1170, 0x0001, 0, 0 give 0x1170 | (1 << 16) = 4464 + 65536 =
            // 70000.
            amount |= ((long) coins[offset + word] & 0xFFFFL) << (word * 16);
        }
        return amount;
    }

    private void writeCoins(int offset, long amount) {
        for (int word = 0; word < 4; word++) {
            coins[offset + word] = (int) ((amount >>> (word * 16)) & 0xFFFFL);
        }
    }

    private void addOfferSlots(SimpleContainer container, int x, boolean readOnly) {
        for (int row = 0; row < OFFER_ROWS; row++) {
            for (int column = 0; column < OFFER_COLUMNS; column++) {
                // Slots are numbered row by row and placed 18 pixels apart.
                int index = column + row * OFFER_COLUMNS;
                addSlot(readOnly
                        ? new ReadOnlySlot(container, index, x + column * 18, OFFER_Y + row * 18)
                        : new TradeOfferSlot(container, index, x + column * 18, OFFER_Y + row * 18));
            }
        }
    }

    private void addPlayerInventory(Inventory inventory) {
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Inventory indices 9-35 are the three main rows. The hotbar (0-8) is drawn 58
                // pixels below the first row.
                addSlot(new Slot(inventory, column + row * 9 + 9, PLAYER_INVENTORY_X + column * 18,
                        PLAYER_INVENTORY_Y + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(inventory, column, PLAYER_INVENTORY_X + column * 18, PLAYER_INVENTORY_Y + 58));
        }
    }

    private static final class TradeOfferSlot extends Slot {
        private TradeOfferSlot(SimpleContainer container, int index, int x, int y) {
            super(container, index, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // Refuses any stack that `SkillCapeAccessEvents.canTransfer` rejects, both for direct
            // placement and for shift-click moves into the offer.
            return SkillCapeAccessEvents.canTransfer(stack);
        }
    }

    /** Shows the other player's offer; items can be neither placed nor taken here. */
    private static final class ReadOnlySlot extends Slot {
        private ReadOnlySlot(SimpleContainer container, int index, int x, int y) {
            super(container, index, x, y);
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
