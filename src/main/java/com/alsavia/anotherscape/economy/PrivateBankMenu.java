/*
 * Provides the server-side bank and group-storage menu: 54 visible slots are mapped onto a larger
 * paged store whose slots may hold up to 999000 items. On the server the bank comes from
 * GroupBankStorage or PrivateBankStorage; on the client a plain 54-slot BankContainer is used, and
 * data slots plus a BankPageNamePayload keep it in sync. Coin balances and page state are kept in
 * int arrays that are registered as data slots. updateState refreshes them before every broadcast.
 * Bank-slot clicks are handled by hand rather than by the vanilla logic. On close, an oversized
 * carried stack goes back into the bank or is saved as a held stack, which the constructor
 * restores on the next open.
 */
package com.alsavia.anotherscape.economy;

import com.alsavia.anotherscape.ModMenus;
import com.alsavia.anotherscape.player.GroupIronmanSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public final class PrivateBankMenu extends AbstractContainerMenu {
	/**
	 * Button ids sent by the client and dispatched in clickMenuButton.
	 */
	public static final int DEPOSIT_COINS_BUTTON = 0;
	public static final int WITHDRAW_COINS_BUTTON = 1;
	public static final int PREVIOUS_PAGE_BUTTON = 2;
	public static final int NEXT_PAGE_BUTTON = 3;
	public static final int BUY_PAGE_BUTTON = 4;
	public static final int DEPOSIT_INVENTORY_BUTTON = 5;
	public static final int BANK_ROWS = 6;
	/**
	 * Six rows of nine slots; bank index for a slot on page p is p * 54 + slot.
	 */
	public static final int BANK_SLOTS = 54;
	public static final int BANK_SLOT_X = 24;
	public static final int BANK_SLOT_Y = 48;
	public static final int PLAYER_INVENTORY_X = 24;
	public static final int PLAYER_INVENTORY_Y = 166;
	/**
	 * Menu slot layout: 0-53 bank, 54-80 main inventory, 81-89 hotbar.
	 */
	private static final int PLAYER_SLOT_START = BANK_SLOTS;
	private static final int PLAYER_HOTBAR_SLOT_START = PLAYER_SLOT_START + 27;

	private final Player viewer;
	private final SimpleContainer bank;
	private final boolean groupStorage;
	/**
	 * Carried coins in [0] low and [1] high, banked coins in [2] low and [3] high, since each data
	 * slot carries one int.
	 */
	private final int[] balances = new int[4];
	/**
	 * [0] current page, [1] unlocked pages, [2] pages of search results, [3] nonzero while a
	 * search is active.
	 */
	private final int[] pageState = new int[4];
	private String query = "";
	/**
	 * Bank indexes that match the query, in ascending order; search page p slot s shows
	 * searchSlots[p * 54 + s].
	 */
	private final List<Integer> searchSlots = new ArrayList<>();
	private String pageName = "";
	/**
	 * Last name and query sent to the client, so the payload is only resent when one changes.
	 */
	private String sentPageName;
	private String sentQuery;
	private final UUID openedGroup;

	/**
	 * Bank index the carried stack was taken from, or -1; removed uses it to put an oversized
	 * stack back.
	 */
	private int carriedBankSlot = -1;

	public String pageName() {
		return pageName;
	}

	/**
	 * Client side: applies the name and query sent by updateState.
	 */
	public void receivePageName(String name, String confirmedQuery) {
		this.pageName = name;
		this.query = confirmedQuery;
	}

	public String confirmedQuery() {
		return query;
	}

	public boolean searching() {
		return pageState[3] != 0;
	}

	public int visiblePages() {
		// A search with no results still shows one empty page.
		return searching() ? Math.max(1, pageState[2]) : unlockedPages();
	}

	public PrivateBankMenu(int containerId, Inventory inventory) {
		this(containerId, inventory, inventory.player);
	}

	public PrivateBankMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf ignored) {
		this(containerId, inventory, inventory.player);
	}

	public static PrivateBankMenu groupStorageClient(
		int containerId,
		Inventory inventory,
		RegistryFriendlyByteBuf ignored
	) {
		return new PrivateBankMenu(containerId, inventory, inventory.player, true);
	}

	public PrivateBankMenu(int containerId, Inventory inventory, Player player) {
		this(containerId, inventory, player, false);
	}

	@SuppressWarnings("this-escape")
	public PrivateBankMenu(int containerId, Inventory inventory, Player player, boolean groupStorage) {
		super(groupStorage ? ModMenus.GROUP_STORAGE.get() : ModMenus.PRIVATE_BANK.get(), containerId);
		this.viewer = player;
		this.groupStorage = groupStorage;
		// The group is captured at open so stillValid can close the menu once the player's group
		// differs.
		this.openedGroup = groupStorage && player instanceof ServerPlayer serverPlayer
			? GroupIronmanSystem.groupId(serverPlayer)
			: null;
		// The client never touches persisted storage; its BankSlots read this placeholder directly
		// by logical index.
		this.bank = player instanceof ServerPlayer serverPlayer
			? groupStorage
				? GroupBankStorage.open(serverPlayer)
				: PrivateBankStorage.open(serverPlayer)
			: new BankContainer(BANK_SLOTS);

		// Registration order fixes the data slot ids: four balance halves, then four page-state
		// values.
		for (int index = 0; index < balances.length; index++) {
			this.addDataSlot(DataSlot.shared(balances, index));
		}
		for (int index = 0; index < pageState.length; index++) {
			this.addDataSlot(DataSlot.shared(pageState, index));
		}

		for (int row = 0; row < BANK_ROWS; row++) {
			for (int column = 0; column < 9; column++) {
				// Logical slot 0-53; BankSlot.actualSlot offsets it by the current page or maps it
				// through search results.
				int logicalSlot = column + row * 9;
				this.addSlot(new BankSlot(logicalSlot, BANK_SLOT_X + column * 18, BANK_SLOT_Y + row * 18));
			}
		}

		addPlayerInventory(inventory);
		// Fills balances and page state before the first sync.
		updateState();
		if (player instanceof ServerPlayer serverPlayer) {
			// Restores a stack that removed persisted because it could not be stored when the menu
			// last closed.
			this.setCarried(PrivateBankStorage.takeHeldStack(serverPlayer));
		}
	}

	public long carriedCoins() {
		return combine(balances[0], balances[1]);
	}

	public long bankedCoins() {
		return combine(balances[2], balances[3]);
	}

	public boolean isGroupStorage() {
		return groupStorage;
	}

	public int currentPage() {
		// Clamped because pageState[0] may lag behind a change in visible pages, e.g. a narrower
		// search.
		return Math.max(0, Math.min(visiblePages() - 1, pageState[0]));
	}

	public int unlockedPages() {
		// Values below the minimum (such as 0 before the first sync) read as 4 pages private or 5
		// group, and values above 15 as 15.
		int minimumPages = groupStorage ? 5 : 4;
		return Math.max(minimumPages, Math.min(15, pageState[1]));
	}

	public boolean canPageBack() {
		return currentPage() > 0;
	}

	public boolean canPageForward() {
		return currentPage() < visiblePages() - 1;
	}

	public boolean canBuyPage() {
		return unlockedPages() < 15;
	}

	public long nextPagePrice() {
		return groupStorage
			? GroupBankStorage.nextPagePrice(unlockedPages())
			: PrivateBankStorage.nextPagePrice(unlockedPages());
	}

	public void transferCoins(ServerPlayer player, long requestedAmount, boolean deposit) {
		if (player == null || player.containerMenu != this) return;
		long available = deposit ? CoinPouchData.carried(player) : CoinPouchData.banked(player);
		// Zero or negative requests move everything; a request of 500 with 300 available moves
		// 300.
		long amount = requestedAmount <= 0 ? available : Math.min(available, requestedAmount);
		long moved = deposit
			? CoinPouchData.deposit(player, amount)
			: CoinPouchData.withdraw(player, amount);
		String direction = deposit ? "into your bank" : "to your pouch";
		player.sendSystemMessage(Component.literal(moved > 0
			? "Moved " + moved + " coins " + direction + "."
			: deposit ? "Your coin pouch is empty." : "You have no banked coins."));
		updateState();
		broadcastChanges();
	}

	@Override
	public boolean clickMenuButton(Player player, int buttonId) {
		// Only the server acts, and only for the player whose menu this is.
		if (!(player instanceof ServerPlayer serverPlayer)
			|| player.containerMenu != this
			|| !stillValid(player)) return false;
		if (buttonId == DEPOSIT_COINS_BUTTON) {
			long deposited = CoinPouchData.depositAll(serverPlayer);
			serverPlayer.sendSystemMessage(Component.literal(deposited > 0
				? "Deposited " + deposited + " coins."
				: "Your coin pouch is empty."));
			updateState();
			broadcastChanges();
			return true;
		}
		if (buttonId == WITHDRAW_COINS_BUTTON) {
			long withdrawn = CoinPouchData.withdrawAll(serverPlayer);
			serverPlayer.sendSystemMessage(Component.literal(withdrawn > 0
				? "Withdrew " + withdrawn + " coins to your pouch."
				: "You have no banked coins."));
			updateState();
			broadcastChanges();
			return true;
		}
		if (buttonId == PREVIOUS_PAGE_BUTTON || buttonId == NEXT_PAGE_BUTTON) {
			int targetPage = currentPage() + (buttonId == PREVIOUS_PAGE_BUTTON ? -1 : 1);
			// Out-of-range targets are rejected, so Previous on page 0 does nothing.
			if (targetPage < 0 || targetPage >= visiblePages()) return false;
			pageState[0] = targetPage;
			updateState();
			broadcastFullState();
			return true;
		}
		if (buttonId == BUY_PAGE_BUTTON) return buyPage(serverPlayer);
		if (buttonId == DEPOSIT_INVENTORY_BUTTON) {
			// Only the 27 main inventory slots are moved; the hotbar is left alone.
			for (int i = PLAYER_SLOT_START; i < PLAYER_HOTBAR_SLOT_START; i++) {
				quickMoveStack(player, i);
			}
			refreshSearch();
			broadcastFullState();
			return true;
		}
		return false;
	}

	public void handleAction(ServerPlayer player, String action, String text, int index) {
		// Actions are refused while holding a stack, so a stack taken from one page cannot be
		// placed after the view changes.
		if (player.containerMenu != this || !stillValid(player) || !getCarried().isEmpty()) return;
		switch (action) {
			case "search" -> {
				// The query is stored lowercase and trimmed, and searching restarts on the first
				// result page.
				query = text.strip().toLowerCase(Locale.ROOT);
				pageState[0] = 0;
				refreshSearch();
			}
			case "rename" -> {
				if (searching()) return;
				// Control characters and the section sign are removed, then the name is cut to 24
				// characters.
				String name = text.replaceAll("[\\p{Cntrl}§]", "").strip();
				if (name.length() > 24) {
					name = name.substring(0, 24);
				}
				// Tab names live in the viewer's own persistent data, keyed by tabKey, e.g.
				// "private_2" or "group_0".
				CompoundTag root = player.getPersistentData().getCompound("AnotherscapeBankTabs");
				root.putString(tabKey(), name);
				player.getPersistentData().put("AnotherscapeBankTabs", root);
			}
			case "save_preset", "load_preset" -> {
				if (groupStorage) return;
				String result = action.equals("save_preset")
					? BankPresets.save(player, index)
					: BankPresets.load(player, bank, unlockedPages() * BANK_SLOTS, index);
				player.sendSystemMessage(Component.literal(result));
				refreshSearch();
			}
			// Unknown actions return before updateState and broadcastFullState run.
			default -> { return; }
		}
		updateState();
		broadcastFullState();
	}

	private String tabKey() {
		// The key uses the current page, so during a search it would point at a result page;
		// rename is refused then.
		return (groupStorage ? "group_" : "private_") + currentPage();
	}

	private boolean matchesSearch(ItemStack stack) {
		// Matches by lowercase display name or by registry id, e.g. "iron" matches anything whose
		// id contains it.
		return !stack.isEmpty()
			&& (stack.getHoverName().getString().toLowerCase(Locale.ROOT).contains(query)
			|| BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().contains(query));
	}

	private void refreshSearch() {
		searchSlots.clear();
		// An empty query turns search mode off and leaves searchSlots empty.
		pageState[3] = query.isEmpty() ? 0 : 1;
		if (!query.isEmpty()) {
			for (int i = 0; i < unlockedPages() * BANK_SLOTS; i++) {
				if (matchesSearch(bank.getItem(i))) searchSlots.add(i);
			}
		}
		// Rounds up to whole pages: 60 matches give (60 + 53) / 54 = 2 pages, and 0 matches still
		// give 1.
		pageState[2] = Math.max(1, (searchSlots.size() + BANK_SLOTS - 1) / BANK_SLOTS);
		// Keeps the current page inside the new result count.
		pageState[0] = Math.min(pageState[0], visiblePages() - 1);
	}

	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		// Only the server moves stacks; the client's view is corrected by the next sync.
		if (!stillValid(player) || !(viewer instanceof ServerPlayer)) return ItemStack.EMPTY;
		if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
		Slot slot = slots.get(index);
		if (!slot.hasItem() || !slot.mayPickup(player)) return ItemStack.EMPTY;
		ItemStack stack = slot.getItem();
		ItemStack original = stack.copy();
		if (index < BANK_SLOTS) {
			// A bank stack can exceed normal stack size, so moveItemStackTo is called repeatedly,
			// at most once per player inventory slot (36), until the stack is empty or a call
			// moves nothing.
			for (int attempt = 0; attempt < 36 && !stack.isEmpty()
				&& moveItemStackTo(stack, PLAYER_SLOT_START, slots.size(), true); attempt++) {
			}
			// Nothing moved means the inventory is full; returning EMPTY stops callers that repeat
			// quick moves.
			if (stack.getCount() == original.getCount()) return ItemStack.EMPTY;
		} else {
			// Inventory stacks go into the first fitting unlocked bank slots through
			// BankContainer.insert.
			if (!moveItemStackToBank(stack)) return ItemStack.EMPTY;
		}
		if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
		else slot.setChanged();
		return original;
	}

	@Override
	public boolean canDragTo(Slot slot) {
		// Drag-splitting and double-click collecting skip bank slots, which follow their own click
		// rules below.
		return !(slot instanceof BankSlot) && super.canDragTo(slot);
	}

	@Override
	public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
		return !(slot instanceof BankSlot) && super.canTakeItemForPickAll(stack, slot);
	}

	@Override
	public void clicked(int slotId, int button, ClickType type, Player player) {
		if (!stillValid(player)) return;
		// With nothing carried, any earlier source slot is stale.
		if (getCarried().isEmpty()) carriedBankSlot = -1;
		// Clicking outside the window drops carried items in chunks: a left click drops up to the
		// item's normal stack size and a right click drops one, so an oversized stack is never
		// dropped whole.
		if (slotId == -999 && (type == ClickType.PICKUP || type == ClickType.QUICK_MOVE)
			&& (button == 0 || button == 1) && !getCarried().isEmpty()) {
			resetQuickCraft();
			if (player instanceof ServerPlayer) {
				ItemStack carried = getCarried();
				player.drop(carried.split(button == 0 ? carried.getMaxStackSize() : 1), true);
				broadcastChanges();
			}
			return;
		}

		// An oversized carried stack must not be swapped with a different item
		// in the player inventory.
		if (type == ClickType.PICKUP && slotId >= BANK_SLOTS && slotId < slots.size()
			&& getCarried().getCount() > getCarried().getMaxStackSize()) {
			ItemStack target = slots.get(slotId).getItem();
			if (!target.isEmpty() && !ItemStack.isSameItemSameComponents(target, getCarried())) {
				resetQuickCraft();
				return;
			}
		}

		// Bank slots are handled here so their stacks can exceed the vanilla stack limit.
		if (slotId >= 0 && slotId < BANK_SLOTS && type != ClickType.QUICK_CRAFT) {
			// The client leaves bank slots unchanged and waits for the server's result.
			if (!(player instanceof ServerPlayer)) return;
			resetQuickCraft();
			Slot slot = slots.get(slotId);
			ItemStack stored = slot.getItem();
			ItemStack carried = getCarried();
			switch (type) {
				case QUICK_MOVE -> quickMoveStack(player, slotId);
				case PICKUP -> {
					if (button == 0 || button == 1) {
						if (carried.isEmpty()) {
							if (!slot.mayPickup(player)) break;
							// A right click takes half rounded up, so 7 stored gives 4 carried and
							// leaves 3.
							int amount = button == 1
								? (stored.getCount() + 1) / 2
								: stored.getCount();
							carriedBankSlot = slot.getContainerSlot();
							setCarried(slot.remove(amount));
						} else if (slot.mayPlace(carried)) {
							if (stored.isEmpty() || ItemStack.isSameItemSameComponents(stored, carried)) {
								// Placement is capped at 999000 per slot: with 998990 stored and
								// 64 carried, only 10 are placed.
								int amount = Math.min(button == 1 ? 1 : carried.getCount(),
									999000 - stored.getCount());
								if (amount <= 0) break;
								if (stored.isEmpty()) {
									slot.set(carried.split(amount));
								} else {
									stored.grow(amount);
									carried.shrink(amount);
									slot.setChanged();
								}
							} else {
								// Swapping only happens when the carried stack fits the bank
								// limit; the bank stack then becomes carried, whatever its size.
								if (!slot.mayPickup(player) || carried.getCount() > 999000) break;
								carriedBankSlot = slot.getContainerSlot();
								slot.set(carried);
								setCarried(stored);
							}
						}
					}
				}
				case SWAP -> {
					// button is a hotbar index 0-8 or the offhand slot.
					if ((button < 0 || button >= 9) && button != Inventory.SLOT_OFFHAND) break;
					ItemStack hotbar = player.getInventory().getItem(button);
					if (hotbar.isEmpty()) {
						if (slot.mayPickup(player)) {
							player.getInventory().setItem(button,
								slot.remove(stored.getMaxStackSize()));
						}
					} else if (slot.mayPlace(hotbar)) {
						if (stored.isEmpty()) {
							slot.set(hotbar);
							player.getInventory().setItem(button, ItemStack.EMPTY);
						} else if (ItemStack.isSameItemSameComponents(stored, hotbar)) {
							int amount = Math.min(hotbar.getCount(),
								999000 - stored.getCount());
							if (amount > 0) {
								stored.grow(amount);
								hotbar.shrink(amount);
								slot.setChanged();
							}
						} else if (slot.mayPickup(player) && stored.getCount() <= stored.getMaxStackSize()) {
							slot.set(hotbar);
							player.getInventory().setItem(button, stored);
						}
					}
					player.getInventory().setChanged();
				}
				case THROW -> {
					if (carried.isEmpty() && slot.mayPickup(player)
						&& (button == 0 || button == 1)) {
						// Button 0 drops one item, button 1 drops up to a normal stack.
						player.drop(slot.remove(button == 0 ? 1 : stored.getMaxStackSize()), true);
					}
				}
				case CLONE -> {
					// Creative players get a normal-size copy, never an oversized one.
					if (player.hasInfiniteMaterials() && carried.isEmpty() && !stored.isEmpty()) {
						setCarried(stored.copyWithCount(stored.getMaxStackSize()));
					}
				}
				default -> {
				}
			}
			// The click has changed slots or the carried stack outside the superclass, so changes
			// are sent right away.
			broadcastChanges();
			return;
		}
		super.clicked(slotId, button, type, player);
	}

	@Override
	public void broadcastChanges() {
		// Refreshes balances, page bounds and the page name before each sync.
		updateState();
		super.broadcastChanges();
	}

	@Override
	public void removed(Player player) {
		// Only a carried stack larger than the vanilla limit is handled here; smaller ones go to
		// the superclass.
		if (player instanceof ServerPlayer serverPlayer
			&& getCarried().getCount() > getCarried().getMaxStackSize()) {
			ItemStack carried = getCarried();
			// First back to its source slot, then into any unlocked slot that fits.
			returnToBankSlot(carried, carriedBankSlot);
			moveItemStackToBank(carried);
			if (!carried.isEmpty()) {
				// Persist the remainder; it becomes the carried stack again on the next open.
				PrivateBankStorage.saveHeldStack(serverPlayer, carried);
				player.sendSystemMessage(Component.literal(
					"Your held bank stack is saved. Reopen a bank to finish moving it."));
			}
			setCarried(ItemStack.EMPTY);
		}
		super.removed(player);
		// Only the private bank is written out here.
		if (!groupStorage && player instanceof ServerPlayer serverPlayer) {
			PrivateBankStorage.save(serverPlayer, bank);
		}
	}

	private void returnToBankSlot(ItemStack carried, int index) {
		// Skips an unset source (-1) or one beyond the unlocked pages.
		if (index < 0 || index >= unlockedPages() * BANK_SLOTS || carried.isEmpty()) return;
		ItemStack stored = bank.getItem(index);
		// The source slot may have been refilled with another item since the stack was taken; in
		// that case nothing goes back there.
		if (!stored.isEmpty() && !ItemStack.isSameItemSameComponents(stored, carried)) return;
		int amount = Math.min(carried.getCount(), 999000 - stored.getCount());
		if (amount <= 0) return;
		if (stored.isEmpty()) {
			bank.setItem(index, carried.split(amount));
		} else {
			stored.grow(amount);
			carried.shrink(amount);
			bank.setChanged();
		}
	}

	@Override
	public boolean stillValid(Player player) {
		// Only the opening player may use the menu; for group storage on the server, their group
		// must still be the one captured when the menu opened.
		return player == viewer
			&& (!groupStorage
			|| !(player instanceof ServerPlayer serverPlayer)
			|| (openedGroup != null
			&& openedGroup.equals(GroupIronmanSystem.groupId(serverPlayer))));
	}

	private boolean buyPage(ServerPlayer player) {
		if (player.containerMenu != this
			|| !(bank instanceof PagedBankContainer persistedBank)) return false;
		String label = groupStorage ? "group storage" : "bank";
		if (persistedBank.unlockedPages() >= persistedBank.maxPages()) {
			player.sendSystemMessage(Component.literal("Your " + label
				+ " already has the maximum of " + persistedBank.maxPages() + " pages."));
			return false;
		}
		long price = persistedBank.nextPagePrice();
		long banked = CoinPouchData.banked(player);
		long carried = CoinPouchData.carried(player);
		// Affordable when banked plus carried covers the price, checked without adding the two:
		// price 1000, banked 600 and carried 300 fails since 300 < 400.
		if (banked < price && carried < price - banked) {
			player.sendSystemMessage(Component.literal("The next " + label + " page costs "
				+ formatCoins(price) + " coins. You have " + formatCoins(banked)
				+ " banked and " + formatCoins(carried) + " in your pouch."));
			return false;
		}
		// Banked coins are spent first: price 1000 with 600 banked takes 600 from the bank and 400
		// from the pouch.
		long fromBank = Math.min(price, banked);
		long fromPouch = price - fromBank;
		// Each step runs only if the one before it succeeded.
		if (!CoinPouchData.spendBanked(player, fromBank)
			|| !CoinPouchData.spendCarried(player, fromPouch)
			|| !persistedBank.unlockNextPage()) return false;
		pageState[1] = persistedBank.unlockedPages();
		refreshSearch();
		// After a purchase the view jumps to the new last page, unless a search is active.
		if (!searching()) pageState[0] = pageState[1] - 1;
		player.sendSystemMessage(Component.literal("Purchased " + label + " page " + pageState[1]
			+ " for " + formatCoins(price) + " coins."));
		updateState();
		broadcastFullState();
		return true;
	}

	private boolean moveItemStackToBank(ItemStack source) {
		if (!(viewer instanceof ServerPlayer)) return false;
		// Only unlocked pages can receive items.
		int slotLimit = unlockedPages() * BANK_SLOTS;
		if (BankContainer.insert(bank.getItems(), slotLimit, source)) {
			bank.setChanged();
			return true;
		}
		return false;
	}

	private void updateState() {
		// The client only reads state synced from the server.
		if (!(viewer instanceof ServerPlayer)) return;
		split(CoinPouchData.carried(viewer), 0);
		split(CoinPouchData.banked(viewer), 2);
		if (bank instanceof PagedBankContainer persistedBank) {
			pageState[1] = persistedBank.unlockedPages();
			// Keeps the current page valid after the unlocked page count changes.
			pageState[0] = Math.max(0, Math.min(pageState[0], visiblePages() - 1));
		}
		pageName = searching()
			? "Search results"
			: viewer.getPersistentData().getCompound("AnotherscapeBankTabs").getString(tabKey());
		// Skipped during construction, since the player's containerMenu is not yet this menu; the
		// first later broadcast sends the name because sentPageName starts null.
		if (viewer.containerMenu == this && (!pageName.equals(sentPageName) || !query.equals(sentQuery))) {
			PacketDistributor.sendToPlayer((ServerPlayer) viewer,
				new BankPageNamePayload(containerId, pageName, query));
			sentPageName = pageName;
			sentQuery = query;
		}
	}

	private void addPlayerInventory(Inventory inventory) {
		// Main inventory uses container indexes 9-35; the hotbar row (0-8) is drawn separately at
		// y 224.
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 9; column++) {
				this.addSlot(new Slot(
					inventory,
					column + row * 9 + 9,
					PLAYER_INVENTORY_X + column * 18,
					PLAYER_INVENTORY_Y + row * 18
				));
			}
		}
		for (int column = 0; column < 9; column++) {
			this.addSlot(new Slot(inventory, column, PLAYER_INVENTORY_X + column * 18, 224));
		}
	}

	/**
	 * Splits a long into two ints, e.g. 5,000,000,000 becomes low 705032704 and high 1.
	 */
	private void split(long value, int index) {
		balances[index] = (int) value;
		balances[index + 1] = (int) (value >>> 32);
	}

	private static long combine(int low, int high) {
		// The low half is masked so its sign bit does not spread into the high half.
		return ((long) high << 32) | (low & 0xffffffffL);
	}

	private static String formatCoins(long amount) {
		// Groups thousands with commas, e.g. 1234567 becomes "1,234,567".
		return String.format(Locale.ROOT, "%,d", amount);
	}

	/**
	 * Menu slot whose real bank index depends on the current page and search results; its limit is
	 * 999000 per stack.
	 */
	private final class BankSlot extends Slot {
		private final int logicalSlot;

		private BankSlot(int logicalSlot, int x, int y) {
			super(PrivateBankMenu.this.bank, logicalSlot, x, y);
			this.logicalSlot = logicalSlot;
		}

		@Override
		public ItemStack getItem() {
			int slot = actualSlot();
			if (slot < 0) return ItemStack.EMPTY;
			ItemStack stack = PrivateBankMenu.this.bank.getItem(slot);
			// On the server during a search, non-matching stacks read as empty.
			return PrivateBankMenu.this.viewer instanceof ServerPlayer && PrivateBankMenu.this.searching()
				&& !PrivateBankMenu.this.matchesSearch(stack) ? ItemStack.EMPTY : stack;
		}

		@Override
		public boolean hasItem() {
			return !getItem().isEmpty();
		}

		@Override
		public void set(ItemStack stack) {
			// Writes to an empty search position (actualSlot -1) are ignored.
			if (actualSlot() >= 0) PrivateBankMenu.this.bank.setItem(actualSlot(), stack);
		}

		@Override
		public void setByPlayer(ItemStack stack, ItemStack oldStack) {
			set(stack);
		}

		@Override
		public ItemStack remove(int amount) {
			return actualSlot() < 0
				? ItemStack.EMPTY
				: PrivateBankMenu.this.bank.removeItem(actualSlot(), amount);
		}

		@Override
		public int getMaxStackSize() {
			return 999000;
		}

		@Override
		public int getMaxStackSize(ItemStack stack) {
			return 999000;
		}

		@Override
		public boolean mayPlace(ItemStack stack) {
			// Nothing may be placed while the view shows search results.
			return PrivateBankMenu.this.stillValid(PrivateBankMenu.this.viewer)
				&& !PrivateBankMenu.this.searching();
		}

		@Override
		public boolean mayPickup(Player player) {
			// Empty or hidden slots cannot be picked up.
			return PrivateBankMenu.this.stillValid(player) && !getItem().isEmpty();
		}

		@Override
		public int getContainerSlot() {
			// Reports the real bank index, which clicked stores in carriedBankSlot.
			return actualSlot();
		}

		private int actualSlot() {
			if (!(PrivateBankMenu.this.viewer instanceof ServerPlayer)) return logicalSlot;
			// Page 2, slot 5 maps to 2 * 54 + 5 = 113.
			int index = PrivateBankMenu.this.currentPage() * BANK_SLOTS + logicalSlot;
			// In search mode the index picks an entry from searchSlots, or -1 past the last
			// result.
			return PrivateBankMenu.this.searching()
				? index < PrivateBankMenu.this.searchSlots.size()
				? PrivateBankMenu.this.searchSlots.get(index) : -1
				: index;
		}
	}
}
