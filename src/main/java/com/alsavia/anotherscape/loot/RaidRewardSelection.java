/*
 * Tops up a list of rolled rewards to a minimum size. It draws random candidate factories without
 * replacement and keeps only results that are usable and not equivalent to a reward already in the
 * list. It adds to and returns the caller's rolled list, so that list must be mutable whenever it
 * starts below the minimum.
 */
package com.alsavia.anotherscape.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.IntUnaryOperator;
import java.util.function.Predicate;
import java.util.function.Supplier;

final class RaidRewardSelection {
    private RaidRewardSelection() {}

    static <T> List<T> fillToMinimum(
            List<T> rolled,
            List<Supplier<T>> candidateFactories,
            int minimum,
            IntUnaryOperator randomIndex,
            Predicate<T> usable,
            BiPredicate<T, T> equivalent
    ) {
        // A list already at or above the minimum is returned untouched, however long it is.
        if (rolled.size() >= minimum) return rolled;

        // Working on a copy means removing candidates never changes the caller's factory list.
        List<Supplier<T>> candidates = new ArrayList<>(candidateFactories);
        while (rolled.size() < minimum && !candidates.isEmpty()) {
            int index = randomIndex.applyAsInt(candidates.size());
            if (index < 0 || index >= candidates.size()) {
                throw new IllegalArgumentException("Random reward index is outside its requested bound");
            }
            // Each factory is removed before its result is tested, so it is tried at most once
            // even if rejected, and the loop always ends.
            T candidate = candidates.remove(index).get();
            if (usable.test(candidate)
                    && rolled.stream().noneMatch(existing -> equivalent.test(existing, candidate))) {
                rolled.add(candidate);
            }
        }
        // This fails when the candidates run out first, e.g. a minimum of 3 with only 2 distinct
        // usable candidates.
        if (rolled.size() < minimum) {
            throw new IllegalStateException("Raid common-reward table cannot produce "
                    + minimum + " distinct rewards");
        }
        return rolled;
    }
}
