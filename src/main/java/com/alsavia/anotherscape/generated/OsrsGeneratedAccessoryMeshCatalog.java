/*
 * Holds fixed lookup tables that map lowercase, underscore-separated accessory item ids to one of
 * four slot names ("gloves", "cape", "necklace" or "ring") and record which of those ids have a
 * mesh. SLOT_IDS is the master table. MESH_ITEM_IDS lists its glove, cape and necklace ids and
 * RING_ITEM_IDS lists its ring ids, so together the two sets cover the same 114 ids as the map's
 * keys. Callers use slotForItemId to place an item and hasMesh to check whether a mesh exists for
 * it. All tables are built once during class initialization and cannot be changed afterwards.
 */
package com.alsavia.anotherscape.generated;

import java.util.Map;
import java.util.Set;

/**
 * Exposes only static tables and static lookups, so there is no per-instance state and no call
 * order to respect.
 */
public final class OsrsGeneratedAccessoryMeshCatalog {
    /**
     * Keys are item ids and values are slot names. Bracelets and vambraces map to "gloves", and
     * quivers and the shoulder parrot map to "cape", so the value names the equipment position
     * rather than the kind of item. Map.ofEntries throws on a duplicate key or a null, so adding
     * an id twice makes class initialization fail. Its iteration order is unspecified and does not
     * follow the listed order.
     */
    public static final Map<String, String> SLOT_IDS = Map.ofEntries(
            Map.entry("adamant_gloves", "gloves"),
            Map.entry("agility_cape", "cape"),
            Map.entry("amulet_of_accuracy", "necklace"),
            Map.entry("amulet_of_blood_fury", "necklace"),
            Map.entry("amulet_of_defence", "necklace"),
            Map.entry("amulet_of_eternal_glory", "necklace"),
            Map.entry("amulet_of_fury", "necklace"),
            Map.entry("amulet_of_glory", "necklace"),
            Map.entry("amulet_of_magic", "necklace"),
            Map.entry("amulet_of_power", "necklace"),
            Map.entry("amulet_of_rancour", "necklace"),
            Map.entry("amulet_of_strength", "necklace"),
            Map.entry("amulet_of_the_monarchs", "necklace"),
            Map.entry("amulet_of_torture", "necklace"),
            Map.entry("attack_cape", "cape"),
            Map.entry("avas_accumulator", "cape"),
            Map.entry("avas_assembler", "cape"),
            Map.entry("barrows_gloves", "gloves"),
            Map.entry("berserker_necklace", "necklace"),
            Map.entry("black_gloves", "gloves"),
            Map.entry("bonecrusher_necklace", "necklace"),
            Map.entry("bronze_gloves", "gloves"),
            Map.entry("combat_bracelet", "gloves"),
            Map.entry("confliction_gauntlets", "gloves"),
            Map.entry("construction_cape", "cape"),
            Map.entry("cooking_cape", "cape"),
            Map.entry("crafting_cape", "cape"),
            Map.entry("defence_cape", "cape"),
            Map.entry("dizanas_max_cape", "cape"),
            Map.entry("dizanas_quiver", "cape"),
            Map.entry("dodgy_necklace", "necklace"),
            Map.entry("dragon_gloves", "gloves"),
            Map.entry("dragonbone_necklace", "necklace"),
            Map.entry("elemental_amulet", "necklace"),
            Map.entry("farming_cape", "cape"),
            Map.entry("ferocious_gloves", "gloves"),
            Map.entry("fire_cape", "cape"),
            Map.entry("firemaking_cape", "cape"),
            Map.entry("fishing_cape", "cape"),
            Map.entry("fletching_cape", "cape"),
            Map.entry("gloves_of_the_damned", "gloves"),
            Map.entry("herblore_cape", "cape"),
            Map.entry("hitpoints_cape", "cape"),
            Map.entry("hunter_cape", "cape"),
            Map.entry("imbued_guthix_cape", "cape"),
            Map.entry("imbued_guthix_max_cape", "cape"),
            Map.entry("imbued_saradomin_cape", "cape"),
            Map.entry("imbued_saradomin_max_cape", "cape"),
            Map.entry("imbued_zamorak_cape", "cape"),
            Map.entry("imbued_zamorak_max_cape", "cape"),
            Map.entry("infernal_cape", "cape"),
            Map.entry("infernal_max_cape", "cape"),
            Map.entry("iron_gloves", "gloves"),
            Map.entry("magic_cape", "cape"),
            Map.entry("max_cape", "cape"),
            Map.entry("mining_cape", "cape"),
            Map.entry("mithril_gloves", "gloves"),
            Map.entry("mystic_gloves", "gloves"),
            Map.entry("necklace_of_anguish", "necklace"),
            Map.entry("necklace_of_fangs", "necklace"),
            Map.entry("necklace_of_rupture", "necklace"),
            Map.entry("obsidian_cape", "cape"),
            Map.entry("occult_necklace", "necklace"),
            Map.entry("prayer_cape", "cape"),
            Map.entry("ranging_cape", "cape"),
            Map.entry("regen_bracelet", "gloves"),
            Map.entry("rune_gloves", "gloves"),
            Map.entry("runecraft_cape", "cape"),
            Map.entry("sailing_cape", "cape"),
            Map.entry("sailors_amulet", "necklace"),
            Map.entry("salve_amulet", "necklace"),
            Map.entry("salve_amulet_e", "necklace"),
            Map.entry("salve_amulet_ei", "necklace"),
            Map.entry("salve_amulet_i", "necklace"),
            Map.entry("shoulder_parrot", "cape"),
            Map.entry("skills_necklace", "necklace"),
            Map.entry("slayer_cape", "cape"),
            Map.entry("smithing_cape", "cape"),
            Map.entry("steel_gloves", "gloves"),
            Map.entry("strength_cape", "cape"),
            Map.entry("sunlit_bracers", "gloves"),
            Map.entry("thieving_cape", "cape"),
            Map.entry("tormented_bracelet", "gloves"),
            Map.entry("woodcutting_cape", "cape"),
            Map.entry("zaryte_vambraces", "gloves"),
            Map.entry("archers_ring", "ring"),
            Map.entry("archers_ring_i", "ring"),
            Map.entry("bellator_ring", "ring"),
            Map.entry("berserker_ring", "ring"),
            Map.entry("berserker_ring_i", "ring"),
            Map.entry("brimstone_ring", "ring"),
            Map.entry("celestial_ring", "ring"),
            Map.entry("emperor_ring", "ring"),
            Map.entry("lightbearer", "ring"),
            Map.entry("magus_ring", "ring"),
            Map.entry("ring_of_dueling", "ring"),
            Map.entry("ring_of_endurance", "ring"),
            Map.entry("ring_of_returning", "ring"),
            Map.entry("ring_of_shadows", "ring"),
            Map.entry("ring_of_suffering", "ring"),
            Map.entry("ring_of_suffering_i", "ring"),
            Map.entry("ring_of_the_gods", "ring"),
            Map.entry("ring_of_wealth", "ring"),
            Map.entry("seers_ring", "ring"),
            Map.entry("seers_ring_i", "ring"),
            Map.entry("slayer_ring", "ring"),
            Map.entry("slayer_ring_eternal", "ring"),
            Map.entry("steel_ring", "ring"),
            Map.entry("treasonous_ring", "ring"),
            Map.entry("tyrannical_ring", "ring"),
            Map.entry("ultor_ring", "ring"),
            Map.entry("venator_ring", "ring"),
            Map.entry("warrior_ring", "ring"),
            Map.entry("warrior_ring_i", "ring")
    );

    /**
     * Contains each non-ring key of SLOT_IDS, 85 ids in all, and no ring id. So hasMesh is false
     * for every ring even though slotForItemId returns "ring" for it. A new glove, cape or
     * necklace must be added both here and in SLOT_IDS, or the two lookups will disagree about it.
     * Set.of throws on a repeated element, so a duplicate id here also stops the class from
     * loading.
     */
    public static final Set<String> MESH_ITEM_IDS = Set.of(
            "adamant_gloves",
            "agility_cape",
            "amulet_of_accuracy",
            "amulet_of_blood_fury",
            "amulet_of_defence",
            "amulet_of_eternal_glory",
            "amulet_of_fury",
            "amulet_of_glory",
            "amulet_of_magic",
            "amulet_of_power",
            "amulet_of_rancour",
            "amulet_of_strength",
            "amulet_of_the_monarchs",
            "amulet_of_torture",
            "attack_cape",
            "avas_accumulator",
            "avas_assembler",
            "barrows_gloves",
            "berserker_necklace",
            "black_gloves",
            "bonecrusher_necklace",
            "bronze_gloves",
            "combat_bracelet",
            "confliction_gauntlets",
            "construction_cape",
            "cooking_cape",
            "crafting_cape",
            "defence_cape",
            "dizanas_max_cape",
            "dizanas_quiver",
            "dodgy_necklace",
            "dragon_gloves",
            "dragonbone_necklace",
            "elemental_amulet",
            "farming_cape",
            "ferocious_gloves",
            "fire_cape",
            "firemaking_cape",
            "fishing_cape",
            "fletching_cape",
            "gloves_of_the_damned",
            "herblore_cape",
            "hitpoints_cape",
            "hunter_cape",
            "imbued_guthix_cape",
            "imbued_guthix_max_cape",
            "imbued_saradomin_cape",
            "imbued_saradomin_max_cape",
            "imbued_zamorak_cape",
            "imbued_zamorak_max_cape",
            "infernal_cape",
            "infernal_max_cape",
            "iron_gloves",
            "magic_cape",
            "max_cape",
            "mining_cape",
            "mithril_gloves",
            "mystic_gloves",
            "necklace_of_anguish",
            "necklace_of_fangs",
            "necklace_of_rupture",
            "obsidian_cape",
            "occult_necklace",
            "prayer_cape",
            "ranging_cape",
            "regen_bracelet",
            "rune_gloves",
            "runecraft_cape",
            "sailing_cape",
            "sailors_amulet",
            "salve_amulet",
            "salve_amulet_e",
            "salve_amulet_ei",
            "salve_amulet_i",
            "shoulder_parrot",
            "skills_necklace",
            "slayer_cape",
            "smithing_cape",
            "steel_gloves",
            "strength_cape",
            "sunlit_bracers",
            "thieving_cape",
            "tormented_bracelet",
            "woodcutting_cape",
            "zaryte_vambraces"
    );

    /**
     * Holds the 29 ids whose slot in SLOT_IDS is "ring". No method in this class reads it; callers
     * test membership directly instead of comparing slot strings.
     */
    public static final Set<String> RING_ITEM_IDS = Set.of(
            "archers_ring",
            "archers_ring_i",
            "bellator_ring",
            "berserker_ring",
            "berserker_ring_i",
            "brimstone_ring",
            "celestial_ring",
            "emperor_ring",
            "lightbearer",
            "magus_ring",
            "ring_of_dueling",
            "ring_of_endurance",
            "ring_of_returning",
            "ring_of_shadows",
            "ring_of_suffering",
            "ring_of_suffering_i",
            "ring_of_the_gods",
            "ring_of_wealth",
            "seers_ring",
            "seers_ring_i",
            "slayer_ring",
            "slayer_ring_eternal",
            "steel_ring",
            "treasonous_ring",
            "tyrannical_ring",
            "ultor_ring",
            "venator_ring",
            "warrior_ring",
            "warrior_ring_i"
    );

    /**
     * This is the key-set view of the unmodifiable SLOT_IDS rather than a separate copy. It
     * therefore always matches the map, throws UnsupportedOperationException on any attempt to
     * modify it, and shares the map's unspecified iteration order.
     */
    public static final Set<String> ITEM_IDS = SLOT_IDS.keySet();

    /**
     * Returns the slot name for an exact, case-sensitive id match, or null when the id is unknown.
     * For example, "regen_bracelet" gives "gloves", "ring_of_wealth" gives "ring", and
     * "Ring_of_wealth" gives null. A null argument throws NullPointerException because the
     * immutable map rejects null queries.
     */
    public static String slotForItemId(String itemId) {
        return SLOT_IDS.get(itemId);
    }

    /**
     * True only for ids in MESH_ITEM_IDS. For example, "fire_cape" gives true, while
     * "berserker_ring" gives false even though it has a slot, so a known slot does not imply a
     * mesh. Like slotForItemId, it matches case-sensitively and throws NullPointerException on a
     * null id.
     */
    public static boolean hasMesh(String itemId) {
        return MESH_ITEM_IDS.contains(itemId);
    }

    /**
     * Private and empty so the class cannot be instantiated; all access goes through the static
     * members.
     */
    private OsrsGeneratedAccessoryMeshCatalog() {
    }
}
