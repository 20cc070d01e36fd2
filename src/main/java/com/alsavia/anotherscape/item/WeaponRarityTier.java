/*
 * Assigns each Anotherscape item one of six rarity tiers and derives from that tier its vanilla
 * rarity, durability, melee damage and speed ranges, accessory durability and coloured name text.
 * forId resolves a tier through componentTierFor, which checks the generated ingredient tiers,
 * then EXPLICIT_ITEM_TIERS, then the reverse-recipe map CRAFTED_OUTPUTS_BY_COMPONENT (a component
 * ranks one tier below its best output), and finally the ordered substring rules in rawTierForId
 * and trinketTierFor. The property factories run the balancing methods and then apply, which
 * stamps the vanilla rarity. validateEquipmentDurabilityBalance reads the item registry, so it
 * only gives meaningful results once every item is registered. The static maps and sets are
 * read-only lookup state shared by all methods.
 */
package com.alsavia.anotherscape.item;

import com.alsavia.anotherscape.generated.OsrsGeneratedAccessoryTierCatalog;
import com.alsavia.anotherscape.generated.OsrsGeneratedFoodCatalog;
import com.alsavia.anotherscape.generated.OsrsGeneratedIngredientTierCatalog;
import com.alsavia.anotherscape.skill.SkillingOutfitBonuses;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ElytraItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;

/**
 * Rarity tiers for Anotherscape items. Each tier maps to a vanilla rarity and
 * a display color used for item names and tier tooltip lines.
 */
public enum WeaponRarityTier {
    /**
     * Declaration order is not power order: EXOTIC is declared before LEGENDARY but outranks it,
     * so ordinal() and compareTo must not be used to compare strength; powerRank and oneTierBelow
     * encode the real ordering.
     */
    COMMON("Common", Rarity.COMMON, ChatFormatting.WHITE),
    UNCOMMON("Uncommon", Rarity.UNCOMMON, ChatFormatting.YELLOW),
    RARE("Rare", Rarity.RARE, ChatFormatting.AQUA),
    EPIC("Epic", Rarity.EPIC, ChatFormatting.LIGHT_PURPLE),
    /** Highest Anotherscape-exclusive tier; owns the animated chat-name color effect. */
    EXOTIC("Exotic", Rarity.EPIC, ChatFormatting.DARK_PURPLE),
    /** Second-highest tier, shown in gold. */
    LEGENDARY("Legendary", Rarity.EPIC, ChatFormatting.GOLD);

    /**
     * Length in milliseconds of one full hue rotation in rainbowText.
     */
    private static final long EXOTIC_RAINBOW_CYCLE_MS = 1_800L;

    /**
     * Matched against the exact registry path in the anotherscape namespace, unlike the substring
     * matching used for tiering, so a variant such as shadow_x is not mega-rare.
     */
    private static final Set<String> MEGA_RARE_WEAPON_IDS = Set.of(
            "shadow", "corrupted_shadow", "twisted_bow", "corrupted_tbow", "scythe_of_vitur",
            "scythe_sanguine", "holy_scythe");

    /**
     * Text shown in tier tooltip lines, for example "Epic Tier".
     */
    private final String displayName;
    /**
     * EPIC, EXOTIC and LEGENDARY all share Rarity.EPIC, so the vanilla rarity cannot tell those
     * three apart; only color and the rainbow effect do.
     */
    private final Rarity vanillaRarity;
    private final ChatFormatting color;

    WeaponRarityTier(String displayName, Rarity vanillaRarity, ChatFormatting color) {
        this.displayName = displayName;
        this.vanillaRarity = vanillaRarity;
        this.color = color;
    }

    /**
     * Sets only the tier rarity; no durability or stack size is set.
     */
    public static Item.Properties properties(String itemId) {
        return apply(itemId, new Item.Properties());
    }

    /**
     * The configured durability is only a suggestion: for example,
     * durableProperties("bronze_sword", 59) registers 180 uses, because bronze swords have a fixed
     * value.
     */
    public static Item.Properties durableProperties(String itemId, int durability) {
        return apply(itemId, new Item.Properties().durability(balancedCombatDurability(itemId, durability)));
    }

    /**
     * Applies the same balancing as durableProperties, for items whose durability comes from a
     * Tier; the base tier and the balanced use count are both passed on.
     */
    public static Tier durabilityTier(String itemId, Tier baseTier, int originalDurability) {
        return DurabilityTier.withUses(baseTier, balancedCombatDurability(itemId, originalDurability));
    }

    /**
     * Armor counterpart of durableProperties, balanced per slot by balancedArmorDurability.
     */
    public static Item.Properties durableArmorProperties(String itemId, ArmorItem.Type slot, int originalDurability) {
        return apply(itemId, new Item.Properties().durability(balancedArmorDurability(itemId, slot, originalDurability)));
    }

    /**
     * Resolves durability in three layers: exact bronze and steel tool ids and the iron_,
     * mithril_, adamant_, rune_ and dragon_ prefixes get fixed values; above-Netherite items get
     * only a floor; every other item is clamped between a tier floor and a tier ceiling.
     */
    public static int balancedCombatDurability(String itemId, int originalDurability) {
        // A null id does not throw here; it simply matches none of the fixed-material checks
        // below.
        String id = itemId == null ? "" : itemId.toLowerCase(Locale.ROOT);
        // Zero or negative configured values count as 1, so they can never beat a floor in the
        // Math.max calls.
        int original = Math.max(1, originalDurability);

        int floor;
        // Only these four exact ids are fixed; any other bronze_ or steel_ item falls through to
        // the tier rules in the final branch.
        if (id.equals("bronze_axe") || id.equals("bronze_pickaxe")
                || id.equals("bronze_sword") || id.equals("bronze_scimitar")) {
            floor = 180;
        } else if (id.equals("steel_axe") || id.equals("steel_pickaxe")
                || id.equals("steel_sword") || id.equals("steel_scimitar")) {
            floor = 320;
        } else if (id.startsWith("iron_")) {
            // Vanilla iron tools have 250 uses, which the iron_mace anchor in
            // validateEquipmentDurabilityBalance checks.
            floor = net.minecraft.world.item.Tiers.IRON.getUses();
        } else if (id.startsWith("mithril_")) {
            floor = 384;
        } else if (id.startsWith("adamant_")) {
            floor = 512;
        } else if (id.startsWith("rune_")) {
            // Prefix checks run before tiering, so rune_scimitar gets 768 even though its tier
            // (RARE) would allow up to 1,280.
            floor = 768;
        } else if (id.startsWith("dragon_")) {
            // dragon_ items are fixed at 1,200 here, even though the generic RARE range would
            // allow more.
            floor = 1200;
        } else {
            WeaponRarityTier tier = forId(id);
            // Above-Netherite items keep any larger configured value and have no ceiling; this
            // path returns before the floor switch is reached.
            if (isAboveNetheriteEquipment(id, tier)) {
                // The floor is 3,072 for EXOTIC, 2,560 for ids starting with red_diamond_, and
                // 2,304 otherwise. For example, a LEGENDARY item configured at 1,500 gets 2,304,
                // while one configured at 4,000 keeps 4,000.
                int floorLimit = tier == EXOTIC ? 3072 : id.startsWith("red_diamond_") ? 2560 : 2304;
                return Math.max(original, floorLimit);
            }
            // The EXOTIC and LEGENDARY arm cannot run, because isAboveNetheriteEquipment is true
            // for both tiers and the branch above has already returned; the arm exists only so the
            // switch covers every tier.
            floor = switch (tier) {
                case COMMON -> 250;
                case UNCOMMON -> 384;
                case RARE -> 640;
                case EPIC -> 1_024;
                case EXOTIC, LEGENDARY -> throw new IllegalStateException("Above-Netherite tier was not handled: " + tier);
            };
            int ceiling = switch (tier) {
                case COMMON -> 512;
                case UNCOMMON -> 768;
                case RARE -> 1_280;
                // Vanilla Netherite tools have 2,031 uses, so EPIC items top out at exactly the
                // Netherite ceiling that the validator enforces.
                case EPIC -> net.minecraft.world.item.Tiers.NETHERITE.getUses();
                case EXOTIC, LEGENDARY -> net.minecraft.world.item.Tiers.NETHERITE.getUses();
            };
            // Raises the value to the floor, then caps it at the ceiling. For example, COMMON
            // configured at 100 gives max(100,250)=250, then min(512,250)=250; RARE configured at
            // 2,000 gives min(1,280, 2,000)=1,280.
            return Math.min(ceiling, Math.max(original, floor));
        }
        // Fixed material durabilities ignore the configured value.
        return floor;
    }

    /**
     * Computes armor durability with the vanilla per-slot formula, using a tier-based multiplier,
     * and caps it at the Netherite multiplier of 37 unless the item is above-Netherite. Unlike
     * balancedCombatDurability, this method has no fixed-material cases.
     */
    public static int balancedArmorDurability(String itemId, ArmorItem.Type slot, int originalDurability) {
        String id = itemId == null ? "" : itemId.toLowerCase(Locale.ROOT);
        WeaponRarityTier tier = forId(id);
        // EXOTIC uses a larger multiplier than LEGENDARY (52 against 45), which follows powerRank
        // rather than declaration order.
        int durabilityFactor = switch (tier) {
            case COMMON -> 15;
            case UNCOMMON -> 22;
            case RARE -> 30;
            case EPIC -> 35;
            case EXOTIC -> 52;
            case LEGENDARY -> 45;
        };
        // The tier value is only a floor, so a larger configured durability survives. For a RARE
        // chestplate (16 durability per unit in vanilla), the floor is 16*30=480, so a configured
        // 300 becomes 480.
        int balanced = Math.max(Math.max(1, originalDurability), slot.getDurability(durabilityFactor));
        if (isAboveNetheriteEquipment(id, tier)) {
            return balanced;
        }
        // Non-above-Netherite pieces are capped at the Netherite value for their slot. For
        // example, the RARE chestplate configured at 700 becomes min(16*37=592, 700)=592. Because
        // EPIC uses 35, below 37, only a large configured value can reach this cap.
        return Math.min(slot.getDurability(37), balanced);
    }

    /**
     * Public entry point: lowercases the id and treats null as empty before delegating. The
     * private overload expects an id that is already lowercase and non-null.
     */
    public static boolean isAboveNetheriteEquipment(String itemId) {
        String id = itemId == null ? "" : itemId.toLowerCase(Locale.ROOT);
        return isAboveNetheriteEquipment(id, forId(id));
    }

    private static boolean isAboveNetheriteEquipment(String itemId, WeaponRarityTier tier) {
        // Any id containing red_diamond qualifies regardless of its tier, and every LEGENDARY or
        // EXOTIC item qualifies regardless of its id.
        return itemId.contains("red_diamond") || tier == LEGENDARY || tier == EXOTIC;
    }

    /**
     * Enforces the item-content ceiling. Every Anotherscape weapon/armor item
     * must be at or below its Netherite equivalent unless it is Red Diamond,
     * Legendary or Exotic content. Returns the number of items checked.
     */
    public static int validateEquipmentDurabilityBalance() {
        // All problems are collected first, so a single exception reports every violation at once.
        java.util.List<String> violations = new java.util.ArrayList<>();
        int checked = 0;
        // Walks every registered item, including other mods' items; the namespace check below
        // filters those out.
        for (net.minecraft.world.item.Item item : net.minecraft.core.registries.BuiltInRegistries.ITEM) {
            net.minecraft.resources.ResourceLocation key = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item);
            net.minecraft.world.item.ItemStack stack = item.getDefaultInstance();
            // Only damageable anotherscape items that count as weapons or armor are checked;
            // accessories and undamageable items are skipped.
            if (!"anotherscape".equals(key.getNamespace())
                    || !stack.isDamageableItem() || !isWeaponOrArmorItem(stack)) {
                continue;
            }
            checked++;
            // Armor uses the per-slot Netherite value; everything else, including elytra (which
            // are not ArmorItem), uses the 2,031-use Netherite tool ceiling. That is why
            // elytra_netherite is pinned to exactly 2,031.
            int netheriteCeiling = item instanceof ArmorItem armor
                    ? armor.getType().getDurability(37)
                    : net.minecraft.world.item.Tiers.NETHERITE.getUses();
            // Uses the registry path, so the red_diamond, LEGENDARY and EXOTIC exemption applies
            // exactly as in balancedCombatDurability and balancedArmorDurability.
            if (!isAboveNetheriteEquipment(key.getPath()) && stack.getMaxDamage() > netheriteCeiling) {
                violations.add(key + " has " + stack.getMaxDamage() + " durability above its Netherite ceiling "
                        + netheriteCeiling + " without being an above-Netherite item");
            }
        }

        // Cross-check fixed durability values against the actual registered items.
        java.util.Map<String, Integer> anchors = java.util.Map.of(
                "iron_mace", 250,
                "portalgun_pbody_b", 250,
                "portalgun_pbody_b_gold", 384,
                "portalgun_pbody_b_diamond", 1_561,
                "portalgun_pbody_b_red_diamond", 2_560,
                "elytra_iron", 432,
                "elytra_gold", 576,
                "elytra_diamond", 1_024,
                "elytra_emerald", 1_536,
                "elytra_netherite", 2_031);
        // The anchor map is built with Map.of, which accepts at most ten pairs and already holds
        // ten; adding another anchor requires switching to Map.ofEntries. Each anchor must equal
        // the registered max damage exactly, not merely sit below a ceiling.
        anchors.forEach((id, expected) -> {
            // An id that is not registered resolves to the registry's default item, so its max
            // damage will not match and it is reported as a mismatch instead of throwing.
            net.minecraft.world.item.Item item = net.minecraft.core.registries.BuiltInRegistries.ITEM.get(
                    net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("anotherscape", id));
            int actual = item.getDefaultInstance().getMaxDamage();
            if (actual != expected) {
                violations.add("anotherscape" + ":" + id + " expected " + expected
                        + " durability but registered " + actual);
            }
        });
        if (!violations.isEmpty()) {
            throw new IllegalStateException("Invalid equipment durability balance: " + violations);
        }
        // The count covers only the registry items that passed the filter; anchors are not added
        // to it.
        return checked;
    }

    /**
     * Accessories are limited to a stack of one and get tier-based durability. The tier comes from
     * forId, so a generated accessory tier overrides the name rules.
     */
    public static Item.Properties accessoryProperties(String itemId) {
        WeaponRarityTier tier = forId(itemId);
        // Dodgy necklace only has 10 uses.
        int durability = "dodgy_necklace".equals(itemId) ? 10 : accessoryDurability(tier);
        // The id-based rarity is applied after durability, so both settings land on the same
        // Properties instance.
        return apply(itemId, new Item.Properties().stacksTo(1).durability(durability));
    }

    /**
     * Mutates and returns the given Properties, so callers can chain further settings after it.
     */
    public static Item.Properties apply(String itemId, Item.Properties properties) {
        return properties.rarity(forId(itemId).vanillaRarity);
    }

    /**
     * Returns the tier to display for a stack, or null when the stack shows no tier. Null is
     * returned for empty stacks, fish (even outside this namespace), items from other namespaces
     * and skilling outfit pieces.
     */
    public static WeaponRarityTier forStack(ItemStack stack) {
        if (stack.isEmpty()) {
            return null;
        }
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(stack.getItem());
        String itemId = key.getPath();
        // Fish are excluded before the namespace check, so raw and cooked variants never show a
        // tier.
        if (isFishItem(itemId)) {
            return null;
        }
        if (!"anotherscape".equals(key.getNamespace())) {
            return null;
        }
        if (SkillingOutfitBonuses.isOutfitPiece(stack)) {
            return null;
        }
        // Only these categories get a tier; any other anotherscape item, such as plain materials,
        // returns null rather than the COMMON that forId would give it.
        return isWeaponLike(stack, itemId)
                || itemId.startsWith("jar_of_")
                || itemId.equals("soulbound_enchanted_book")
                || EXPLICIT_ITEM_TIERS.containsKey(itemId)
                || OsrsGeneratedIngredientTierCatalog.TIER_NAMES.containsKey(itemId)
                || CRAFTED_OUTPUTS_BY_COMPONENT.containsKey(itemId)
                || containsAny(itemId, "armadylean_plate", "bandosian_components", "chromium_ingot",
                        "totem_of_the_void")
                ? forId(itemId) : null;
    }

    /**
     * Null-safe; matches only the exact paths in MEGA_RARE_WEAPON_IDS.
     */
    public static boolean isMegaRareWeapon(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return "anotherscape".equals(key.getNamespace())
                && MEGA_RARE_WEAPON_IDS.contains(key.getPath());
    }

    /** Epic, Legendary and Exotic items count as high-value loot. */
    public static boolean isHighValueLoot(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        // A stack with no tier (null) is never high-value loot, even if forId would rank its id
        // highly.
        WeaponRarityTier tier = forStack(stack);
        return tier == EPIC || tier == LEGENDARY || tier == EXOTIC;
    }

    /**
     * Strips one raw_ or cooked_ prefix before the catalog lookup, so cooked_x and raw_x share the
     * entry for x. Null and blank ids are never fish.
     */
    public static boolean isFishItem(String itemId) {
        return itemId != null && !itemId.isBlank()
                && OsrsGeneratedFoodCatalog.FISH_ITEM_IDS.contains(normalizeFishId(itemId));
    }

    private static String normalizeFishId(String itemId) {
        String normalized = itemId.toLowerCase(Locale.ROOT);
        if (normalized.startsWith("raw_")) {
            // 4 is the length of "raw_", and 7 below is the length of "cooked_".
            return normalized.substring(4);
        }
        if (normalized.startsWith("cooked_")) {
            return normalized.substring(7);
        }
        return normalized;
    }

    /**
     * For EXOTIC, only the plain text of name is kept and recoloured character by character, so
     * any existing styling on name is lost. Other tiers copy the component and only override its
     * color.
     */
    public MutableComponent colorName(Component name) {
        if (this == EXOTIC) {
            return rainbowText(name.getString());
        }
        return name.copy().withStyle(style -> style.withColor(color));
    }

    /**
     * The returned text is fixed at the moment of the call; to animate, the EXOTIC line has to be
     * rebuilt on each render.
     */
    public Component tierLine() {
        if (this == EXOTIC) {
            return rainbowText(displayName + " Tier");
        }
        return Component.literal(displayName + " Tier").withStyle(color);
    }

    public String displayName() {
        return displayName;
    }

    /**
     * Colours each non-blank character with a hue that starts at the current time phase and
     * advances 0.08 per coloured character, so about 12.5 characters span one full rotation.
     */
    public static MutableComponent rainbowText(String text) {
        MutableComponent component = Component.empty();
        // The phase is the position within the 1,800 ms cycle, in the range [0,1). At 900 ms it is
        // 0.5, so the third coloured character gets hue (0.5+2*0.08)%1=0.66.
        float phase = Util.getMillis() % EXOTIC_RAINBOW_CYCLE_MS
                / (float) EXOTIC_RAINBOW_CYCLE_MS;
        int colorIndex = 0;
        for (int i = 0; i < text.length(); i++) {
            String character = text.substring(i, i + 1);
            // Blank characters stay unstyled and do not advance colorIndex, so spaces do not
            // create gaps in the colour gradient.
            if (character.isBlank()) {
                component.append(Component.literal(character));
                continue;
            }
            // The modulo wraps the hue back into [0,1) once phase plus offset passes 1.
            float hue = (phase + colorIndex * 0.08F) % 1.0F;
            component.append(Component.literal(character)
                    .withStyle(style -> style.withColor(Mth.hsvToRgb(hue, 0.9F, 1.0F))));
            colorIndex++;
        }
        return component;
    }

    /**
     * Resolves an item's tier from the generated ingredient tiers, the explicit
     * tiers, the crafted outputs of a component, or the name-based rules.
     */
    public static WeaponRarityTier forId(String itemId) {
        // Throws on a null id. A fresh visited set is created for each lookup, so cycle tracking
        // never carries over between calls.
        return componentTierFor(itemId.toLowerCase(Locale.ROOT), new HashSet<>());
    }

    /**
     * Name-based fallback tiering. Checks run top-down and the first match wins, and substrings
     * overlap, so order matters: thousand_dragon_ward hits the EXOTIC list before the generic
     * "dragon" RARE rule, and corrupted_shadow is EXOTIC before "shadow" makes it LEGENDARY.
     */
    private static WeaponRarityTier rawTierForId(String itemId) {
        String id = itemId.toLowerCase(Locale.ROOT);

        // Generated accessory tiers take precedence over the name-based rules below.
        String configuredAccessoryTier = OsrsGeneratedAccessoryTierCatalog.TIER_NAMES.get(id);
        if (configuredAccessoryTier != null) {
            // valueOf throws if a catalog entry is not the exact name of a constant.
            return WeaponRarityTier.valueOf(configuredAccessoryTier);
        }
        // && binds tighter than ||, so a _g id qualifies only when its base id is in the set. For
        // example, rune_platebody_g strips to rune_platebody and is COMMON, even though "rune"
        // would otherwise make it RARE.
        if (OSRS_METAL_ARMOR_IDS.contains(id)
                || id.endsWith("_g") && OSRS_METAL_ARMOR_IDS.contains(id.substring(0, id.length() - 2))) {
            return COMMON;
        }
        if (containsAny(id, "armadylean_plate", "bandosian_components", "chromium_ingot")) {
            return RARE;
        }
        if (id.equals("totem_of_the_void")) {
            return RARE;
        }
        // Trinket-like items use their own name-based tiers.
        if (isTrinketLike(id)) {
            return trinketTierFor(id);
        }
        if (id.startsWith("jar_of_")) {
            return LEGENDARY;
        }
        if (id.equals("soulbound_enchanted_book")) {
            return EXOTIC;
        }
        if (containsAny(id, "corrupted_shadow", "corrupted_tbow", "twisted_bow",
                "scythe_sanguine", "holy_scythe", "dinhs_blazing_bulwark", "drygore_blowpipe",
                "holy_sanguinesti_staff", "sunlight_shield", "sunlight_spear", "the_dogsword",
                "thousand_dragon_ward", "thunder_khopesh", "infernal_tecpatl", "fang_of_the_hound",
                "shadowflame_quadrant", "devils_element", "natures_recurve", "v_s_helm",
                "kings_barrage", "lithic_sceptre", "crystal_blessing")) {
            return EXOTIC;
        }
        if (containsAny(id, "sanguine_torva", "blood_torva")) {
            return EXOTIC;
        }
        if (containsAny(id, "third_age_druidic")) {
            return EXOTIC;
        }
        // The named LEGENDARY armor pieces here, along with sanguine_torva and blood_torva above,
        // are checked before the generic "torva", "masori" and "ancestral" LEGENDARY rule and the
        // broader EPIC keyword list further down.
        if (containsAny(id, "ancestral_hat", "ancestral_robe_top", "ancestral_robe_bottom",
                "eternal_boots", "masori_mask", "masori_body", "masori_chaps",
                "pegasian_boots", "torva_full_helm", "torva_platebody", "torva_platelegs",
                "avernic_treads", "justiciar_faceguard", "justiciar_chestguard", "justiciar_legguards",
                "primordial_boots", "echo_boots")) {
            return LEGENDARY;
        }
        if (containsAny(id, "virtus_mask", "virtus_robe_top", "virtus_robe_bottom",
                "bandos_chestplate", "bandos_tassets", "bandos_boots", "crystal_helm", "crystal_body", "crystal_legs", "crystal_bow",
                "crystal_shield", "crystal_halberd", "inquisitors_great_helm", "inquisitors_hauberk", "inquisitors_platelegs",
                "slayer_helmet_i", "serpentine_helm", "guardian_boots")) {
            return EPIC;
        }
        // The trailing underscores keep these from matching ids that merely begin with the same
        // letters without a separator.
        if (containsAny(id, "ahrims_", "dharoks_", "guthans_", "karils_", "torags_", "veracs_")) {
            return EPIC;
        }
        if (containsAny(id, "ranger_boots", "boots_of_brimstone", "devout_boots")) {
            return RARE;
        }
        if (containsAny(id, "3rd_age", "godsword", "shadow", "scythe_of_vitur", "voidwaker", "masori",
                "torva", "ancestral")) {
            return LEGENDARY;
        }
        if (containsAny(id, "arcane_spirit_shield", "elder_maul", "elly_shield",
                "spectral_spirit_shield", "zaryte_bow", "venator_bow")) {
            return LEGENDARY;
        }
        // These broad keywords come after the specific EXOTIC and LEGENDARY lists, so for example
        // only ids that escaped those lists land here via "elder" or "holy".
        if (containsAny(id, "abyssal", "ancient", "armadyl", "avernic", "blazing",
                "bowfa", "crimson", "dinhs", "drygore", "blessed_spirit_shield", "elder", "elidinis",
                "elly", "emberlight", "eye_of_ayak", "holy", "inquisitors", "noxious", "osmumten",
                "sanguinesti", "scorching", "soulreaper", "zaryte",
                "echo_boots", "guardian_boots", "primordial_boots", "serpentine_helm")) {
            return EPIC;
        }
        if (containsAny(id, "dragon", "guthix", "purging", "red_diamond", "rune",
                "saradomin", "spirit_shield", "sunlight", "thunder", "tome_of_", "trident",
                "twinflame_staff", "warped", "zamorak", "bone_", "boots_of_brimstone", "devout_boots")) {
            return RARE;
        }
        if (containsAny(id, "adamant", "barronite", "magic_shortbow", "mithril", "zombie")) {
            return UNCOMMON;
        }
        if (containsAny(id, "mystic_hat", "mystic_robe_top", "mystic_robe_bottom",
                "mystic_boots", "dusk_mystic")) {
            return UNCOMMON;
        }
        // Anything matching no rule is COMMON.
        return COMMON;
    }

    /**
     * Resolves a tier in order: generated ingredient tier, then explicit tier, then crafted
     * outputs, then name rules. visited holds the ids on the current recursion path; when an id
     * repeats, the recursion stops and falls back to the name rules, so a cycle in the recipe map
     * cannot recurse forever.
     */
    private static WeaponRarityTier componentTierFor(String itemId, Set<String> visited) {
        String id = itemId.toLowerCase(Locale.ROOT);

        String ingredientTier = OsrsGeneratedIngredientTierCatalog.TIER_NAMES.get(id);
        if (ingredientTier != null) {
            return WeaponRarityTier.valueOf(ingredientTier);
        }
        // The explicit map is built with Map.of, which accepts at most ten pairs and already holds
        // ten; adding more requires Map.ofEntries.
        WeaponRarityTier explicitTier = EXPLICIT_ITEM_TIERS.get(id);
        if (explicitTier != null) {
            return explicitTier;
        }
        // add returns false for an id already on the path. The catalog and explicit checks above
        // run first, so those ids resolve even when revisited.
        if (!visited.add(id)) {
            return rawTierForId(id);
        }

        // Map.ofEntries rejects duplicate keys when the class initializes, so each component may
        // appear only once in the recipe map.
        List<String> outputs = CRAFTED_OUTPUTS_BY_COMPONENT.get(id);
        if (outputs != null && !outputs.isEmpty()) {
            WeaponRarityTier highestOutput = COMMON;
            for (String output : outputs) {
                // Each branch gets its own copy of visited, so sibling outputs do not block one
                // another; only ancestors count as repeats.
                WeaponRarityTier outputTier = componentTierFor(output, new HashSet<>(visited));
                // Compares by powerRank, so an EXOTIC output beats a LEGENDARY one. The starting
                // value is COMMON, so a list whose outputs are all COMMON also yields COMMON.
                if (powerRank(outputTier) > powerRank(highestOutput)) {
                    highestOutput = outputTier;
                }
            }
            // Chained components drop one tier per step. Assuming neither generated catalog lists
            // these ids, armadyl_godsword is LEGENDARY through "godsword", so godsword_blade
            // becomes EPIC and godsword_shard_1 becomes RARE.
            return oneTierBelow(highestOutput);
        }
        return rawTierForId(id);
    }

    private static WeaponRarityTier oneTierBelow(WeaponRarityTier tier) {
        return switch (tier) {
            // COMMON is the floor, so both COMMON and UNCOMMON step down to COMMON.
            case COMMON, UNCOMMON -> COMMON;
            case RARE -> UNCOMMON;
            case EPIC -> RARE;
            // Follows powerRank rather than declaration order: EXOTIC steps down to LEGENDARY, and
            // LEGENDARY to EPIC.
            case EXOTIC -> LEGENDARY;
            case LEGENDARY -> EPIC;
        };
    }

    /**
     * Clamps a melee damage bonus into a range set by the item's tier and its
     * weapon role.
     */
    public static float balancedDamageBonus(String itemId, String role, float configuredDamage) {
        // The range shifts up by 2 per power rank and by the role offset. For example, an EPIC
        // dagger has rank 3 and offset -2, giving a minimum of 3+6-2=7 and a maximum of 6+6-2=10,
        // so a configured 12 becomes 10.
        int rank = powerRank(forId(itemId));
        float roleOffset = switch (normalizeRole(role, itemId)) {
            case "dagger" -> -2.0F;
            case "pickaxe" -> -3.0F;
            case "battleaxe", "scythe" -> 1.0F;
            case "spear" -> 1.0F;
            case "two_handed_sword", "warhammer" -> 2.0F;
            default -> 0.0F;
        };
        // The floor of 1 matters only for weak roles. A COMMON pickaxe gives 3+0-3=0, which is
        // raised to 1, and its maximum becomes max(1, 6-3)=3.
        float minimum = Math.max(1.0F, 3.0F + rank * 2.0F + roleOffset);
        // Taking the maximum with minimum keeps the clamp range valid even if the offsets would
        // make the upper bound lower.
        float maximum = Math.max(minimum, 6.0F + rank * 2.0F + roleOffset);
        return Mth.clamp(configuredDamage, minimum, maximum);
    }

    /**
     * Integer form of the float version; it rounds half up after clamping, so the float bounds
     * still apply.
     */
    public static int balancedDamageBonus(String itemId, String role, int configuredDamage) {
        return Math.round(balancedDamageBonus(itemId, role, (float) configuredDamage));
    }

    /**
     * Unlike damage, the speed range depends only on the weapon role; tier plays no part. For
     * example, an id containing dagger with a configured -3.0 is clamped to -2.10.
     */
    public static float balancedAttackSpeed(String itemId, String role, float configuredSpeed) {
        String normalizedRole = normalizeRole(role, itemId);
        float minimum;
        float maximum;
        switch (normalizedRole) {
            case "dagger" -> {
                minimum = -2.10F;
                maximum = -1.60F;
            }
            case "scimitar" -> {
                minimum = -2.55F;
                maximum = -2.25F;
            }
            case "mace" -> {
                minimum = -3.00F;
                maximum = -2.65F;
            }
            case "axe", "pickaxe" -> {
                minimum = -3.10F;
                maximum = -2.75F;
            }
            case "battleaxe", "two_handed_sword", "scythe" -> {
                minimum = -3.25F;
                maximum = -2.90F;
            }
            case "warhammer" -> {
                minimum = -3.40F;
                maximum = -3.05F;
            }
            case "spear" -> {
                minimum = -3.05F;
                maximum = -2.55F;
            }
            // Covers "sword" and any passed role not listed above.
            default -> {
                minimum = -2.85F;
                maximum = -2.20F;
            }
        }
        return Mth.clamp(configuredSpeed, minimum, maximum);
    }

    /** Ranged and magic damage multiplier for this tier. */
    public float rangedMagicDamageMultiplier() {
        // Ordered by power: EXOTIC (1.30) is above LEGENDARY (1.23).
        return switch (this) {
            case COMMON -> 1.00F;
            case UNCOMMON -> 1.05F;
            case RARE -> 1.10F;
            case EPIC -> 1.16F;
            case EXOTIC -> 1.30F;
            case LEGENDARY -> 1.23F;
        };
    }

    /**
     * Numeric power order used for every tier comparison and for the damage ranges; it differs
     * from ordinal() because LEGENDARY ranks below EXOTIC.
     */
    private static int powerRank(WeaponRarityTier tier) {
        return switch (tier) {
            case COMMON -> 0;
            case UNCOMMON -> 1;
            case RARE -> 2;
            case EPIC -> 3;
            case LEGENDARY -> 4;
            case EXOTIC -> 5;
        };
    }

    /**
     * Keywords in the item id override the passed role, so the role argument matters only when the
     * id has none of them. A blank or null role then becomes "sword", and any other role passes
     * through lowercased.
     */
    private static String normalizeRole(String role, String itemId) {
        String normalized = role == null ? "" : role.toLowerCase(Locale.ROOT);
        String id = itemId == null ? "" : itemId.toLowerCase(Locale.ROOT);
        if (id.contains("dagger")) {
            return "dagger";
        }
        if (id.contains("scimitar")) {
            return "scimitar";
        }
        if (id.contains("warhammer")) {
            return "warhammer";
        }
        // battleaxe and pickaxe must be tested before "axe", because both contain it.
        if (id.contains("battleaxe")) {
            return "battleaxe";
        }
        if (id.contains("pickaxe")) {
            return "pickaxe";
        }
        // godsword contains "sword" but is treated as two-handed, and mauls and bludgeons share
        // that role.
        if (id.contains("godsword") || id.contains("2h_sword")
                || id.contains("maul") || id.contains("bludgeon")) {
            return "two_handed_sword";
        }
        if (id.contains("scythe")) {
            return "scythe";
        }
        // Halberds and lances share the spear range; for example, dragon_hunter_lance becomes
        // "spear".
        if (id.contains("halberd") || id.contains("spear") || id.contains("lance")) {
            return "spear";
        }
        if (id.contains("mace")) {
            return "mace";
        }
        if (id.contains("axe")) {
            return "axe";
        }
        return normalized.isBlank() ? "sword" : normalized;
    }

    /** Fixed tiers that take precedence over crafted-output and name-based tiering. */
    private static final Map<String, WeaponRarityTier> EXPLICIT_ITEM_TIERS = Map.of(
            "3rd_age_axe", EXOTIC, "3rd_age_pickaxe", EXOTIC,
            "onyx", EPIC, "uncut_onyx", EPIC,
            "dawnbringer", EPIC,
            "crystal_tool_seed", EPIC,
            "bandos_boots", EPIC, "hallowfell", RARE,
            "shark_lure", UNCOMMON, "demonic_worms", UNCOMMON
    );

    /**
     * Reverse-recipe catalogue keyed by component/material id. Values are
     * result ids. Components are ranked one tier below their best result.
     */
    private static final Map<String, List<String>> CRAFTED_OUTPUTS_BY_COMPONENT = Map.ofEntries(
            Map.entry("amulet_of_fury", List.of("amulet_of_blood_fury")),
            Map.entry("amulet_of_torture", List.of("amulet_of_rancour")),
            Map.entry("ancient_hilt", List.of("ancient_godsword")),
            Map.entry("ancient_icon", List.of("ancient_sceptre", "lightbearer")),
            Map.entry("araxyte_fang", List.of("amulet_of_rancour", "treasonous_ring")),
            Map.entry("arcane_sigil", List.of("arcane_spirit_shield")),
            Map.entry("archer_icon", List.of("amulet_of_accuracy", "archers_ring", "archers_ring_i",
                    "necklace_of_anguish", "venator_ring")),
            Map.entry("archers_ring", List.of("archers_ring_i")),
            Map.entry("armadyl_bow", List.of("zaryte_bow")),
            Map.entry("armadyl_hilt", List.of("armadyl_godsword")),
            Map.entry("avernic_defender_hilt", List.of("avernic_defender")),
            Map.entry("bandos_boots", List.of("guardian_boots")),
            Map.entry("bandos_hilt", List.of("bandos_godsword")),
            Map.entry("barrows_gloves", List.of("ferocious_gloves")),
            Map.entry("bellator_vestige", List.of("bellator_ring")),
            Map.entry("berserker_icon", List.of("amulet_of_torture", "berserker_necklace", "berserker_ring",
                    "berserker_ring_i", "ultor_ring")),
            Map.entry("berserker_ring", List.of("berserker_ring_i")),
            Map.entry("black_tourmaline_core", List.of("guardian_boots")),
            Map.entry("blessed_spirit_shield", List.of("arcane_spirit_shield", "elly_shield",
                    "spectral_spirit_shield")),
            Map.entry("blood_shard", List.of("amulet_of_blood_fury")),
            Map.entry("bludgeon_axon", List.of("abyssal_bludgeon")),
            Map.entry("bludgeon_claw", List.of("abyssal_bludgeon")),
            Map.entry("bludgeon_spine", List.of("abyssal_bludgeon")),
            Map.entry("bonecrusher", List.of("bonecrusher_necklace")),
            Map.entry("diamond", List.of("amulet_of_power")),
            Map.entry("draconic_visage", List.of("dragonfire_shield")),
            Map.entry("dragon_defender", List.of("avernic_defender")),
            Map.entry("dragon_boots", List.of("primordial_boots")),
            Map.entry("dragon_scimitar", List.of("emberlight")),
            Map.entry("dragonbone_necklace", List.of("bonecrusher_necklace")),
            Map.entry("dragonstone", List.of("amulet_of_eternal_glory", "archers_ring",
                    "dragonbone_necklace", "ring_of_the_gods")),
            Map.entry("drakes_claw", List.of("boots_of_brimstone", "tyrannical_ring")),
            Map.entry("drakes_tooth", List.of("devout_boots")),
            Map.entry("echo_crystal", List.of("echo_boots", "ring_of_suffering_i")),
            Map.entry("elder_venator_fang", List.of("necklace_of_rupture")),
            Map.entry("elysian_sigil", List.of("elly_shield")),
            Map.entry("emerald", List.of("amulet_of_defence")),
            Map.entry("enhanced_crystal_weapon_seed", List.of("bowfa")),
            Map.entry("eternal_crystal", List.of("eternal_boots")),
            Map.entry("eternal_gem", List.of("amulet_of_eternal_glory", "slayer_ring_eternal")),
            Map.entry("executioners_axe_head", List.of("soulreaper_axe")),
            Map.entry("eye_of_the_duke", List.of("soulreaper_axe")),
            Map.entry("godsword_blade", List.of("ancient_godsword", "armadyl_godsword", "bandos_godsword",
                    "saradomin_godsword", "zamorak_godsword")),
            Map.entry("godsword_shard_1", List.of("godsword_blade")),
            Map.entry("godsword_shard_2", List.of("godsword_blade")),
            Map.entry("godsword_shard_3", List.of("godsword_blade")),
            Map.entry("guardian_boots", List.of("echo_boots")),
            Map.entry("holy_ornament_kit", List.of("holy_sanguinesti_staff", "holy_scythe",
                    "ring_of_the_gods")),
            Map.entry("hydra_leather", List.of("ferocious_gloves")),
            Map.entry("hydra_tail", List.of("bonecrusher_necklace")),
            Map.entry("hydras_claw", List.of("dragon_hunter_lance")),
            Map.entry("hydras_eye", List.of("brimstone_ring")), Map.entry("hydras_fang", List.of("brimstone_ring")),
            Map.entry("hydras_heart", List.of("brimstone_ring")),
            Map.entry("leviathans_lure", List.of("soulreaper_axe")),
            Map.entry("magic_fang", List.of("occult_necklace", "trident_of_the_swamp")),
            Map.entry("magic_shortbow", List.of("scorching_bow")),
            Map.entry("magus_vestige", List.of("magus_ring")),
            Map.entry("necklace_of_anguish", List.of("necklace_of_rupture")),
            Map.entry("nihil_horn", List.of("zaryte_bow")),
            Map.entry("noxious_blade", List.of("noxious_halberd")),
            Map.entry("noxious_point", List.of("noxious_halberd")),
            Map.entry("noxious_pommel", List.of("noxious_halberd")),
            Map.entry("onyx", List.of("amulet_of_fury", "berserker_necklace", "berserker_ring",
                    "lightbearer", "occult_necklace", "treasonous_ring", "tyrannical_ring",
                    "uncut_zenyte")),
            Map.entry("pegasian_crystal", List.of("pegasian_boots")),
            Map.entry("primordial_crystal", List.of("primordial_boots")),
            Map.entry("red_diamond", List.of("amulet_of_the_monarchs", "emperor_ring")),
            Map.entry("ring_of_suffering", List.of("ring_of_suffering_i")),
            Map.entry("ruby", List.of("amulet_of_strength", "warrior_ring")),
            Map.entry("sanguine_ornament_kit", List.of("scythe_sanguine")),
            Map.entry("sanguinesti_staff", List.of("holy_sanguinesti_staff")),
            Map.entry("sapphire", List.of("amulet_of_accuracy", "amulet_of_magic", "seers_ring")),
            Map.entry("saradomin_hilt", List.of("saradomin_godsword")),
            Map.entry("scythe_of_vitur", List.of("holy_scythe", "scythe_sanguine")),
            Map.entry("seers_icon", List.of("magus_ring", "seers_ring", "seers_ring_i")),
            Map.entry("seers_ring", List.of("seers_ring_i")),
            Map.entry("serpentine_visage", List.of("serpentine_helm")),
            Map.entry("sirens_staff", List.of("soulreaper_axe")),
            Map.entry("skeletal_visage", List.of("bonecrusher_necklace", "dragonbone_necklace",
                    "dragonfire_ward")),
            Map.entry("spectral_sigil", List.of("spectral_spirit_shield")),
            Map.entry("spirit_shield", List.of("ancient_wyvern_shield")),
            Map.entry("tormented_synapse", List.of("emberlight", "purging_staff", "scorching_bow")),
            Map.entry("trident_of_the_seas", List.of("trident_of_the_swamp")),
            Map.entry("ultor_vestige", List.of("ultor_ring")),
            Map.entry("uncut_diamond", List.of("diamond")),
            Map.entry("uncut_dragonstone", List.of("dragonstone")),
            Map.entry("uncut_emerald", List.of("emerald")),
            Map.entry("uncut_onyx", List.of("onyx")), Map.entry("uncut_ruby", List.of("ruby")),
            Map.entry("uncut_sapphire", List.of("sapphire")), Map.entry("uncut_zenyte", List.of("zenyte")),
            Map.entry("venator_vestige", List.of("venator_ring")), Map.entry("voidwaker_blade", List.of("voidwaker")),
            Map.entry("voidwaker_gem", List.of("voidwaker")), Map.entry("voidwaker_hilt", List.of("voidwaker")),
            Map.entry("warped_sceptre", List.of("ancient_sceptre")),
            Map.entry("warrior_icon", List.of("bellator_ring", "warrior_ring", "warrior_ring_i")),
            Map.entry("warrior_ring", List.of("warrior_ring_i")),
            Map.entry("wyvern_visage", List.of("ancient_wyvern_shield")),
            Map.entry("zamorak_hilt", List.of("zamorak_godsword")), Map.entry("zenyte", List.of("amulet_of_the_monarchs",
                    "amulet_of_torture", "emperor_ring", "necklace_of_anguish",
                    "ring_of_suffering")),
            Map.entry("zenyte_shard", List.of("uncut_zenyte"))
    );

    /** Name-based tiers for trinket-like items. */
    private static WeaponRarityTier trinketTierFor(String itemId) {
        // Trinket tiering is first match wins: berserker_necklace is RARE before the broader rules
        // run, crystal_blessing is EXOTIC before "blessing" would make it UNCOMMON, and steel_ring
        // is COMMON before "steel" would make it UNCOMMON.
        if (containsAny(itemId, "berserker_necklace", "totem_of_the_void")) {
            return RARE;
        }
        if (containsAny(itemId, "gloves_of_the_damned", "sunlit_bracers", "crystal_blessing")) {
            return EXOTIC;
        }
        if (containsAny(itemId, "confliction_gauntlets")) {
            return LEGENDARY;
        }
        if (containsAny(itemId, "all_mighty", "dizana", "max_cape", "monarchs",
                "rancour", "rupture")) {
            return EXOTIC;
        }
        if (containsAny(itemId, "3rd_age", "blood_fury", "ferocious", "infernal", "magus",
                "tormented", "ultor", "venator", "zaryte")) {
            return LEGENDARY;
        }
        // "magic" catches ids such as amulet_of_magic, and "strength" catches amulet_of_strength;
        // both end up COMMON.
        if (containsAny(itemId, "magic", "accuracy", "defence", "strength", "bronze",
                "leather", "steel_ring")) {
            return COMMON;
        }
        if (containsAny(itemId, "power", "iron", "steel", "black", "accumulator", "obsidian", "blessing")) {
            return UNCOMMON;
        }
        // Any other trinket-like id defaults to RARE, not COMMON.
        return RARE;
    }

    /**
     * Returns true for every trinket-like id, whatever its item class, and otherwise defers to the
     * weapon and armor check.
     */
    private static boolean isWeaponLike(ItemStack stack, String itemId) {
        if (stack.getItem() instanceof DescribedTrinketItem && isTrinketLike(itemId)) {
            return true;
        }
        if (isTrinketLike(itemId)) {
            return true;
        }
        return isWeaponOrArmorItem(stack);
    }

    /**
     * Whether the stack is a weapon or armor piece, judged by its item class or
     * by keywords in its item id. Fish items never count.
     */
    public static boolean isWeaponOrArmorItem(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        Item item = stack.getItem();
        // Fish items are excluded before any keyword test, so no keyword in their id can make them
        // count.
        if (item instanceof OsrsFishItem) {
            return false;
        }
        String itemId = BuiltInRegistries.ITEM.getKey(item).getPath().toLowerCase(Locale.ROOT);
        // The class checks cover vanilla and mod item types. The keyword list catches other items
        // by substring, so for example "axe" also matches every pickaxe and battleaxe id.
        return item instanceof ArmorItem
                || item instanceof SwordItem
                || item instanceof AxeItem
                || item instanceof PickaxeItem
                || item instanceof ShieldItem
                || item instanceof BowItem
                || item instanceof CrossbowItem
                || item instanceof MagicWeaponItem
                || item instanceof PortalGunItem
                || item instanceof ElytraItem
                || containsAny(itemId, "axe", "blowpipe", "bow", "bulwark", "chaps", "defender", "fang", "full_helm",
                        "godsword", "halberd", "hat", "helmet", "kiteshield", "khopesh", "mace", "mask", "maul",
                        "pickaxe", "sceptre", "scimitar", "scythe", "shield", "spear", "staff", "sword", "trident",
                        "wand", "ward", "warhammer", "platebody", "platelegs", "robe_bottom", "robe_top");
    }

    /**
     * lightbearer is listed by exact id because it contains none of the keywords. Matching is by
     * substring, so any id containing "ring" or "cape" counts as a trinket.
     */
    private static boolean isTrinketLike(String itemId) {
        return itemId.equals("lightbearer") || containsAny(itemId, "accumulator", "amulet", "assembler", "blessing",
                "bracelet", "bracers", "cape", "charm", "gauntlets", "gloves", "necklace", "quiver", "ring",
                "trinket", "vambraces");
    }

    /** Durability of accessory items by tier. */
    private static int accessoryDurability(WeaponRarityTier tier) {
        // EXOTIC and LEGENDARY share the top value. The dodgy_necklace override in
        // accessoryProperties bypasses this table.
        return switch (tier) {
            case COMMON -> 192;
            case UNCOMMON -> 256;
            case RARE -> 384;
            case EPIC -> 512;
            case EXOTIC, LEGENDARY -> 768;
        };
    }

    /**
     * Case-sensitive substring test, so callers must pass lowercase ids. A call with no needles
     * returns false.
     */
    private static boolean containsAny(String value, String... needles) {
        for (String needle : needles) {
            if (value.contains(needle)) return true;
        }
        return false;
    }

    /** Basic OSRS metal armor pieces; these and their "_g" variants always stay Common. */
    private static final Set<String> OSRS_METAL_ARMOR_IDS = Set.of(
            "bronze_full_helm", "bronze_platebody", "bronze_platelegs", "bronze_kiteshield",
            "iron_full_helm", "iron_platebody", "iron_platelegs", "iron_kiteshield",
            "steel_full_helm", "steel_platebody", "steel_platelegs", "steel_kiteshield",
            "black_full_helm", "black_platebody", "black_platelegs", "black_kiteshield",
            "mithril_full_helm", "mithril_platebody", "mithril_platelegs", "mithril_kiteshield",
            "adamant_full_helm", "adamant_platebody", "adamant_platelegs", "adamant_kiteshield",
            "rune_full_helm", "rune_platebody", "rune_platelegs", "rune_kiteshield");
}
