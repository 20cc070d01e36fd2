/*
 * Keeps the shared bank of each Group Ironman group in one world-saved record, keyed by group id,
 * and writes it to NBT and reads it back. The static open call finds the player's group and
 * fetches the record from overworld data storage. It returns that group's Bank, which is created
 * with the starting pages on first use, and each open adds any pages earned from member count.
 * Each Bank holds slots for every page from the start, so unlocking a page only raises a counter.
 * Slot changes, unlocks and page grants mark the shared record dirty so the next save writes it.
 */
package com.alsavia.anotherscape.economy;

import com.alsavia.anotherscape.player.GroupIronmanSystem;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

public final class GroupBankStorage extends SavedData {
	public static final int STARTING_PAGES = 5;
	public static final int PAGE_PRICE_MULTIPLIER = 2;
	private static final String DATA_NAME = "anotherscape_group_bank";
	private static final String BANKS_TAG = "Banks";
	private static final String GROUP_TAG = "Group";
	private static final String UNLOCKED_PAGES_TAG = "UnlockedPages";
	private static final String MEMBER_PAGES_TAG = "MemberPages";
	private static final String PAGES_TAG = "Pages";
	private static final String PAGE_INDEX_TAG = "Index";
	private static final SavedData.Factory<GroupBankStorage> FACTORY = new SavedData.Factory<>(GroupBankStorage::new, GroupBankStorage::load);
	/**
	 * One bank per group id; load keeps the first entry when a saved list repeats an id.
	 */
	private final Map<UUID, Bank> banks = new HashMap<>();

	private GroupBankStorage() {
	}

	/**
	 * Throws instead of returning null when the player has no group. Member count is read again on
	 * every open, so members who joined since the last open add pages.
	 */
	public static Bank open(ServerPlayer player) {
		UUID groupId = GroupIronmanSystem.groupId(player);
		if (groupId == null) {
			throw new IllegalStateException("Only a Group Ironman can open group storage");
		}
		return get(player.server).open(groupId, GroupIronmanSystem.memberCount(player));
	}

	/**
	 * An existing bank is marked dirty only when its member pages grow; a new bank is always
	 * marked dirty so it is saved even while empty.
	 */
	Bank open(UUID groupId, int memberCount) {
		Bank existing = banks.get(groupId);
		if (existing != null) {
			existing.grantMemberPages(memberCount);
			return existing;
		}
		Bank created = new Bank(this, groupId, STARTING_PAGES);
		created.grantMemberPages(memberCount);
		banks.put(groupId, created);
		setDirty();
		return created;
	}

	public static long nextPagePrice(int unlockedPages) {
		return GroupIronmanBankRules.sharedPagePrice(unlockedPages);
	}

	private static GroupBankStorage get(MinecraftServer server) {
		// computeIfAbsent builds an empty record through the factory when nothing is saved yet;
		// keeping it on the overworld gives every dimension the same record.
		return server.overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
	}

	static GroupBankStorage load(CompoundTag root, HolderLookup.Provider registries) {
		GroupBankStorage data = new GroupBankStorage();
		ListTag savedBanks = root.getList(BANKS_TAG, Tag.TAG_COMPOUND);
		for (int bankIndex = 0; bankIndex < savedBanks.size(); bankIndex++) {
			CompoundTag saved = savedBanks.getCompound(bankIndex);
			UUID groupId = parseUuid(saved.getString(GROUP_TAG));
			// Entries whose group id does not parse, or that repeat a group already loaded, are
			// dropped.
			if (groupId == null || data.banks.containsKey(groupId)) {
				continue;
			}
			ListTag pages = saved.getList(PAGES_TAG, Tag.TAG_COMPOUND);
			int unlockedPages = saved.contains(UNLOCKED_PAGES_TAG, Tag.TAG_INT) ? saved.getInt(UNLOCKED_PAGES_TAG) : STARTING_PAGES;
			// First pass raises the unlocked count so every valid stored page index is covered; a
			// saved count of 5 with a page at index 7 becomes 8. A page without an Index tag uses
			// its list position.
			for (int pageIndex = 0; pageIndex < pages.size(); pageIndex++) {
				CompoundTag page = pages.getCompound(pageIndex);
				int storedIndex = page.contains(PAGE_INDEX_TAG, Tag.TAG_INT) ? page.getInt(PAGE_INDEX_TAG) : pageIndex;
				if (storedIndex >= 0 && storedIndex < GroupIronmanBankRules.MAX_PAGES) {
					unlockedPages = Math.max(unlockedPages, storedIndex + 1);
				}
			}
			unlockedPages = Math.max(STARTING_PAGES, Math.min(GroupIronmanBankRules.MAX_PAGES, unlockedPages));
			// A corrected or absent count marks the record dirty so the repaired value is written
			// back.
			if (unlockedPages != saved.getInt(UNLOCKED_PAGES_TAG)) {
				data.setDirty();
			}
			Bank bank = new Bank(data, groupId, unlockedPages);
			// Ten is the most sharedMemberPages can return, so saved values are clamped to 0..10.
			bank.memberPages = Math.max(0, Math.min(10, saved.getInt(MEMBER_PAGES_TAG)));
			for (int pageIndex = 0; pageIndex < pages.size(); pageIndex++) {
				CompoundTag page = pages.getCompound(pageIndex);
				int storedIndex = page.contains(PAGE_INDEX_TAG, Tag.TAG_INT) ? page.getInt(PAGE_INDEX_TAG) : pageIndex;
				// Pages with out-of-range indexes are skipped and their items are not loaded.
				if (storedIndex >= 0 && storedIndex < GroupIronmanBankRules.MAX_PAGES) {
					NonNullList<ItemStack> items = NonNullList.withSize(GroupIronmanBankRules.PAGE_SIZE, ItemStack.EMPTY);
					ContainerHelper.loadAllItems(page, items, registries);
					bank.loadPage(storedIndex, items);
				}
			}
			data.banks.put(groupId, bank);
		}
		return data;
	}

	public CompoundTag save(CompoundTag root, HolderLookup.Provider registries) {
		ListTag savedBanks = new ListTag();
		// Sorting by group id keeps the saved list in the same order on every save.
		banks.values().stream()
			.sorted(Comparator.comparing(Bank::groupId))
			.forEach(bank -> {
				CompoundTag saved = new CompoundTag();
				saved.putString(GROUP_TAG, bank.groupId().toString());
				saved.putInt(UNLOCKED_PAGES_TAG, bank.unlockedPages());
				saved.putInt(MEMBER_PAGES_TAG, bank.memberPages);
				ListTag pages = new ListTag();
				// Only unlocked pages are written, and each carries its index so load can rebuild
				// the count.
				for (int pageIndex = 0; pageIndex < bank.unlockedPages(); pageIndex++) {
					pages.add(savePage(bank.getItems(), pageIndex, registries));
				}
				saved.put(PAGES_TAG, pages);
				savedBanks.add(saved);
			});
		root.put(BANKS_TAG, savedBanks);
		return root;
	}

	/**
	 * Copies one page's 54 slots out of the flat slot list; page 2 covers slots 108 to 161.
	 */
	private static CompoundTag savePage(NonNullList<ItemStack> allItems, int pageIndex, HolderLookup.Provider registries) {
		NonNullList<ItemStack> pageItems = NonNullList.withSize(GroupIronmanBankRules.PAGE_SIZE, ItemStack.EMPTY);
		int offset = pageIndex * GroupIronmanBankRules.PAGE_SIZE;
		for (int slot = 0; slot < GroupIronmanBankRules.PAGE_SIZE; slot++) {
			pageItems.set(slot, allItems.get(offset + slot));
		}
		CompoundTag page = new CompoundTag();
		page.putInt(PAGE_INDEX_TAG, pageIndex);
		ContainerHelper.saveAllItems(page, pageItems, true, registries);
		return page;
	}

	private static UUID parseUuid(String value) {
		try {
			return UUID.fromString(value);
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}

	public static final class Bank extends BankContainer implements PagedBankContainer {
		private final GroupBankStorage savedData;
		private final UUID groupId;
		private int unlockedPages;
		/**
		 * Pages already granted for member count, so repeated opens do not grant them twice.
		 */
		private int memberPages;

		private Bank(GroupBankStorage savedData, UUID groupId, int unlockedPages) {
			// Allocates 15 × 54 = 810 slots whatever the unlocked count is.
			super(GroupIronmanBankRules.MAX_PAGES * GroupIronmanBankRules.PAGE_SIZE);
			this.savedData = savedData;
			this.groupId = groupId;
			this.unlockedPages = unlockedPages;
		}

		private UUID groupId() {
			return groupId;
		}

		@Override
		public int unlockedPages() {
			return unlockedPages;
		}

		@Override
		public int maxPages() {
			return GroupIronmanBankRules.MAX_PAGES;
		}

		@Override
		public long nextPagePrice() {
			return GroupBankStorage.nextPagePrice(unlockedPages);
		}

		@Override
		public boolean unlockNextPage() {
			// Only raises the count and marks dirty; no price is taken here.
			if (unlockedPages >= maxPages()) {
				return false;
			}
			unlockedPages++;
			savedData.setDirty();
			return true;
		}

		/**
		 * Adds only the gap between the pages earned now and those already granted. For example,
		 * with 5 pages unlocked and none granted, 3 members earn 2 pages, giving 7; a fourth
		 * member later earns 3 and adds 1, giving 8. A shrinking group removes nothing. When the
		 * 15-page cap cuts the increase, memberPages still records the full earned count.
		 */
		private void grantMemberPages(int memberCount) {
			int earnedPages = GroupIronmanBankRules.sharedMemberPages(memberCount);
			if (earnedPages <= memberPages) {
				return;
			}
			unlockedPages = Math.min(maxPages(), unlockedPages + earnedPages - memberPages);
			memberPages = earnedPages;
			savedData.setDirty();
		}

		private void loadPage(int pageIndex, NonNullList<ItemStack> pageItems) {
			// The page passes through consolidatePage before it is copied into its slot range.
			BankContainer.consolidatePage(pageItems);

			int offset = pageIndex * GroupIronmanBankRules.PAGE_SIZE;
			for (int slot = 0; slot < GroupIronmanBankRules.PAGE_SIZE; slot++) {
				getItems().set(offset + slot, pageItems.get(slot));
			}
		}

		@Override
		public void setChanged() {
			super.setChanged();
			savedData.setDirty();
		}
	}
}
