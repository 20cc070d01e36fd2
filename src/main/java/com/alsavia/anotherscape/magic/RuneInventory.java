/*
 * Works out which runes a player would spend to cast a spell and then removes them. The public
 * plan overloads feed the four-argument private plan, which waives every cost in creative mode,
 * treats the runes supplied by the main-hand staff and off-hand tome as free, and counts runes
 * from inventory slots plus portable storage. The package-private plan then matches costs against
 * those counts. The resulting CastCost is meant to go to consume, which deducts its use map from
 * inventory slots first and portable storage second.
 */
package com.alsavia.anotherscape.magic;

import com.alsavia.anotherscape.item.ElementalStaffItem;
import com.alsavia.anotherscape.item.PortableStorageItem;
import com.alsavia.anotherscape.item.RuneTomeItem;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class RuneInventory {
    private RuneInventory() {
    }

    public static CastCost plan(Player player, CombatSpell spell) {
        return plan(player, spell.runeCosts());
    }

    /**
     * Counts reservedCount fewer runes in the given inventory slot; the other overloads pass slot
     * -1, which matches no slot.
     */
    public static CastCost plan(Player player, CombatSpell spell, int reservedInventorySlot, int reservedCount) {
        return plan(player, spell.runeCosts(), reservedInventorySlot, reservedCount);
    }

    public static CastCost plan(Player player, Map<RuneType, Integer> runeCosts) {
        return plan(player, runeCosts, -1, 0);
    }

    private static CastCost plan(Player player, Map<RuneType, Integer> runeCosts, int reservedInventorySlot, int reservedCount) {
        if (player.isCreative()) {
            // Creative players are always castable with an empty use map and empty missing text,
            // so consume has nothing to remove.
            return new CastCost(true, new EnumMap<>(RuneType.class), "");
        }
        EnumSet<RuneType> infiniteRunes = EnumSet.noneOf(RuneType.class);
        // The main-hand staff and off-hand tome can each make one rune type cost nothing; both may
        // name the same type.
        RuneType staffRune = ElementalStaffItem.suppliedRune(player.getMainHandItem());
        if (staffRune != null) {
            infiniteRunes.add(staffRune);
        }
        RuneType offhandRune = RuneTomeItem.suppliedRune(player.getOffhandItem());
        if (offhandRune != null) {
            infiniteRunes.add(offhandRune);
        }
        return plan(runeCosts, inventoryCounts(player, reservedInventorySlot, reservedCount), infiniteRunes);
    }

    /**
     * Pure planning step with no player access, fed cost, available and free-rune maps. It fills
     * needs in three passes: combination runes covering two needed base runes at once, then exact
     * runes, then any single rune that supplies the need. Counts are decremented in working copies
     * so no rune is promised twice.
     */
    static CastCost plan(
            Map<RuneType, Integer> runeCosts,
            Map<RuneType, Integer> availableRunes,
            Set<RuneType> infiniteRunes
    ) {
        EnumMap<RuneType, Integer> needed = new EnumMap<>(RuneType.class);
        needed.putAll(RuneCostModel.withoutInfiniteSources(runeCosts, infiniteRunes));
        EnumMap<RuneType, Integer> available = new EnumMap<>(RuneType.class);
        available.putAll(availableRunes);
        EnumMap<RuneType, Integer> use = new EnumMap<>(RuneType.class);

        // Combination runes are the compact representation. Use them before falling back to raw pairs.
        for (RuneType candidate : RuneType.values()) {
            if (!candidate.isCombination()) {
                continue;
            }
            RuneType first = null;
            RuneType second = null;
            // Collects the first two base runes this combination covers that are still needed; the
            // combination itself is skipped, and a third would be ignored.
            for (RuneType supplied : candidate.suppliedBaseRunes()) {
                if (supplied == candidate || !needed.containsKey(supplied)) {
                    continue;
                }
                if (first == null) {
                    first = supplied;
                } else if (second == null) {
                    second = supplied;
                }
            }
            if (first != null && second != null) {
                // Combination runes that the spell itself asks for are held back. Example: need 3
                // air and 2 water, hold 5 mist and need no mist: min(5 - 0, min(3, 2)) = 2 mist,
                // leaving 1 air and 0 water needed.
                int amount = Math.min(available.getOrDefault(candidate, 0) - needed.getOrDefault(candidate, 0), Math.min(needed.getOrDefault(first, 0), needed.getOrDefault(second, 0)));
                if (amount > 0) {
                    add(use, candidate, amount);
                    add(available, candidate, -amount);
                    add(needed, first, -amount);
                    add(needed, second, -amount);
                }
            }
        }

        // Iterates the original cost keys, so runes zeroed by free sources read as 0 needed here
        // and are skipped.
        for (RuneType required : runeCosts.keySet()) {
            int amount = Math.min(needed.getOrDefault(required, 0), available.getOrDefault(required, 0));
            if (amount > 0) {
                add(use, required, amount);
                add(available, required, -amount);
                add(needed, required, -amount);
            }
        }

        for (RuneType required : runeCosts.keySet()) {
            int remaining = needed.getOrDefault(required, 0);
            if (remaining <= 0) {
                continue;
            }
            // Substitutes are tried in enum order, and each unit counts toward only this one rune,
            // unlike the first pass. Example: 2 fire still needed with 1 smoke and 4 lava held
            // uses 1 smoke, then 1 lava.
            for (RuneType candidate : RuneType.values()) {
                if (candidate == required || !candidate.supplies(required)) {
                    continue;
                }
                int amount = Math.min(remaining, available.getOrDefault(candidate, 0));
                if (amount <= 0) {
                    continue;
                }
                add(use, candidate, amount);
                add(available, candidate, -amount);
                remaining -= amount;
                if (remaining <= 0) {
                    break;
                }
            }
            // Any positive shortfall stored here ends up in the missing text.
            needed.put(required, remaining);
        }

        String missing = missingText(needed);
        // Castable exactly when nothing is still needed, since the text is empty only then.
        return new CastCost(missing.isEmpty(), use, missing);
    }

    /**
     * Expects a plan made for the same player and inventory state. It removes the planned amounts
     * slot by slot, shrinking each matching stack only as far as needed, and passes whatever is
     * left to portable storage.
     */
    public static void consume(Player player, CastCost cost) {
        if (player.isCreative() || !cost.castable()) {
            return;
        }
        EnumMap<RuneType, Integer> remaining = new EnumMap<>(cost.use());
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            RuneType type = RuneType.fromStack(stack);
            int needed = type == null ? 0 : remaining.getOrDefault(type, 0);
            if (needed <= 0) {
                continue;
            }
            int amount = Math.min(needed, stack.getCount());
            stack.shrink(amount);
            remaining.put(type, needed - amount);
        }
        PortableStorageItem.consumeRunes(player, remaining);
    }

    /**
     * Example: a slot of 10 runes reserved by 3 counts as 7; a reservedCount above the stack size
     * counts 0, and a negative one reserves nothing.
     */
    private static EnumMap<RuneType, Integer> inventoryCounts(Player player, int reservedInventorySlot, int reservedCount) {
        EnumMap<RuneType, Integer> counts = new EnumMap<>(RuneType.class);
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            RuneType type = RuneType.fromStack(stack);
            if (type != null) {
                int count = stack.getCount();
                if (slot == reservedInventorySlot) {
                    count = Math.max(0, count - Math.max(0, reservedCount));
                }
                add(counts, type, count);
            }
        }
        // PortableStorageItem adds its own rune counts into the same map after the inventory scan.
        PortableStorageItem.addRuneCounts(player, counts);
        return counts;
    }

    /**
     * Builds text such as "1 air rune, 3 fire runes" from the positive entries in enum order; it
     * is empty when none remain.
     */
    private static String missingText(Map<RuneType, Integer> needed) {
        StringBuilder missing = new StringBuilder();
        for (Map.Entry<RuneType, Integer> entry : needed.entrySet()) {
            if (entry.getValue() <= 0) {
                continue;
            }
            if (!missing.isEmpty()) {
                missing.append(", ");
            }
            missing.append(entry.getValue()).append(' ').append(entry.getKey().id()).append(" rune");
            if (entry.getValue() != 1) {
                missing.append('s');
            }
        }
        return missing.toString();
    }

    /**
     * Clamps at zero, so subtracting more than is held leaves 0 rather than a negative count.
     */
    private static void add(EnumMap<RuneType, Integer> values, RuneType type, int amount) {
        values.put(type, Math.max(0, values.getOrDefault(type, 0) + amount));
    }

    public record CastCost(boolean castable, EnumMap<RuneType, Integer> use, String missing) {
        public CastCost {
            // Copies the map so the record does not share the planner's working map.
            use = new EnumMap<>(use);
        }
    }
}
