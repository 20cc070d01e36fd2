/*
 * Defines each rune kind with an id, a tier and the base elements or catalytic runes it stands
 * for, and answers which runes can pay for which. RuneInventory uses isCombination and
 * suppliedBaseRunes to spend combination runes on two needs at once, and supplies to find
 * substitutes for a single need. tierList and validateTierList keep a separate tier-ordered
 * listing in line with the enum and RuneTier. item and fromStack map between constants and
 * registered items.
 */
package com.alsavia.anotherscape.magic;

import com.alsavia.anotherscape.ModItems;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Rune kinds. Combination runes can satisfy one unit of each base rune they supply.
 */
public enum RuneType {
    AIR("air", RuneTier.COMMON, Element.AIR),
    WATER("water", RuneTier.UNCOMMON, Element.WATER),
    EARTH("earth", RuneTier.UNCOMMON, Element.EARTH),
    FIRE("fire", RuneTier.UNCOMMON, Element.FIRE),
    MIND("mind", RuneTier.COMMON),
    BODY("body", RuneTier.COMMON),
    COSMIC("cosmic", RuneTier.UNCOMMON),
    CHAOS("chaos", RuneTier.UNCOMMON),
    ASTRAL("astral", RuneTier.RARE),
    NATURE("nature", RuneTier.RARE),
    LAW("law", RuneTier.RARE),
    DEATH("death", RuneTier.EPIC),
    BLOOD("blood", RuneTier.EPIC),
    SOUL("soul", RuneTier.EPIC),
    WRATH("wrath", RuneTier.LEGENDARY),
    /**
     * Two elements make a combination rune; AETHER is one through its two catalytic runes, while
     * SUNFIRE, with only fire, is not.
     */
    MIST("mist", RuneTier.RARE, Element.AIR, Element.WATER),
    DUST("dust", RuneTier.RARE, Element.AIR, Element.EARTH),
    MUD("mud", RuneTier.RARE, Element.WATER, Element.EARTH),
    SMOKE("smoke", RuneTier.RARE, Element.AIR, Element.FIRE),
    STEAM("steam", RuneTier.RARE, Element.WATER, Element.FIRE),
    LAVA("lava", RuneTier.RARE, Element.EARTH, Element.FIRE),
    AETHER("aether", RuneTier.LEGENDARY, Catalytic.COSMIC, Catalytic.SOUL),
    SUNFIRE("sunfire", RuneTier.EPIC, Element.FIRE);

    /**
     * Must hold every constant once with ranks non-decreasing; order within one tier is free, and
     * validateTierList checks this.
     */
    private static final List<RuneType> TIER_LIST = List.of(
            AIR, MIND, BODY,
            FIRE, EARTH, WATER, COSMIC, CHAOS,
            NATURE, LAW, ASTRAL, MIST, DUST, MUD, SMOKE, STEAM, LAVA,
            DEATH, BLOOD, SOUL, SUNFIRE,
            WRATH, AETHER);

    private final String id;
    private final RuneTier tier;
    private final Set<Element> elements;
    private final Set<Catalytic> catalytic;

    RuneType(String id, RuneTier tier) {
        this(id, tier, EnumSet.noneOf(Element.class), EnumSet.noneOf(Catalytic.class));
    }

    /**
     * EnumSet.of(first, rest) sees the first element twice, which a set absorbs; the length check
     * avoids indexing an empty array.
     */
    RuneType(String id, RuneTier tier, Element... elements) {
        this(id, tier,
                elements.length == 0 ? EnumSet.noneOf(Element.class) : EnumSet.of(elements[0], elements),
                EnumSet.noneOf(Catalytic.class));
    }

    RuneType(String id, RuneTier tier, Catalytic... catalytic) {
        this(id, tier,
                EnumSet.noneOf(Element.class),
                catalytic.length == 0 ? EnumSet.noneOf(Catalytic.class) : EnumSet.of(catalytic[0], catalytic));
    }

    RuneType(String id, RuneTier tier, Set<Element> elements, Set<Catalytic> catalytic) {
        this.id = id;
        this.tier = tier;
        // Copied into unmodifiable sets so a constant's sets can't be changed later.
        this.elements = Set.copyOf(elements);
        this.catalytic = Set.copyOf(catalytic);
    }

    public String id() {
        return id;
    }

    public RuneTier tier() {
        return tier;
    }

    /**
     * All runes ordered by tier, from common to legendary.
     */
    public static List<RuneType> tierList() {
        return TIER_LIST;
    }

    /**
     * Throws on the first broken rule; otherwise returns the number of distinct runes listed.
     */
    public static int validateTierList() {
        EnumSet<RuneType> listed = EnumSet.noneOf(RuneType.class);
        listed.addAll(TIER_LIST);
        if (TIER_LIST.size() != values().length || listed.size() != values().length) {
            throw new IllegalStateException("Rune tier list must contain every rune exactly once");
        }
        RuneTier previous = RuneTier.COMMON;
        int previousLootQuantity = Integer.MAX_VALUE;
        for (RuneType rune : TIER_LIST) {
            if (rune.tier.rank() < previous.rank()) {
                throw new IllegalStateException("Rune tier list is out of order at " + rune);
            }
            // The loot rule is checked only where the tier changes, against the first quantity of
            // the previous tier: common 25 then uncommon 20 passes, while a repeated 25 would
            // throw.
            if (rune.tier != previous && rune.tier.lootQuantity() >= previousLootQuantity) {
                throw new IllegalStateException("Higher rune tiers must have lower loot quantities at " + rune);
            }
            // The MAX_VALUE start lets the first rune set the baseline without being compared.
            if (rune.tier != previous || previousLootQuantity == Integer.MAX_VALUE) {
                previousLootQuantity = rune.tier.lootQuantity();
            }
            previous = rune.tier;
        }
        return listed.size();
    }

    public String abbreviation() {
        // Takes the first three letters upper-cased, e.g. aether gives AET; a shorter id is kept
        // whole.
        return id.substring(0, Math.min(3, id.length())).toUpperCase(Locale.ROOT);
    }

    public boolean isCombination() {
        return elements.size() > 1 || catalytic.size() > 1;
    }

    /**
     * True for the rune itself, or when this rune's elements or catalytic runes include the one
     * base value the required rune stands for. Example: MIST, DUST and SMOKE supply AIR, AETHER
     * supplies COSMIC, and only MIST supplies MIST, since a combination has no base value.
     */
    public boolean supplies(RuneType required) {
        if (this == required) {
            return true;
        }
        Element requiredElement = required.baseElement();
        if (requiredElement != null && elements.contains(requiredElement)) {
            return true;
        }
        Catalytic requiredCatalytic = required.baseCatalytic();
        return requiredCatalytic != null && catalytic.contains(requiredCatalytic);
    }

    /**
     * Returns this rune plus the base rune for each element or catalytic, e.g. MIST gives MIST,
     * AIR and WATER; the set is unmodifiable.
     */
    public Set<RuneType> suppliedBaseRunes() {
        EnumSet<RuneType> supplied = EnumSet.noneOf(RuneType.class);
        supplied.add(this);
        for (Element element : elements) {
            supplied.add(switch (element) {
                case AIR -> AIR;
                case WATER -> WATER;
                case EARTH -> EARTH;
                case FIRE -> FIRE;
            });
        }
        for (Catalytic type : catalytic) {
            supplied.add(switch (type) {
                case COSMIC -> COSMIC;
                case SOUL -> SOUL;
            });
        }
        return Set.copyOf(supplied);
    }

    /**
     * Exhaustive switch, so a new constant fails to compile until it has an item.
     */
    public Item item() {
        return switch (this) {
            case AIR -> ModItems.AIR_RUNE.get();
            case WATER -> ModItems.WATER_RUNE.get();
            case EARTH -> ModItems.EARTH_RUNE.get();
            case FIRE -> ModItems.FIRE_RUNE.get();
            case MIND -> ModItems.MIND_RUNE.get();
            case BODY -> ModItems.BODY_RUNE.get();
            case COSMIC -> ModItems.COSMIC_RUNE.get();
            case CHAOS -> ModItems.CHAOS_RUNE.get();
            case ASTRAL -> ModItems.ASTRAL_RUNE.get();
            case NATURE -> ModItems.NATURE_RUNE.get();
            case LAW -> ModItems.LAW_RUNE.get();
            case DEATH -> ModItems.DEATH_RUNE.get();
            case BLOOD -> ModItems.BLOOD_RUNE.get();
            case SOUL -> ModItems.SOUL_RUNE.get();
            case WRATH -> ModItems.WRATH_RUNE.get();
            case MIST -> ModItems.MIST_RUNE.get();
            case DUST -> ModItems.DUST_RUNE.get();
            case MUD -> ModItems.MUD_RUNE.get();
            case SMOKE -> ModItems.SMOKE_RUNE.get();
            case STEAM -> ModItems.STEAM_RUNE.get();
            case LAVA -> ModItems.LAVA_RUNE.get();
            case AETHER -> ModItems.AETHER_RUNE.get();
            case SUNFIRE -> ModItems.SUNFIRE_RUNE.get();
        };
    }

    /**
     * Null or empty stacks give null; otherwise it scans constants in declaration order, resolving
     * each item, and returns the first match or null.
     */
    public static RuneType fromStack(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        for (RuneType type : values()) {
            if (stack.is(type.item())) {
                return type;
            }
        }
        return null;
    }

    /**
     * Gives the single element a non-combination rune stands for (fire for FIRE and SUNFIRE), and
     * null for combinations and runes without elements.
     */
    private Element baseElement() {
        if (elements.size() == 1 && !isCombination()) {
            return elements.iterator().next();
        }
        return switch (this) {
            case AIR -> Element.AIR;
            case WATER -> Element.WATER;
            case EARTH -> Element.EARTH;
            case FIRE, SUNFIRE -> Element.FIRE;
            default -> null;
        };
    }

    /**
     * Only COSMIC and SOUL stand for a catalytic value that AETHER can cover.
     */
    private Catalytic baseCatalytic() {
        return switch (this) {
            case COSMIC -> Catalytic.COSMIC;
            case SOUL -> Catalytic.SOUL;
            default -> null;
        };
    }

    private enum Element {
        AIR,
        WATER,
        EARTH,
        FIRE
    }

    private enum Catalytic {
        COSMIC,
        SOUL
    }
}
