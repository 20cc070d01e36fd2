/*
 * Keeps each player's paged private bank in the player's persistent NBT under PLAYER_TAG, as an
 * UnlockedPages count plus a Pages list of compounds that each hold an Index and that page's
 * items. open builds a Bank with room for every page, fills it from the saved pages or from a
 * legacy single-page root, and writes it straight back, so older data is rewritten in the paged
 * form. Each later setChanged or page unlock rewrites the whole tag.
 */
package com.alsavia.anotherscape.economy;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class PrivateBankStorage {
	/**
	 * A page is a 54-slot grid, and the Bank holds all 15 pages up front: MAX_SIZE = 54 × 15 = 810
	 * slots.
	 */
	public static final int PAGE_SIZE = 54;
	public static final int SIZE = PAGE_SIZE;
	public static final int MAX_PAGES = 15;
	public static final int MAX_SIZE = PAGE_SIZE * MAX_PAGES;
	public static final int DEFAULT_PAGES = 4;

	public static final String PLAYER_TAG = "AnotherscapePrivateBank";
	private static final String HELD_STACK_TAG = "AnotherscapeBankHeldStack";
	private static final String UNLOCKED_PAGES_TAG = "UnlockedPages";
	private static final String PAGES_TAG = "Pages";
	private static final String PAGE_INDEX_TAG = "Index";

	private PrivateBankStorage() {
	}

	public static Bank open(ServerPlayer player) {
		CompoundTag saved = player.getPersistentData().getCompound(PLAYER_TAG);
		Bank container = new Bank(player, unlockedPages(saved));
		load(saved, container, player);
		container.save();
		return container;
	}

	public static void save(ServerPlayer player, SimpleContainer container) {
		// A Bank saves all its unlocked pages itself; any other container is written as page 0
		// only, with the default page count.
		if (container instanceof Bank bank) {
			bank.save();
			return;
		}

		CompoundTag root = new CompoundTag();
		root.putInt(UNLOCKED_PAGES_TAG, DEFAULT_PAGES);
		ListTag pages = new ListTag();
		pages.add(savePage(container.getItems(), 0, player));
		root.put(PAGES_TAG, pages);
		player.getPersistentData().put(PLAYER_TAG, root);
	}

	/**
	 * Only tags present on the original are copied, as deep copies, so the clone shares no NBT
	 * objects with the old player.
	 */
	public static void copy(Player original, Player clone) {
		String[] tags = {
			"AnotherscapeBankPresets",
			"AnotherscapeBankTabs",
			HELD_STACK_TAG
		};
		for (String tag : tags) {
			if (original.getPersistentData().contains(tag)) {
				clone.getPersistentData().put(tag, original.getPersistentData().getCompound(tag).copy());
			}
		}
		if (original.getPersistentData().contains(PLAYER_TAG)) {
			clone.getPersistentData().put(PLAYER_TAG, original.getPersistentData().getCompound(PLAYER_TAG).copy());
		}
	}

	static void saveHeldStack(ServerPlayer player, ItemStack stack) {
		player.getPersistentData().put(HELD_STACK_TAG, stack.save(player.registryAccess()));
	}

	/**
	 * The stash is read once: the tag is removed after parsing, so a second call returns EMPTY, as
	 * does a tag that fails to parse.
	 */
	static ItemStack takeHeldStack(ServerPlayer player) {
		CompoundTag data = player.getPersistentData();
		if (!data.contains(HELD_STACK_TAG, Tag.TAG_COMPOUND)) return ItemStack.EMPTY;
		ItemStack stack = ItemStack.parse(player.registryAccess(), data.getCompound(HELD_STACK_TAG)).orElse(ItemStack.EMPTY);
		data.remove(HELD_STACK_TAG);
		return stack;
	}

	public static long nextPagePrice(int unlockedPages) {
		return GroupIronmanBankRules.privatePagePrice(unlockedPages);
	}

	/**
	 * Starts from the stored count (default 4), raises it to cover the highest in-range saved
	 * page, then clamps to 4..15. Example: UnlockedPages 2 with pages at Index 0 and 6 gives
	 * max(2, 7) = 7; an Index of 20 is ignored, and a stored 30 becomes 15.
	 */
	static int unlockedPages(CompoundTag saved) {
		int unlocked = saved.contains(UNLOCKED_PAGES_TAG, Tag.TAG_INT) ? saved.getInt(UNLOCKED_PAGES_TAG) : DEFAULT_PAGES;
		if (saved.contains(PAGES_TAG, Tag.TAG_LIST)) {
			ListTag pages = saved.getList(PAGES_TAG, Tag.TAG_COMPOUND);
			for (int index = 0; index < pages.size(); index++) {
				CompoundTag page = pages.getCompound(index);
				int pageIndex = page.contains(PAGE_INDEX_TAG, Tag.TAG_INT) ? page.getInt(PAGE_INDEX_TAG) : index;
				if (pageIndex >= 0 && pageIndex < MAX_PAGES) unlocked = Math.max(unlocked, pageIndex + 1);
			}
		}
		return Math.max(DEFAULT_PAGES, Math.min(MAX_PAGES, unlocked));
	}

	private static void load(CompoundTag saved, Bank container, ServerPlayer player) {
		if (saved.contains(PAGES_TAG, Tag.TAG_LIST)) {
			ListTag pages = saved.getList(PAGES_TAG, Tag.TAG_COMPOUND);
			for (int index = 0; index < pages.size(); index++) {
				CompoundTag savedPage = pages.getCompound(index);
				int pageIndex = savedPage.contains(PAGE_INDEX_TAG, Tag.TAG_INT) ? savedPage.getInt(PAGE_INDEX_TAG) : index;
				// Indices outside 0..14 would write past the 810-slot container, so such pages are
				// dropped; pages without an Index take their list position.
				if (pageIndex < 0 || pageIndex >= MAX_PAGES) continue;
				NonNullList<ItemStack> items = NonNullList.withSize(PAGE_SIZE, ItemStack.EMPTY);
				ContainerHelper.loadAllItems(savedPage, items, player.registryAccess());
				container.loadPage(pageIndex, items);
			}
			return;
		}

		// Older saves stored a single page directly in the root tag.
		NonNullList<ItemStack> legacy = NonNullList.withSize(PAGE_SIZE, ItemStack.EMPTY);
		ContainerHelper.loadAllItems(saved, legacy, player.registryAccess());
		container.loadPage(0, legacy);
	}

	/**
	 * Copies 54 slots starting at pageIndex × 54, so page 2 is slots 108..161. The size check lets
	 * a plain 54-slot container save as page 0.
	 */
	private static CompoundTag savePage(NonNullList<ItemStack> allItems, int pageIndex, ServerPlayer player) {
		NonNullList<ItemStack> pageItems = NonNullList.withSize(PAGE_SIZE, ItemStack.EMPTY);
		int offset = pageIndex * PAGE_SIZE;
		for (int slot = 0; slot < PAGE_SIZE && offset + slot < allItems.size(); slot++) {
			pageItems.set(slot, allItems.get(offset + slot));
		}
		CompoundTag page = new CompoundTag();
		page.putInt(PAGE_INDEX_TAG, pageIndex);
		ContainerHelper.saveAllItems(page, pageItems, true, player.registryAccess());
		return page;
	}

	public static final class Bank extends BankContainer implements PagedBankContainer {
		private final ServerPlayer owner;
		private int unlockedPages;

		private Bank(ServerPlayer owner, int unlockedPages) {
			super(MAX_SIZE);
			this.owner = owner;
			this.unlockedPages = unlockedPages;
		}

		@Override
		public int unlockedPages() {
			return unlockedPages;
		}

		@Override
		public int maxPages() {
			return MAX_PAGES;
		}

		@Override
		public long nextPagePrice() {
			return PrivateBankStorage.nextPagePrice(unlockedPages);
		}

		@Override
		public boolean unlockNextPage() {
			// Adds the page and saves but charges nothing; returns false once all 15 pages are
			// open.
			if (unlockedPages >= MAX_PAGES) return false;
			unlockedPages++;
			save();
			return true;
		}

		private void loadPage(int pageIndex, NonNullList<ItemStack> pageItems) {
			consolidatePage(pageItems);
			int offset = pageIndex * PAGE_SIZE;
			for (int slot = 0; slot < PAGE_SIZE; slot++) {
				getItems().set(offset + slot, pageItems.get(slot));
			}
		}

		private void save() {
			CompoundTag root = new CompoundTag();
			root.putInt(UNLOCKED_PAGES_TAG, unlockedPages);
			ListTag pages = new ListTag();
			// Only pages below unlockedPages are written; slots beyond them are not stored.
			for (int pageIndex = 0; pageIndex < unlockedPages; pageIndex++) {
				pages.add(savePage(getItems(), pageIndex, owner));
			}
			root.put(PAGES_TAG, pages);
			owner.getPersistentData().put(PLAYER_TAG, root);
		}

		@Override
		public void setChanged() {
			super.setChanged();
			save();
		}
	}
}
