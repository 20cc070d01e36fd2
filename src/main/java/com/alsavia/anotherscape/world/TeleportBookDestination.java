/*
 * Lists every teleport book destination with its command id, display label, OSRS x, y and plane,
 * required Magic level and rune costs. Costs arrive as alternating rune and count arguments and
 * are stored in an unmodifiable map. bookCost formats that map into short lines for a book page,
 * and BY_LEVEL orders the destinations for the book's contents.
 */
package com.alsavia.anotherscape.world;

import com.alsavia.anotherscape.magic.RuneType;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/// Teleport book destinations with their OSRS coordinates, required Magic level and rune costs.
/// {@link #BY_LEVEL} lists them sorted by Magic level.
public enum TeleportBookDestination {
    /**
     * SPAWN, MINECRAFT and RUNE_ESSENCE_MINE are sent by their own actions in TeleportBook.travel,
     * so their coordinates here are not used for travel.
     */
    SPAWN("spawn", "Spawn Hub", 0, 0, 0, 1, RuneType.LAW, 1, RuneType.AIR, 1),
    LUMBRIDGE("lumbridge", "Lumbridge", 3219, 3218, 0, 31, RuneType.LAW, 1, RuneType.AIR, 3, RuneType.EARTH, 1),
    VARROCK("varrock", "Varrock", 3213, 3424, 0, 25, RuneType.LAW, 1, RuneType.AIR, 3, RuneType.FIRE, 1),
    FALADOR("falador", "Falador", 2964, 3378, 0, 37, RuneType.LAW, 1, RuneType.AIR, 3, RuneType.WATER, 1),
    CAMELOT("camelot", "Camelot", 2757, 3479, 0, 45, RuneType.LAW, 1, RuneType.AIR, 5),
    ARDOUGNE("ardougne", "Ardougne", 2662, 3305, 0, 51, RuneType.LAW, 2, RuneType.WATER, 2),
    KOUREND("kourend", "Kourend Castle", 1639, 3676, 0, 69, RuneType.LAW, 2, RuneType.SOUL, 2, RuneType.WATER, 4, RuneType.FIRE, 5),
    CATHERBY("catherby", "Catherby", 2799, 3448, 0, 87, RuneType.LAW, 3, RuneType.ASTRAL, 3, RuneType.WATER, 10),
    MOTHERLODE("motherlode", "Motherlode Mine", 3752, 5673, 0, 40, RuneType.LAW, 1, RuneType.EARTH, 3),
    ARCEUUS("arceuus", "Arceuus Library", 1632, 3837, 0, 6, RuneType.LAW, 1, RuneType.AIR, 2),
    DRAYNOR("draynor", "Draynor Manor", 3107, 3354, 0, 17, RuneType.LAW, 1, RuneType.EARTH, 1, RuneType.WATER, 1),
    BATTLEFRONT("battlefront", "Kebos Battlefront", 1347, 3740, 0, 23, RuneType.LAW, 1, RuneType.EARTH, 1, RuneType.FIRE, 1),
    MIND_ALTAR("mind_altar", "Mind Altar", 2979, 3510, 0, 28, RuneType.LAW, 1, RuneType.MIND, 2),
    HOSIDIUS("hosidius", "Hosidius", 1740, 3517, 0, 35, RuneType.LAW, 1, RuneType.EARTH, 2, RuneType.WATER, 2),
    SALVE("salve", "Salve Graveyard", 3433, 3461, 0, 40, RuneType.LAW, 1, RuneType.SOUL, 1),
    RELLEKKA("rellekka", "Rellekka", 2669, 3629, 0, 55, RuneType.LAW, 2, RuneType.AIR, 3, RuneType.WATER, 2),
    /**
     * WATCHTOWER is the only destination with a plane other than 0.
     */
    WATCHTOWER("watchtower", "Watchtower", 2546, 3114, 2, 58, RuneType.LAW, 2, RuneType.EARTH, 2),
    SENNTISTEN("senntisten", "Digsite", 3320, 3337, 0, 60, RuneType.LAW, 2, RuneType.SOUL, 1),
    TROLLHEIM("trollheim", "Trollheim", 2890, 3679, 0, 61, RuneType.LAW, 2, RuneType.FIRE, 2),
    CANIFIS("canifis", "Canifis", 3494, 3473, 0, 66, RuneType.LAW, 2, RuneType.BLOOD, 1),
    MOONCLAN("moonclan", "Moonclan", 2113, 3915, 0, 69, RuneType.LAW, 1, RuneType.ASTRAL, 2, RuneType.EARTH, 2),
    WATERBIRTH("waterbirth", "Waterbirth Island", 2546, 3755, 0, 72, RuneType.LAW, 1, RuneType.ASTRAL, 2, RuneType.WATER, 1),
    BARROWS("barrows", "Barrows", 3564, 3315, 0, 83, RuneType.LAW, 2, RuneType.SOUL, 2, RuneType.BLOOD, 1),
    FISHING_GUILD("fishing_guild", "Fishing Guild", 2613, 3391, 0, 85, RuneType.LAW, 3, RuneType.ASTRAL, 3, RuneType.WATER, 10),
    MINECRAFT("minecraft", "Minecraft", 0, 0, 0, 1, RuneType.LAW, 1, RuneType.AIR, 1),
    RUNE_ESSENCE_MINE("rune_essence_mine", "Rune Essence Mine", 2889, 4817, 0, 1, RuneType.LAW, 1, RuneType.AIR, 1);

    private final String id, label;
    private final int x, y, plane, magicLevel;
    private final Map<RuneType, Integer> runeCosts;

    /**
     * The costs array must alternate RuneType and Integer, starting with a rune; an odd length or
     * a mistyped entry throws while the enum initialises.
     */
    TeleportBookDestination(String id, String label, int x, int y, int plane, int magicLevel, Object... costs) {
        this.id = id; this.label = label; this.x = x; this.y = y; this.plane = plane; this.magicLevel = magicLevel;
        // The EnumMap iterates in RuneType declaration order, not argument order, so bookCost
        // lists runes in that order; a repeated rune keeps its last count.
        EnumMap<RuneType, Integer> costMap = new EnumMap<>(RuneType.class);
        for (int i = 0; i < costs.length; i += 2) costMap.put((RuneType) costs[i], (Integer) costs[i + 1]);
        this.runeCosts = Collections.unmodifiableMap(costMap);
    }

    public String id() { return id; }
    public String label() { return label; }
    public int x() { return x; }
    public int y() { return y; }
    public int plane() { return plane; }
    public int magicLevel() { return magicLevel; }
    public Map<RuneType, Integer> runeCosts() { return runeCosts; }

    /**
     * Joins cost parts with " + " while the current line stays within 19 characters, otherwise
     * starting a new line. With parts of 5, 5 and 7 characters: width 5, then 5+3+5=13 fits, so "
     * + " and width 13; then 13+3+7=23 is over 19, so a newline and width restarts at 7.
     */
    public String bookCost() {
        StringBuilder out = new StringBuilder();
        int width = 0;
        for (Map.Entry<RuneType, Integer> entry : runeCosts.entrySet()) {
            String rune = entry.getKey().id();
            // The rune id gets its first letter upper-cased after the count, forming one part such
            // as a count, a space and the name.
            String cost = entry.getValue() + " " + Character.toUpperCase(rune.charAt(0)) + rune.substring(1);
            if (width != 0) {
                out.append(width + 3 + cost.length() > 19 ? "\n" : " + ");
                // On a wrap the width resets to 0 before the new part's length is added; otherwise
                // it grows by the three-character separator.
                width = width + 3 + cost.length() > 19 ? 0 : width + 3;
            }
            out.append(cost);
            width += cost.length();
        }
        return out.toString();
    }

    /**
     * The sort is stable, so ties keep declaration order: SPAWN, MINECRAFT and RUNE_ESSENCE_MINE
     * at level 1 stay in that order, as do KOUREND before MOONCLAN at 69.
     */
    public static final List<TeleportBookDestination> BY_LEVEL = Arrays.stream(values())
            .sorted(Comparator.comparingInt(TeleportBookDestination::magicLevel)).toList();
}
