/*
 * Page-unlock contract for paged banks: open count, cap, next price, unlock.
 */
package com.alsavia.anotherscape.economy;

interface PagedBankContainer {
	int unlockedPages();

	int maxPages();

	long nextPagePrice();

	boolean unlockNextPage();
}
