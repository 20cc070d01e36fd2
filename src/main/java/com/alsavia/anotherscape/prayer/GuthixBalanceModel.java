/*
 * Decides whether a player may buy the Guthix's Balance unlock and what damage bonus it grants:
 * purchaseRequirement reports the first unmet condition, and damageBonus returns zero in PvP. The
 * drain rate and bonus equal those on the GUTHIXS_BALANCE entry in PrayerType.
 */
package com.alsavia.anotherscape.prayer;

/**
 * Data model for the Guthix's Balance account unlock.
 */
public final class GuthixBalanceModel {
    public static final int REQUIRED_PRAYER_LEVEL = 99;
    public static final long PRICE = 6_000_000L;
    public static final int DRAIN_RATE = 50;
    public static final float DAMAGE_BONUS = 0.35F;

    private GuthixBalanceModel() {}

    public static PurchaseRequirement purchaseRequirement(
            int prayerLevel,
            boolean allQuestsCompleted,
            long carriedCoins,
            boolean alreadyPurchased
    ) {
        // Checks run in a fixed order and only the first failing one is reported, so a level-98
        // player with no coins gets PRAYER_LEVEL, not COINS.
        if (alreadyPurchased) return PurchaseRequirement.ALREADY_PURCHASED;
        if (prayerLevel < REQUIRED_PRAYER_LEVEL) return PurchaseRequirement.PRAYER_LEVEL;
        if (!allQuestsCompleted) return PurchaseRequirement.ALL_QUESTS;
        if (carriedCoins < PRICE) return PurchaseRequirement.COINS;
        return PurchaseRequirement.AVAILABLE;
    }

    /**
     * Guthix's Balance only grants its bonus outside PvP.
     */
    public static float damageBonus(boolean active, boolean pvp) {
        return active && !pvp ? DAMAGE_BONUS : 0.0F;
    }

    public enum PurchaseRequirement {
        AVAILABLE,
        ALREADY_PURCHASED,
        PRAYER_LEVEL,
        ALL_QUESTS,
        COINS
    }
}
