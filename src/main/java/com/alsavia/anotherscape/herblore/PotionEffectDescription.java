/*
 * Turns a potion effect id, tier and optional base level into tooltip lines. describe handles the
 * five skill-boost ids through skillDescription. With a positive base level, skillDescription runs
 * the same PotionStatBoostModel curve as the runtime effect and turns the levels gained into
 * percentage bonuses; otherwise it gives generic wording. The prayer line uses the model's restore
 * amount at full proximity. Every numeric line passes through number, which keeps at most two
 * decimals.
 */
package com.alsavia.anotherscape.herblore;

import java.util.List;
import java.util.Locale;

/**
 * Player-facing effect descriptions for potion effects.
 */
public final class PotionEffectDescription {

    private PotionEffectDescription() {
    }

    /** Returns the OSRS skill id for a skill potion effect, or an empty string. */
    public static String skillId(String effectId) {
        // A null id maps to "" because switching on a null String throws. Ids outside the six
        // skill-related ones, including cleanse_poison and the vanilla ones, also give "".
        return switch (effectId != null ? effectId : "") {
            case "anotherscape:attack_power" -> "attack";
            case "anotherscape:strength_power" -> "strength";
            case "anotherscape:defence_power" -> "defence";
            case "anotherscape:ranged_power" -> "ranged";
            case "anotherscape:agility_power" -> "agility";
            case "anotherscape:prayer_restore" -> "prayer";
            default -> "";
        };
    }

    /**
     * @param effectId resolved effect id
     * @param amplifier vanilla amplifier (0 = I)
     * @param basePlayerLevel player's base level; {@code <= 0} for a base-potion preview
     */
    public static List<String> describe(String effectId, int amplifier, int basePlayerLevel) {
        if (effectId == null) {
            return List.of();
        }
        // Negative amplifiers are treated as tier 0.
        int tier = Math.max(0, amplifier);
        return switch (effectId) {
            // skillId returns a non-empty id for each of these five, so skillDescription's
            // charAt(0) always has a character to read.
            case "anotherscape:attack_power",
                 "anotherscape:strength_power",
                 "anotherscape:defence_power",
                 "anotherscape:ranged_power",
                 "anotherscape:agility_power" ->
                    skillDescription(skillId(effectId), tier, basePlayerLevel);
            // Example: base Prayer 40 at tier 0 gives 7 + 0 + 40/4 = 17, so "Restores up to 17
            // Prayer points instantly".
            case "anotherscape:prayer_restore" -> basePlayerLevel > 0
                    ? List.of("Restores up to "
                            + PotionStatBoostModel.prayerRestoreAmount(basePlayerLevel, tier, 1.0)
                            + " Prayer points instantly")
                    : List.of("Instantly restores Prayer points");
            case "anotherscape:cleanse_poison" -> List.of("Removes poison immediately");
            // Each tier adds 20%: tier 0 shows +20%, tier 1 shows +40%.
            case "minecraft:speed" -> List.of("+" + number(20.0 * (tier + 1.0)) + "% move speed");
            // The interval is 50 ticks halved per tier, floored at 1 tick, then divided by 20
            // ticks per second: tier 0 gives 2.5s, tier 1 gives 25 ticks (1.25s), tier 2 gives 12
            // ticks (0.6s).
            case "minecraft:regeneration" -> List.of(
                    "Heals 1 health every " + number((Math.max(1, 50 >> tier) / 20.0)) + "s");
            case "minecraft:fire_resistance" -> List.of("Immune to fire and lava damage");
            default -> List.of();
        };
    }

    private static List<String> skillDescription(String skillId, int amplifier, int basePlayerLevel) {
        // Capitalises only the first letter, so "ranged" becomes "Ranged".
        String label = Character.toUpperCase(skillId.charAt(0)) + skillId.substring(1);
        // The preview path for a base level of 0 or less; the default branch throws for any skill
        // outside the five boostable ones.
        if (basePlayerLevel <= 0) {
            String effect = switch (skillId) {
                case "attack", "strength" -> "Increases melee damage (less in PvP)";
                case "defence" -> "Reduces incoming damage (less in PvP)";
                case "ranged" -> "Increases ranged damage (less in PvP)";
                case "agility" -> "Increases base move speed";
                default -> throw new IllegalArgumentException("Unknown potion skill: " + skillId);
            };
            return List.of("Raises " + label, effect);
        }

        // Attack, Strength and Defence share STANDARD_COMBAT.
        PotionStatBoostModel.Formula formula = switch (skillId) {
            case "ranged" -> PotionStatBoostModel.Formula.RANGED;
            case "agility" -> PotionStatBoostModel.Formula.AGILITY;
            default -> PotionStatBoostModel.Formula.STANDARD_COMBAT;
        };
        int boostedLevel = PotionStatBoostModel.boostedLevel(basePlayerLevel, formula, amplifier);
        // Example: base Attack 70 at tier 0 gets 3 flat plus 70*10/100 = 7, so it is boosted to 80
        // and the line reads "+10 Attack".
        int levels = boostedLevel - basePlayerLevel;
        String levelsLine = "+" + levels + " " + label;

        if (skillId.equals("agility")) {
            String speed = "+" + percent(levels, 1.0) + "% base move speed";
            // Jump height is added only when the boost crosses the 87 or 99 threshold: base 85
            // boosted to 88 gains 1.0 block, while base 50 boosted to 53 gains nothing and the
            // line is dropped.
            double extraJump = jumpHeightBonus(boostedLevel) - jumpHeightBonus(basePlayerLevel);
            return extraJump > 0.0
                    ? List.of(levelsLine, speed, "+" + number(extraJump) + " block jump height")
                    : List.of(levelsLine, speed);
        }

        // Each value is the bonus fraction reached at 98 levels gained; percent scales it linearly
        // by the levels actually gained.
        double subLevelPercent = switch (skillId) {
            case "ranged" -> 0.20;
            case "defence" -> 0.12;
            default -> 0.10;
        };
        double pvpPercent = switch (skillId) {
            case "ranged" -> 0.12;
            case "defence" -> 0.08;
            default -> 0.06;
        };
        String benefit = switch (skillId) {
            case "defence" -> "damage reduction";
            case "ranged" -> "ranged damage";
            default -> "melee damage";
        };
        // Example: +10 Attack gives 0.10*10/98*100 = 1.02% melee damage, and 0.06*10/98*100 =
        // 0.61% in PvP.
        return List.of(
                levelsLine,
                "+" + percent(levels, subLevelPercent) + "% " + benefit
                        + " (PvP +" + percent(levels, pvpPercent) + "%)");
    }

    private static double jumpHeightBonus(int level) {
        return level >= 99 ? 1.5 : level >= 87 ? 1.0 : 0.0;
    }

    private static String percent(int levels, double scaleAtNinetyEight) {
        return number(scaleAtNinetyEight * levels / 98.0 * 100.0);
    }

    private static String number(double value) {
        // Locale.ROOT keeps '.' as the decimal separator so the regex can strip trailing zeros and
        // a bare dot: "20.00" becomes "20" and "2.50" becomes "2.5".
        return String.format(Locale.ROOT, "%.2f", value).replaceAll("\\.?0+$", "");
    }
}
