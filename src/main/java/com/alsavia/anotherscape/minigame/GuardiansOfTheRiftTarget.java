/*
 * Maps each rift interaction target to an object id and a tile position. fromObject turns a
 * clicked object id back into its target, and getSerializedName gives the lower-case enum name
 * that StringRepresentable needs.
 */
package com.alsavia.anotherscape.minigame;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/** OSRS object ids and tile coordinates of the rift's interaction targets. */
public enum GuardiansOfTheRiftTarget implements StringRepresentable {
    REWARDS(43695, 3610, 9479),
    DEPOSIT_POOL(43696, 3609, 9487),
    ENTRANCE(43700, 3613, 9483),
    AIR(43701, 3617, 9494),
    WATER(43702, 3623, 9500),
    EARTH(43703, 3623, 9505),
    FIRE(43704, 3617, 9511),
    MIND(43705, 3612, 9494),
    CHAOS(43706, 3606, 9500),
    DEATH(43707, 3606, 9505),
    BLOOD(43708, 3612, 9511),
    BODY(43709, 3608, 9496),
    COSMIC(43710, 3621, 9496),
    NATURE(43711, 3621, 9509),
    LAW(43712, 3608, 9509),
    ELEMENTAL_PILE(43722, 3618, 9490),
    CATALYTIC_PILE(43723, 3611, 9490),
    UNCHARGED_CELLS(43732, 3618, 9488),
    WEAK_CELLS(43733, 3618, 9486),
    CELL_TILE(43739, 0, 0),
    WORKBENCH(43754, 3611, 9486),
    // No object id, so fromObject never returns it; only its position is known.
    GREAT_GUARDIAN(-1, 3615, 9503);

    private final int objectId;
    private final int x;
    private final int y;

    GuardiansOfTheRiftTarget(int objectId, int x, int y) {
        this.objectId = objectId;
        this.x = x;
        this.y = y;
    }

    /**
     * Scans the entries in declaration order and returns the first match; any unmatched id,
     * including -1, gives null, so callers must check for it.
     */
    public static GuardiansOfTheRiftTarget fromObject(int objectId) {
        for (GuardiansOfTheRiftTarget target : values()) {
            if (target.objectId >= 0 && target.objectId == objectId) {
                return target;
            }
        }
        return null;
    }

    public int x() {
        return x;
    }

    public int y() {
        return y;
    }

    @Override
    public String getSerializedName() {
        // Locale.ROOT keeps the lower-casing independent of the default locale, e.g. DEPOSIT_POOL
        // becomes deposit_pool.
        return name().toLowerCase(Locale.ROOT);
    }
}
