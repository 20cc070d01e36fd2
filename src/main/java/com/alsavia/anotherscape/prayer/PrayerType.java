/*
 * Lists every activatable prayer with its id, display name, required level, drain rate, slot,
 * description and fractional damage and defence bonuses. Constants are declared in ascending level
 * order from 1 to 99, and callers read their fixed values through the accessors. byId turns a
 * client-supplied string, such as the one in TogglePrayerPayload, into a constant.
 */
package com.alsavia.anotherscape.prayer;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

/** One activatable prayer. */
public enum PrayerType {
    /**
     * Bonuses are fractions: 0.05 here means 5%, matching the description text.
     */
    THICK_SKIN("thick_skin", "Thick Skin", 1, 8, Slot.DEFENCE,
            "Reduces all incoming damage by 5%.", 0.0f, 0.05f),
    BURST_OF_STRENGTH("burst_of_strength", "Burst of Strength", 4, 8, Slot.MELEE,
            "Increases melee damage by 5%.", 0.05f, 0.0f),
    ROCK_SKIN("rock_skin", "Rock Skin", 10, 12, Slot.DEFENCE,
            "Reduces all incoming damage by 10%.", 0.0f, 0.10f),
    STEEL_SKIN("steel_skin", "Steel Skin", 28, 18, Slot.DEFENCE,
            "Reduces all incoming damage by 15%.", 0.0f, 0.15f),
    ULTIMATE_STRENGTH("ultimate_strength", "Ultimate Strength", 31, 18, Slot.MELEE,
            "Increases melee damage by 15%.", 0.15f, 0.0f),
    /**
     * Protection prayers put their 0.40 in defenceBonus, the same value as
     * ProtectionPrayerModel.PVP_MAXIMUM_REDUCTION, and they share the PROTECTION slot.
     */
    PROTECT_FROM_MAGIC(
            "protect_from_magic",
            "Protect from Magic",
            37,
            25,
            Slot.PROTECTION,
            "Blocks matching monster magic damage and attack effects; reduces matching player damage by 40%. Boss chip damage still applies.",
            0.0f,
            0.40f
    ),
    PROTECT_FROM_MISSILES(
            "protect_from_missiles",
            "Protect from Missiles",
            40,
            25,
            Slot.PROTECTION,
            "Blocks matching monster ranged damage and attack effects; reduces matching player damage by 40%. Boss chip damage still applies.",
            0.0f,
            0.40f
    ),
    PROTECT_FROM_MELEE(
            "protect_from_melee",
            "Protect from Melee",
            43,
            25,
            Slot.PROTECTION,
            "Blocks matching monster melee damage and attack effects; reduces matching player damage by 40%. Boss chip damage still applies.",
            0.0f,
            0.40f
    ),
    EAGLE_EYE("eagle_eye", "Eagle Eye", 44, 18, Slot.RANGED,
            "Increases ranged damage by 15%.", 0.15f, 0.0f),
    MYSTIC_MIGHT("mystic_might", "Mystic Might", 45, 18, Slot.MAGIC,
            "Increases magic damage by 15%.", 0.15f, 0.0f),
    /**
     * Piety, Rigour and Augury are the only prayers with both a nonzero damage bonus and a nonzero
     * defence bonus.
     */
    PIETY("piety", "Piety", 70, 30, Slot.MELEE,
            "Increases melee damage by 20% and reduces damage taken by 10%.", 0.20f, 0.10f),
    RIGOUR("rigour", "Rigour", 74, 30, Slot.RANGED,
            "Increases ranged damage by 20% and reduces damage taken by 10%.", 0.20f, 0.10f),
    AUGURY("augury", "Augury", 77, 30, Slot.MAGIC,
            "Increases magic damage by 20% and reduces damage taken by 10%.", 0.20f, 0.10f),
    // Requires a separate account unlock (see GuthixBalanceModel).
    GUTHIXS_BALANCE("guthixs_balance", "Guthix's Balance", 99, 50, Slot.ALL_OFFENCE,
            "Boosts all damage by 35% in PvM; has no PvP effect.", 0.35f, 0.0f);

    /**
     * Groups prayers by what they boost: ALL_OFFENCE is used only by GUTHIXS_BALANCE, and
     * PROTECTION only by the three protect prayers.
     */
    public enum Slot {
        DEFENCE,
        MELEE,
        RANGED,
        MAGIC,
        ALL_OFFENCE,
        PROTECTION
    }

    /**
     * The lowercase key that byId matches and that payloads carry as strings; every id is 21
     * characters or fewer, which fits within each payload's length cap.
     */
    private final String id;
    private final String displayName;
    private final int requiredLevel;
    private final int drainRate;
    private final Slot slot;
    private final String description;
    private final float damageBonus;
    private final float defenceBonus;

    PrayerType(
            String id,
            String displayName,
            int requiredLevel,
            int drainRate,
            Slot slot,
            String description,
            float damageBonus,
            float defenceBonus
    ) {
        this.id = id;
        this.displayName = displayName;
        this.requiredLevel = requiredLevel;
        this.drainRate = drainRate;
        this.slot = slot;
        this.description = description;
        this.damageBonus = damageBonus;
        this.defenceBonus = defenceBonus;
    }

    public String id() { return id; }

    public String displayName() { return displayName; }

    public int requiredLevel() { return requiredLevel; }

    public int drainRate() { return drainRate; }

    public Slot slot() { return slot; }

    public String description() { return description; }

    public float damageBonus() { return damageBonus; }

    public float defenceBonus() { return defenceBonus; }

    /**
     * Returns empty for null or blank input. Otherwise it lowercases with Locale.ROOT, so "PIETY"
     * and "piety" both find PIETY whatever the default locale, then scans values in order. Ids are
     * distinct, so findFirst yields the single match, or empty for an unknown id.
     */
    public static Optional<PrayerType> byId(String id) {
        if (id == null || id.isBlank()) {
            return Optional.empty();
        }
        String normalized = id.toLowerCase(Locale.ROOT);
        return Arrays.stream(values())
                .filter(prayer -> prayer.id.equals(normalized))
                .findFirst();
    }
}
