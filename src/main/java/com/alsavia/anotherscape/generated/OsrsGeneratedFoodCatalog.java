/*
 * Lists, as an unmodifiable set built at class initialization, the lowercase underscore-separated
 * item ids this program treats as fish.
 */
package com.alsavia.anotherscape.generated;

import java.util.Set;

public final class OsrsGeneratedFoodCatalog {
    /**
     * Set.of throws on a duplicate or null element, so a repeated id makes class initialization
     * fail. contains(null) also throws NullPointerException. Lookups are exact and case-sensitive,
     * so "shark" is a member while "Shark" is not.
     */
    public static final Set<String> FISH_ITEM_IDS = Set.of(
            "anchovies",
            "anglerfish",
            "bass",
            "bluefin",
            "bluegill",
            "bream",
            "catfish",
            "cave_eel",
            "cavefish",
            "cod",
            "common_tench",
            "dark_crab",
            "frog_spawn",
            "giant_krill",
            "greater_siren",
            "guppy",
            "haddock",
            "halibut",
            "harpoonfish",
            "herring",
            "infernal_eel",
            "jumbo_squid",
            "karambwan",
            "karambwanji",
            "lava_eel",
            "leaping_salmon",
            "leaping_sturgeon",
            "leaping_trout",
            "lobster",
            "mackerel",
            "manta_ray",
            "marlin",
            "minnow",
            "monkfish",
            "mottled_eel",
            "pike",
            "rainbow_fish",
            "sacred_eel",
            "salmon",
            "sardine",
            "sea_turtle",
            "shark",
            "shrimps",
            "slimy_eel",
            "swordfish",
            "swordtip_squid",
            "tetra",
            "trout",
            "tuna",
            "yellowfin"
    );

    /**
     * Private and empty so no instance can be created; the set is the class's only member.
     */
    private OsrsGeneratedFoodCatalog() {
    }
}
