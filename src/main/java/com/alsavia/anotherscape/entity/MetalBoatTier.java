/*
 * Six metal tiers, each with an id, colour and hull stats that rise from bronze to rune; byId
 * picks one by ordinal.
 */
package com.alsavia.anotherscape.entity;

import net.minecraft.util.Mth;

public enum MetalBoatTier {
    BRONZE("bronze", 0xB77745, 125, 1.00F),
    IRON("iron", 0xD8D8D8, 165, 1.35F),
    STEEL("steel", 0x7C8791, 205, 1.75F),
    MITHRIL("mithril", 0x7A9FC2, 270, 2.25F),
    ADAMANT("adamant", 0x4A8A58, 335, 3.00F),
    RUNE("rune", 0x58A8B5, 400, 4.00F);

    /**
     * Cached once, since values() returns a fresh array copy on every call.
     */
    private static final MetalBoatTier[] VALUES = values();
    private final String id;
    private final int rgb;
    private final int maxHullHealth;
    private final float damageResistance;

    MetalBoatTier(final String id, final int rgb, final int maxHullHealth, final float damageResistance) {
        this.id = id;
        this.rgb = rgb;
        this.maxHullHealth = maxHullHealth;
        this.damageResistance = damageResistance;
    }

    public String id() { return id; }
    public int rgb() { return rgb; }
    /**
     * Forces full alpha onto the 24-bit colour.
     */
    public int argb() { return 0xFF000000 | rgb; }
    public int maxHullHealth() { return maxHullHealth; }
    public float damageResistance() { return damageResistance; }

    /**
     * Out-of-range ordinals snap to the nearest tier: -1 gives BRONZE, 9 gives RUNE.
     */
    public static MetalBoatTier byId(final int id) {
        return VALUES[Mth.clamp(id, 0, VALUES.length - 1)];
    }
}
