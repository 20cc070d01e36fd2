/*
 * Picks which OsrsInspiredArmorModel profile draws a given armor item, or returns null when none
 * applies. profile accepts only ArmorItems in the anotherscape namespace and tests the id path
 * against exact names and prefixes in a fixed order, where the first match wins. supports is
 * simply a non-null check on that result. As a last resort, feet armor falls back to the dragon
 * boots profile when its mod armor material is used by exactly one registered armor item;
 * isStandaloneBoot finds this by scanning the whole item registry.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.client.model.OsrsInspiredArmorModel;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;

/** Maps our own OSRS-inspired armor pieces to bespoke AnotherScape model profiles. */
public final class OsrsInspiredArmorRegistry {
    private OsrsInspiredArmorRegistry() {
    }

    public static boolean supports(Item item) {
        return item instanceof ArmorItem && profile(item) != null;
    }

    public static OsrsInspiredArmorModel.Profile profile(Item item) {
        if (!(item instanceof ArmorItem armor)) {
            return null;
        }
        // Items from other namespaces return null even if they are armor.
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        if (!"anotherscape".equals(id.getNamespace())) {
            return null;
        }
        String path = id.getPath();
        // The three void helms are matched exactly before the void_knight_ prefix, so they get
        // their own profiles; every other void_knight_ piece shares VOID.
        if (path.equals("void_melee_helm")) {
            return OsrsInspiredArmorModel.Profile.VOID_MELEE;
        }
        if (path.equals("void_ranger_helm")) {
            return OsrsInspiredArmorModel.Profile.VOID_RANGER;
        }
        if (path.equals("void_mage_helm")) {
            return OsrsInspiredArmorModel.Profile.VOID_MAGE;
        }
        if (path.startsWith("void_knight_")) {
            return OsrsInspiredArmorModel.Profile.VOID;
        }
        // Dragon pieces, including their "_g" variants, resolve through dragonProfile before the
        // metal prefixes.
        OsrsInspiredArmorModel.Profile dragonProfile = dragonProfile(path);
        if (dragonProfile != null) {
            return dragonProfile;
        }
        // Smithed metal sets split by slot. For example, rune_boots in the FEET slot gets
        // DRAGON_BOOTS, while rune_platebody gets SMITHED_PLATE.
        if (path.startsWith("bronze_")
                || path.startsWith("iron_")
                || path.startsWith("steel_")
                || path.startsWith("black_")
                || path.startsWith("mithril_")
                || path.startsWith("adamant_")
                || path.startsWith("rune_")) {
            return armor.getEquipmentSlot() == EquipmentSlot.FEET
                    ? OsrsInspiredArmorModel.Profile.DRAGON_BOOTS
                    : OsrsInspiredArmorModel.Profile.SMITHED_PLATE;
        }
        if (path.startsWith("farmers_")) {
            return OsrsInspiredArmorModel.Profile.FARMER;
        }
        if (path.startsWith("angler_")) {
            return OsrsInspiredArmorModel.Profile.ANGLER;
        }
        if (path.startsWith("prospector_")) {
            return OsrsInspiredArmorModel.Profile.PROSPECTOR;
        }
        if (isRaiment(path)) {
            return OsrsInspiredArmorModel.Profile.RAIMENTS;
        }
        if (path.startsWith("forestry_")) {
            return OsrsInspiredArmorModel.Profile.FORESTRY;
        }
        if (path.startsWith("graceful_")) {
            return OsrsInspiredArmorModel.Profile.GRACEFUL;
        }
        if (path.startsWith("dusk_mystic_")) {
            return OsrsInspiredArmorModel.Profile.DUSK_MYSTIC;
        }
        // Only these four exact ids map to MYSTIC; other ids containing mystic continue to the
        // later checks.
        if (path.equals("mystic_hat")
                || path.equals("mystic_robe_top")
                || path.equals("mystic_robe_bottom")
                || path.equals("mystic_boots")) {
            return OsrsInspiredArmorModel.Profile.MYSTIC;
        }
        if (path.startsWith("third_age_druidic_")) {
            return OsrsInspiredArmorModel.Profile.DRUIDIC;
        }
        if (path.startsWith("hueycoatl_hide_")) {
            return OsrsInspiredArmorModel.Profile.HUEYCOATL;
        }
        if (path.startsWith("dagonhai_")) {
            return OsrsInspiredArmorModel.Profile.DAGONHAI;
        }
        if (path.startsWith("infinity_")) {
            return OsrsInspiredArmorModel.Profile.INFINITY;
        }
        if (path.startsWith("armadyl_")) {
            return OsrsInspiredArmorModel.Profile.ARMADYL;
        }
        if (path.startsWith("blood_moon_")) {
            return OsrsInspiredArmorModel.Profile.BLOOD_MOON;
        }
        if (path.startsWith("blue_moon_")) {
            return OsrsInspiredArmorModel.Profile.BLUE_MOON;
        }
        if (path.startsWith("eclipse_moon_")) {
            return OsrsInspiredArmorModel.Profile.ECLIPSE_MOON;
        }
        if (path.startsWith("ahrims_")) {
            return OsrsInspiredArmorModel.Profile.AHRIM;
        }
        if (path.startsWith("dharoks_")) {
            return OsrsInspiredArmorModel.Profile.DHAROK;
        }
        if (path.startsWith("guthans_")) {
            return OsrsInspiredArmorModel.Profile.GUTHAN;
        }
        if (path.startsWith("karils_")) {
            return OsrsInspiredArmorModel.Profile.KARIL;
        }
        if (path.startsWith("torags_")) {
            return OsrsInspiredArmorModel.Profile.TORAG;
        }
        if (path.startsWith("veracs_")) {
            return OsrsInspiredArmorModel.Profile.VERAC;
        }
        if (path.equals("helm_of_neitiznot")) {
            return OsrsInspiredArmorModel.Profile.NEITIZNOT;
        }
        if (path.equals("neitiznot_faceguard")) {
            return OsrsInspiredArmorModel.Profile.NEITIZNOT_FACEGUARD;
        }
        if (path.equals("v_s_helm")) {
            return OsrsInspiredArmorModel.Profile.V_HELM;
        }
        // Boots named here share the dragon boots profile whatever their material.
        if (path.equals("bandos_boots")
                || path.equals("pegasian_boots")
                || path.equals("eternal_boots")) {
            return OsrsInspiredArmorModel.Profile.DRAGON_BOOTS;
        }
        // The last fallback before null, for feet armor that no name rule matched.
        if (isStandaloneBoot(armor)) {
            return OsrsInspiredArmorModel.Profile.DRAGON_BOOTS;
        }
        return null;
    }

    private static OsrsInspiredArmorModel.Profile dragonProfile(String path) {
        // A trailing "_g" is stripped before matching, so "dragon_platebody_g" resolves to
        // "dragon_platebody" and gets the same profile.
        String basePath = path.endsWith("_g") ? path.substring(0, path.length() - 2) : path;
        return switch (basePath) {
            case "dragon_med_helm" -> OsrsInspiredArmorModel.Profile.DRAGON_MED_HELM;
            case "dragon_full_helm" -> OsrsInspiredArmorModel.Profile.DRAGON_FULL_HELM;
            case "dragon_chainbody" -> OsrsInspiredArmorModel.Profile.DRAGON_CHAINBODY;
            case "dragon_platebody" -> OsrsInspiredArmorModel.Profile.DRAGON_PLATEBODY;
            case "dragon_platelegs" -> OsrsInspiredArmorModel.Profile.DRAGON_PLATELEGS;
            case "dragon_boots" -> OsrsInspiredArmorModel.Profile.DRAGON_BOOTS;
            default -> null;
        };
    }

    private static boolean isRaiment(String path) {
        // Prefix tests, so any id starting with one of these four stems is a raiment piece.
        return path.startsWith("hat_of_the_eye")
                || path.startsWith("robe_top_of_the_eye")
                || path.startsWith("robe_bottoms_of_the_eye")
                || path.startsWith("boots_of_the_eye");
    }

    private static boolean isStandaloneBoot(ArmorItem boot) {
        if (boot.getEquipmentSlot() != EquipmentSlot.FEET) {
            return false;
        }
        ResourceLocation material =
                BuiltInRegistries.ARMOR_MATERIAL.getKey((ArmorMaterial) boot.getMaterial().value());
        // A material with no registry key, or one from another namespace, never counts as
        // standalone.
        if (material == null || !"anotherscape".equals(material.getNamespace())) {
            return false;
        }
        // Counts registered armor items that share this material, and the boot itself is one of
        // them. The loop returns false as soon as a second match appears, so a material shared by
        // boots and a helm fails, and a count of 1 means only this boot uses it.
        int pieceCount = 0;
        for (Item candidate : BuiltInRegistries.ITEM) {
            if (candidate instanceof ArmorItem armor
                    && material.equals(
                            BuiltInRegistries.ARMOR_MATERIAL.getKey((ArmorMaterial) armor.getMaterial().value()))
                    && ++pieceCount > 1) {
                return false;
            }
        }
        return pieceCount == 1;
    }
}
