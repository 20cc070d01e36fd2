/*
 * Gives NPC kills a bonus rune roll and describes the same odds for display. roll returns nothing
 * half the time. Otherwise it picks a tier by weights 50/30/14/5/1 out of 100, picks one rune of
 * that tier uniformly, and returns a stack of the tier's loot quantity capped at 64.
 * addDisplayDrops turns those odds into a per-rune one-in value.
 */
package com.alsavia.anotherscape.loot;

import com.alsavia.anotherscape.magic.RuneTier;
import com.alsavia.anotherscape.magic.RuneType;

import java.util.Arrays;
import java.util.List;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

final class NpcRuneDrops {
    private static final int BONUS_ONE_IN = 2;
    private static final int TOTAL_WEIGHT = 100;
    private static final List<Pool> POOLS = List.of(
            pool(RuneTier.COMMON, 50),
            pool(RuneTier.UNCOMMON, 30),
            pool(RuneTier.RARE, 14),
            pool(RuneTier.EPIC, 5),
            pool(RuneTier.LEGENDARY, 1)
    );

    private NpcRuneDrops() {}

    static ItemStack roll(RandomSource random) {
        if (random.nextInt(2) != 0) return ItemStack.EMPTY;

        // The loop subtracts weights in list order until the value goes negative, e.g. 85 becomes
        // 35, then 5, then -9, which selects RARE.
        int selection = random.nextInt(100);
        for (Pool pool : POOLS) {
            selection -= pool.weight();
            if (selection < 0) {
                RuneType rune = pool.runes().get(random.nextInt(pool.runes().size()));
                return new ItemStack(rune.item(), pool.count());
            }
        }
        // This is reached only if the pool weights add up to less than 100.
        throw new IllegalStateException("Rune pool weights must total 100");
    }

    static void addDisplayDrops(List<OsrsNpcDrops.DisplayDrop> drops) {
        for (Pool pool : POOLS) {
            // Each rune's chance is 1/2 × weight/100 ÷ runes in the tier, so one-in = 200 × size /
            // weight, e.g. a tier with 4 runes and weight 50 gives 200 × 4 / 50 = 16.
            int oneIn = (int) Math.round(200.0D * pool.runes().size() / pool.weight());
            for (RuneType rune : pool.runes()) {
                drops.add(new OsrsNpcDrops.DisplayDrop(
                        new ItemStack(rune.item()), pool.count(), pool.count(), oneIn,
                        "bonus_runes", "Extra rune roll: 50% chance of one stack; common runes favored"
                ));
            }
        }
    }

    private static Pool pool(RuneTier tier, int weight) {
        // A tier's runes are every RuneType with that tier. The count is capped at 64, the usual
        // maximum stack size.
        return new Pool(
                Arrays.stream(RuneType.values()).filter(rune -> rune.tier() == tier).toList(),
                Math.min(64, tier.lootQuantity()),
                weight
        );
    }

    private record Pool(List<RuneType> runes, int count, int weight) {}
}
