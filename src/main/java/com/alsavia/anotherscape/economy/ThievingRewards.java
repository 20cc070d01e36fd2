/*
 * Doubles Thieving rewards with arithmetic that saturates instead of overflowing, and limits
 * pickpocket attempts with a cooldown and a stun after being caught. The cooldown and stun are
 * kept as overworld game-time timestamps in the player's persistent NBT. beginAttempt is the gate
 * checked before an attempt, and caught sets the stun end that beginAttempt reads. awardCoins adds
 * coins and keeps a running Thieving total, and creditLegacyProgress turns stored Thieving XP into
 * banked coins once, guarded by a flag.
 */
package com.alsavia.anotherscape.economy;

import com.alsavia.anotherscape.advancement.AnotherScapeAdvancements;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Shared, finite Thieving reward maths. */
public final class ThievingRewards {
    public static final int MULTIPLIER = 2;
    public static final int ATTEMPT_TICKS = 16;
    public static final int CAUGHT_TICKS = 40;
    private static final String CAUGHT_UNTIL = "AnotherscapeThievingCaughtUntil";
    private static final String LAST_ATTEMPT = "AnotherscapeThievingLastAttempt";

    private ThievingRewards() {}

    public static long increased(long amount) {
        // Zero or negative amounts give 0, and anything above Long.MAX_VALUE / 2 saturates at
        // Long.MAX_VALUE, for example 50 → 100.
        return amount <= 0L ? 0L : amount > Long.MAX_VALUE / MULTIPLIER ? Long.MAX_VALUE
                : amount * MULTIPLIER;
    }

    public static int increased(int amount) {
        // Widens to long so doubling cannot overflow, then clamps back, so Integer.MAX_VALUE stays
        // Integer.MAX_VALUE.
        return (int) Math.min(Integer.MAX_VALUE, increased((long) amount));
    }

    /** Pickpocket experience, at least 8 before the Thieving multiplier is applied. */
    public static long pickpocketExperience(int minimumCoins, int maximumCoins, int tier) {
        // Added as longs so two large ints cannot overflow, for example min 30 and max 60 at tier
        // 1 give 90 / 3 = 30, doubled to 60, while min 3 and max 9 at tier 2 reach the floor of 8,
        // doubled to 16.
        long coins = (long) minimumCoins + (long) maximumCoins;
        return increased(Math.max(8L, coins * tier / 3L));
    }

    public static boolean beginAttempt(ServerPlayer player) {
        if (player.isCreative() || player.isSpectator() || !player.isAlive()) return false;
        // Overworld time gives one clock whatever dimension the player is in.
        long now = player.server.overworld().getGameTime();
        CompoundTag data = player.getPersistentData();
        // A missing key reads as 0, so a player never caught is not stunned.
        if (data.getLong(CAUGHT_UNTIL) > now) {
            player.displayClientMessage(Component.literal("You are still stunned from being caught.")
                    .withStyle(ChatFormatting.GRAY), true);
            return false;
        }
        // The first attempt ever is allowed, and one within 16 ticks of the last is refused
        // without a message, for example last at 100 and now at 110 is refused, while 116 is
        // allowed.
        if (data.contains(LAST_ATTEMPT) && now - data.getLong(LAST_ATTEMPT) < ATTEMPT_TICKS)
            return false;
        // Refused attempts return early, so they do not push the cooldown window forward.
        data.putLong(LAST_ATTEMPT, now);
        return true;
    }

    public static void caught(ServerPlayer player) {
        player.getPersistentData().putLong(CAUGHT_UNTIL,
                player.server.overworld().getGameTime() + CAUGHT_TICKS);
    }

    public static void awardCoins(ServerPlayer player, long amount) {
        CoinPouchData.addCoins(player, amount);
        CompoundTag pouch = player.getPersistentData().getCompound("AnotherscapeCoinPouch");
        // A negative stored total counts as 0, and the addition below saturates at Long.MAX_VALUE.
        long previous = Math.max(0L, pouch.getLong("ThievingCoinsEarned"));
        long next = Long.MAX_VALUE - previous < amount ? Long.MAX_VALUE : previous + amount;
        pouch.putLong("ThievingCoinsEarned", next);
    }

    /** Credits previous local Thieving XP once as banked coins, after the double-rate change. */
    public static long creditLegacyProgress(CompoundTag persistentData) {
        CompoundTag pouch = persistentData.getCompound("AnotherscapeCoinPouch");
        // Once the flag is set, later calls credit nothing.
        if (pouch.getBoolean("ThievingRebalanceV1")) return 0L;
        long xp = Math.max(0L, persistentData.getCompound("AnotherscapeSkillProgress")
                .getCompound("Experience").getLong("thieving"));
        // Players with a stored OSRS account get no credit, yet are still flagged as done.
        if (!persistentData.getCompound("AnotherscapeOsrsAccount").isEmpty()) xp = 0L;
        long banked = Math.max(0L, pouch.getLong("Banked"));
        // Clamped so that banked + credit cannot pass Long.MAX_VALUE, for example 500 XP with 0
        // banked credits 1,000.
        long credit = Math.min(Long.MAX_VALUE - banked, increased(xp));
        pouch.putLong("Banked", banked + credit);
        pouch.putBoolean("ThievingRebalanceV1", true);
        pouch.putLong("ThievingRebalanceV1Xp", xp);
        pouch.putLong("ThievingRebalanceV1Credit", credit);
        // Writes the pouch back so the result is stored even when the compound did not exist
        // before.
        persistentData.put("AnotherscapeCoinPouch", pouch);
        return credit;
    }

    public static void creditLegacyProgress(ServerPlayer player) {
        long credit = creditLegacyProgress(player.getPersistentData());
        // The advancement check and the message run only when coins were actually credited.
        if (credit > 0L) {
            AnotherScapeAdvancements.checkCoinBalance(player);
            player.sendSystemMessage(Component.literal("Thieving reward update: +" + credit
                    + " banked GP for your previous local Thieving XP (one-time credit).")
                    .withStyle(ChatFormatting.GOLD));
        }
    }
}
