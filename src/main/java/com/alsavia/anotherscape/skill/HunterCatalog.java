/*
 * Holds a fixed catalog of Hunter creatures, the masters who assign them and the tiers that gate
 * those masters, plus lookups and target selection over it. Masters store creature ids, which
 * candidates resolves back to creatures through creature(), then filters by the player's earned
 * level, a blocked set and the previous target. Tier supplies the level gate, and Method supplies
 * tool text and the rare-part odds that Creature.pityThreshold doubles. MASTERS is declared after
 * CREATURES because its first entry is computed from CREATURES during static initialization, so
 * that order must be kept.
 */
package com.alsavia.anotherscape.skill;

import java.util.List;
import java.util.Set;

public final class HunterCatalog {
    /**
     * Only level is read in this class, as the earned level candidates needs before a master of
     * that tier offers any target; label, experience and rewardMultiplier are carried for callers.
     */
    public enum Tier {
        NOVICE("Novice", 46, 1_000, 1),
        ADEPT("Adept", 57, 2_000, 2),
        EXPERT("Expert", 72, 3_000, 3),
        MASTER("Master", 91, 5_000, 4);

        public final String label;
        public final int level;
        public final long experience;
        public final int rewardMultiplier;

        Tier(String label, int level, long experience, int rewardMultiplier) {
            this.label = label;
            this.level = level;
            this.experience = experience;
            this.rewardMultiplier = rewardMultiplier;
        }
    }

    /**
     * tool is display text, so several methods share the same string; rarePartOneIn is the N in
     * the one-in-N rare-part odds, e.g. BOX at 50 or TRACKING at 7.
     */
    public enum Method {
        BIRD("Bird Snare", 20),
        NET("Lizard Net", 25),
        BOX("an empty hand or Hunter tool", 50),
        DEADFALL("an empty hand or Hunter tool", 15),
        FALCONRY("an empty hand or Hunter tool", 10),
        PITFALL("an empty hand or Hunter tool", 15),
        TRACKING("an empty hand or Hunter tool", 7),
        BUTTERFLY("a Butterfly Net and an empty Butterfly Jar", 10);

        public final String tool;
        public final int rarePartOneIn;

        Method(String tool, int rarePartOneIn) {
            this.tool = tool;
            this.rarePartOneIn = rarePartOneIn;
        }
    }

    /**
     * An empty part string marks a creature with no rare part; candidates never offers such a
     * creature, and Gilman's target list is built from exactly the non-empty ones. pityThreshold
     * works out as, for example, Herbiboar via TRACKING: 7 * 2 = 14, and a BOX creature: 50 * 2 =
     * 100.
     */
    public record Creature(
        String id,
        String name,
        int level,
        Method method,
        String part,
        String location
    ) {
        // Twice the usual odds of the rare part.
        public int pityThreshold() { return method.rarePartOneIn * 2; }
    }

    /**
     * targets holds creature ids, not Creature values; any id that creature() cannot find resolves
     * to null and is dropped by candidates.
     */
    public record Master(String id, String name, Tier tier, List<String> targets) {}

    /**
     * level is compared against the player's earned level in candidates. creature() returns the
     * first id match in this order, and the ids here are distinct.
     */
    public static final List<Creature> CREATURES = List.of(
        new Creature("ruby_harvest", "Ruby harvest", 15, Method.BUTTERFLY, "Ruby harvest wing", "Piscatoris hunting area; Overworld woodlands day and night."),
        new Creature("sapphire_glacialis", "Sapphire glacialis", 25, Method.BUTTERFLY, "Sapphire glacialis wing", "Rellekka hunting area; Overworld cold biomes day and night."),
        new Creature("snowy_knight", "Snowy knight", 35, Method.BUTTERFLY, "Snowy knight wing", "Rellekka hunting area; Overworld cold biomes day and night."),
        new Creature("black_warlock", "Black warlock", 45, Method.BUTTERFLY, "Black warlock wing", "Feldip Hills hunting area; Overworld tropical biomes day and night."),
        new Creature("sunlight_moth", "Sunlight moth", 65, Method.BUTTERFLY, "Sunlight moth wing", "World Spawn gardens; Avium Savannah in Varlamore; Overworld warm grasslands day and night."),
        new Creature("moonlight_moth", "Moonlight moth", 75, Method.BUTTERFLY, "Moonlight moth wing", "World Spawn gardens; Hunter Guild basement; Overworld highlands day and night."),
        new Creature("prickly_kebbit", "Prickly kebbit", 37, Method.DEADFALL, "Kebbity tuft", "Piscatoris hunting area; Overworld woodlands day and night."),
        new Creature("sabre_toothed_kebbit", "Sabre-toothed kebbit", 51, Method.DEADFALL, "Kebbity tuft", "Rellekka hunting area; Overworld cold biomes day and night."),
        new Creature("spotted_kebbit", "Spotted kebbit", 43, Method.FALCONRY, "Kebbity tuft", "Piscatoris falconry area; Overworld temperate fields day and night."),
        new Creature("dark_kebbit", "Dark kebbit", 57, Method.FALCONRY, "Kebbity tuft", "Piscatoris falconry area; Overworld temperate fields day and night."),
        new Creature("ferret", "Ferret", 27, Method.BOX, "", "Eagles' Peak hunting area; Overworld woodlands day and night."),
        new Creature("white_rabbit", "White rabbit", 27, Method.BOX, "", "Piscatoris hunting area; Overworld woodlands day and night."),
        new Creature("maniacal_monkey", "Maniacal monkey", 60, Method.DEADFALL, "", "Kruk's Dungeon on Ape Atoll; Overworld tropical biomes day and night."),
        new Creature("crimson_swift", "Crimson swift", 1, Method.BIRD, "", "Feldip Hills hunting area; Overworld warm grasslands day and night."),
        new Creature("golden_warbler", "Golden warbler", 5, Method.BIRD, "", "Uzer hunting area; Overworld arid biomes day and night."),
        new Creature("copper_longtail", "Copper longtail", 9, Method.BIRD, "", "Piscatoris hunting area; Overworld woodlands day and night."),
        new Creature("cerulean_twitch", "Cerulean twitch", 11, Method.BIRD, "", "Rellekka hunting area; Overworld cold biomes day and night."),
        new Creature("tropical_wagtail", "Tropical wagtail", 19, Method.BIRD, "Tailfeathers", "Feldip Hills hunting area; Overworld tropical biomes day and night."),
        new Creature("wild_kebbit", "Wild kebbit", 23, Method.DEADFALL, "Kebbity tuft", "Piscatoris hunting area; Overworld temperate fields day and night."),
        new Creature("swamp_lizard", "Swamp lizard", 29, Method.NET, "Swamp lizard claw", "Overworld wetlands day and night."),
        new Creature("spined_larupia", "Spined larupia", 31, Method.PITFALL, "Larupia ear", "Feldip Hills hunting area; Overworld tropical biomes day and night."),
        new Creature("barb_tailed_kebbit", "Barb-tailed kebbit", 33, Method.DEADFALL, "Kebbity tuft", "Feldip Hills hunting area; Overworld tropical biomes day and night."),
        new Creature("embertailed_jerboa", "Embertailed jerboa", 39, Method.DEADFALL, "Large jerboa tail", "Avium Savannah in Varlamore; Overworld arid biomes day and night."),
        new Creature("horned_graahk", "Horned graahk", 41, Method.PITFALL, "Graahk horn spur", "Karamja hunting area; Overworld warm grasslands day and night."),
        new Creature("orange_salamander", "Orange salamander", 47, Method.NET, "Orange salamander claw", "Overworld arid biomes day and night."),
        new Creature("chinchompa", "Chinchompa", 53, Method.BOX, "Grey chinchompa tuft", "Overworld temperate fields day and night."),
        new Creature("sabre_toothed_kyatt", "Sabre-toothed kyatt", 55, Method.PITFALL, "Kyatt tooth chip", "Rellekka hunting area; Overworld cold biomes day and night."),
        new Creature("pyre_fox", "Pyre fox", 57, Method.DEADFALL, "Fox fluff", "Avium Savannah in Varlamore; Overworld cold biomes day and night."),
        new Creature("red_salamander", "Red salamander", 59, Method.NET, "Red salamander claw", "Overworld tropical biomes day and night."),
        new Creature("carnivorous_chinchompa", "Carnivorous chinchompa", 63, Method.BOX, "Red chinchompa tuft", "Feldip Hills hunting area; Overworld warm grasslands day and night."),
        new Creature("black_salamander", "Black salamander", 67, Method.NET, "", "Overworld highlands day and night."),
        new Creature("dashing_kebbit", "Dashing kebbit", 69, Method.FALCONRY, "Kebbity tuft", "Piscatoris falconry area; Overworld cold biomes day and night."),
        new Creature("sunlight_antelope", "Sunlight antelope", 72, Method.PITFALL, "Sunlight antelope hoof shard", "Avium Savannah in Varlamore; Overworld warm grasslands day and night."),
        new Creature("black_chinchompa", "Black chinchompa", 73, Method.BOX, "", "Overworld highlands day and night."),
        new Creature("herbiboar", "Herbiboar", 80, Method.TRACKING, "Herby tuft", "Fossil Island Mushroom Forest; Overworld wetlands day and night."),
        new Creature("tecu_salamander", "Tecu salamander", 79, Method.NET, "Tecu salamander claw", "Overworld warm grasslands day and night."),
        new Creature("moonlight_antelope", "Moonlight antelope", 91, Method.PITFALL, "Moonlight antelope hoof shard", "Hunter Guild basement hunting area; Overworld highlands day and night.")
    );

    /**
     * Gilman's targets are every creature with a non-empty part, in CREATURES order. The other
     * lists are fixed, so adding a creature reaches them only by editing them. A target counts
     * only when the earned level meets both the master's tier and the creature's own level: for
     * Wolf, tier MASTER at 91, Moonlight antelope at level 91 becomes eligible at 91.
     */
    public static final List<Master> MASTERS = List.of(
        new Master("huntmaster_gilman", "Huntmaster Gilman", Tier.NOVICE, CREATURES.stream().filter(c -> !c.part().isEmpty()).map(Creature::id).toList()),
        new Master("guild_hunter_cervus", "Guild Hunter Cervus", Tier.ADEPT, List.of("ruby_harvest", "sapphire_glacialis", "snowy_knight", "black_warlock", "sunlight_moth", "prickly_kebbit", "sabre_toothed_kebbit", "spotted_kebbit", "dark_kebbit", "wild_kebbit", "barb_tailed_kebbit", "horned_graahk", "orange_salamander", "chinchompa", "pyre_fox", "red_salamander", "carnivorous_chinchompa", "sunlight_antelope")),
        new Master("guild_hunter_ornus", "Guild Hunter Ornus", Tier.ADEPT, List.of("ruby_harvest", "sapphire_glacialis", "snowy_knight", "black_warlock", "sunlight_moth", "prickly_kebbit", "sabre_toothed_kebbit", "spotted_kebbit", "dark_kebbit", "tropical_wagtail", "swamp_lizard", "spined_larupia", "embertailed_jerboa", "chinchompa", "sabre_toothed_kyatt", "pyre_fox", "red_salamander", "carnivorous_chinchompa")),
        new Master("guild_hunter_aco", "Guild Hunter Aco", Tier.EXPERT, List.of("sunlight_moth", "moonlight_moth", "dark_kebbit", "chinchompa", "sabre_toothed_kyatt", "pyre_fox", "red_salamander", "carnivorous_chinchompa", "dashing_kebbit", "sunlight_antelope", "tecu_salamander", "herbiboar")),
        new Master("guild_hunter_teco", "Guild Hunter Teco", Tier.EXPERT, List.of("sunlight_moth", "moonlight_moth", "dark_kebbit", "chinchompa", "red_salamander", "carnivorous_chinchompa", "dashing_kebbit", "sunlight_antelope", "tecu_salamander", "herbiboar")),
        new Master("guild_hunter_wolf", "Guild Hunter Wolf", Tier.MASTER, List.of("sunlight_moth", "moonlight_moth", "carnivorous_chinchompa", "dashing_kebbit", "sunlight_antelope", "tecu_salamander", "herbiboar", "moonlight_antelope"))
    );

    /**
     * Descriptive text only; nothing in this class parses it. Verity and Apatura match the two
     * non-master ids accepted by isGuildNpc.
     */
    public static final String GUILD_LOCATION =
        "Hunter Guild in Varlamore: the Burrow below the guild. World Spawn representatives are scattered around the hub: Gilman by the north pond, Cervus east of the farm, Ornus on the southern lawn, Aco beside the stable approach, Teco by the travel court, Wolf near the southeast cherry grove, Verity by the northwest guild and Apatura by the south commons. Overworld villages: Gilman in plains, Cervus in taiga, Ornus and Aco in savanna, Teco in desert, and Wolf in snowy villages.";

    /**
     * All members are static, so the class is never instantiated.
     */
    private HunterCatalog() {}

    /**
     * Linear scan that returns null when no id matches, including for a null id, because
     * equals(null) is false; callers must null-check the result.
     */
    public static Creature creature(String id) {
        return CREATURES.stream().filter(c -> c.id().equals(id)).findFirst().orElse(null);
    }

    /**
     * Same scan over MASTERS: null for an unknown or null id.
     */
    public static Master master(String id) {
        return MASTERS.stream().filter(m -> m.id().equals(id)).findFirst().orElse(null);
    }

    /**
     * True for any master id or either of the two extra ids. A null id gets past master(null) but
     * then throws NullPointerException at id.equals.
     */
    public static boolean isGuildNpc(String id) {
        return master(id) != null
            || id.equals("guild_scribe_verity")
            || id.equals("guildmaster_apatura");
    }

    /**
     * Returns creatures in the master's target order. blocked must be non-null; previous may be
     * null, in which case no target is excluded as a repeat.
     */
    public static List<Creature> candidates(Master master, int earnedLevel, Set<String> blocked, String previous) {
        // The tier gate comes before any per-creature check. For Cervus (ADEPT, 57), an earned
        // level of 56 yields nothing, even though Ruby harvest needs only 15.
        if (earnedLevel < master.tier().level) return List.of();
        // Each target must resolve, have a rare part, sit at or below the earned level and not be
        // blocked. For Teco at earned level 72, Moonlight moth (75), Tecu salamander (79) and
        // Herbiboar (80) drop out and seven remain.
        List<Creature> eligible = master.targets().stream()
            .map(HunterCatalog::creature)
            .filter(c -> c != null
                && !c.part().isEmpty()
                && c.level() <= earnedLevel
                && !blocked.contains(c.id()))
            .toList();
        // Avoid repeating the previous target unless it is the only option.
        List<Creature> different = eligible.stream().filter(c -> !c.id().equals(previous)).toList();
        // If eligible is empty, different is empty too, so an empty list comes back. With one
        // eligible creature equal to previous, that creature is returned again. For Wolf at 91
        // with previous "herbiboar", all eight targets qualify and seven are returned.
        return different.isEmpty() ? eligible : different;
    }

    /**
     * Returns a fixed experience value per butterfly id. Each one equals that creature's catalog
     * level plus nine, e.g. Ruby harvest 15 + 9 = 24 and Moonlight moth 75 + 9 = 84.
     */
    public static long butterflyExperience(String id) {
        return switch (id) {
            case "ruby_harvest" -> 24;
            case "sapphire_glacialis" -> 34;
            case "snowy_knight" -> 44;
            case "black_warlock" -> 54;
            case "sunlight_moth" -> 74;
            case "moonlight_moth" -> 84;
            // Any other id, including every non-butterfly creature, yields 0. A null id throws
            // NullPointerException, because a switch on a null String does.
            default -> 0;
        };
    }
}
