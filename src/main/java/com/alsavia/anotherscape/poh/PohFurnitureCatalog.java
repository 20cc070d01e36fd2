/*
 * Holds a fixed table of house furniture keyed by object id, each entry carrying a name,
 * construction level, price, placement type, animation id, function and pet capacity. The entry,
 * functional and petHouse helpers fill in defaults and build every record, and index checks when
 * the class loads that no object id repeats, throwing IllegalStateException if one does. Callers
 * look entries up through forObject or the ordered entries lists, and each entry's category is
 * worked out from its object id rather than stored.
 */
package com.alsavia.anotherscape.poh;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PohFurnitureCatalog {
    /**
     * Order is kept as written and returned by both entries methods; names may repeat, as the two
     * marble garden benches show, but object ids may not.
     */
    private static final List<Entry> ENTRIES = List.of(
            entry(41126, "Opulent rug (left)", 1, 150L, 22),
            entry(41128, "Opulent rug (centre)", 1, 150L, 22),
            entry(41130, "Opulent rug (right)", 1, 150L, 22),
            entry(13306, "Mahogany dining chair", 5, 350L),

            entry(29242, "Zen garden stones", 5, 500L, 22),
            entry(29243, "Zen garden flowers", 8, 650L, 22),
            entry(29244, "Zen garden shrub", 12, 800L, 22),
            entry(29245, "Zen garden lantern", 16, 1000L, 22),
            entry(29246, "Zen garden ornament", 20, 1250L, 22),
            entry(1152, "Potted fern", 8, 750L),
            entry(1191, "Sunflower cluster", 15, 1500L),
            entry(4055, "Giant mushroom", 25, 3500L),

            entry(860, "Blue-and-white waving flag", 30, 6000L, 10, 471),
            entry(861, "Tricolor waving flag", 40, 8500L, 10, 471),
            entry(3037, "Swaying arctic pine", 55, 15000L, 10, 5773),
            entry(24974, "Animated cosmic rift", 75, 45000L, 4, 2178),
            entry(6751, "Animated ornamental fountain", 45, 12000L, 10, 3647),
            entry(15941, "Swaying red flowers", 25, 4000L, 10, 4239),
            entry(15942, "Swaying blue flowers", 25, 4000L, 10, 4239),
            entry(16604, "Dream tree", 80, 35000L, 10, 4355),
            entry(19038, "Wintumber tree", 70, 25000L, 10, 5058),
            entry(26495, "Animated waterfall", 90, 80000L, 10, 7024),
            entry(53724, "Blooming vine flower", 60, 15000L, 22, 11250),
            entry(33126, "Blue waving wall banner", 35, 7500L, 4, 8146),
            entry(33127, "Red waving wall banner", 40, 8500L, 4, 8146),
            entry(33128, "Yellow waving wall banner", 45, 9500L, 4, 8146),
            entry(33129, "Green waving wall banner", 50, 11000L, 4, 8146),
            entry(38409, "Wizard statue", 85, 50000L),
            entry(38428, "Knight statue", 92, 75000L),
            entry(13683, "Greater magic circle", 82, 40000L, 10, 3616),
            entry(41016, "Ancient flame brazier", 78, 30000L, 10, 8751),
            entry(42133, "Animated wall lantern", 55, 12500L, 4, 9087),

            entry(13299, "Mahogany dining table", 15, 2_000L),
            entry(13154, "Four-poster bed", 20, 2_500L),
            entry(13161, "Mahogany dresser", 22, 2_000L),
            functional(6795, "Tool space", 25, 1_500L, Function.ANVIL),
            functional(6799, "Master workbench", 30, 3_000L, Function.ANVIL),
            functional(6802, "Repair bench", 35, 4_000L, Function.ANVIL),
            functional(13544, "Triple kitchen range", 30, 4_500L, Function.RANGE),
            entry(13564, "Ornate kitchen sink", 32, 3_000L, 10, 3720),
            entry(13567, "Teak larder", 34, 2_500L),
            functional(18769, "Magic wardrobe", 35, 5_000L, Function.BANK),
            functional(18797, "Gilded cape rack", 38, 5_500L, Function.BANK),
            functional(18809, "Fancy dress box", 40, 6_000L, Function.BANK),

            entry(29231, "Kraken topiary", 30, 3_500L),
            entry(29232, "Zulrah topiary", 35, 4_000L),
            entry(29233, "Kalphite Queen topiary", 40, 4_500L),
            entry(29234, "Cerberus topiary", 45, 5_000L),
            entry(29235, "Abyssal Sire topiary", 50, 5_500L),
            entry(29236, "Skotizo topiary", 55, 6_000L),
            entry(29274, "Marble garden bench", 25, 2_000L),
            entry(29275, "Marble garden bench", 25, 2_000L),
            functional(29422, "Boss trophy display", 45, 25_000L, Function.TROPHY),

            entry(29226, "Quest list", 45, 5_000L),
            entry(29178, "Achievement display", 50, 7_500L),
            petHouse(26297, "Oak pet house", 37, 2_000L, 3),
            petHouse(26298, "Teak pet house", 48, 6_000L, 5),
            petHouse(26299, "Mahogany pet house", 59, 15_000L, 7),
            petHouse(26830, "Consecrated pet house", 70, 50_000L, 9),
            petHouse(26831, "Desecrated pet house", 81, 60_000L, 12),
            petHouse(26832, "Nature pet house", 92, 75_000L, 71),
            entry(29337, "Undead combat dummy", 55, 8_000L),
            entry(29153, "Achievement gallery display", 55, 8_000L),
            entry(29170, "Gilded adventure log", 60, 10_000L),
            entry(50712, "Ornate display case", 65, 12_500L),
            entry(29147, "Ancient occult altar", 60, 12_000L),
            entry(29148, "Lunar occult altar", 65, 14_000L, 10, 7302),
            entry(29149, "Dark occult altar", 70, 16_000L),
            entry(13659, "Occult lectern", 55, 8_000L),
            functional(13197, "Ornate gilded altar", 65, 20_000L, Function.PRAYER_ALTAR),
            entry(13213, "Gilded incense burner", 67, 8_000L, 10, 3573),
            entry(13216, "Chapel organ", 70, 18_000L),

            functional(29227, "Spirit tree", 75, 25_000L, Function.SPIRIT_TREE),
            functional(29228, "Fairy ring", 55, 35_000L, Function.FAIRY_RING, 10, -1),
            functional(29241, "Ornate pool of Rejuvenation", 85, 50_000L, Function.RESTORATION_POOL, 10, 7304),
            functional(33408, "Portal nexus", 90, 75_000L, Function.PORTAL_NEXUS, 10, 367)
    );

    /**
     * Must follow ENTRIES, because static fields initialize in textual order and index reads
     * ENTRIES.
     */
    private static final Map<Integer, Entry> BY_OBJECT = index();

    /**
     * No instances; everything is reached through the static methods.
     */
    private PohFurnitureCatalog() {
    }

    /**
     * Returns the immutable table itself, in declaration order.
     */
    public static List<Entry> entries() {
        return ENTRIES;
    }

    public static List<Entry> entries(Category category) {
        // Filters in table order into an unmodifiable list; a category with no matching ids gives
        // an empty list.
        return ENTRIES.stream().filter(entry -> entry.category() == category).toList();
    }

    public static Entry forObject(int objectId) {
        // Returns null for an object id not in the table.
        return BY_OBJECT.get(objectId);
    }

    /**
     * put returns the previous value, so a non-null result marks a repeated id. The returned map
     * is an unmodifiable copy used only for lookup, so it need not keep the insertion order.
     */
    private static Map<Integer, Entry> index() {
        Map<Integer, Entry> result = new LinkedHashMap<>();
        for (Entry entry : ENTRIES) {
            if (result.put(entry.objectId(), entry) != null) {
                throw new IllegalStateException("Duplicate POH furniture object " + entry.objectId());
            }
        }
        return Map.copyOf(result);
    }

    /**
     * Decoration defaults are type 10 and animation id -1; entry(13306, "Mahogany dining chair",
     * 5, 350L) yields type 10, animation -1, DECORATION and pet capacity 0.
     */
    private static Entry entry(int objectId, String name, int constructionLevel, long price) {
        return entry(objectId, name, constructionLevel, price, 10);
    }

    private static Entry entry(int objectId, String name, int constructionLevel, long price, int type) {
        return entry(objectId, name, constructionLevel, price, type, -1);
    }

    private static Entry entry(int objectId, String name, int constructionLevel, long price, int type,
                               int animationId) {
        return new Entry(objectId, name, constructionLevel, price, type, animationId, Function.DECORATION, 0);
    }

    /**
     * Functional furniture takes the same type and animation defaults as decorations but the given
     * function; pet capacity stays 0.
     */
    private static Entry functional(int objectId, String name, int constructionLevel, long price,
                                    Function function) {
        return functional(objectId, name, constructionLevel, price, function, 10, -1);
    }

    private static Entry functional(int objectId, String name, int constructionLevel, long price,
                                    Function function, int type, int animationId) {
        return new Entry(objectId, name, constructionLevel, price, type, animationId, function, 0);
    }

    /**
     * In this table only pet houses get MENAGERIE and a non-zero petCapacity, such as 3 for the
     * oak house; type and animation take the usual defaults.
     */
    private static Entry petHouse(int objectId, String name, int constructionLevel, long price, int capacity) {
        return new Entry(objectId, name, constructionLevel, price, 10, -1, Function.MENAGERIE, capacity);
    }

    /**
     * Entries built by entry always get DECORATION; in this table the other values come only
     * through functional, and MENAGERIE only through petHouse.
     */
    public enum Function {
        DECORATION, ANVIL, BANK, RANGE, TROPHY, MENAGERIE, PRAYER_ALTAR,
        SPIRIT_TREE, FAIRY_RING, RESTORATION_POOL, PORTAL_NEXUS
    }

    /**
     * Each category carries the text shown for it through displayName.
     */
    public enum Category {
        INDOOR("Indoor"), GARDEN("Garden"), BANNERS_AND_STATUES("Banners & Statues"),
        MAGIC("Magic"), LIGHTING("Lighting");

        private final String displayName;

        Category(String displayName) {
            this.displayName = displayName;
        }

        public String displayName() {
            return displayName;
        }
    }

    public record Entry(int objectId, String name, int constructionLevel, long price, int type,
                        int animationId, Function function, int petCapacity) {
        /**
         * Types 4 through 8 inclusive count as wall mounted, so the type 4 wall banners and
         * lantern return true while type 10 and type 22 entries return false.
         */
        public boolean wallMounted() {
            return type >= 4 && type <= 8;
        }

        /**
         * Category comes from this fixed id list, not from the entry's function or name, so a new
         * entry whose id is not listed falls to INDOOR. For example 13306 lands in INDOOR, the zen
         * garden lantern 29245 in LIGHTING while the other zen garden pieces are GARDEN, and the
         * boss trophy display 29422 in BANNERS_AND_STATUES.
         */
        public Category category() {
            return switch (objectId) {
                case 860, 861, 33126, 33127, 33128, 33129, 38409, 38428, 29422 ->
                        Category.BANNERS_AND_STATUES;
                case 3037, 4055, 1152, 1191, 15941, 15942, 53724, 16604, 19038, 6751, 26495,
                        29231, 29232, 29233, 29234, 29235, 29236, 29274, 29275, 29242, 29243,
                        29244, 29246, 29241, 29227, 29228, 26297, 26298, 26299, 26830, 26831, 26832 ->
                        Category.GARDEN;
                case 24974, 13683, 33408, 29147, 29148, 29149, 13659 -> Category.MAGIC;
                case 41016, 42133, 29245, 13213 -> Category.LIGHTING;
                default -> Category.INDOOR;
            };
        }
    }
}
