/*
 * Keeps a fixed table of runes, each with an unlock level, an altar flag and experience per rune,
 * and answers lookups by namespaced item id. BY_ITEM is built once from RUNES with keys of the
 * form "anotherscape:" + id + "_rune", and forItem, canCraft and trainsRunecrafting all read from
 * it. canCraft treats any item outside the table as allowed, so only listed runes are ever gated
 * by level.
 */
package com.alsavia.anotherscape.skill;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

public final class RunecraftingProgression {
    public record Rune(String id, int level, boolean hasAltar, long experiencePerRune) {
        /**
         * Negative counts are clamped to zero rather than giving negative experience. For example,
         * air (4 per rune) with 10 runes gives 40, and with -3 runes gives 0.
         */
        public long experienceForRunes(int baseRuneCount) {
            return experiencePerRune * Math.max(0, baseRuneCount);
        }

        public String itemPath() { return id + "_rune"; }
        /**
         * Upper-cases only the first character of the id, so "air" becomes "Air rune".
         */
        public String displayName() { return Character.toUpperCase(id.charAt(0)) + id.substring(1) + " rune"; }
        /**
         * The check is inclusive: mind (level 2) is unlocked at exactly level 2.
         */
        public boolean unlockedAt(int skillLevel) { return skillLevel >= level; }
        public String requirementMessage() { return "You need Runecrafting level " + level + " to craft " + id + " runes."; }
    }

    public static final List<Rune> RUNES = List.of(
            new Rune("air", 1, true, 4),
            new Rune("mind", 2, true, 5),
            new Rune("water", 5, true, 6),
            new Rune("mist", 6, false, 7),
            new Rune("earth", 9, true, 8),
            new Rune("dust", 10, false, 9),
            new Rune("mud", 13, false, 10),
            new Rune("fire", 14, true, 11),
            new Rune("smoke", 15, false, 12),
            new Rune("steam", 19, false, 13),
            new Rune("body", 20, true, 14),
            new Rune("lava", 23, false, 15),
            new Rune("cosmic", 27, true, 16),
            new Rune("sunfire", 33, false, 17),
            new Rune("chaos", 35, true, 18),
            new Rune("astral", 40, true, 19),
            new Rune("nature", 44, true, 20),
            new Rune("law", 54, true, 22),
            new Rune("death", 65, true, 24),
            new Rune("blood", 77, true, 28),
            new Rune("soul", 90, true, 32),
            new Rune("aether", 90, false, 32),
            new Rune("wrath", 95, true, 36));
    /**
     * Keys look like "anotherscape:air_rune". toUnmodifiableMap throws on duplicate keys, so every
     * id in RUNES must be distinct, even where levels match, as soul and aether both do at 90.
     */
    private static final Map<String, Rune> BY_ITEM = RUNES.stream().collect(Collectors.toUnmodifiableMap(rune -> "anotherscape:" + rune.itemPath(), Function.identity()));

    private RunecraftingProgression() {}
    public static Optional<Rune> forItem(String itemId) { return Optional.ofNullable(BY_ITEM.get(itemId)); }
    /**
     * An unknown item id yields true, so only the listed runes can block crafting.
     */
    public static boolean canCraft(String itemId, int level) { return forItem(itemId).map(rune -> rune.unlockedAt(level)).orElse(true); }
    /**
     * Matches every rune item, plus the three essence items listed in the switch.
     */
    public static boolean trainsRunecrafting(String itemId) { return BY_ITEM.containsKey(itemId) || switch (itemId) { case "anotherscape:rune_essence", "anotherscape:pure_essence", "anotherscape:dark_essence_fragments" -> true; default -> false; }; }
}
