/*
 * Maps each hitsplat kind to three sprite names: own hit, another's hit and maximum hit. Kinds
 * built with a single name use it for all three.
 */
package com.alsavia.anotherscape.combat;

/** Hitsplat sprite families, preserving owner/max variants. */
public enum HitsplatType {
    DAMAGE("damage", "damage_other", "maximum"),
    BLOCK("block", "block_other", "block"),
    SHIELD("shield", "shield_other", "shield_maximum"),
    ARMOUR("armour", "armour_other", "armour_maximum"),
    POISON("poison"), VENOM("venom"), HEAL("heal"), BURN("burn"),
    CORRUPTION("corruption"), BLEED("bleed"), DISEASE("disease"),
    PRAYER_DRAIN("prayer_drain"), SANITY("sanity"),
    SANITY_RESTORE("sanity_restore"), DOOM("doom"),
    POISE("poise", "poise_other", "poise_maximum"), CHARGE("charge"),
    DISCHARGE("discharge");

    private final String normal;
    private final String other;
    private final String maximum;

    HitsplatType(String texture) { this(texture, texture, texture); }

    HitsplatType(String normal, String other, String maximum) {
        this.normal = normal;
        this.other = other;
        this.maximum = maximum;
    }

    public String texture(boolean ownedByOther, boolean maxHit) {
        // The other-owner check wins, so a maximum hit owned by someone else still gets the other
        // texture; BLOCK has no separate maximum sprite.
        return ownedByOther ? other : maxHit ? maximum : normal;
    }
}
