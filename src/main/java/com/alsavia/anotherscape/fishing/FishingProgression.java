/*
 * Holds the fishing catch table and the rules for deciding what a player can catch at a spot. Each
 * Catch records its item path, display name, required level, tool and where-to-fish text. A spot
 * is described by a comma-separated fish list and a free-text method description. The lookups
 * narrow in stages: atSpot resolves the fish names to known catches, forTool keeps only those for
 * a tool whose keywords appear in the spot text, and available drops catches above the player's
 * level. Tool.fromItem maps held item ids to tools; an unknown id gives null, which forTool turns
 * into an empty result.
 */
package com.alsavia.anotherscape.fishing;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/** OSRS Fishing progression and tool/spot verification rules. */
public final class FishingProgression {
    private static final String COAST =
            "Small net / bait spots on the Lumbridge Swamp coast or at Draynor.";
    private static final String RIVER =
            "Lure / bait spots on the river north of Lumbridge or at Barbarian Village.";
    private static final String SEA =
            "Cage / harpoon spots at Catherby or the Karamja docks.";
    private static final String BIG_NET = "Big net / harpoon spots on the Catherby coast.";
    private static final String CAMDOZAAL =
            "Small net / big net spots in the Camdozaal ruins beneath Ice Mountain.";
    private static final String BARBARIAN = "Barbarian rod spots by Otto's Grotto near Baxtorian Falls.";

    /**
     * Entries are listed roughly by level, but callers should not rely on that, because atSpot
     * re-sorts its results. Item paths must equal what itemPath produces from a spot's fish name.
     */
    public static final List<Catch> CATCHES = List.of(
            fish("raw_shrimps", "Shrimps", 1, Tool.NET, COAST),
            fish("raw_sardine", "Sardine", 5, Tool.BAIT_ROD, COAST),
            fish("raw_karambwanji", "Karambwanji", 5, Tool.NET,
                    "Small net spots south of Tai Bwo Wannai."),
            fish("raw_guppy", "Guppy", 7, Tool.NET, CAMDOZAAL),
            fish("raw_herring", "Herring", 10, Tool.BAIT_ROD, COAST),
            fish("raw_anchovies", "Anchovies", 15, Tool.NET, COAST),
            fish("raw_mackerel", "Mackerel", 16, Tool.NET, BIG_NET),
            fish("raw_trout", "Trout", 20, Tool.FLY_ROD, RIVER),
            fish("raw_cavefish", "Cavefish", 20, Tool.NET, CAMDOZAAL),
            fish("raw_bream", "Bream", 20, Tool.NET,
                    "Big net / hand spots in the Neypotzli Streambound Cavern."),
            fish("raw_cod", "Cod", 23, Tool.NET, BIG_NET),
            fish("raw_pike", "Pike", 25, Tool.BAIT_ROD, RIVER),
            fish("slimy_eel", "Slimy eel", 28, Tool.BAIT_ROD,
                    "Bait spots in Lumbridge Swamp Caves or Mort Myre Swamp."),
            fish("raw_salmon", "Salmon", 30, Tool.FLY_ROD, RIVER),
            fish("frog_spawn", "Frog spawn", 33, Tool.NET,
                    "Small net / bait spots in Lumbridge Swamp Caves."),
            fish("raw_tetra", "Tetra", 33, Tool.NET, CAMDOZAAL),
            fish("raw_tuna", "Tuna", 35, Tool.HARPOON, SEA),
            fish("raw_harpoonfish", "Harpoonfish", 35, Tool.HARPOON,
                    "Harpoon spots at Tempoross Cove. Active Tempoross encounters use their own catch rules."),
            fish("raw_rainbow_fish", "Rainbow fish", 38, Tool.FLY_ROD, RIVER),
            fish("raw_cave_eel", "Cave eel", 38, Tool.BAIT_ROD,
                    "Bait spots in Lumbridge Swamp Caves."),
            fish("raw_lobster", "Lobster", 40, Tool.POT, SEA),
            fish("raw_bass", "Bass", 46, Tool.NET, BIG_NET),
            fish("raw_catfish", "Catfish", 46, Tool.NET, CAMDOZAAL),
            fish("leaping_trout", "Leaping trout", 48, Tool.FLY_ROD, BARBARIAN),
            fish("raw_swordfish", "Swordfish", 50, Tool.HARPOON, SEA),
            fish("raw_swordtip_squid", "Swordtip squid", 52, Tool.HARPOON,
                    "Lantern / harpoon spots around sailing islands, including The Onyx Crest."),
            fish("raw_lava_eel", "Lava eel", 53, Tool.OILY_ROD,
                    "Oily rod / bait spots in Taverley Dungeon or the Wilderness Lava Maze."),
            fish("leaping_salmon", "Leaping salmon", 58, Tool.FLY_ROD, BARBARIAN),
            fish("raw_monkfish", "Monkfish", 62, Tool.NET,
                    "Small net / harpoon spots at Piscatoris Fishing Colony."),
            fish("raw_karambwan", "Karambwan", 65, Tool.POT,
                    "Karambwan vessel spots on the north-east Karamja coast."),
            fish("raw_jumbo_squid", "Jumbo squid", 69, Tool.HARPOON,
                    "Lantern / harpoon spots around sailing islands, including The Onyx Crest."),
            fish("leaping_sturgeon", "Leaping sturgeon", 70, Tool.FLY_ROD, BARBARIAN),
            fish("raw_shark", "Shark", 76, Tool.HARPOON, BIG_NET),
            fish("infernal_eel", "Infernal eel", 80, Tool.OILY_ROD,
                    "Oily rod / bait spots in Mor Ul Rek."),
            fish("raw_anglerfish", "Anglerfish", 82, Tool.BAIT_ROD,
                    "Bait spots at Port Piscarilius or boat rod / sandworm spots."),
            fish("minnow", "Minnow", 82, Tool.NET,
                    "Small net spots on the Fishing Guild minnow platform."),
            fish("raw_dark_crab", "Dark crab", 85, Tool.POT,
                    "Cage / dark fishing bait spots in the Wilderness Resource Area."),
            fish("sacred_eel", "Sacred eel", 87, Tool.BAIT_ROD,
                    "Rod / bait spots near Zul-Andra."));

    private FishingProgression() {
    }

    private static Catch fish(String item, String name, int level, Tool tool, String location) {
        return new Catch(item, name, level, tool, location);
    }

    /**
     * Linear search for the first catch whose item path equals the normalised name. The name must
     * normalise to the full item path: "Raw shrimps" matches raw_shrimps, while "Shrimps" becomes
     * "shrimps" and finds nothing.
     */
    public static Optional<Catch> forFish(String name) {
        var id = itemPath(name);
        return CATCHES.stream().filter(fish -> fish.itemPath().equals(id)).findFirst();
    }

    public static List<Catch> atSpot(String fishText) {
        if (fishText == null || fishText.isBlank()) {
            return List.of();
        }
        // Each comma-separated piece is normalised by itemPath, so surrounding spaces are
        // harmless. Unknown names are dropped, repeats are removed by record equality, and the
        // rest is ordered by level and then name. For example, "Raw salmon, Raw trout, raw trout"
        // gives Trout (20) and then Salmon (30).
        return Arrays.stream(fishText.split(","))
                .map(FishingProgression::forFish)
                .flatMap(Optional::stream)
                .distinct()
                .sorted(Comparator.comparingInt(Catch::level).thenComparing(Catch::name))
                .toList();
    }

    public static List<Catch> forTool(String fishText, String spot, Tool tool) {
        // The tool is checked against the spot's method text, not against the fish list. A null
        // tool (an unrecognised item) or a spot that lacks the tool's keywords yields an empty
        // list before any fish are parsed.
        if (tool == null || !tool.supports(spot)) {
            return List.of();
        }
        return atSpot(fishText).stream().filter(fish -> fish.tool() == tool).toList();
    }

    /**
     * At fishing level 25, a FLY_ROD at a "Lure / bait" spot listing "Raw trout, Raw salmon"
     * yields only Trout, because Salmon needs 30.
     */
    public static List<Catch> available(String fishText, String spot, Tool tool, int fishingLevel) {
        return forTool(fishText, spot, tool).stream()
                .filter(fish -> fishingLevel >= fish.level())
                .toList();
    }

    public static String itemPath(String name) {
        if (name == null) {
            return "";
        }
        // Each run of characters other than lowercase letters and digits becomes one underscore,
        // and any leading or trailing underscores are removed. For example, "  Raw Rainbow-Fish! "
        // becomes "raw_rainbow_fish".
        var normalized = name.strip().toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "_")
                .replaceAll("^_+|_+$", "");
        // The slimy eel entry has no "raw_" prefix, so the raw-prefixed spelling is mapped onto
        // it.
        return normalized.equals("raw_slimy_eel") ? "slimy_eel" : normalized;
    }

    public record Catch(String itemPath, String name, int level, Tool tool, String location) {
    }

    public enum Tool {
        NET("Small fishing net", "The small fishing net works at both small-net and big-net spots."),
        BAIT_ROD("Fishing rod", "Use a Minecraft fishing rod for bait fishing."),
        FLY_ROD("Fly fishing rod", "The fly fishing rod also handles Barbarian rod spots."),
        HARPOON("Harpoon", "Use a harpoon or dragon harpoon."),
        POT("Lobster pot", "The lobster pot also handles karambwan vessel spots."),
        OILY_ROD("Obsidian fishing pole", "The obsidian fishing pole handles oily rod spots.");

        /**
         * label and instructions are display text only; matching is done by supports and fromItem.
         */
        public final String label;
        public final String instructions;

        Tool(String label, String instructions) {
            this.label = label;
            this.instructions = instructions;
        }

        /**
         * Matching is by case-insensitive substring on the spot text. A null spot becomes "",
         * which no tool matches. NET accepts any text containing "net", so both small-net and
         * big-net spots qualify.
         */
        public boolean supports(String spot) {
            var text = spot == null ? "" : spot.toLowerCase(Locale.ROOT);
            return switch (this) {
                case NET -> text.contains("net");
                // The exclusions are checked first because oily rod, Barbarian rod and dark
                // fishing bait spots also contain "rod" or "bait". For example, "Oily rod / bait
                // spots" is rejected for BAIT_ROD but accepted for OILY_ROD.
                case BAIT_ROD -> !text.contains("oily rod") && !text.contains("barbarian rod")
                        && !text.contains("dark fishing bait")
                        && (text.contains("rod") || text.contains("bait") || text.contains("sandworms"));
                case FLY_ROD -> text.contains("lure") || text.contains("barbarian rod");
                case HARPOON -> text.contains("harpoon");
                case POT -> text.contains("cage") || text.contains("karambwan vessel");
                case OILY_ROD -> text.contains("oily rod");
            };
        }

        /**
         * Only exact full item ids are recognised, so an id without its namespace, or any other
         * item, returns null. All three harpoon variants count as the same tool.
         */
        public static Tool fromItem(String itemId) {
            if (itemId == null) {
                return null;
            }
            return switch (itemId) {
                case "minecraft:fishing_rod" -> BAIT_ROD;
                case "anotherscape:small_fishing_net" -> NET;
                case "anotherscape:fly_fishing_rod" -> FLY_ROD;
                case "anotherscape:harpoon", "anotherscape:dragon_harpoon",
                     "anotherscape:crystal_harpoon" -> HARPOON;
                case "anotherscape:lobster_pot" -> POT;
                case "anotherscape:obsidian_fishing_pole" -> OILY_ROD;
                default -> null;
            };
        }
    }
}
