/*
 * Listed ids always count as resources. Any other object is judged by its case-folded name in
 * three ordered checks: two named exceptions accept it, depletion words reject it, and resource
 * words accept it.
 */
package com.alsavia.anotherscape.world.osrs;

import java.util.Locale;

/**
 * Decides by object id, then by object name, whether an object counts as a
 * gatherable resource.
 */
final class OsrsLegacyResourceNames {
    private OsrsLegacyResourceNames() {
    }

    static boolean matched(int objectId, String objectName) {
        // The id list is checked first and accepts whatever the name is.
        return switch (objectId) {
            case 10_079, 10_080, 10_943, 11_161, 11_360, 11_361, 11_362, 11_363,
                    11_364, 11_365, 11_366, 11_367, 11_368, 11_369, 11_370, 11_371,
                    11_372, 11_373, 11_374, 11_375, 11_376, 11_377, 11_378, 11_379,
                    11_380, 11_381, 11_382, 11_383, 11_384, 11_386, 11_387, 11_388,
                    11_389, 35_967, 35_969, 35_971, 35_973, 35_975, 58_919 -> true;
            default -> {
                // Without a name, only the id list can accept an object.
                if (objectName == null || objectName.isBlank()) {
                    yield false;
                }
                String name = objectName.toLowerCase(Locale.ROOT).trim();
                // Checked before the exclusions, since bruma roots would otherwise be rejected for
                // containing roots.
                if (name.equals("bruma roots") || name.contains("guardian remains")) {
                    yield true;
                }
                // Exclusions win over resource words: a name like oak tree stump contains tree but
                // is rejected here.
                if (name.contains("stump") || name.contains("roots")
                        || name.contains("fallen") || name.contains("tree patch")
                        || name.contains("tree space") || name.contains("depleted")
                        || name.contains("empty rocks")) {
                    yield false;
                }
                // Plain substring tests: iron rocks and magic tree both match, and any name
                // holding one of these words counts.
                yield name.contains("tree") || name.contains("pure essence")
                        || name.contains("rune essence") || name.contains("gem rock")
                        || name.contains("volcanic ash")
                        || name.contains("pay-dirt") || name.contains("pay dirt")
                        || name.contains("ore vein")
                        || name.contains("adamantite") || name.contains("amethyst")
                        || name.contains("blurite") || name.contains("limestone")
                        || name.contains("lovakite") || name.contains("mithril")
                        || name.contains("nickel") || name.contains("runite")
                        || name.contains("sandstone")
                        || name.contains("granite") || name.contains("copper")
                        || name.contains("silver") || name.contains("gold")
                        || name.contains("iron") || name.contains("coal")
                        || name.contains("clay") || name.contains("lead")
                        || name.contains("tin");
            }
        };
    }
}
