/*
 * Looks up example map locations for guide activities by activity id. forActivity strips a
 * resource_ prefix to search RESOURCES by name, or a stall_ prefix to search STALLS by number. Any
 * other id, an unknown key or a non-numeric stall suffix gives an empty Optional.
 */
package com.alsavia.anotherscape.skill;

import java.util.Map;
import java.util.Optional;

/** OSRS-derived location examples addressed by the guide's stable activity IDs. */
public final class SkillGuideLocations {
    private SkillGuideLocations() {}

    /**
     * x, y and plane are map tiles from the game the guide follows, not world coordinates;
     * objectId is carried as given.
     */
    public record Example(String area, int x, int y, int plane, int objectId) {
        /**
         * Builds a fixed sentence from the area name followed by the tile, plane and a notice, so
         * the oak entry reads West of Draynor Village, then tile 3056, 3261, plane 0 and the
         * notice.
         */
        public String description() {
            return area + ". Example at OSRS map tile " + x + ", " + y
                    + " (plane " + plane + "). These are OSRS map tiles, not "
                    + "Minecraft coordinates. Area access rules still apply.";
        }
    }

    public static Optional<Example> forActivity(String id) {
        // 9 is the length of resource_, so resource_oak looks up oak.
        if (id.startsWith("resource_")) return Optional.ofNullable(RESOURCES.get(id.substring(9)));
        if (id.startsWith("stall_")) {
            try {
                // 6 is the length of stall_, so stall_12 parses to 12 and finds the East Ardougne
                // market entry, while stall_7 finds nothing because the keys are sparse.
                return Optional.ofNullable(STALLS.get(Integer.parseInt(id.substring(6))));
            } catch (NumberFormatException ignored) { return Optional.empty(); }
        }
        return Optional.empty();
    }

    /**
     * Keys are the activity suffix after resource_, and several ores share one area.
     */
    public static final Map<String, Example> RESOURCES = Map.ofEntries(
            Map.entry("rune_essence", new Example("Rune Essence Mine; teleport with Aubury at Spawn", 2893, 4812, 0, 34773)),
            Map.entry("dense_essence",
                    new Example("Arceuus dense essence mine, near the Blood and Soul altars", 1762, 3856, 0, 8981)),
            Map.entry("oak", new Example("West of Draynor Village", 3056, 3261, 0, 10820)),
            Map.entry("willow", new Example("West of Draynor Village", 3057, 3251, 0, 10819)),
            Map.entry("yew", new Example("Northwest of Draynor Village", 3053, 3270, 0, 10822)),
            Map.entry("maple", new Example("Seers' Village, near Camelot", 2720, 3475, 0, 10832)),
            Map.entry("copper", new Example("Lumbridge Swamp mine", 3228, 3144, 0, 10943)),
            Map.entry("tin", new Example("Lumbridge Swamp mine", 3224, 3146, 0, 11360)),
            Map.entry("iron", new Example("Southwest Varrock mine", 3181, 3373, 0, 11364)),
            Map.entry("coal", new Example("Mine northeast of Ardougne", 2691, 3336, 0, 11366)),
            Map.entry("mithril", new Example("Falador's underground Mining Guild area", 3032, 9716, 0, 11372)),
            Map.entry("adamantite", new Example("Falador's underground Mining Guild area", 3030, 9725, 0, 11374)),
            Map.entry("runite", new Example("Falador's underground Mining Guild area", 3056, 9721, 0, 11376)),
            Map.entry("amethyst", new Example("Falador's underground Mining Guild area", 3002, 9708, 0, 11388)));

    /**
     * Keys are stall numbers, and only the eight listed numbers resolve.
     */
    public static final Map<Integer, Example> STALLS = Map.of(
            1, new Example("East Ardougne market", 2655, 3311, 0, 11730),
            2, new Example("East Varrock tea stall", 3269, 3410, 0, 635),
            6, new Example("East Ardougne market", 2656, 3302, 0, 11729),
            8, new Example("Draynor Village market", 3075, 3249, 0, 7053),
            9, new Example("East Ardougne market", 2663, 3296, 0, 11732),
            12, new Example("East Ardougne market", 2657, 3314, 0, 11734),
            13, new Example("East Ardougne market", 2658, 3297, 0, 11733),
            16, new Example("East Ardougne market", 2667, 3303, 0, 11731));
}
