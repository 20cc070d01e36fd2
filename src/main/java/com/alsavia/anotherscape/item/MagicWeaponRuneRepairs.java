/*
 * Matches rune stacks and supplied rune sets against a magic weapon's spell rune cost, formats
 * that cost for display, and checks at startup that each registered magic weapon's cost can fit in
 * a crafting grid. Every cost lookup here goes through the spell's runeCosts map, and the accepts,
 * matchesCost and tooltip methods read it through runeCosts, so an empty or non-magic stack gives
 * an empty map and is rejected or renders as an empty string.
 */
package com.alsavia.anotherscape.item;

import com.alsavia.anotherscape.magic.RuneType;

import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class MagicWeaponRuneRepairs {
    public static final int REPAIR_PERCENT = 5;
    /**
     * Upper bound on the total runes a cost may demand, checked by validateProfiles; eight runes
     * plus the weapon fill the nine slots of a 3x3 crafting grid.
     */
    public static final int MAX_CRAFTING_RUNES = 8;

    private MagicWeaponRuneRepairs() {
    }

    /**
     * True only when the candidate is a recognized rune whose type appears in the weapon's cost; a
     * null from RuneType.fromStack short-circuits before the map lookup.
     */
    public static boolean accepts(ItemStack weapon, ItemStack repairCandidate) {
        RuneType rune = RuneType.fromStack(repairCandidate);
        return rune != null && runeCosts(weapon).containsKey(rune);
    }

    /**
     * Empty stacks and items that are not MagicWeaponItem get an empty immutable map rather than
     * null, so callers can look up or iterate without checks.
     */
    public static Map<RuneType, Integer> runeCosts(ItemStack weapon) {
        if (!weapon.isEmpty() && weapon.getItem() instanceof MagicWeaponItem magicWeapon) {
            return magicWeapon.spell().runeCosts();
        }
        return Map.of();
    }

    /**
     * Uses exact map equality, so every rune type and count must match: supplying 3 of a rune
     * against a cost of 2 fails, as does any extra type, and an empty cost never matches even an
     * empty supply.
     */
    public static boolean matchesCost(ItemStack weapon, Map<RuneType, Integer> supplied) {
        Map<RuneType, Integer> required = runeCosts(weapon);
        return !required.isEmpty() && required.equals(supplied);
    }

    public static String tooltip(ItemStack weapon) {
        StringBuilder values = new StringBuilder();
        // Entries appear in the cost map's own iteration order, joined with ", ", each as the
        // amount followed by the title-cased rune id.
        for (Map.Entry<RuneType, Integer> entry : runeCosts(weapon).entrySet()) {
            if (!values.isEmpty()) {
                values.append(", ");
            }
            values.append(entry.getValue()).append(' ').append(titleCase(entry.getKey().id()));
        }
        return values.toString();
    }

    /**
     * Walks every item registered at the time of the call, skips the rune-free encounter weapons,
     * and throws on the first weapon whose cost is empty, has an amount of zero or less, or totals
     * more than MAX_CRAFTING_RUNES; returns how many weapons were checked.
     */
    public static int validateProfiles() {
        int checked = 0;
        for (Item item : BuiltInRegistries.ITEM) {
            if (item instanceof MagicWeaponItem magicWeapon) {
                Map<RuneType, Integer> costs = magicWeapon.spell().runeCosts();
                if (isRuneFreeEncounterWeapon(magicWeapon.spell())) {
                    continue;
                }
                checked++;
                int total = costs.values().stream().mapToInt(Integer::intValue).sum();
                if (costs.isEmpty() || costs.values().stream().anyMatch(amount -> amount <= 0)) {
                    throw new IllegalStateException("Magic weapon has an invalid rune cost: "
                            + BuiltInRegistries.ITEM.getKey(item));
                }
                if (total > MAX_CRAFTING_RUNES) {
                    throw new IllegalStateException("Magic weapon rune cost does not fit in a crafting table: "
                            + BuiltInRegistries.ITEM.getKey(item) + " needs " + total + " runes");
                }
            }
        }
        return checked;
    }

    static boolean isRuneFreeEncounterWeapon(MagicSpell spell) {
        // These encounter weapons cast without a rune cost.
        return spell == MagicSpell.DAWNBRINGER || spell == MagicSpell.SHADOWFLAME_QUADRANT;
    }

    /**
     * Splits on underscores and upper-cases the first letter of each part, so "soul_rune" becomes
     * "Soul Rune"; each part is expected to be non-empty for charAt(0).
     */
    private static String titleCase(String id) {
        StringBuilder value = new StringBuilder();
        for (String part : id.split("_")) {
            if (!value.isEmpty()) {
                value.append(' ');
            }
            value.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return value.toString();
    }
}
