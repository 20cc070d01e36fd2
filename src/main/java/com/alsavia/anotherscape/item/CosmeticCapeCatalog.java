/*
 * Lists the single cosmetic cape id and its tint colour. isCosmeticCape tests membership, and
 * tintFor returns the colour or throws for any other id.
 */
package com.alsavia.anotherscape.item;

import java.util.Set;

/** Cosmetic capes and their tint colors. */
public final class CosmeticCapeCatalog {
    public static final String GAUNTLET_CAPE_ITEM_ID = "gauntlet_cape";
    public static final int GAUNTLET_CAPE_COLOR = 0x7E2620;
    public static final Set<String> ITEM_IDS = Set.of(GAUNTLET_CAPE_ITEM_ID);

    private CosmeticCapeCatalog() { }

    public static boolean isCosmeticCape(String itemId) {
        return ITEM_IDS.contains(itemId);
    }

    public static int tintFor(String itemId) {
        // A new cape needs an entry in ITEM_IDS and a branch here; otherwise tintFor throws for an
        // id that isCosmeticCape accepts.
        if (GAUNTLET_CAPE_ITEM_ID.equals(itemId)) return GAUNTLET_CAPE_COLOR;
        throw new IllegalArgumentException("Unknown cosmetic cape: " + itemId);
    }
}
