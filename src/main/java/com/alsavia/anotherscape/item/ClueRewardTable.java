/*
 * Maps each clue tier to a weighted table of normal rewards and picks one by walking cumulative
 * weights against a roll the caller supplies in the range 0 to 999. The static initializer builds
 * every tier's table through table(), which keeps the order the entries are written in. It then
 * checks that each tier's weights add up to exactly NORMAL_ROLL_BOUND, so the walk in normalReward
 * always reaches an entry before running out. Separate switches give the 1-in-N odds for prestige
 * rewards and for master clues, with no weights involved.
 */
package com.alsavia.anotherscape.item;

import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ClueRewardTable {
  /**
   * Exclusive upper bound for normal rolls, and also the exact total that every tier's weights
   * must reach.
   */
  public static final int NORMAL_ROLL_BOUND = 1000;

  /**
   * The inner maps are unmodifiable LinkedHashMaps, so iteration follows the written order, and
   * that order decides which roll values land on which reward.
   */
  private static final Map<ClueTier, Map<Reward, Integer>> WEIGHTS = new EnumMap<>(ClueTier.class);

  static {
    // Cumulative bands for beginner: rolls 0-179 give TIER_UNIQUE, 180-449 GOLD_INGOT, 450-799
    // EMERALD, 800-899 DEATH_RUNE, 900-974 FIRELIGHTER and 975-999 DIAMOND.
    WEIGHTS.put(ClueTier.BEGINNER, table(
        Reward.TIER_UNIQUE, 180,
        Reward.GOLD_INGOT, 270,
        Reward.EMERALD, 350,
        Reward.DEATH_RUNE, 100,
        Reward.FIRELIGHTER, 75,
        Reward.DIAMOND, 25));
    WEIGHTS.put(ClueTier.EASY, table(
        Reward.TIER_UNIQUE, 140,
        Reward.GOLD_INGOT, 160,
        Reward.EMERALD, 260,
        Reward.DEATH_RUNE, 140,
        Reward.FIRELIGHTER, 100,
        Reward.PURPLE_SWEETS, 80,
        Reward.DIAMOND, 30,
        Reward.CLUE_ARMOR, 90));
    // Entry order differs between tiers; here RANGER_BOOTS sits second, so it covers only rolls
    // 120-122.
    WEIGHTS.put(ClueTier.MEDIUM, table(
        Reward.TIER_UNIQUE, 120,
        Reward.RANGER_BOOTS, 3,
        Reward.GOLD_INGOT, 97,
        Reward.EMERALD, 220,
        Reward.DEATH_RUNE, 160,
        Reward.BLOOD_RUNE, 80,
        Reward.FIRELIGHTER, 100,
        Reward.PURPLE_SWEETS, 100,
        Reward.DIAMOND, 50,
        Reward.CLUE_ARMOR, 55,
        Reward.HIGH_ALCH_TREASURE, 15));
    // The hard weights reach 998 before the last two entries, so ORNAMENT_KIT is only roll 998 and
    // RANGER_BOOTS only roll 999.
    WEIGHTS.put(ClueTier.HARD, table(
        Reward.TIER_UNIQUE, 100,
        Reward.GOLD_INGOT, 33,
        Reward.EMERALD, 160,
        Reward.DEATH_RUNE, 150,
        Reward.BLOOD_RUNE, 120,
        Reward.FIRELIGHTER, 90,
        Reward.PURPLE_SWEETS, 90,
        Reward.DIAMOND, 50,
        Reward.CLUE_ARMOR, 80,
        Reward.HERALDIC_RUNE_ARMOR, 40,
        Reward.HIGH_ALCH_TREASURE, 55,
        Reward.ENCHANTED_GOLDEN_APPLE, 10,
        Reward.TOTEM_OF_UNDYING, 20,
        Reward.ORNAMENT_KIT, 1,
        Reward.RANGER_BOOTS, 1));
    WEIGHTS.put(ClueTier.ELITE, table(
        Reward.TIER_UNIQUE, 90,
        Reward.GOLD_INGOT, 14,
        Reward.EMERALD, 110,
        Reward.DEATH_RUNE, 120,
        Reward.BLOOD_RUNE, 120,
        Reward.FIRELIGHTER, 70,
        Reward.PURPLE_SWEETS, 70,
        Reward.DIAMOND, 60,
        Reward.CLUE_ARMOR, 45,
        Reward.HERALDIC_RUNE_ARMOR, 45,
        Reward.HIGH_ALCH_TREASURE, 190,
        Reward.ENCHANTED_GOLDEN_APPLE, 25,
        Reward.TOTEM_OF_UNDYING, 35,
        Reward.ORNAMENT_KIT, 4,
        Reward.RANGER_BOOTS, 2));
    WEIGHTS.put(ClueTier.MASTER, table(
        Reward.TIER_UNIQUE, 80,
        Reward.GOLD_INGOT, 8,
        Reward.EMERALD, 70,
        Reward.DEATH_RUNE, 90,
        Reward.BLOOD_RUNE, 110,
        Reward.FIRELIGHTER, 50,
        Reward.PURPLE_SWEETS, 60,
        Reward.DIAMOND, 70,
        Reward.CLUE_ARMOR, 20,
        Reward.HERALDIC_RUNE_ARMOR, 40,
        Reward.HIGH_ALCH_TREASURE, 300,
        Reward.ENCHANTED_GOLDEN_APPLE, 40,
        Reward.TOTEM_OF_UNDYING, 50,
        Reward.ORNAMENT_KIT, 8,
        Reward.RANGER_BOOTS, 4));

    // A wrong total fails class initialization, so raising one weight means lowering another by
    // the same amount.
    for (ClueTier tier : ClueTier.values()) {
      int total = WEIGHTS.get(tier).values().stream().mapToInt(Integer::intValue).sum();
      if (total != NORMAL_ROLL_BOUND) {
        throw new IllegalStateException(tier + " clue weights total " + total + ", expected " + NORMAL_ROLL_BOUND);
      }
    }
  }

  private ClueRewardTable() {
  }

  /**
   * Adds weights in table order and returns the first reward whose running total exceeds the roll;
   * for beginner, roll 449 stops at 450 (GOLD_INGOT) and roll 450 moves on to EMERALD.
   */
  public static Reward normalReward(ClueTier tier, int roll) {
    requireRoll(roll, NORMAL_ROLL_BOUND);
    int cursor = 0;
    for (Map.Entry<Reward, Integer> entry : WEIGHTS.get(tier).entrySet()) {
      cursor += entry.getValue();
      if (roll < cursor) {
        return entry.getKey();
      }
    }
    // Can be reached only if a table summed below the bound, which the static check excludes.
    throw new IllegalStateException("Incomplete reward table for " + tier);
  }

  /**
   * Gives 0 for rewards a tier does not list, for example BLOOD_RUNE at BEGINNER.
   */
  public static int weight(ClueTier tier, Reward reward) {
    return WEIGHTS.get(tier).getOrDefault(reward, 0);
  }

  /** Prestige reward odds as 1-in-N; 0 means the tier has none. */
  public static int prestigeOneIn(ClueTier tier) {
    // This switch expression has no default, so a new tier constant stops compilation until the
    // tier is given its odds.
    return switch (tier) {
      case BEGINNER, EASY, MEDIUM -> 0;
      case HARD -> 20000;
      case ELITE -> 5000;
      case MASTER -> 1250;
    };
  }

  /** Master clue odds as 1-in-N; 0 for beginner and master tiers. */
  public static int masterClueOneIn(ClueTier tier) {
    return switch (tier) {
      case BEGINNER, MASTER -> 0;
      case EASY -> 50;
      case MEDIUM -> 30;
      case HARD -> 15;
      case ELITE -> 5;
    };
  }

  /**
   * Takes alternating reward/weight arguments; a wrongly typed argument fails the cast. It rejects
   * an odd count, a weight of zero or below, and a repeated reward, which put reveals by returning
   * the earlier weight.
   */
  private static Map<Reward, Integer> table(Object... entries) {
    if (entries.length % 2 != 0) {
      throw new IllegalArgumentException("Reward tables need reward/weight pairs");
    }
    Map<Reward, Integer> result = new LinkedHashMap<>();
    for (int index = 0; index < entries.length; index += 2) {
      Reward reward = (Reward) entries[index];
      int weight = (Integer) entries[index + 1];
      if (weight <= 0 || result.put(reward, weight) != null) {
        throw new IllegalArgumentException("Invalid weight for " + reward);
      }
    }
    return Collections.unmodifiableMap(result);
  }

  /**
   * The bound is exclusive: with 1000, a roll of 999 passes and a roll of 1000 throws.
   */
  private static void requireRoll(int roll, int bound) {
    if (roll < 0 || roll >= bound) {
      throw new IllegalArgumentException("Roll " + roll + " must be between 0 and " + (bound - 1));
    }
  }

  /**
   * The order of these constants does not affect rolls; only the order of each tier's table does.
   */
  public enum Reward {
    GOLD_INGOT,
    EMERALD,
    DEATH_RUNE,
    BLOOD_RUNE,
    FIRELIGHTER,
    PURPLE_SWEETS,
    DIAMOND,
    CLUE_ARMOR,
    HERALDIC_RUNE_ARMOR,
    HIGH_ALCH_TREASURE,
    ENCHANTED_GOLDEN_APPLE,
    TOTEM_OF_UNDYING,
    ORNAMENT_KIT,
    RANGER_BOOTS,
    TIER_UNIQUE
  }
}
