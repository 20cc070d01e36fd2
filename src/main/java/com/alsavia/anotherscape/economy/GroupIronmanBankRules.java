/*
 * Fixed page size, page caps and unlock prices for private and shared banks; a shared price is the
 * private price doubled.
 */
package com.alsavia.anotherscape.economy;

public final class GroupIronmanBankRules {
	public static final int PAGE_SIZE = 54;
	public static final int PRIVATE_STARTING_PAGES = 4;
	public static final int SHARED_STARTING_PAGES = 5;
	public static final int MAX_PAGES = 15;
	public static final int SHARED_PRICE_MULTIPLIER = 2;

	private static final long[] PRIVATE_PAGE_PRICES = new long[] {
		10_000,
		25_000,
		50_000,
		100_000,
		250_000,
		500_000,
		1_000_000,
		2_000_000,
		5_000_000,
		10_000_000,
		25_000_000,
		50_000_000,
		100_000_000,
		250_000_000
	};

	private GroupIronmanBankRules() {
	}

	public static int sharedMemberPages(int memberCount) {
		// Each member after the first earns one page, up to 10: 3 members give 2, while 0 or 1
		// give 0.
		return Math.max(1, Math.min(11, memberCount)) - 1;
	}

	public static long privatePagePrice(int unlockedPages) {
		// The count is clamped to 4..15. At 15 the price is 0; otherwise it is the table entry at
		// count − 1, so 5 unlocked pages cost 250,000 (500,000 shared).
		int clamped = Math.max(PRIVATE_STARTING_PAGES, Math.min(MAX_PAGES, unlockedPages));
		if (clamped >= MAX_PAGES) {
			return 0;
		}
		return PRIVATE_PAGE_PRICES[clamped - 1];
	}

	public static long sharedPagePrice(int unlockedPages) {
		long privatePrice = privatePagePrice(unlockedPages);
		if (privatePrice <= 0) {
			return 0;
		}
		return Math.multiplyExact(privatePrice, SHARED_PRICE_MULTIPLIER);
	}
}
