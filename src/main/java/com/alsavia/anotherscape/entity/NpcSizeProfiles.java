/*
 * Maps an NPC id to a height value, derives a minimum-bounded horizontal span from a height, and
 * tests ids against a fixed name set, a few prefixes and the ids listed by
 * StandaloneBossMechanicsCatalog. height normalises the id first, then tries name-pattern rules,
 * then an exact-name table, and otherwise clamps the caller's registered height. The class keeps
 * no mutable state, so its static methods can be called in any order.
 */
package com.alsavia.anotherscape.entity;

import java.util.Set;
import java.util.regex.Pattern;

final class NpcSizeProfiles {
    /**
     * Matches an underscore plus one or more digits only at the very end of the id, so
     * replaceFirst removes just the last numeric group: "goblin_12" becomes "goblin", while
     * "x_1_2" becomes "x_1".
     */
    private static final Pattern CACHE_VARIANT = Pattern.compile("_[0-9]+$");
    /**
     * Entries are compared against the id exactly as passed, with no numeric-suffix stripping, so
     * a variant such as "tekton_2" is not matched by this set.
     */
    private static final Set<String> ENCOUNTER_SIZES = Set.of(
            "nex", "hueycoatl", "hueycoatl_tail", "mad_angel", "lowerniel_drakan", "phantom_muspah",
            "zulrah_magma", "zulrah_tanzanite", "jungle_demon", "elvarg", "tempoross", "tztok_jad",
            "tzkal_zuk", "sol_heredit", "corrupted_hunllef", "hunllef_normal_gauntlet",
            "avatar_of_creation", "avatar_of_destruction", "ahrim_the_blighted", "dharok_the_wretched",
            "guthan_the_infested", "karil_the_tainted", "torag_the_corrupted", "verac_the_defiled",
            "great_olm", "great_olm_head", "great_olm_left_hand", "great_olm_right_hand",
            "tekton", "vasa_nistirio", "ice_demon", "ice_demon_cm", "cox_guardian_cm",
            "vanguard_melee", "vanguard_ranged", "vanguard_magic",
            "skeletal_mystic_melee", "skeletal_mystic_ranged", "skeletal_mystic_magic",
            "vespula", "vespula_flying", "vespula_walking", "abyssal_portal", "meat_tree",
            "muttadile", "muttadile_small_cm", "muttadile_large_cm",
            "the_maiden_of_sugadinti", "pestilent_bloat", "nylocas_vasilias", "sotetseg",
            "xarpus", "xarpus_feeding", "xarpus_combat", "verzik", "verzik_phase1",
            "verzik_phase2", "verzik_phase3", "verzik_pillar", "akkha", "baba", "kephri",
            "zebak", "elidinis_warden", "tumekens_warden", "damaged_elidinis_warden",
            "damaged_tumekens_warden", "gotr_great_guardian");

    private NpcSizeProfiles() {
    }

    /**
     * True if any one of the five checks matches; the prefix checks cover whole families of ids
     * without listing each one in the set.
     */
    static boolean preservesEncounterSize(String id) {
        return StandaloneBossMechanicsCatalog.npcIds().contains(id)
                || ENCOUNTER_SIZES.contains(id)
                || id.startsWith("echo_")
                || id.startsWith("warden_")
                || id.startsWith("pest_portal_");
    }

    /**
     * The id must not be null, because it is handed straight to the regex matcher;
     * registeredHeight is used only when no rule or table entry matches.
     */
    static float height(String id, float registeredHeight) {
        // The numeric suffix is removed before "_gwd", so "greater_demon_gwd_2" becomes
        // "greater_demon_gwd" and then "greater_demon", which gives 2.5; an id like "x_3_gwd"
        // keeps its "_3", because the regex only looks at the end.
        String species = CACHE_VARIANT.matcher(id).replaceFirst("");
        if (species.endsWith("_gwd")) {
            // Drops the four characters of "_gwd" so the variant shares the base species' height.
            species = species.substring(0, species.length() - 4);
        }

        // These suffix and substring checks run before the switch, so any name they match never
        // reaches it; a switch case added for a name ending in "_dragon" or "_wyvern" would never
        // be used.
        if (species.endsWith("_kebbit")) return 0.8F;
        if (species.endsWith("_impling")) return 2.244F;
        if (species.contains("chinchompa")) return 0.75F;
        if (species.endsWith("_salamander") || "swamp_lizard".equals(species)) return 0.5F;
        // The "brutal_" prefix is checked only after the "_dragon" suffix matches, so
        // "brutal_black_dragon" gets 3.6 and "green_dragon" gets 3.2.
        if (species.endsWith("_dragon")) return species.startsWith("brutal_") ? 3.6F : 3.2F;
        if (species.endsWith("_wyvern")) return "ancient_wyvern".equals(species) ? 3.2F : 2.6F;

        // Exact-name table for normalised species; a name listed in more than one case would not
        // compile, so each species has a single height here.
        return switch (species) {
            case "ruby_harvest", "sapphire_glacialis", "snowy_knight", "black_warlock" -> 1.0F;
            case "sunlight_moth", "moonlight_moth" -> 1.7F;
            case "crimson_swift", "golden_warbler", "copper_longtail", "cerulean_twitch",
                    "tropical_wagtail" -> 1.0F;
            case "tern" -> 0.5F;
            case "chicken", "chompy_bird", "white_rabbit", "embertailed_jerboa", "clue_turtle" -> 0.8F;
            case "giant_rat", "brine_rat", "corrupted_rat" -> 1.0F;
            case "giant_spider", "fever_spider", "scorpion", "corrupted_spider",
                    "corrupted_scorpion" -> 0.9F;
            case "rock_crab", "sand_crab", "red_crab", "blue_crab", "rainbow_crab",
                    "giant_rockslug", "cave_crawler" -> 1.0F;
            case "cave_bug", "rockslug", "cave_slime", "flesh_crawler" -> 0.75F;
            case "crawling_hand", "toa_scarab_swarm" -> 0.65F;
            case "crushing_hand" -> 0.95F;
            case "ferret", "desert_lizard", "sulphur_lizard", "grimy_lizard" -> 0.5F;
            case "imp", "icefiend", "revenant_imp", "cox_icefiend" -> 1.1F;
            case "giant_clam", "pyre_fox", "ruff_stray_dog", "corrupted_bat", "kalphite_worker" -> 1.0F;
            case "wolf", "corrupted_wolf", "gull", "osprey", "frigatebird" -> 0.9F;
            case "albatross", "maniacal_monkey", "cockatrice", "moonlight_cockatrice" -> 1.0F;
            case "herbiboar", "tortoise", "warped_tortoise", "mutated_tortoise" -> 1.1F;
            case "goblin", "revenant_goblin", "black_bear", "grizzly_bear" -> 1.3F;
            case "cow", "cockathrice", "spined_larupia", "sabre_toothed_kyatt" -> 1.4F;
            case "hellhound", "growler", "bloodveld", "basilisk", "turoth", "pyrefiend",
                    "revenant_pyrefiend", "harpie_bug_swarm", "killerwatt" -> 1.45F;
            case "corrupted_bear", "horned_graahk", "terrorbird", "mutated_terrorbird",
                    "warped_terrorbird", "kalphite_soldier", "spitting_scarab", "soldier_scarab" -> 1.6F;
            case "agile_scarab", "nightmare_parasite" -> 0.8F;
            case "starlight", "corrupted_unicorn", "sunlight_antelope", "moonlight_antelope" -> 1.8F;
            case "zombie", "skeleton", "ankou", "banshee", "aberrant_spectre", "infernal_mage",
                    "earth_warrior", "ice_warrior", "shadow_warrior", "spiritual_mage",
                    "spiritual_warrior", "spiritual_ranger", "knight_of_saradomin", "saradomin_priest",
                    "demon_butler", "genie", "deathly_ranger", "deathly_mage", "bree",
                    "fremennik_warband_archer", "fremennik_warband_seer", "fremennik_warband_berserker",
                    "colosseum_jaguar_warrior", "feral_vampyre", "vampyre_juvenile" -> 1.8F;
            case "hobgoblin", "revenant_hobgoblin", "dust_devil", "jelly", "cave_horror",
                    "lizardman", "werewolf", "otherworldly_being", "bandos_spiritual_ranger",
                    "bandos_spiritual_warrior", "bandos_spiritual_mage", "zamorak_spiritual_ranger",
                    "zamorak_spiritual_warrior", "zamorak_spiritual_mage" -> 1.9F;
            case "dagannoth", "kurask", "dark_beast", "basilisk_knight", "minotaur", "mogre",
                    "sea_mogre", "smoke_devil", "blood_reaver", "nex_blood_reaver" -> 2.0F;
            case "gargoyle", "nechryael", "greater_nechryael", "abyssal_demon", "lesser_demon",
                    "aviansie", "armadyl_spiritual_ranger", "armadyl_spiritual_warrior",
                    "armadyl_spiritual_mage", "wingman_skree", "flockleader_geerin",
                    "flight_kilisa" -> 2.2F;
            case "greater_demon", "black_demon", "suqah", "kalphite_guardian", "tormented_demon",
                    "tzhaar_ket", "tzhaar_xil", "tzhaar_mej", "tzhaar_mej_roh" -> 2.5F;
            case "moss_giant", "hill_giant", "ice_giant", "fire_giant", "cyclops", "ogre", "jogre",
                    "colosseum_minotaur", "demonic_gorilla", "lizardman_shaman" -> 3.0F;
            case "drake", "wyrm", "lil_hydra" -> 2.6F;
            case "guardian_drake", "shadow_wyrm", "greater_abyssal_demon", "night_beast",
                    "king_kurask", "marble_gargoyle", "nechryarch", "javelin_colossus",
                    "shockwave_colossus", "yt_mejkot", "ket_zek", "scavenger_beast_cm" -> 3.2F;
            case "gemstone_crab" -> 1.5F;
            case "dolphin_calf", "stingray", "butterfly_ray" -> 0.65F;
            case "dolphin", "eagle_ray", "manta_ray_bounty" -> 1.0F;
            case "bull_shark", "great_white_shark", "hammerhead_shark", "tiger_shark" -> 1.5F;
            case "narwhal" -> 1.8F;
            case "orca" -> 2.6F;
            case "jewelled_crab_white", "jewelled_crab_red", "jewelled_crab_green",
                    "jewelled_crab_blue" -> 1.1F;
            case "nylocas_ischyros", "nylocas_toxobolos", "nylocas_hagios" -> 1.4F;
            case "nylocas_ischyros_large", "nylocas_toxobolos_large", "nylocas_hagios_large" -> 2.8F;
            case "nylocas_matomenos" -> 0.7F;
            case "chaeldar" -> 3.0F;
            case "incapacitated_pyromancer" -> 0.9F;
            // Unknown species fall back to the registered height clamped to 0.2–3.2, e.g. 5.0
            // becomes 3.2 and 0.1 becomes 0.2; 3.2 matches the largest heights in the table except
            // the 3.6 brutal dragons.
            default -> Math.max(0.2F, Math.min(3.2F, registeredHeight));
        };
    }

    /**
     * Scales the height by 2.25 with a floor of 1.0: a height of 0.4 gives 0.9, which is raised to
     * 1.0, while 2.0 gives 4.5.
     */
    static float maxHorizontalSpan(float height) {
        return Math.max(1.0F, height * 2.25F);
    }
}
