/*
 * Loads the rune shop catalog from a classpath JSON resource once, when the class initializes. It
 * checks format version 1, the required shop fields and every offer, then provides read-only
 * lookups by shop id and by shopkeeper entity id. Any problem throws IllegalStateException during
 * static initialization, so the class fails to load instead of serving partial data.
 */
package com.alsavia.anotherscape.economy;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

final class RuneShopCatalog {
    private static final String RESOURCE = "/data/anotherscape/shops/rune_shops.json";
    private static final Map<String, Definition> BY_SHOP = load();
    /**
     * Must come after BY_SHOP because static fields initialize in order and indexEntities reads
     * BY_SHOP.
     */
    private static final Map<String, Definition> BY_ENTITY = indexEntities();

    private RuneShopCatalog() {}

    static Definition forShop(String shop) { return BY_SHOP.get(shop); }
    static Definition forEntity(String entityId) { return BY_ENTITY.get(entityId); }
    /**
     * A linear scan over all shops, comparing exact titles.
     */
    static boolean isShopTitle(String title) {
        return BY_SHOP.values().stream().anyMatch(shop -> shop.title().equals(title));
    }

    private static Map<String, Definition> indexEntities() {
        Map<String, Definition> result = new HashMap<>();
        for (Definition shop : BY_SHOP.values()) {
            // Each shopkeeper entity may own only one shop, or the lookup by entity would be
            // ambiguous.
            if (result.put(shop.entityId(), shop) != null) {
                throw new IllegalStateException("Duplicate rune shopkeeper " + shop.entityId());
            }
        }
        return Map.copyOf(result);
    }

    private static Map<String, Definition> load() {
        try (InputStream stream = RuneShopCatalog.class.getResourceAsStream(RESOURCE)) {
            if (stream == null) throw new IllegalStateException("Missing " + RESOURCE);
            Catalog catalog = new Gson().fromJson(
                    new InputStreamReader(stream, StandardCharsets.UTF_8),
                    Catalog.class);
            // Gson can return null, for example for empty input, and that case is rejected here
            // along with other versions and a missing shops list.
            if (catalog == null || catalog.formatVersion() != 1 || catalog.shops() == null) {
                throw new IllegalStateException("Unsupported rune shop catalog");
            }
            Map<String, Definition> result = new HashMap<>();
            for (Definition shop : catalog.shops()) {
                if (shop.shop() == null || shop.entityId() == null || shop.title() == null
                        || shop.offers() == null || shop.offers().isEmpty()) {
                    throw new IllegalStateException("Incomplete rune shop definition");
                }
                // Duplicates are checked by row id, so a rune may appear once as a single and once
                // as a 100-pack.
                HashSet<String> rows = new HashSet<>();
                for (Stock offer : shop.offers()) {
                    // An offer must be a lowercase "<name>_rune" id sold singly or in packs of
                    // 100, with positive stock, restock ticks and price, and a non-negative delta.
                    if (offer.itemId() == null || !offer.itemId().matches("[a-z]+_rune")
                            || (offer.quantity() != 1 && offer.quantity() != 100) || offer.stock() <= 0
                            || offer.restockOsrsTicks() <= 0 || offer.price() <= 0 || offer.deltaPermille() < 0
                            || !rows.add(offer.rowId())) {
                        throw new IllegalStateException("Invalid rune stock in " + shop.shop());
                    }
                }
                if (result.put(shop.shop(), shop) != null) {
                    throw new IllegalStateException("Duplicate rune shop " + shop.shop());
                }
            }
            return Map.copyOf(result);
        } catch (IOException exception) {
            throw new IllegalStateException("Could not load rune shops", exception);
        }
    }

    private record Catalog(int formatVersion, List<Definition> shops) { }

    record Definition(String shop, String entityId, String title, List<Stock> offers) {
        Definition {
            // Offers are copied as an immutable list; null is left in place so that load can
            // reject it.
            if (offers != null) offers = List.copyOf(offers);
        }
    }

    record Stock(String itemId, int quantity, int stock, int restockOsrsTicks, long price, int deltaPermille) {
        /**
         * For example, fire_rune with quantity 100 gives "fire_rune_pack", and with quantity 1 it
         * stays "fire_rune".
         */
        String rowId() { return itemId + (quantity == 100 ? "_pack" : ""); }
        String packLabel() {
            // For example, "fire_rune" becomes "Fire rune pack (100)".
            String name = itemId.replace('_', ' ');
            return Character.toUpperCase(name.charAt(0)) + name.substring(1) + " pack (100)";
        }
    }
}
