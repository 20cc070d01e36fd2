/*
 * Returns, in ascending order, each Y in [minY, maxYExclusive) that the predicate accepts, and an
 * empty list when none match or when minY is not below maxYExclusive.
 */
package com.alsavia.anotherscape.world;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;

final class VanillaWorldGatewayPlacementModel {
    private VanillaWorldGatewayPlacementModel() {
    }

    static List<Integer> completeEndpointYs(int minY, int maxYExclusive, IntPredicate completeAtY) {
        List<Integer> endpoints = new ArrayList<>();
        for (int y = minY; y < maxYExclusive; y++) {
            if (completeAtY.test(y)) {
                endpoints.add(y);
            }
        }
        return endpoints;
    }
}
