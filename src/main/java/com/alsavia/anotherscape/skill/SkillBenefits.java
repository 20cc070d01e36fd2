/*
 * Builds the player-facing text that describes each skill's benefits at a given level, and lists
 * the levels treated as milestones for each skill. Most numeric benefits come from scaledBonus, a
 * linear ramp from zero at level 1 to a stated maximum at level 99. percent and number then format
 * that value for display. Woodcutting and mining instead take their figures from
 * GatheringToolRules through gatheringBenefits. A few skills use fixed level thresholds chosen
 * with nested ternaries.
 */
package com.alsavia.anotherscape.skill;

import com.alsavia.anotherscape.combat.CombatRollModel;

import java.util.List;
import java.util.Locale;

public final class SkillBenefits {
    private SkillBenefits() {}

    /**
     * Linear over 98 steps: level 1 gives 0, level 50 gives maximum * 49 / 98 = half, and level 99
     * gives the full maximum. Levels below 1 clamp to 0. Levels above 99 are not capped, so level
     * 120 gives maximum * 119 / 98.
     */
    public static double scaledBonus(int level, double maximum) {
        return maximum * Math.max(0, level - 1.0) / 98.0;
    }

    /**
     * Any skill not named here falls back to 25, 50, 75 and 99.
     */
    public static List<Integer> milestones(String skill) {
        return switch (skill) {
            case "firemaking", "fletching" -> List.of(1);
            case "herblore" -> List.of(41, 50, 75, 99);
            default -> List.of(25, 50, 75, 99);
        };
    }

    /**
     * An unknown skill id returns an empty string.
     */
    public static String describe(String skill, int level) {
        return switch (skill) {
            // At level 50, percent(50, 0.10) works out as 0.10 * 49 / 98 * 100, which is "5%", and
            // the PvP figure at 0.06 gives "3%".
            case "attack", "strength" -> "Adds " + percent(level, 0.10) + " melee damage (" + percent(level, 0.06)
                    + " in PvP) from this skill. Attack and Strength contributions add together.";
            case "defence" -> "Reduces incoming damage by " + percent(level, 0.12) + " (" + percent(level, 0.08)
                    + " in PvP).";
            // The bonus is halved for display in hearts, since a Minecraft heart is two health
            // points.
            case "hitpoints" -> "Adds " + number(CombatRollModel.hitpointsSkillBonus(level) / 2.0) + " maximum hearts.";
            case "ranged" -> "Adds " + percent(level, 0.20) + " projectile damage (" + percent(level, 0.12)
                    + " in PvP).";
            case "magic" -> "Adds " + percent(level, 0.20) + " magic-projectile damage (" + percent(level, 0.12)
                    + " in PvP). Spells and teleports unlock at their listed levels.";
            case "prayer" -> "Increases Minecraft experience-orb value by " + percent(level, 0.25)
                    + ", rounded down per award. Prayer buffs unlock at their listed levels.";
            case "cooking" -> "A " + percent(level, 0.20) + " chance of one extra serving when collecting furnace or smoker food, or when an owned campfire or range finishes cooking. Foods unlock at their listed Cooking levels.";
            case "woodcutting" -> gatheringBenefits("woodcutting", level);
            case "fletching" -> "Ammunition and bows grant Fletching XP. OSRS equipment assembly also follows its listed production unlocks. Fletching currently has no passive crafting boost or recipe level gates; base level 99 unlocks its skill cape.";
            case "fishing" -> "Rod catches have a " + percent(level, 0.25) + " chance of an extra catch. Gielinor spots unlock fish at their listed Fishing levels. Spirit flakes double spot catches; the rod bonus does not apply to spot catches.";
            case "firemaking" -> "Light fires, place campfires or load logs into a campfire for AFK training at 75% XP. Firemaking currently has no passive fire boost. OSRS logs unlock as fuels at their listed levels; rosewood equals 50 coal. Base level 99 unlocks its skill cape.";
            case "crafting" -> "A " + percent(level, 0.25) + " chance to return one eligible random recipe ingredient after crafting. OSRS items unlock at their listed Crafting levels.";
            // Integer division makes the cost step down each 25 levels: level 1 costs 5, 25 costs
            // 4, 50 costs 3, and 75 to 99 cost 2. The floor of 1 matters only from level 100,
            // where 5 - 4 = 1; at level 125 the formula gives 0, which is raised to 1.
            case "smithing" -> "A " + percent(level, 0.15) + " chance of one extra non-food smelting output. OSRS metal equipment and bars unlock at their listed Smithing levels. Supported component repairs cost "
                    + Math.max(1, 5 - level / 25) + " Minecraft XP levels per repair.";
            case "mining" -> gatheringBenefits("mining", level);
            // Below 41 there is no chance at all. From 41 the chance rises linearly from 0.5% to
            // 15% at level 99. Level 70 gives 0.005 + 29 / 58 * 0.145 = 0.0775, shown as "7.75%".
            case "herblore" -> level < 41
                    ? "Potions unlock at their listed levels. Fresh-bottle empowerment starts at Herblore 41."
                    : "Freshly brewed eligible potions have a "
                        + number((0.005 + (level - 41.0) / 58.0 * 0.145) * 100.0) + "% chance to gain one extra effect tier. Only newly brewed bottles qualify.";
            // A maximum of 1.0 means level 99 reads "100%". The jump thresholds are tested from
            // highest to lowest, so level 99 gets the 1.5-block text and not the 1-block text.
            case "agility" -> "Adds " + percent(level, 1.0) + " land movement speed. "
                    + (level >= 99 ? "Base jumps gain 1.5 blocks of height."
                    : level >= 87 ? "Base jumps gain 1 block of height."
                    : "Higher jumps unlock at 87 (+1 block) and 99 (+1.5 blocks).");
            // This figure is not multiplied by 100, so it is already in percentage points: level
            // 99 gives "50" and level 50 gives "25".
            case "thieving" -> "Adds " + number(scaledBonus(level, 50.0))
                    + " percentage points to pickpocket success, subject to the target's success cap. Increases pickpocket GP and eligible mob coin rewards by "
                    + percent(level, 0.50) + " before reward multipliers and payout caps. Higher targets and market stalls unlock at their listed levels.";
            case "slayer" -> "Adds " + percent(level, 0.20) + " damage against hostile AnotherScape monsters. Assignment bonuses apply separately.";
            // Three tiers are tested from the top down: free replanting from 50, seed-costing
            // replanting from 20 to 49, and an unlock notice below 20.
            case "farming" -> "A " + percent(level, 0.25) + " chance of a bonus mature-crop drop. "
                    + (level >= 50 ? "Automatic replanting is free; sneak to remove the crop."
                    : level >= 20 ? "Automatic replanting uses one harvested seed; sneak to remove the crop."
                    : "Replanting unlocks at 20; free replanting at 50.");
            case "runecrafting" -> "Runes unlock at their listed Runecrafting levels at altars and crafting grids. A " + percent(level, 0.20)
                    + " chance to return one eligible recipe ingredient when crafting runes or essence at a grid.";
            case "hunter" -> "A " + percent(level, 0.25) + " chance of an extra reward from a successful ordinary Hunter catch. Implings use separate level unlocks and do not roll bonus catches.";
            case "construction" -> "A " + percent(level, 0.20) + " chance to refund a placed block in Survival. Furniture, boats and fittings unlock at their listed levels.";
            case "sailing" -> "Adds " + percent(level, 1.0) + " swim speed and increases ordinary boat momentum up to the same percentage. Sailing vessels also use their hull, sail and fitting stats.";
            case "archaeology" -> "A " + percent(level, 0.18) + " chance of treasure when excavating shovel blocks with a shovel. Gold nuggets enter the pool at 40, emeralds at 60, and diamonds at 80.";
            default -> "";
        };
    }

    /**
     * Fills a shared template with values from GatheringToolRules for the given level. Fractional
     * speeds and chances are multiplied by 100 to be shown as percentages. The reach bonus and the
     * number of extra blocks are shown as they are. Below level 50, only the perk's unlock level
     * is given; from 50 on, its chance and block count appear. Any skill other than "mining" gets
     * the axe and log wording.
     */
    private static String gatheringBenefits(String skill, int level) {
        String perk = GatheringToolRules.perkName(skill);
        return "While holding " + (skill.equals("mining") ? "a pickaxe" : "an axe") + " in Survival: +"
                + number(GatheringToolRules.reachBonus(level)) + " block reach, +"
                + number(GatheringToolRules.speedBonus(level) * 100.0) + "% breaking speed, and a "
                + number(GatheringToolRules.durabilitySaveChance(level) * 100.0) + "% chance to save gathering durability. A "
                + number(GatheringToolRules.bonusDropChance(level) * 100.0) + (skill.equals("mining")
                ? "% chance of a bonus Minecraft ore drop. " : "% chance of one extra matching Minecraft log or stem. ")
                + (level < 50 ? perk + " unlocks at level 50. "
                : perk + ": " + number(GatheringToolRules.extraBlockChance(level) * 100.0) + "% chance to harvest up to "
                    + GatheringToolRules.extraBlocks(level) + " connected matching blocks. Sneak to disable. ")
                + "OSRS rocks and ordinary trees retain their level gates; permanent redwoods, quest trees and minigame nodes do not chain.";
    }

    /**
     * Scales the fraction to a percentage before trimming. For example, level 99 with a maximum of
     * 0.25 gives "25%".
     */
    private static String percent(int level, double maximum) {
        return number(scaledBonus(level, maximum) * 100.0) + "%";
    }

    private static String number(double value) {
        // Locale.ROOT keeps '.' as the decimal mark, so the regex, which strips trailing zeros and
        // any point left bare, works in every locale. For example, 5.00 becomes "5", 7.50 becomes
        // "7.5", 100.00 becomes "100", and 7.75 is left unchanged.
        return String.format(Locale.ROOT, "%.2f", value).replaceAll("\\.?0+$", "");
    }
}
