/*
 * Defines the combat gear gallery: a fixed list of loadouts, one for each pairing of combat style
 * and gear tier, plus the rule that turns a loadout's list position into a mannequin spot and the
 * platform beneath it. Placement uses the armor gallery's pairing scheme, with two indexes per x
 * column on opposite rails, but starts at x -33 and steps toward lower x. Each loadout's key and
 * label are built from its style and tier by the loadout factory.
 */
package com.alsavia.anotherscape.world;

import java.util.List;

final class SpawnCombatGearGalleryLayout {
    static final int RAIL_DISTANCE = 2;
    static final int DISPLAY_STRIDE = 2;
    static final int PLATFORM_Y = 44;

    private static final int FIRST_X = -33;
    /**
     * Ordered by tier (low, medium, high) and, within each tier, melee, ranged, magic. With the
     * pairing, index 0 (low melee) sits at x -33, z -2, index 1 (low ranged) faces it at z +2, and
     * low magic starts column 1 at x -35.
     */
    private static final List<Loadout> LOADOUTS = List.of(
            loadout(CombatStyle.MELEE, GearTier.LOW, "iron_full_helm", "iron_platebody",
                    "iron_platelegs", "minecraft:leather_boots", "iron_mace", "iron_sq_shield",
                    "obsidian_cape", "amulet_of_strength", "bronze_gloves", "steel_ring"),
            loadout(CombatStyle.RANGED, GearTier.LOW, "hueycoatl_hide_coif", "hueycoatl_hide_body",
                    "hueycoatl_hide_chaps", "ranger_boots", "magic_shortbow", "minecraft:arrow",
                    "avas_accumulator", "amulet_of_accuracy", "black_gloves", "archers_ring"),
            loadout(CombatStyle.MAGIC, GearTier.LOW, "mystic_hat", "mystic_robe_top",
                    "mystic_robe_bottom", "mystic_boots", "trident_of_the_seas", "tome_of_fire",
                    "gauntlet_cape", "amulet_of_magic", "mystic_gloves", "seers_ring"),
            loadout(CombatStyle.MELEE, GearTier.MEDIUM, "dragon_full_helm", "dragon_platebody",
                    "dragon_platelegs", "dragon_boots", "dragon_scimitar", "dragon_defender",
                    "fire_cape", "amulet_of_fury", "barrows_gloves", "berserker_ring_i"),
            loadout(CombatStyle.RANGED, GearTier.MEDIUM, "armadyl_helmet", "armadyl_chestplate",
                    "armadyl_chainskirt", "pegasian_boots", "bowfa", "minecraft:arrow",
                    "avas_assembler", "amulet_of_fury", "barrows_gloves", "archers_ring_i"),
            loadout(CombatStyle.MAGIC, GearTier.MEDIUM, "ahrims_hood", "ahrims_robetop",
                    "ahrims_robeskirt", "eternal_boots", "trident_of_the_swamp", "elidinis_ward",
                    "imbued_guthix_cape", "amulet_of_fury", "barrows_gloves", "seers_ring_i"),
            loadout(CombatStyle.MELEE, GearTier.HIGH, "torva_full_helm", "torva_platebody",
                    "torva_platelegs", "primordial_boots", "osmumten_fang", "avernic_defender",
                    "infernal_cape", "amulet_of_torture", "ferocious_gloves", "ultor_ring"),
            loadout(CombatStyle.RANGED, GearTier.HIGH, "masori_mask", "masori_body",
                    "masori_chaps", "pegasian_boots", "twisted_bow", "minecraft:arrow",
                    "dizanas_quiver", "necklace_of_anguish", "zaryte_vambraces", "venator_ring"),
            loadout(CombatStyle.MAGIC, GearTier.HIGH, "ancestral_hat", "ancestral_robe_top",
                    "ancestral_robe_bottom", "eternal_boots", "holy_sanguinesti_staff",
                    "elidinis_ward_f", "imbued_saradomin_max_cape", "occult_necklace",
                    "tormented_bracelet", "magus_ring")
    );

    private SpawnCombatGearGalleryLayout() {}

    static List<Loadout> loadouts() {
        return LOADOUTS;
    }

    /**
     * Worked example: index 8 (high magic) is even and in column 4, so x = -33 - 4 * 2 = -41, z =
     * -2, yaw 0, y = 45. Indexes outside the list throw IndexOutOfBoundsException.
     */
    static Offset mannequinOffset(int index) {
        if (index < 0 || index >= LOADOUTS.size()) {
            throw new IndexOutOfBoundsException(index);
        }
        int column = index / 2;
        int z = index % 2 == 0 ? -RAIL_DISTANCE : RAIL_DISTANCE;
        float yaw = z < 0 ? 0.0f : 180.0f;
        return new Offset(FIRST_X - column * DISPLAY_STRIDE, PLATFORM_Y + 1, z, yaw);
    }

    /**
     * Copies the mannequin's x, z and yaw at PLATFORM_Y, one block lower, so the platform sits
     * under the mannequin; the bounds check comes from mannequinOffset.
     */
    static Offset platformOffset(int index) {
        Offset mannequin = mannequinOffset(index);
        return new Offset(mannequin.x(), PLATFORM_Y, mannequin.z(), mannequin.yaw());
    }

    /**
     * Builds the key from the lowercased style and tier names, so MELEE with LOW gives melee_low.
     * The label puts the tier label before the style label, so the same pair gives Low-tier Melee.
     */
    private static Loadout loadout(CombatStyle style, GearTier tier, String helmet,
                                   String chestplate, String leggings, String boots,
                                   String mainHand, String offHand, String cape,
                                   String necklace, String gloves, String ring) {
        return new Loadout(style.name().toLowerCase() + "_" + tier.name().toLowerCase(),
                tier.label() + " " + style.label(), style, tier, helmet, chestplate, leggings,
                boots, mainHand, offHand, cape, necklace, gloves, ring);
    }

    /**
     * Display text for each style; it comes second in loadout labels.
     */
    enum CombatStyle {
        MELEE("Melee"),
        RANGED("Ranged"),
        MAGIC("Magic");

        private final String label;

        CombatStyle(String label) {
            this.label = label;
        }

        String label() {
            return label;
        }
    }

    /**
     * The tier label comes first in loadout labels, while the constant name only feeds the key.
     */
    enum GearTier {
        LOW("Low-tier"),
        MEDIUM("Mid-tier"),
        HIGH("High-end");

        private final String label;

        GearTier(String label) {
            this.label = label;
        }

        String label() {
            return label;
        }
    }

    /**
     * Ten item slots per mannequin, each a string id; some ids carry a minecraft: namespace and
     * most do not.
     */
    record Loadout(String key, String label, CombatStyle style, GearTier tier,
                   String helmet, String chestplate, String leggings, String boots,
                   String mainHand, String offHand, String cape, String necklace,
                   String gloves, String ring) {}

    record Offset(int x, int y, int z, float yaw) {}
}
