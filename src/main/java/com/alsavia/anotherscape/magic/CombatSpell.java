/*
 * Models each spell as an enum constant holding its spellbook, display name, element, damage,
 * tier, special effect, effect duration, area radius, effect chance and rune costs, and derives
 * the values callers need: level requirement, projectile speed, cooldown, projectile texture, icon
 * rune, cost text and summary text. Each constant's rune costs are built by the private costs
 * helper, and the constructor copies that map into an unmodifiable one. Static lookups find a
 * spell by its lowercase id or list one book's spells in declaration order. All fields are final
 * and are set when the class loads, so the derived values never change at runtime.
 */
package com.alsavia.anotherscape.magic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

public enum CombatSpell {
    /**
     * Argument order is book, display name, element, damage, tier, special, effect duration, area
     * radius, then rune costs as alternating rune/amount pairs; this nine-argument form fixes
     * effectChance at 1.0.
     */
    WIND_STRIKE(SpellBookType.NORMAL, "Wind Strike", SpellElement.AIR, 4.0F, 1, SpellSpecial.NONE, 0, 0.0F, costs(RuneType.AIR, 1, RuneType.MIND, 1)),
    WATER_STRIKE(SpellBookType.NORMAL, "Water Strike", SpellElement.WATER, 4.5F, 1, SpellSpecial.NONE, 0, 0.0F, costs(RuneType.AIR, 1, RuneType.WATER, 1, RuneType.MIND, 1)),
    EARTH_STRIKE(SpellBookType.NORMAL, "Earth Strike", SpellElement.EARTH, 5.0F, 1, SpellSpecial.NONE, 0, 0.0F, costs(RuneType.AIR, 1, RuneType.EARTH, 2, RuneType.MIND, 1)),
    FIRE_STRIKE(SpellBookType.NORMAL, "Fire Strike", SpellElement.FIRE, 5.5F, 1, SpellSpecial.NONE, 0, 0.0F, costs(RuneType.AIR, 2, RuneType.FIRE, 3, RuneType.MIND, 1)),
    WIND_BOLT(SpellBookType.NORMAL, "Wind Bolt", SpellElement.AIR, 6.0F, 2, SpellSpecial.NONE, 0, 0.0F, costs(RuneType.AIR, 2, RuneType.CHAOS, 1)),
    WATER_BOLT(SpellBookType.NORMAL, "Water Bolt", SpellElement.WATER, 6.5F, 2, SpellSpecial.NONE, 0, 0.0F, costs(RuneType.AIR, 2, RuneType.WATER, 2, RuneType.CHAOS, 1)),
    EARTH_BOLT(SpellBookType.NORMAL, "Earth Bolt", SpellElement.EARTH, 7.0F, 2, SpellSpecial.NONE, 0, 0.0F, costs(RuneType.AIR, 2, RuneType.EARTH, 3, RuneType.CHAOS, 1)),
    FIRE_BOLT(SpellBookType.NORMAL, "Fire Bolt", SpellElement.FIRE, 7.5F, 2, SpellSpecial.NONE, 0, 0.0F, costs(RuneType.AIR, 3, RuneType.FIRE, 4, RuneType.CHAOS, 1)),
    WIND_BLAST(SpellBookType.NORMAL, "Wind Blast", SpellElement.AIR, 8.0F, 3, SpellSpecial.NONE, 0, 0.0F, costs(RuneType.AIR, 3, RuneType.DEATH, 1)),
    WATER_BLAST(SpellBookType.NORMAL, "Water Blast", SpellElement.WATER, 8.5F, 3, SpellSpecial.NONE, 0, 0.0F, costs(RuneType.AIR, 3, RuneType.WATER, 3, RuneType.DEATH, 1)),
    EARTH_BLAST(SpellBookType.NORMAL, "Earth Blast", SpellElement.EARTH, 9.0F, 3, SpellSpecial.NONE, 0, 0.0F, costs(RuneType.AIR, 3, RuneType.EARTH, 4, RuneType.DEATH, 1)),
    FIRE_BLAST(SpellBookType.NORMAL, "Fire Blast", SpellElement.FIRE, 9.5F, 3, SpellSpecial.NONE, 0, 0.0F, costs(RuneType.AIR, 4, RuneType.FIRE, 5, RuneType.DEATH, 1)),
    WIND_WAVE(SpellBookType.NORMAL, "Wind Wave", SpellElement.AIR, 10.0F, 4, SpellSpecial.NONE, 0, 0.0F, costs(RuneType.AIR, 5, RuneType.BLOOD, 1)),
    WATER_WAVE(SpellBookType.NORMAL, "Water Wave", SpellElement.WATER, 10.5F, 4, SpellSpecial.NONE, 0, 0.0F, costs(RuneType.AIR, 5, RuneType.WATER, 7, RuneType.BLOOD, 1)),
    EARTH_WAVE(SpellBookType.NORMAL, "Earth Wave", SpellElement.EARTH, 11.0F, 4, SpellSpecial.NONE, 0, 0.0F, costs(RuneType.AIR, 5, RuneType.EARTH, 7, RuneType.BLOOD, 1)),
    FIRE_WAVE(SpellBookType.NORMAL, "Fire Wave", SpellElement.FIRE, 11.5F, 4, SpellSpecial.NONE, 0, 0.0F, costs(RuneType.AIR, 5, RuneType.FIRE, 7, RuneType.BLOOD, 1)),
    WIND_SURGE(SpellBookType.NORMAL, "Wind Surge", SpellElement.AIR, 12.0F, 5, SpellSpecial.NONE, 0, 0.0F, costs(RuneType.AIR, 7, RuneType.WRATH, 1)),
    WATER_SURGE(SpellBookType.NORMAL, "Water Surge", SpellElement.WATER, 12.5F, 5, SpellSpecial.NONE, 0, 0.0F, costs(RuneType.AIR, 7, RuneType.WATER, 10, RuneType.WRATH, 1)),
    EARTH_SURGE(SpellBookType.NORMAL, "Earth Surge", SpellElement.EARTH, 13.0F, 5, SpellSpecial.NONE, 0, 0.0F, costs(RuneType.AIR, 7, RuneType.EARTH, 10, RuneType.WRATH, 1)),
    FIRE_SURGE(SpellBookType.NORMAL, "Fire Surge", SpellElement.FIRE, 13.5F, 5, SpellSpecial.NONE, 0, 0.0F, costs(RuneType.AIR, 7, RuneType.FIRE, 10, RuneType.WRATH, 1)),
    /**
     * Non-zero durations here and below are stored as given after clamping to zero or more; a zero
     * damage value marks a spell whose effect comes from its special rather than from a hit.
     */
    WEAKNESS(SpellBookType.NORMAL, "Weakness", SpellElement.NONE, 1.0F, 1, SpellSpecial.WEAKNESS, 160, 0.0F, costs(RuneType.EARTH, 2, RuneType.WATER, 3, RuneType.BODY, 1)),
    TELEKINETIC_GRAB(SpellBookType.NORMAL, "Telekinetic Grab", SpellElement.NONE, 0.0F, 2, SpellSpecial.TELEKINETIC_GRAB, 0, 0.0F, costs(RuneType.AIR, 1, RuneType.LAW, 1)),
    SNARE(SpellBookType.NORMAL, "Snare", SpellElement.EARTH, 1.0F, 2, SpellSpecial.SNARE, 160, 0.0F, costs(RuneType.WATER, 4, RuneType.EARTH, 4, RuneType.NATURE, 3)),
    HIGH_ALCHEMY(SpellBookType.NORMAL, "High Alchemy", SpellElement.FIRE, 0.0F, 3, SpellSpecial.HIGH_ALCHEMY, 0, 0.0F, costs(RuneType.FIRE, 5, RuneType.NATURE, 1)),
    ENDER_PEARL(SpellBookType.NORMAL, "Ender Pearl", SpellElement.NONE, 0.0F, 4, SpellSpecial.ENDER_PEARL, 0, 0.0F, costs(RuneType.AIR, 5, RuneType.LAW, 3)),
    ENTANGLE(SpellBookType.NORMAL, "Entangle", SpellElement.EARTH, 2.0F, 3, SpellSpecial.SNARE, 240, 0.0F, costs(RuneType.WATER, 5, RuneType.EARTH, 5, RuneType.NATURE, 4)),
    TELE_BLOCK(SpellBookType.NORMAL, "Tele Block", SpellElement.NONE, 0.0F, 5, SpellSpecial.TELE_BLOCK, 6000, 0.0F, costs(RuneType.CHAOS, 1, RuneType.DEATH, 1, RuneType.LAW, 1)),
    /**
     * An empty cost list is still an EnumMap, so the constructor's EnumMap copy succeeds;
     * canBeTriggeredBy, compactCost and summary each special-case BOAT_CALL because it has no
     * runes to check or print.
     */
    BOAT_CALL(SpellBookType.NORMAL, "Boat Call", SpellElement.AIR, 0.0F, 1, SpellSpecial.BOAT_CALL, 0, 0.0F, costs()),
    ELYTRA_BOOST(SpellBookType.NORMAL, "Elytra Boost", SpellElement.AIR, 0.0F, 2, SpellSpecial.ELYTRA_BOOST, 0, 0.0F, costs(RuneType.AIR, 2, RuneType.LAW, 1)),

    // Ancient spellbook: rush, burst, blitz and barrage attack spells.
    SMOKE_RUSH(SpellBookType.ANCIENT, "Smoke Rush", SpellElement.SMOKE, 8.0F, 2, SpellSpecial.POISON, 100, 0.0F, costs(RuneType.AIR, 1, RuneType.FIRE, 1, RuneType.CHAOS, 2, RuneType.DEATH, 2)),
    SHADOW_RUSH(SpellBookType.ANCIENT, "Shadow Rush", SpellElement.SHADOW, 8.5F, 2, SpellSpecial.SHADOW_WEAKNESS, 100, 0.0F, costs(RuneType.AIR, 1, RuneType.SOUL, 1, RuneType.CHAOS, 2, RuneType.DEATH, 2)),
    BLOOD_RUSH(SpellBookType.ANCIENT, "Blood Rush", SpellElement.BLOOD, 9.0F, 2, SpellSpecial.BLOOD_HEAL, 0, 0.0F, costs(RuneType.BLOOD, 1, RuneType.CHAOS, 2, RuneType.DEATH, 2)),
    ICE_RUSH(SpellBookType.ANCIENT, "Ice Rush", SpellElement.ICE, 9.5F, 2, SpellSpecial.ICE_FREEZE, 80, 0.0F, costs(RuneType.WATER, 2, RuneType.CHAOS, 2, RuneType.DEATH, 2)),
    /**
     * Only burst and barrage spells have a non-zero area radius (2.5 and 2.75); rush and blitz
     * spells keep 0.
     */
    SMOKE_BURST(SpellBookType.ANCIENT, "Smoke Burst", SpellElement.SMOKE, 10.0F, 3, SpellSpecial.POISON, 120, 2.5F, costs(RuneType.AIR, 2, RuneType.FIRE, 2, RuneType.CHAOS, 4, RuneType.DEATH, 2)),
    SHADOW_BURST(SpellBookType.ANCIENT, "Shadow Burst", SpellElement.SHADOW, 10.5F, 3, SpellSpecial.SHADOW_WEAKNESS, 120, 2.5F, costs(RuneType.AIR, 2, RuneType.SOUL, 2, RuneType.CHAOS, 4, RuneType.DEATH, 2)),
    BLOOD_BURST(SpellBookType.ANCIENT, "Blood Burst", SpellElement.BLOOD, 11.0F, 3, SpellSpecial.BLOOD_HEAL, 0, 2.5F, costs(RuneType.BLOOD, 2, RuneType.CHAOS, 4, RuneType.DEATH, 2)),
    ICE_BURST(SpellBookType.ANCIENT, "Ice Burst", SpellElement.ICE, 11.5F, 3, SpellSpecial.ICE_FREEZE, 120, 2.5F, costs(RuneType.WATER, 4, RuneType.CHAOS, 4, RuneType.DEATH, 2)),
    SMOKE_BLITZ(SpellBookType.ANCIENT, "Smoke Blitz", SpellElement.SMOKE, 12.0F, 4, SpellSpecial.POISON, 160, 0.0F, costs(RuneType.AIR, 2, RuneType.FIRE, 2, RuneType.BLOOD, 2, RuneType.DEATH, 2)),
    SHADOW_BLITZ(SpellBookType.ANCIENT, "Shadow Blitz", SpellElement.SHADOW, 12.5F, 4, SpellSpecial.SHADOW_WEAKNESS, 160, 0.0F, costs(RuneType.AIR, 2, RuneType.SOUL, 2, RuneType.BLOOD, 2, RuneType.DEATH, 2)),
    BLOOD_BLITZ(SpellBookType.ANCIENT, "Blood Blitz", SpellElement.BLOOD, 13.0F, 4, SpellSpecial.BLOOD_HEAL, 0, 0.0F, costs(RuneType.BLOOD, 4, RuneType.DEATH, 2)),
    ICE_BLITZ(SpellBookType.ANCIENT, "Ice Blitz", SpellElement.ICE, 13.5F, 4, SpellSpecial.ICE_FREEZE, 160, 0.0F, costs(RuneType.WATER, 3, RuneType.BLOOD, 2, RuneType.DEATH, 2)),
    SMOKE_BARRAGE(SpellBookType.ANCIENT, "Smoke Barrage", SpellElement.SMOKE, 14.0F, 5, SpellSpecial.POISON, 200, 2.75F, costs(RuneType.AIR, 4, RuneType.FIRE, 4, RuneType.BLOOD, 2, RuneType.DEATH, 4)),
    SHADOW_BARRAGE(SpellBookType.ANCIENT, "Shadow Barrage", SpellElement.SHADOW, 14.5F, 5, SpellSpecial.SHADOW_WEAKNESS, 200, 2.75F, costs(RuneType.AIR, 4, RuneType.SOUL, 3, RuneType.BLOOD, 2, RuneType.DEATH, 4)),
    BLOOD_BARRAGE(SpellBookType.ANCIENT, "Blood Barrage", SpellElement.BLOOD, 15.0F, 5, SpellSpecial.BLOOD_HEAL, 0, 2.75F, costs(RuneType.BLOOD, 4, RuneType.SOUL, 1, RuneType.DEATH, 4)),
    ICE_BARRAGE(SpellBookType.ANCIENT, "Ice Barrage", SpellElement.ICE, 15.5F, 5, SpellSpecial.ICE_FREEZE, 240, 2.75F, costs(RuneType.WATER, 6, RuneType.BLOOD, 2, RuneType.DEATH, 4)),

    // Arceuus spellbook: grasp spells, demonbane, thralls and support wards.
    GHOSTLY_GRASP(SpellBookType.ARCEUUS, "Ghostly Grasp", SpellElement.SOUL, 8.0F, 2, SpellSpecial.GRASP, 40, 0.0F, 0.10F, costs(RuneType.AIR, 4, RuneType.CHAOS, 1)),
    SKELETAL_GRASP(SpellBookType.ARCEUUS, "Skeletal Grasp", SpellElement.SOUL, 11.0F, 3, SpellSpecial.GRASP, 60, 0.0F, 0.25F, costs(RuneType.AIR, 8, RuneType.DEATH, 1)),
    UNDEAD_GRASP(SpellBookType.ARCEUUS, "Undead Grasp", SpellElement.SOUL, 14.0F, 4, SpellSpecial.GRASP, 80, 0.0F, 0.50F, costs(RuneType.AIR, 12, RuneType.BLOOD, 1)),
    INFERIOR_DEMONBANE(SpellBookType.ARCEUUS, "Inferior Demonbane", SpellElement.DEMONBANE, 9.0F, 2, SpellSpecial.DEMONBANE, 0, 0.0F, costs(RuneType.FIRE, 3, RuneType.CHAOS, 1)),
    SUPERIOR_DEMONBANE(SpellBookType.ARCEUUS, "Superior Demonbane", SpellElement.DEMONBANE, 12.0F, 3, SpellSpecial.DEMONBANE, 0, 0.0F, costs(RuneType.FIRE, 5, RuneType.SOUL, 1)),
    DARK_DEMONBANE(SpellBookType.ARCEUUS, "Dark Demonbane", SpellElement.DEMONBANE, 15.0F, 4, SpellSpecial.DEMONBANE, 0, 0.0F, costs(RuneType.FIRE, 7, RuneType.SOUL, 2)),

    /**
     * All nine resurrect constants share SpellSpecial.THRALL; thrallTier and thrallStyle tell them
     * apart by constant rather than by any stored field.
     */
    RESURRECT_LESSER_GHOST(SpellBookType.ARCEUUS, "Resurrect Lesser Ghost", SpellElement.SOUL, 0.0F, 2, SpellSpecial.THRALL, 0, 0.0F, costs(RuneType.AIR, 10, RuneType.MIND, 5, RuneType.COSMIC, 1)),
    RESURRECT_LESSER_SKELETON(SpellBookType.ARCEUUS, "Resurrect Lesser Skeleton", SpellElement.SOUL, 0.0F, 2, SpellSpecial.THRALL, 0, 0.0F, costs(RuneType.AIR, 10, RuneType.MIND, 5, RuneType.COSMIC, 1)),
    RESURRECT_LESSER_ZOMBIE(SpellBookType.ARCEUUS, "Resurrect Lesser Zombie", SpellElement.SOUL, 0.0F, 2, SpellSpecial.THRALL, 0, 0.0F, costs(RuneType.AIR, 10, RuneType.MIND, 5, RuneType.COSMIC, 1)),
    RESURRECT_SUPERIOR_GHOST(SpellBookType.ARCEUUS, "Resurrect Superior Ghost", SpellElement.SOUL, 0.0F, 3, SpellSpecial.THRALL, 0, 0.0F, costs(RuneType.EARTH, 10, RuneType.DEATH, 5, RuneType.COSMIC, 1)),
    RESURRECT_SUPERIOR_SKELETON(SpellBookType.ARCEUUS, "Resurrect Superior Skeleton", SpellElement.SOUL, 0.0F, 3, SpellSpecial.THRALL, 0, 0.0F, costs(RuneType.EARTH, 10, RuneType.DEATH, 5, RuneType.COSMIC, 1)),
    RESURRECT_SUPERIOR_ZOMBIE(SpellBookType.ARCEUUS, "Resurrect Superior Zombie", SpellElement.SOUL, 0.0F, 3, SpellSpecial.THRALL, 0, 0.0F, costs(RuneType.EARTH, 10, RuneType.DEATH, 5, RuneType.COSMIC, 1)),
    RESURRECT_GREATER_GHOST(SpellBookType.ARCEUUS, "Resurrect Greater Ghost", SpellElement.SOUL, 0.0F, 4, SpellSpecial.THRALL, 0, 0.0F, costs(RuneType.FIRE, 10, RuneType.BLOOD, 5, RuneType.COSMIC, 1)),
    RESURRECT_GREATER_SKELETON(SpellBookType.ARCEUUS, "Resurrect Greater Skeleton", SpellElement.SOUL, 0.0F, 4, SpellSpecial.THRALL, 0, 0.0F, costs(RuneType.FIRE, 10, RuneType.BLOOD, 5, RuneType.COSMIC, 1)),
    RESURRECT_GREATER_ZOMBIE(SpellBookType.ARCEUUS, "Resurrect Greater Zombie", SpellElement.SOUL, 0.0F, 4, SpellSpecial.THRALL, 0, 0.0F, costs(RuneType.FIRE, 10, RuneType.BLOOD, 5, RuneType.COSMIC, 1)),

    MARK_OF_DARKNESS(SpellBookType.ARCEUUS, "Mark of Darkness", SpellElement.SOUL, 0.0F, 2, SpellSpecial.MARK_OF_DARKNESS, 600, 0.0F, costs(RuneType.COSMIC, 1, RuneType.SOUL, 1)),
    WARD_OF_ARCEUUS(SpellBookType.ARCEUUS, "Ward of Arceuus", SpellElement.SOUL, 0.0F, 3, SpellSpecial.WARD_OF_ARCEUUS, 600, 0.0F, costs(RuneType.COSMIC, 1, RuneType.SOUL, 2, RuneType.BLOOD, 4)),

    // Lunar spellbook: self-cast support spells.
    CURE_ME(SpellBookType.LUNAR, "Cure Me", SpellElement.LUNAR, 0.0F, 2, SpellSpecial.CURE_ME, 0, 0.0F, costs(RuneType.ASTRAL, 2, RuneType.COSMIC, 2, RuneType.LAW, 1)),
    HEAL_ME(SpellBookType.LUNAR, "Heal Me", SpellElement.LUNAR, 0.0F, 3, SpellSpecial.HEAL_ME, 0, 0.0F, costs(RuneType.ASTRAL, 3, RuneType.BLOOD, 3, RuneType.LAW, 1)),
    DREAM(SpellBookType.LUNAR, "Dream", SpellElement.LUNAR, 0.0F, 2, SpellSpecial.DREAM, 600, 0.0F, costs(RuneType.ASTRAL, 2, RuneType.COSMIC, 1, RuneType.BODY, 5)),
    VENGEANCE(SpellBookType.LUNAR, "Vengeance", SpellElement.LUNAR, 0.0F, 4, SpellSpecial.VENGEANCE, 600, 0.0F, costs(RuneType.ASTRAL, 4, RuneType.DEATH, 2, RuneType.EARTH, 10)),
    MOON_WARD(SpellBookType.LUNAR, "Moon Ward", SpellElement.LUNAR, 0.0F, 3, SpellSpecial.MOON_WARD, 300, 0.0F, costs(RuneType.ASTRAL, 3, RuneType.COSMIC, 2, RuneType.SOUL, 1));

    /**
     * Alias for the first normal-book strike spell, used wherever a spell must be chosen without
     * input.
     */
    public static final CombatSpell DEFAULT = WIND_STRIKE;

    private final SpellBookType book;
    private final String displayName;
    private final SpellElement element;
    private final float damage;
    private final int tier;
    private final SpellSpecial special;
    /**
     * Stored as zero or more; negative arguments are clamped by the constructor.
     */
    private final int effectDuration;
    private final float areaRadius;
    /**
     * Kept within 0.0 to 1.0 by the constructor, so a value of 1.5 would be stored as 1.0.
     */
    private final float effectChance;
    /**
     * Unmodifiable copy, so callers of runeCosts cannot change a spell's cost.
     */
    private final Map<RuneType, Integer> runeCosts;

    /**
     * Delegates with an effect chance of 1.0, which is what every spell without an explicit chance
     * receives.
     */
    CombatSpell(SpellBookType book, String displayName, SpellElement element, float damage, int tier, SpellSpecial special, int effectDuration, float areaRadius, Map<RuneType, Integer> runeCosts) {
        this(book, displayName, element, damage, tier, special, effectDuration, areaRadius, 1.0F, runeCosts);
    }

    CombatSpell(SpellBookType book, String displayName, SpellElement element, float damage, int tier, SpellSpecial special, int effectDuration, float areaRadius, float effectChance, Map<RuneType, Integer> runeCosts) {
        this.book = book;
        this.displayName = displayName;
        this.element = element;
        this.damage = damage;
        this.tier = tier;
        this.special = special;
        this.effectDuration = Math.max(0, effectDuration);
        this.areaRadius = Math.max(0.0F, areaRadius);
        this.effectChance = Math.max(0.0F, Math.min(1.0F, effectChance));
        // new EnumMap(Map) throws IllegalArgumentException for an empty map that is not an
        // EnumMap; costs always returns an EnumMap, so the empty BOAT_CALL cost still copies.
        // Iteration follows RuneType declaration order, not the order the pairs were written.
        this.runeCosts = Collections.unmodifiableMap(new EnumMap<>(runeCosts));
    }

    /**
     * Lowercases the constant name with Locale.ROOT so the id does not depend on the default
     * locale, e.g. ICE_BARRAGE gives "ice_barrage"; byId and projectileTexture both build on this.
     */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public SpellBookType book() {
        return book;
    }

    public String displayName() {
        return displayName;
    }

    public SpellElement element() {
        return element;
    }

    public float damage() {
        return damage;
    }

    public int tier() {
        return tier;
    }

    /**
     * Levels are set per constant and do not follow tier, e.g. TELEKINETIC_GRAB is tier 2 but
     * needs level 33. The switch has no default, so adding a constant without a case here stops
     * the enum from compiling.
     */
    public int requiredMagicLevel() {
        return switch (this) {
            case WIND_STRIKE, BOAT_CALL -> 1;
            case WATER_STRIKE -> 5;
            case EARTH_STRIKE -> 9;
            case WEAKNESS -> 11;
            case FIRE_STRIKE -> 13;
            case WIND_BOLT -> 17;
            case TELEKINETIC_GRAB -> 33;
            case WATER_BOLT -> 23;
            case EARTH_BOLT -> 29;
            case FIRE_BOLT -> 35;
            case WIND_BLAST -> 41;
            case WATER_BLAST -> 47;
            case INFERIOR_DEMONBANE -> 44;
            case EARTH_BLAST -> 53;
            case ELYTRA_BOOST -> 55;
            case HIGH_ALCHEMY -> 55;
            case SMOKE_RUSH -> 50;
            case SHADOW_RUSH -> 52;
            case SNARE -> 50;
            case FIRE_BLAST -> 59;
            case SKELETAL_GRASP -> 56;
            case SUPERIOR_DEMONBANE -> 62;
            case BLOOD_RUSH -> 56;
            case ICE_RUSH -> 58;
            case SMOKE_BURST -> 62;
            case SHADOW_BURST -> 64;
            case BLOOD_BURST -> 68;
            case ICE_BURST -> 70;
            case WIND_WAVE -> 62;
            case SMOKE_BLITZ -> 74;
            case SHADOW_BLITZ -> 76;
            case BLOOD_BLITZ -> 80;
            case ICE_BLITZ -> 82;
            case WATER_WAVE -> 65;
            case WIND_SURGE -> 81;
            case EARTH_WAVE -> 70;
            case SMOKE_BARRAGE -> 86;
            case SHADOW_BARRAGE -> 88;
            case BLOOD_BARRAGE -> 92;
            case ICE_BARRAGE -> 94;
            case FIRE_WAVE -> 75;
            case ENDER_PEARL -> 67;
            case WATER_SURGE -> 85;
            case EARTH_SURGE -> 90;
            case FIRE_SURGE -> 95;
            case GHOSTLY_GRASP -> 35;
            case ENTANGLE -> 79;
            case TELE_BLOCK -> 85;
            case UNDEAD_GRASP -> 79;
            case DARK_DEMONBANE -> 82;
            case RESURRECT_LESSER_GHOST, RESURRECT_LESSER_SKELETON, RESURRECT_LESSER_ZOMBIE -> 38;
            case RESURRECT_SUPERIOR_GHOST, RESURRECT_SUPERIOR_SKELETON, RESURRECT_SUPERIOR_ZOMBIE -> 57;
            case RESURRECT_GREATER_GHOST, RESURRECT_GREATER_SKELETON, RESURRECT_GREATER_ZOMBIE -> 76;
            case MARK_OF_DARKNESS -> 59;
            case WARD_OF_ARCEUUS -> 73;
            case CURE_ME -> 71;
            case HEAL_ME -> 92;
            case DREAM -> 79;
            case VENGEANCE -> 94;
            case MOON_WARD -> 80;
        };
    }

    public SpellSpecial special() {
        return special;
    }

    public int effectDuration() {
        return effectDuration;
    }

    public float areaRadius() {
        return areaRadius;
    }

    public float effectChance() {
        return effectChance;
    }

    public Map<RuneType, Integer> runeCosts() {
        return runeCosts;
    }

    /**
     * Grows linearly with tier: tier 1 gives 1.15 + 0.07 = 1.22, tier 5 gives 1.15 + 0.35 = 1.50.
     */
    public float speed() {
        return 1.15F + tier * 0.07F;
    }

    /**
     * The three named specials are checked first and override the general rule. Otherwise
     * inventory-cast specials wait 60 ticks, self-cast ones 18 and all others 12; the inventory
     * check comes first, so a special that is both gets 60.
     */
    public int cooldownTicks() {
        if (special == SpellSpecial.ELYTRA_BOOST) return 40;
        if (special == SpellSpecial.ENDER_PEARL) return 20;
        if (special == SpellSpecial.TELEKINETIC_GRAB) return 36;
        return special.isInventoryCast() ? 60 : special.isSelfCast() ? 18 : 12;
    }

    /**
     * Listed attack spells get a texture named after their id, e.g. "smoke_burst_projectile"; any
     * constant not listed, including a newly added attack spell, falls back to the shared standard
     * texture.
     */
    public String projectileTexture() {
        return switch (this) {
            case WIND_STRIKE, WATER_STRIKE, EARTH_STRIKE, FIRE_STRIKE,
                    WIND_BOLT, WATER_BOLT, EARTH_BOLT, FIRE_BOLT,
                    WIND_BLAST, WATER_BLAST, EARTH_BLAST, FIRE_BLAST,
                    WIND_WAVE, WATER_WAVE, EARTH_WAVE, FIRE_WAVE,
                    WIND_SURGE, WATER_SURGE, EARTH_SURGE, FIRE_SURGE,
                    WEAKNESS, SNARE, ENTANGLE, SMOKE_RUSH, SHADOW_RUSH,
                    BLOOD_RUSH, ICE_RUSH, SMOKE_BURST, SHADOW_BURST, BLOOD_BURST,
                    ICE_BURST, SMOKE_BLITZ, SHADOW_BLITZ, BLOOD_BLITZ, ICE_BLITZ,
                    SMOKE_BARRAGE, SHADOW_BARRAGE, BLOOD_BARRAGE, ICE_BARRAGE, GHOSTLY_GRASP, SKELETAL_GRASP, UNDEAD_GRASP, INFERIOR_DEMONBANE, SUPERIOR_DEMONBANE, DARK_DEMONBANE -> id() + "_projectile";
            default -> "standard_magic_projectile";
        };
    }

    /**
     * True only for the nine resurrect constants, the only ones declared with SpellSpecial.THRALL.
     */
    public boolean isThrall() {
        return special == SpellSpecial.THRALL;
    }

    /**
     * Returns 1, 2 or 3 for lesser, superior and greater resurrections and 0 for every non-thrall
     * spell, so 0 can be used to mean "not a thrall".
     */
    public int thrallTier() {
        return switch (this) {
            case RESURRECT_LESSER_GHOST, RESURRECT_LESSER_SKELETON, RESURRECT_LESSER_ZOMBIE -> 1;
            case RESURRECT_SUPERIOR_GHOST, RESURRECT_SUPERIOR_SKELETON, RESURRECT_SUPERIOR_ZOMBIE -> 2;
            case RESURRECT_GREATER_GHOST, RESURRECT_GREATER_SKELETON, RESURRECT_GREATER_ZOMBIE -> 3;
            default -> 0;
        };
    }

    /**
     * Returns null for any spell that is not a resurrection; callers must check isThrall first or
     * handle null.
     */
    public ThrallStyle thrallStyle() {
        return switch (this) {
            case RESURRECT_LESSER_GHOST, RESURRECT_SUPERIOR_GHOST, RESURRECT_GREATER_GHOST -> ThrallStyle.GHOST;
            case RESURRECT_LESSER_SKELETON, RESURRECT_SUPERIOR_SKELETON, RESURRECT_GREATER_SKELETON -> ThrallStyle.SKELETON;
            case RESURRECT_LESSER_ZOMBIE, RESURRECT_SUPERIOR_ZOMBIE, RESURRECT_GREATER_ZOMBIE -> ThrallStyle.ZOMBIE;
            default -> null;
        };
    }

    /**
     * Specials are checked before the element so that, e.g., HIGH_ALCHEMY shows a nature rune
     * despite its fire element and TELE_BLOCK shows a law rune instead of the body rune its NONE
     * element would give.
     */
    public RuneType iconRune() {
        if (special == SpellSpecial.HIGH_ALCHEMY) return RuneType.NATURE;
        if (special == SpellSpecial.TELE_BLOCK || special == SpellSpecial.TELEKINETIC_GRAB || special == SpellSpecial.ENDER_PEARL) return RuneType.LAW;
        // The switch over SpellElement has no default, so every element constant needs a case here
        // for this to compile.
        return switch (element) {
            case AIR -> RuneType.AIR;
            case WATER, ICE -> RuneType.WATER;
            case EARTH -> RuneType.EARTH;
            case FIRE, SMOKE, DEMONBANE -> RuneType.FIRE;
            case BLOOD -> RuneType.BLOOD;
            case SHADOW, SOUL -> RuneType.SOUL;
            case LUNAR -> RuneType.ASTRAL;
            case NONE -> RuneType.BODY;
        };
    }

    /**
     * Joins each amount with its rune's abbreviation, separated by single spaces, in RuneType
     * declaration order. BOAT_CALL returns fixed text because its empty cost map would otherwise
     * produce an empty string.
     */
    public String compactCost() {
        if (special == SpellSpecial.BOAT_CALL) return "Teleport focus";
        StringBuilder text = new StringBuilder();
        for (Map.Entry<RuneType, Integer> entry : runeCosts.entrySet()) {
            // Adds a separator only before the second and later entries, so there is no leading or
            // trailing space.
            if (!text.isEmpty()) text.append(' ');
            text.append(entry.getValue()).append(entry.getKey().abbreviation());
        }
        return text.toString();
    }

    /**
     * Fixed-text specials return first, then self-cast specials get an effect description, and the
     * rest get a damage figure with an optional effect suffix. None of the fixed strings read
     * effectDuration or other fields, so changing a spell's numbers does not change their text.
     */
    public String summary() {
        if (special == SpellSpecial.BOAT_CALL) return "Call an equipped boat";
        if (special == SpellSpecial.ELYTRA_BOOST) return "Firework-style flight boost";
        if (special == SpellSpecial.ENDER_PEARL) return "Teleport on impact";
        if (special == SpellSpecial.TELEKINETIC_GRAB) return "Grab loot: 16 blocks";
        if (special == SpellSpecial.HIGH_ALCHEMY) return "Auto-alch a stack";
        if (special.isSelfCast()) return switch (special) {
            case MOON_WARD -> "Absorption ward";
            case DREAM -> "Regeneration";
            case HEAL_ME -> "Heal 4 hearts";
            case CURE_ME -> "Cure poison";
            case VENGEANCE -> "Reflect next hit";
            case WARD_OF_ARCEUUS -> "Resistance ward";
            case MARK_OF_DARKNESS -> "Buff Demonbane";
            // thrallStyle is non-null only for the resurrect constants, which are the only spells
            // with THRALL, so combatStyle is never called on null here.
            case THRALL -> "Summon " + thrallStyle().combatStyle() + " thrall (max " + thrallTier() + ")";
            default -> "Support";
        };
        // Rounds damage to one decimal place: 8.5 gives 85 / 10 = 8.5, so "8.5 dmg"; 4.0 prints as
        // "4.0 dmg" because the value is a float.
        String base = (Math.round(damage * 10.0F) / 10.0F) + " dmg";
        return switch (special) {
            case WEAKNESS, SHADOW_WEAKNESS -> base + " + weaken";
            case SNARE -> base + " + snare";
            case POISON -> base + " + poison";
            case BLOOD_HEAL -> base + " + heal";
            case ICE_FREEZE -> base + " + freeze";
            // The chance is shown as a whole percentage, e.g. 0.10 becomes 10.000001 after
            // multiplying and rounds to "10% bind".
            case GRASP -> base + " + " + Math.round(effectChance * 100.0F) + "% bind";
            case DEMONBANE -> base + " + demon";
            // Replaces the damage text entirely, since TELE_BLOCK deals no damage; the stated
            // duration is fixed text and does not read effectDuration.
            case TELE_BLOCK -> "Blocks player teleports for 5 minutes";
            default -> base;
        };
    }

    /**
     * A held rune triggers the spell if it supplies any one rune in the cost, not all of them.
     * BOAT_CALL has an empty cost map, so without its own branch the loop would never match and it
     * could never be triggered; a null rune always returns false.
     */
    public boolean canBeTriggeredBy(RuneType heldRune) {
        if (heldRune == null) return false;
        if (special == SpellSpecial.BOAT_CALL) {
            return heldRune.supplies(RuneType.AIR) || heldRune.supplies(RuneType.LAW);
        }
        for (RuneType required : runeCosts.keySet()) {
            if (heldRune.supplies(required)) return true;
        }
        return false;
    }

    /**
     * Scans every constant and compares ids ignoring case, so "Wind_Strike" finds WIND_STRIKE; a
     * null or unknown id gives an empty Optional instead of throwing.
     */
    public static Optional<CombatSpell> byId(String id) {
        if (id == null) return Optional.empty();
        for (CombatSpell spell : values()) {
            if (spell.id().equalsIgnoreCase(id)) return Optional.of(spell);
        }
        return Optional.empty();
    }

    /**
     * Keeps declaration order and returns an unmodifiable list. Every constant has a non-null
     * book, so a null argument matches nothing and yields an empty list.
     */
    public static List<CombatSpell> forBook(SpellBookType book) {
        List<CombatSpell> spells = new ArrayList<>();
        for (CombatSpell spell : values()) {
            if (spell.book == book) spells.add(spell);
        }
        return List.copyOf(spells);
    }

    /**
     * Reads the arguments as rune/amount pairs; an odd trailing argument is ignored by the loop
     * bound, a repeated rune keeps its last amount, and arguments of the wrong type throw
     * ClassCastException while the class loads.
     */
    private static Map<RuneType, Integer> costs(Object... values) {
        EnumMap<RuneType, Integer> costs = new EnumMap<>(RuneType.class);
        for (int index = 0; index + 1 < values.length; index += 2) {
            costs.put((RuneType) values[index], (Integer) values[index + 1]);
        }
        return costs;
    }
}
