/*
 * Maps OSRS map objects to utility roles. fromObject checks fixed object ids and id ranges first,
 * then defers to fromObjectName, which matches lowercased, trimmed names. isFurnace is a separate
 * id-and-name test. Each constant carries the lowercase name that StringRepresentable reports.
 */
package com.alsavia.anotherscape.world.osrs;

import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.minecraft.util.StringRepresentable;

/**
 * Functional roles recognized for OSRS map objects, resolved from object ids and names.
 */
public enum OsrsUtilityKind implements StringRepresentable {
    BANK("bank"),
    ANVIL("anvil"),
    PRAYER_ALTAR("prayer_altar"),
    SINGING_BOWL("singing_bowl"),
    GAUNTLET_BARRIER("gauntlet_barrier"),
    GAUNTLET_EXIT("gauntlet_exit"),
    RAID_BOARD("raid_board"),
    SALVAGING_STATION("salvaging_station"),
    PORT_NOTICE_BOARD("port_notice_board"),
    PORT_LEDGER("port_ledger"),
    FURNACE("furnace"),
    DOCK_BUOY("dock_buoy");

    private static final int TEMPOROSS_COOKING_SHRINE_OBJECT_ID = 41236;

    private static final Set<Integer> RAID_BOARD_OBJECT_IDS = Set.of(
        29776, 32655, 46068, 46069);

    private final String serializedName;

    OsrsUtilityKind(String serializedName) {
        this.serializedName = serializedName;
    }

    @Override
    public String getSerializedName() {
        return serializedName;
    }

    /**
     * Null or blank names give no kind. Checks run in the order salvaging, bank, anvil, singing
     * bowl, and only these four kinds can come from a name.
     */
    public static Optional<OsrsUtilityKind> fromObjectName(String objectName) {
        if (objectName == null || objectName.isBlank()) return Optional.empty();
        String name = objectName.toLowerCase(Locale.ROOT).trim();
        if (name.equals("salvaging station") || name.equals("salvaging bench")) {
            return Optional.of(SALVAGING_STATION);
        }
        if (name.contains("bank booth") || name.contains("bank chest")
                || name.contains("deposit box") || name.equals("bank table")
                || name.contains("storage unit")) {
            return Optional.of(BANK);
        }
        // Matches the exact word, a space-separated suffix such as "large anvil", or a name with a
        // parenthesised suffix.
        if (name.equals("anvil") || name.endsWith(" anvil")
                || name.contains("anvil (")) {
            return Optional.of(ANVIL);
        }
        if (name.equals("singing bowl")) return Optional.of(SINGING_BOWL);
        return Optional.empty();
    }

    /**
     * Resolves a kind from specific object ids first, falling back to the object name.
     */
    public static Optional<OsrsUtilityKind> fromObject(int objectId, String objectName) {
        // Ids are checked before names, so these ids keep their kind whatever their name; other
        // ids fall through to fromObjectName. FURNACE, PRAYER_ALTAR and the gauntlet kinds are
        // never returned here.
        if ((objectId >= 59769 && objectId <= 59827)
                || objectId == 62395 || objectId == 62396) {
            return Optional.of(DOCK_BUOY);
        }
        if (objectId == 60462 || objectId == 60463) {
            return Optional.of(SALVAGING_STATION);
        }
        if (objectId >= 60287 && objectId <= 60309) {
            return Optional.of(PORT_NOTICE_BOARD);
        }
        if (objectId == 60312 || objectId == 60320 || objectId == 60321) {
            return Optional.of(PORT_LEDGER);
        }
        if (RAID_BOARD_OBJECT_IDS.contains(objectId)) {
            return Optional.of(RAID_BOARD);
        }
        return fromObjectName(objectName);
    }

    public static boolean isFurnace(int objectId, String objectName) {
        // These two ids are furnaces regardless of name; any other name containing "broken" is
        // rejected before the word checks.
        if (objectId == TEMPOROSS_COOKING_SHRINE_OBJECT_ID || objectId == 9092) return true;
        if (objectName == null || objectName.isBlank()) return false;
        String name = objectName.toLowerCase(Locale.ROOT).trim();
        if (name.contains("broken")) return false;
        // Each word must be the whole name or a space-separated suffix, so "cooking range" matches
        // while "orange" does not.
        return name.equals("furnace") || name.endsWith(" furnace")
            || name.contains("furnace (")
            || name.equals("range") || name.endsWith(" range")
            || name.equals("stove") || name.endsWith(" stove")
            || name.equals("oven") || name.endsWith(" oven");
    }
}
