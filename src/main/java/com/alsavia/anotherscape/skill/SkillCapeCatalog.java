/*
 * Fixed table of skill capes, each tying a skill id to an item id, display name and RGB colour.
 * Two lookup maps are built from the table when the class loads. Lookups by skill or by item trim
 * and lowercase their argument first. A duplicate skill or item id in the table stops class
 * initialisation with an IllegalStateException.
 */
package com.alsavia.anotherscape.skill;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * Stable mapping between skills and their skill-cape items.
 */
public final class SkillCapeCatalog {
    /**
     * Coin cost compared against carried coins in SkillCapeEligibilityPolicy.evaluatePurchase.
     */
    public static final long PRICE = 99_000L;

    public record SkillCape(String skillId, String itemId, String displayName, int color) {}

    /**
     * Skill ids and item ids need not share a stem, as with ranged to ranging_cape and
     * runecrafting to runecraft_cape, so callers must use the lookups instead of building item ids
     * from skill names.
     */
    public static final List<SkillCape> CAPES = List.of(
            cape("attack", "attack_cape", "Attack cape", 0xB51F1F),
            cape("defence", "defence_cape", "Defence cape", 0x48B8C8),
            cape("strength", "strength_cape", "Strength cape", 0x3A9B52),
            cape("hitpoints", "hitpoints_cape", "Hitpoints cape", 0xE8E1CF),
            cape("ranged", "ranging_cape", "Ranging cape", 0x557E39),
            cape("magic", "magic_cape", "Magic cape", 0x315EAE),
            cape("prayer", "prayer_cape", "Prayer cape", 0xEFE9D3),
            cape("cooking", "cooking_cape", "Cooking cape", 0x8F2029),
            cape("woodcutting", "woodcutting_cape", "Woodcutting cape", 0x6A4325),
            cape("fletching", "fletching_cape", "Fletching cape", 0x4C8D69),
            cape("fishing", "fishing_cape", "Fishing cape", 0x5AA7C2),
            cape("firemaking", "firemaking_cape", "Firemaking cape", 0xD87725),
            cape("crafting", "crafting_cape", "Crafting cape", 0x735084),
            cape("smithing", "smithing_cape", "Smithing cape", 0x4A4240),
            cape("mining", "mining_cape", "Mining cape", 0x6E7890),
            cape("herblore", "herblore_cape", "Herblore cape", 0x448C55),
            cape("agility", "agility_cape", "Agility cape", 0x315A91),
            cape("thieving", "thieving_cape", "Thieving cape", 0x67448B),
            cape("slayer", "slayer_cape", "Slayer cape", 0x272323),
            cape("farming", "farming_cape", "Farming cape", 0x4B8A3D),
            cape("runecrafting", "runecraft_cape", "Runecraft cape", 0x59AAB0),
            cape("hunter", "hunter_cape", "Hunter cape", 0x55613A),
            cape("construction", "construction_cape", "Construct. cape", 0x8A5B2E),
            cape("sailing", "sailing_cape", "Sailing cape", 0x254B70),
            cape("archaeology", "archaeology_cape", "Archaeology cape", 0x8B6D43));

    /**
     * These must stay below CAPES, because static fields initialise in textual order and the index
     * builders read CAPES.
     */
    private static final Map<String, SkillCape> BY_SKILL = indexBySkill();
    private static final Map<String, SkillCape> BY_ITEM = indexByItem();

    private SkillCapeCatalog() {}

    /**
     * Example: forSkill(" Attack ") normalises to attack and finds the attack cape; an unknown or
     * null id gives an empty Optional.
     */
    public static Optional<SkillCape> forSkill(String skillId) {
        return Optional.ofNullable(BY_SKILL.get(normalize(skillId)));
    }

    public static Optional<SkillCape> forItem(String itemId) {
        return Optional.ofNullable(BY_ITEM.get(normalize(itemId)));
    }

    public static boolean isSkillCapeItem(String itemId) {
        return BY_ITEM.containsKey(normalize(itemId));
    }

    private static SkillCape cape(String skillId, String itemId, String displayName, int color) {
        return new SkillCape(skillId, itemId, displayName, color);
    }

    private static Map<String, SkillCape> indexBySkill() {
        LinkedHashMap<String, SkillCape> result = new LinkedHashMap<>();
        for (SkillCape cape : CAPES) {
            // put returns the value it replaced, so a non-null result means two entries share a
            // skill id.
            if (result.put(cape.skillId(), cape) != null) {
                throw new IllegalStateException("Duplicate skill cape mapping: " + cape.skillId());
            }
        }
        // Returns an unmodifiable copy, which does not keep the LinkedHashMap's insertion order.
        return Map.copyOf(result);
    }

    private static Map<String, SkillCape> indexByItem() {
        LinkedHashMap<String, SkillCape> result = new LinkedHashMap<>();
        for (SkillCape cape : CAPES) {
            if (result.put(cape.itemId(), cape) != null) {
                throw new IllegalStateException("Duplicate skill cape item: " + cape.itemId());
            }
        }
        return Map.copyOf(result);
    }

    private static String normalize(String value) {
        // Null becomes an empty string, and no table entry has an empty id, so a null lookup
        // misses instead of throwing.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
