/*
 * Keeps carried and banked coin balances in a compound tag under PLAYER_TAG in the player's
 * persistent data. Every read goes through root, which returns an empty tag when none exists.
 * Every write goes through set, which clamps to zero, stores the tag back and runs the
 * coin-balance advancement check for server players. Additions saturate at Long.MAX_VALUE, spends
 * refuse rather than go negative, and transfers are capped by the source balance.
 */
package com.alsavia.anotherscape.economy;

import com.alsavia.anotherscape.advancement.AnotherScapeAdvancements;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Carried and banked coin balances, stored in the player's persistent data.
 */
public final class CoinPouchData {
	public static final String PLAYER_TAG = "AnotherscapeCoinPouch";

	private static final String CARRIED_TAG = "Carried";
	private static final String BANKED_TAG = "Banked";

	private CoinPouchData() {
	}

	public static long carried(Player player) {
		// Clamps to zero so a negative stored value never reads as debt.
		return Math.max(0L, root(player).getLong(CARRIED_TAG));
	}

	public static long banked(Player player) {
		return Math.max(0L, root(player).getLong(BANKED_TAG));
	}

	/**
	 * Zero or negative amounts change nothing and just return the current balance.
	 */
	public static long addCarried(Player player, long amount) {
		if (amount <= 0L) {
			return carried(player);
		}
		long updated = safeAdd(carried(player), amount);
		set(player, CARRIED_TAG, updated);
		return updated;
	}

	public static long addCoins(Player player, long amount) {
		return addCarried(player, amount);
	}

	/**
	 * An amount of zero succeeds and still rewrites the balance, which re-runs the advancement
	 * check.
	 */
	public static boolean spendCarried(Player player, long amount) {
		if (amount < 0L || carried(player) < amount) {
			return false;
		}
		set(player, CARRIED_TAG, carried(player) - amount);
		return true;
	}

	public static boolean spendBanked(Player player, long amount) {
		if (amount < 0L || banked(player) < amount) {
			return false;
		}
		set(player, BANKED_TAG, banked(player) - amount);
		return true;
	}

	public static long depositAll(Player player) {
		return deposit(player, carried(player));
	}

	public static long withdrawAll(Player player) {
		return withdraw(player, banked(player));
	}

	public static long deposit(Player player, long requestedAmount) {
		// Caps the request to what is carried, and treats negatives as zero: carrying 100 and
		// requesting 250 moves 100, while requesting -5 moves nothing and returns 0.
		long amount = Math.min(carried(player), Math.max(0L, requestedAmount));
		if (amount > 0L) {
			set(player, BANKED_TAG, safeAdd(banked(player), amount));
			set(player, CARRIED_TAG, carried(player) - amount);
		}
		return amount;
	}

	public static long withdraw(Player player, long requestedAmount) {
		long amount = Math.min(banked(player), Math.max(0L, requestedAmount));
		if (amount > 0L) {
			set(player, CARRIED_TAG, safeAdd(carried(player), amount));
			set(player, BANKED_TAG, banked(player) - amount);
		}
		return amount;
	}

	public static void loseCarried(Player player) {
		set(player, CARRIED_TAG, 0L);
	}

	/**
	 * On death the clone keeps the banked balance but starts with zero carried coins; the tag is
	 * copied so the two players do not share one compound.
	 */
	public static void copyAfterDeath(Player original, Player clone) {
		CompoundTag root = root(original).copy();
		root.putLong(CARRIED_TAG, 0L);
		clone.getPersistentData().put(PLAYER_TAG, root);
	}

	public static void copyWithoutDeath(Player original, Player clone) {
		clone.getPersistentData().put(PLAYER_TAG, root(original).copy());
	}

	private static void set(Player player, String key, long value) {
		CompoundTag root = root(player);
		root.putLong(key, Math.max(0L, value));
		// Writing the tag back is required because root hands out a fresh, unattached tag when the
		// player has no pouch yet.
		player.getPersistentData().put(PLAYER_TAG, root);
		if (player instanceof ServerPlayer serverPlayer) {
			AnotherScapeAdvancements.checkCoinBalance(serverPlayer);
		}
	}

	private static CompoundTag root(Player player) {
		CompoundTag data = player.getPersistentData();
		return data.contains(PLAYER_TAG) ? data.getCompound(PLAYER_TAG) : new CompoundTag();
	}

	/**
	 * Expects a non-negative addition: with current at Long.MAX_VALUE - 5 and an addition of 10,
	 * the first test is true and the result saturates at Long.MAX_VALUE.
	 */
	private static long safeAdd(long current, long addition) {
		if (Long.MAX_VALUE - current < addition) {
			return Long.MAX_VALUE;
		}
		return current + addition;
	}
}
