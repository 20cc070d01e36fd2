/*
 * Lists boat facilities, each with a part id, an object id, a required level and a utility flag.
 * Installed facilities are packed into one int, one bit per constant by declaration order. The 28
 * constants fit in a 32-bit mask, and inserting or reordering constants shifts the bits of any
 * saved mask.
 */
package com.alsavia.anotherscape.entity;

public enum SailingFacility {
    HELM("boat_helm", 59578, 1, false),
    SAIL("boat_sail", 29480, 1, false),
    CARGO("boat_cargo_hold", 60603, 1, false),
    SALVAGING("boat_salvaging_hook", 60490, 15, true),
    CANNON("boat_cannon", 59446, 15, true),
    TRAWLING("boat_trawling_net", 59755, 23, true),
    HULL("wooden_boat_hull", 59501, 1, false),
    KEEL("bronze_boat_keel", 59516, 15, false),
    MAST("wooden_boat_mast", 59537, 1, false),
    TRIM("wooden_boat_trim", 59624, 15, false),
    FLAG("tempor_boat_flag", 59488, 15, false),
    BRAZIER("boat_eternal_brazier", 59708, 78, false),
    ANCHOR("boat_anchor", 59687, 37, true),
    RANGE("boat_range", 59682, 20, true),
    KEG("boat_keg", 59691, 33, true),
    SALVAGING_STATION("boat_salvaging_station", 59699, 42, true),
    WIND_CATCHER("boat_wind_catcher", 59684, 53, true),
    CRYSTAL_EXTRACTOR("boat_crystal_extractor", 59703, 73, true),
    INOCULATION("boat_inoculation_station", 59704, 40, true),
    WATER("boat_water_station", 59711, 30, true),
    SUPPLY("boat_supply_station", 59713, 30, true),
    TELEPORT("boat_teleport_focus", 59715, 55, true),
    CHUM("boat_chum_station", 59743, 56, true),
    FATHOM("boat_fathom_stone", 59767, 70, true),
    RUNIC_SHIELD("boat_runic_shield", 59456, 40, true),
    HEAT_SHIELD("boat_heat_shield", 59462, 40, true),
    MERMAID("boat_mermaid_blessing", 59454, 40, true),
    BOSUN("wooden_bosun_workbench", 29538, 30, true);

    public final String id;
    public final int objectId;
    public final int level;
    public final boolean utility;

    SailingFacility(String id, int objectId, int level, boolean utility) {
        this.id = id;
        this.objectId = objectId;
        this.level = level;
        this.utility = utility;
    }

    /**
     * The bit is taken from the ordinal: HELM (ordinal 0) gives 1, and CANNON (ordinal 4) gives
     * 16.
     */
    public int bit() { return 1 << ordinal(); }

    /**
     * True when this facility's bit is set in the given mask.
     */
    public boolean installed(int flags) { return (flags & bit()) != 0; }

    /**
     * For example, HELM, SAIL and CANNON give flags 0b10011, and this returns 0b00011.
     */
    public static int persistedMask(int flags) {
        // The cannon bit is never saved.
        return flags & ~CANNON.bit();
    }
}
