/*
 * Pure formulas for the pest control minigame: timings, pest rotation, portal order and stats that
 * scale with player count, plus void helm damage multipliers; nothing here holds state.
 */
package com.alsavia.anotherscape.expansion;

import java.util.List;

public final class PestControlRules {
    public static final int ROUND_TICKS = 7200, WAVE_TICKS = 160;
    public static final List<String> PESTS = List.of("pest_shifter", "pest_spinner", "pest_ravager", "pest_brawler", "pest_splatter", "pest_torcher", "pest_defiler");
    private PestControlRules() {}

    /**
     * Portal p stays shielded until 300 + 600·p ticks: portal 0 opens at 300, portal 3 at 2100.
     */
    public static boolean shielded(long elapsed, int portal) { return elapsed < 300 + portal * 600L; }
    public static int portalHealth(int players) { return 80 + extraPlayers(players) * 40; }
    public static int knightHealth(int players) { return 200 + extraPlayers(players) * 60; }
    public static int waveSize(int players) { return Math.min(6, Math.max(1, players)); }
    public static int pestLimit(int players) { return Math.min(40, 6 + extraPlayers(players) * 4); }
    public static int pestHealth(String id, int players) { int base = id.equals("pest_brawler") ? 28 : id.equals("pest_splatter") ? 8 : 16; return base + extraPlayers(players) * 4; }
    public static int pestDamage(int base, int players) { return base + Math.min(4, extraPlayers(players) / 2); }
    /**
     * Players beyond the first, floored at 0; five players give portal 240, knight 440, pest limit
     * 22.
     */
    private static int extraPlayers(int players) { return Math.max(0, players - 1); }
    public static String pest(int sequence) { return PESTS.get(Math.floorMod(sequence, PESTS.size())); }
    /**
     * Starting at sequence modulo the count, returns the first live portal, wrapping around; -1
     * when none is alive.
     */
    public static int nextPortal(boolean[] alive, int sequence) { for (int offset = 0; offset < alive.length; offset++) { int portal = Math.floorMod(sequence + offset, alive.length); if (alive[portal]) return portal; } return -1; }
    /**
     * Only a complete set with a known style boosts damage, and only when the helm matches that
     * style.
     */
    public static float voidMultiplier(String helm, String style, boolean complete) { if (!complete || style == null) return 1.0F; return switch (helm) { case "void_melee_helm" -> style.equals("MELEE") ? 1.1F : 1.0F; case "void_ranger_helm" -> style.equals("RANGED") ? 1.1F : 1.0F; case "void_mage_helm" -> style.equals("MAGIC") ? 1.3F : 1.0F; default -> 1.0F; }; }
}
