/*
 * Holds the fixed catalogue of armor sets for the spawn armor gallery and maps each set's list
 * position to a display spot. Sets are laid out in pairs: consecutive indexes share one x column,
 * with the even index on the negative-z rail and the odd index on the positive-z rail, and columns
 * step toward lower x. standOffset gives the stand spot one block above the platform, and
 * platformOffset reuses it at platform height, so the two always agree for the same index.
 * displayedItemPaths flattens the catalogue into the distinct item paths it references.
 */
package com.alsavia.anotherscape.world;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class SpawnArmorGalleryLayout {
    /**
     * Absolute z offset of each rail from the gallery's center line; even indexes use -2 and odd
     * indexes use +2.
     */
    static final int RAIL_DISTANCE = 2;
    /**
     * X step between neighbouring columns; each column holds two sets, so x moves by this once per
     * pair.
     */
    static final int DISPLAY_STRIDE = 2;
    static final int DISPLAYS_PER_SIDE = 32;
    /**
     * Height of the platform blocks; stands sit one above, at 45.
     */
    static final int PLATFORM_Y = 44;

    /**
     * X of the first column (indexes 0 and 1); each later column sits DISPLAY_STRIDE lower.
     */
    private static final int FIRST_X = 31;

    /**
     * List position is layout position: the index of an entry here is the index passed to
     * standOffset and platformOffset. A null slot means the set has no item for that piece, and
     * displayedItemPaths skips it.
     */
    private static final List<ArmorSet> ARMOR_SETS = List.of(
            set("bronze", "Bronze Set", "bronze_full_helm", "bronze_platebody", "bronze_platelegs", "bronze_boots"),
            set("iron", "Iron Set", "iron_full_helm", "iron_platebody", "iron_platelegs", "iron_boots"),
            set("steel", "Steel Set", "steel_full_helm", "steel_platebody", "steel_platelegs", "steel_boots"),
            set("mithril", "Mithril Set", "mithril_full_helm", "mithril_platebody", "mithril_platelegs", "mithril_boots"),
            set("adamant", "Adamant Set", "adamant_full_helm", "adamant_platebody", "adamant_platelegs", "adamant_boots"),
            set("rune", "Rune Set", "rune_full_helm", "rune_platebody", "rune_platelegs", "rune_boots"),
            set("masori", "Masori Set", "masori_mask", "masori_body", "masori_chaps", "pegasian_boots"),
            set("torva", "Torva Set", "torva_full_helm", "torva_platebody", "torva_platelegs", "avernic_treads"),
            set("sanguine_torva", "Sanguine Torva Set", "sanguine_torva_full_helm",
                    "sanguine_torva_platebody", "sanguine_torva_platelegs", null),
            set("bandos", "Bandos Set", null, "bandos_chestplate", "bandos_tassets", "bandos_boots"),
            set("crystal", "Crystal Set", "crystal_helm", "crystal_body", "crystal_legs", null),
            set("armadyl", "Armadyl Set", "armadyl_helmet", "armadyl_chestplate", "armadyl_chainskirt", null),
            set("justiciar", "Justiciar Set", "justiciar_faceguard", "justiciar_chestguard", "justiciar_legguards", null),
            set("inquisitor", "Inquisitor's Set", "inquisitors_great_helm", "inquisitors_hauberk",
                    "inquisitors_platelegs", null),
            set("blood_moon", "Blood Moon Set", "blood_moon_helm", "blood_moon_chestplate", "blood_moon_tassets", null),
            set("blue_moon", "Blue Moon Set", "blue_moon_helm", "blue_moon_chestplate", "blue_moon_tassets", null),
            set("eclipse_moon", "Eclipse Moon Set", "eclipse_moon_helm", "eclipse_moon_chestplate", "eclipse_moon_tassets", null),
            set("mystic", "Mystic Set", "mystic_hat", "mystic_robe_top", "mystic_robe_bottom", "mystic_boots"),
            set("dusk_mystic", "Dusk Mystic Set", "dusk_mystic_hat", "dusk_mystic_robe_top",
                    "dusk_mystic_robe_bottom", "dusk_mystic_boots"),
            set("ancestral", "Ancestral Set", "ancestral_hat", "ancestral_robe_top",
                    "ancestral_robe_bottom", "eternal_boots"),
            set("virtus", "Virtus Set", "virtus_mask", "virtus_robe_top", "virtus_robe_bottom", null),
            set("infinity", "Infinity Set", "infinity_hat", "infinity_top", "infinity_bottoms", "infinity_boots"),
            set("dagonhai", "Dagon'hai Set", "dagonhai_hat", "dagonhai_robe_top", "dagonhai_robe_bottom", null),
            set("third_age_druidic", "3rd Age Druidic Set", null,
                    "third_age_druidic_robe_top", "third_age_druidic_robe_bottom", null),
            set("ahrim", "Ahrim's Set", "ahrims_hood", "ahrims_robetop", "ahrims_robeskirt", null),
            set("dharok", "Dharok's Set", "dharoks_helm", "dharoks_platebody", "dharoks_platelegs", null),
            set("guthan", "Guthan's Set", "guthans_helm", "guthans_platebody", "guthans_chainskirt", null),
            set("karil", "Karil's Set", "karils_coif", "karils_leathertop", "karils_leatherskirt", null),
            set("torag", "Torag's Set", "torags_helm", "torags_platebody", "torags_platelegs", null),
            set("verac", "Verac's Set", "veracs_helm", "veracs_brassard", "veracs_platelegs", null),
            set("farmer", "Farmer's Outfit", "farmers_strawhat", "farmers_jacket",
                    "farmers_boro_trousers", "farmers_boots"),
            set("angler", "Angler Outfit", "angler_hat", "angler_top", "angler_waders", "angler_boots"),
            set("prospector", "Prospector Outfit", "prospector_helmet", "prospector_jacket",
                    "prospector_legs", "prospector_boots"),
            set("forestry", "Forestry Outfit", "forestry_hat", "forestry_top", "forestry_legs", "forestry_boots"),
            set("raiments_of_the_eye", "Raiments of the Eye", "hat_of_the_eye",
                    "robe_top_of_the_eye", "robe_bottoms_of_the_eye", "boots_of_the_eye"),
            set("raiments_of_the_eye_blue", "Raiments of the Eye (Blue)", "hat_of_the_eye_blue",
                    "robe_top_of_the_eye_blue", "robe_bottoms_of_the_eye_blue", "boots_of_the_eye_blue"),
            set("raiments_of_the_eye_green", "Raiments of the Eye (Green)", "hat_of_the_eye_green",
                    "robe_top_of_the_eye_green", "robe_bottoms_of_the_eye_green", "boots_of_the_eye_green"),
            set("raiments_of_the_eye_red", "Raiments of the Eye (Red)", "hat_of_the_eye_red",
                    "robe_top_of_the_eye_red", "robe_bottoms_of_the_eye_red", "boots_of_the_eye_red"),
            set("graceful", "Graceful Set", "graceful_hood", "graceful_top", "graceful_legs", "graceful_boots"),
            set("graceful_hallowed", "Hallowed Graceful Set", "graceful_hallowed_hood",
                    "graceful_hallowed_top", "graceful_hallowed_legs", "graceful_hallowed_boots"),
            set("graceful_brimhaven", "Brimhaven Graceful Set", "graceful_brimhaven_hood",
                    "graceful_brimhaven_top", "graceful_brimhaven_legs", "graceful_brimhaven_boots"),
            set("hueycoatl_hide", "Hueycoatl Hide Set", "hueycoatl_hide_coif",
                    "hueycoatl_hide_body", "hueycoatl_hide_chaps", null),
            set("slayer_helmet_i", "Slayer Helmet (i) / Black Boots", "slayer_helmet_i", null, null, "black_boots"),
            set("serpentine_helm", "Serpentine Helm", "serpentine_helm", null, null, null),
            set("helm_of_neitiznot", "Helm of Neitiznot", "helm_of_neitiznot", null, null, null),
            set("neitiznot_faceguard", "Neitiznot Faceguard", "neitiznot_faceguard", null, null, null),
            set("v_s_helm", "V's Helm", "v_s_helm", null, null, null),
            set("dragon_med_chain", "Dragon Med/Chain Set", "dragon_med_helm",
                    "dragon_chainbody", "dragon_platelegs", "dragon_boots"),
            set("dragon_full_plate", "Dragon Full/Plate Set", "dragon_full_helm",
                    "dragon_platebody", null, null),
            set("dragon_chain_g", "Dragon Chain Set (g)", null,
                    "dragon_chainbody_g", "dragon_platelegs_g", "dragon_boots_g"),
            set("dragon_plate_g", "Dragon Plate Set (g)", "dragon_full_helm_g",
                    "dragon_platebody_g", null, null),
            set("guardian_boots", "Guardian Boots", null, null, null, "guardian_boots"),
            set("echo_boots", "Echo Boots", null, null, null, "echo_boots"),
            set("boots_of_brimstone", "Boots of Brimstone", null, null, null, "boots_of_brimstone"),
            set("devout_boots", "Devout Boots", null, null, null, "devout_boots"),
            set("primordial_boots", "Primordial Boots", null, null, null, "primordial_boots"),
            set("red_partyhat", "Red Partyhat", "red_partyhat", null, null, null),
            set("yellow_partyhat", "Yellow Partyhat", "yellow_partyhat", null, null, null),
            set("blue_partyhat", "Blue Partyhat", "blue_partyhat", null, null, null),
            set("green_partyhat", "Green Partyhat", "green_partyhat", null, null, null),
            set("purple_partyhat", "Purple Partyhat", "purple_partyhat", null, null, null),
            set("white_partyhat", "White Partyhat", "white_partyhat", null, null, null),
            set("infernal_partyhat", "Infernal Partyhat", "infernal_partyhat", null, null, null),
            set("rainbow_partyhat", "Rainbow Partyhat", "rainbow_partyhat", null, null, null)
    );

    private SpawnArmorGalleryLayout() {}

    /**
     * Returns the shared list built by List.of, which is unmodifiable; its indexes are the ones
     * standOffset accepts.
     */
    static List<ArmorSet> armorSets() {
        return ARMOR_SETS;
    }

    /**
     * Walks the catalogue in order, helmet to boots, adding each non-null path to a LinkedHashSet,
     * so a path named by more than one set counts once. The result is an unmodifiable copy, and
     * Set.copyOf does not promise to keep that insertion order.
     */
    static Set<String> displayedItemPaths() {
        Set<String> paths = new LinkedHashSet<>();
        for (ArmorSet armorSet : ARMOR_SETS) {
            addIfPresent(paths, armorSet.helmet());
            addIfPresent(paths, armorSet.chestplate());
            addIfPresent(paths, armorSet.leggings());
            addIfPresent(paths, armorSet.boots());
        }
        return Set.copyOf(paths);
    }

    /**
     * Worked example: index 5 is odd and in column 2, so x = 31 - 2 * 2 = 27, z = +2, yaw 180, y =
     * 45. Index 0 gives x 31, z -2, yaw 0.
     */
    static Offset standOffset(int index) {
        // Only indexes of existing sets are laid out; anything else throws instead of producing a
        // spot past the end of the gallery.
        if (index < 0 || index >= ARMOR_SETS.size()) {
            throw new IndexOutOfBoundsException(index);
        }
        int column = index / 2;
        int z = index % 2 == 0 ? -RAIL_DISTANCE : RAIL_DISTANCE;
        // In Minecraft yaw 0 faces +z and 180 faces -z, so stands on the two rails face each other
        // across the aisle.
        float yaw = z < 0 ? 0.0f : 180.0f;
        return new Offset(FIRST_X - column * DISPLAY_STRIDE, PLATFORM_Y + 1, z, yaw);
    }

    /**
     * Same x, z and yaw as the stand for this index, one block lower, so each platform lies
     * directly under its stand; the bounds check comes from standOffset.
     */
    static Offset platformOffset(int index) {
        Offset stand = standOffset(index);
        return new Offset(stand.x(), PLATFORM_Y, stand.z(), stand.yaw());
    }

    /**
     * Compact factory for the catalogue rows; arguments pass to the record in the order key,
     * label, helmet, chestplate, leggings, boots.
     */
    private static ArmorSet set(String key, String label, String helmet, String chestplate,
                                String leggings, String boots) {
        return new ArmorSet(key, label, helmet, chestplate, leggings, boots);
    }

    /**
     * Skipping nulls keeps empty slots out of the result, and it also matters because Set.copyOf
     * throws NullPointerException on a null element.
     */
    private static void addIfPresent(Set<String> paths, String path) {
        if (path != null) {
            paths.add(path);
        }
    }

    /**
     * One gallery entry: key and label identify the set, and the four piece fields hold item
     * paths, any of which may be null.
     */
    record ArmorSet(String key, String label, String helmet, String chestplate,
                    String leggings, String boots) {}

    /**
     * Position relative to the gallery origin plus facing yaw in degrees; used for both stands and
     * platforms.
     */
    record Offset(int x, int y, int z, float yaw) {}
}
