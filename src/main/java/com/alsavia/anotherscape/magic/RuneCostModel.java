/*
 * Removes from a cost map every key found in a given set, leaving only the costs still to be paid.
 */
package com.alsavia.anotherscape.magic;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class RuneCostModel {
    private RuneCostModel() {
    }

    /**
     * Copies into a LinkedHashMap, so the argument is left unchanged and key order is kept; for
     * example, {AIR=1, MIND=1} minus {AIR} gives {MIND=1}.
     */
    public static <T> Map<T, Integer> withoutInfiniteSources(Map<T, Integer> costs, Set<T> infiniteSources) {
        Map<T, Integer> remaining = new LinkedHashMap<>(costs);
        remaining.keySet().removeAll(infiniteSources);
        return remaining;
    }
}
