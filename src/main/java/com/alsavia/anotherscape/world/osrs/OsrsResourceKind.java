/*
 * Catalogues each harvestable OSRS resource node as an enum constant carrying a
 * woodcutting-or-mining flag, a required level, experience per harvest, a drop function and a
 * persistent-minigame flag. Four chained constructors turn the three ways a constant states its
 * drop (an item supplier, a function of the random source, or no drop) into one
 * Function<RandomSource, ItemStack>, which createDrop applies on each harvest. Display names,
 * harvests before depletion and respawn delays are not stored in fields but come from switches
 * over the constant itself. Lookups from map objects go through OsrsResourceClassifier, and its
 * string result is turned back into a constant by name.
 */
package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

public enum OsrsResourceKind implements StringRepresentable {
    /**
     * Arguments after the serialized name are the tree flag (true means woodcutting, false
     * mining), the required level, the experience per harvest and then the drop source; an item
     * supplier gives one item per harvest.
     */
    TREE("tree", true, 1, 25, ModItems.LOGS),
    BURNT_TREE("burnt_tree", true, 1, 25, () -> Items.CHARCOAL),
    ACHEY("achey", true, 1, 25, ModItems.ACHEY_TREE_LOGS),
    SCRAPEY("scrapey", true, 1, 25, ModItems.SCRAPEY_TREE_LOGS),
    OAK("oak", true, 15, 38, ModItems.OAK_LOGS),
    WILLOW("willow", true, 30, 68, ModItems.WILLOW_LOGS),
    TEAK("teak", true, 35, 85, ModItems.TEAK_LOGS),
    JATOBA("jatoba", true, 40, 92, ModItems.JATOBA_LOGS),
    JUNIPER("juniper", true, 42, 35, ModItems.JUNIPER_LOGS),
    MAPLE("maple", true, 45, 100, ModItems.MAPLE_LOGS),
    BARK("bark", true, 45, 83, ModItems.BARK),
    MAHOGANY("mahogany", true, 50, 125, ModItems.MAHOGANY_LOGS),
    ARCTIC_PINE("arctic_pine", true, 54, 40, ModItems.ARCTIC_PINE_LOGS),
    YEW("yew", true, 60, 175, ModItems.YEW_LOGS),
    BLISTERWOOD("blisterwood", true, 62, 76, ModItems.BLISTERWOOD_LOGS),
    CAMPHOR("camphor", true, 66, 144, ModItems.CAMPHOR_LOGS),
    MAGIC("magic", true, 75, 250, ModItems.MAGIC_LOGS),
    IRONWOOD("ironwood", true, 80, 175, ModItems.IRONWOOD_LOGS),
    REDWOOD("redwood", true, 90, 380, ModItems.REDWOOD_LOGS),
    ROSEWOOD("rosewood", true, 92, 213, ModItems.ROSEWOOD_LOGS),
    DRAMEN("dramen", true, 1, 25, ModItems.DRAMEN_BRANCH),
    /**
     * Every entry built with the boolean constructor passes true, so these entries drop nothing
     * and take the 400-tick respawn delay that trees also use.
     */
    BRUMA_ROOT("bruma_root", true, 1, 24, true),
    CORRUPT_PHREN_ROOTS("corrupt_phren_roots", true, 1, 0, true),
    CORRUPT_GRYM_ROOT("corrupt_grym_root", true, 1, 0, true),

    /**
     * A lambda drop goes through the function constructor, so each harvest here yields a stack of
     * 3 rather than a single item.
     */
    RUNE_ESSENCE("rune_essence", false, 1, 5, random -> new ItemStack((ItemLike) ModItems.RUNE_ESSENCE.get(), 3)),
    GUARDIAN_REMAINS("guardian_remains", false, 1, 4, true),
    CORRUPT_DEPOSIT("corrupt_deposit", false, 1, 0, true),
    CORRUPT_FISHING_SPOT("corrupt_fishing_spot", false, 1, 0, true),
    CORRUPT_LINUM_TIRINUM("corrupt_linum_tirinum", false, 1, 0, true),
    CLAY("clay", false, 1, 5, ModItems.CLAY),
    COPPER("copper", false, 1, 18, ModItems.COPPER_ORE),
    TIN("tin", false, 1, 18, ModItems.TIN_ORE),
    BLURITE("blurite", false, 10, 18, ModItems.BLURITE_ORE),
    LIMESTONE("limestone", false, 10, 27, ModItems.LIMESTONE),
    IRON("iron", false, 15, 35, ModItems.IRON_ORE),
    SILVER("silver", false, 20, 40, ModItems.SILVER_ORE),
    VOLCANIC_ASH("volcanic_ash", false, 22, 10, ModItems.VOLCANIC_ASH),
    LEAD("lead", false, 25, 41, ModItems.LEAD_ORE),
    COAL("coal", false, 30, 50, ModItems.COAL),
    PURE_ESSENCE("pure_essence", false, 30, 5, ModItems.PURE_ESSENCE),
    PAY_DIRT("pay_dirt", false, 30, 60, ModItems.PAY_DIRT),
    SANDSTONE("sandstone", false, 35, 30, ModItems.SANDSTONE),
    DENSE_ESSENCE("dense_essence", false, 38, 12,
            random -> new ItemStack((ItemLike) ModItems.DARK_ESSENCE_FRAGMENTS.get(), 3)),
    GOLD("gold", false, 40, 65, ModItems.GOLD_ORE),
    /**
     * Drops one uncut gem per harvest, chosen by the roll in randomUncutGem.
     */
    GEM_ROCK("gem_rock", false, 40, 65, (Function<RandomSource, ItemStack>) OsrsResourceKind::randomUncutGem),
    GRANITE("granite", false, 45, 50, ModItems.GRANITE),
    RUBIUM("rubium", false, 48, 30, OsrsGeneratedContent.RUBIUM_SPLINTERS),
    MITHRIL("mithril", false, 55, 80, ModItems.MITHRIL_ORE),
    LOVAKITE("lovakite", false, 65, 60, ModItems.LOVAKITE_ORE),
    ADAMANTITE("adamantite", false, 70, 95, ModItems.ADAMANTITE_ORE),
    NICKEL("nickel", false, 74, 81, ModItems.NICKEL_ORE),
    RUNITE("runite", false, 85, 125, ModItems.RUNITE_ORE),
    AMETHYST("amethyst", false, 92, 240, ModItems.AMETHYST);

    private final String serializedName;
    private final boolean tree;
    private final int requiredLevel;
    private final int experience;
    private final Function<RandomSource, ItemStack> drop;
    /**
     * Only the boolean constructor can set this to true; the other two constructors pass false,
     * and a true value always comes with an empty drop.
     */
    private final boolean persistentMinigameResource;

    OsrsResourceKind(String serializedName, boolean tree, int requiredLevel, int experience,
                     Supplier<? extends Item> drop) {
        // drop.get() runs inside the lambda, so the item supplier is resolved on each createDrop
        // call rather than when the enum initialises.
        this(serializedName, tree, requiredLevel, experience, random -> new ItemStack(drop.get()), false);
    }

    OsrsResourceKind(String serializedName, boolean tree, int requiredLevel, int experience,
                     Function<RandomSource, ItemStack> drop) {
        this(serializedName, tree, requiredLevel, experience, drop, false);
    }

    OsrsResourceKind(String serializedName, boolean tree, int requiredLevel, int experience,
                     boolean persistentMinigameResource) {
        // These constants always give ItemStack.EMPTY, whatever random source is passed in.
        this(serializedName, tree, requiredLevel, experience, random -> ItemStack.EMPTY, persistentMinigameResource);
    }

    OsrsResourceKind(String serializedName, boolean tree, int requiredLevel, int experience,
                     Function<RandomSource, ItemStack> drop, boolean persistentMinigameResource) {
        this.serializedName = serializedName;
        this.tree = tree;
        this.requiredLevel = requiredLevel;
        this.experience = experience;
        this.drop = drop;
        this.persistentMinigameResource = persistentMinigameResource;
    }

    @Override
    public String getSerializedName() {
        return serializedName;
    }

    public boolean isTree() {
        return tree;
    }

    /**
     * Derived from the tree flag alone, so every constant built with tree set to false reports
     * mining.
     */
    public String skill() {
        return tree ? "woodcutting" : "mining";
    }

    public String displayName() {
        // The switch has no default branch, so it must name every constant, and adding a constant
        // without a case here stops compilation.
        return switch (this) {
            case TREE -> "Tree";
            case BURNT_TREE -> "Burnt tree";
            case ACHEY -> "Achey tree";
            case SCRAPEY -> "Scrapey tree";
            case OAK -> "Oak tree";
            case WILLOW -> "Willow tree";
            case TEAK -> "Teak tree";
            case JATOBA -> "Jatoba tree";
            case JUNIPER -> "Juniper tree";
            case MAPLE -> "Maple tree";
            case BARK -> "Hollow tree";
            case MAHOGANY -> "Mahogany tree";
            case ARCTIC_PINE -> "Arctic pine tree";
            case YEW -> "Yew tree";
            case BLISTERWOOD -> "Blisterwood tree";
            case CAMPHOR -> "Camphor tree";
            case MAGIC -> "Magic tree";
            case IRONWOOD -> "Ironwood tree";
            case REDWOOD -> "Redwood tree";
            case ROSEWOOD -> "Rosewood tree";
            case DRAMEN -> "Dramen tree";
            case BRUMA_ROOT -> "Bruma roots";
            case CORRUPT_PHREN_ROOTS -> "Corrupt phren roots";
            case CORRUPT_GRYM_ROOT -> "Corrupt grym root";
            case RUNE_ESSENCE -> "Rune essence";
            case GUARDIAN_REMAINS -> "Guardian remains";
            case CORRUPT_DEPOSIT -> "Corrupt deposit";
            case CORRUPT_FISHING_SPOT -> "Corrupt fishing spot";
            case CORRUPT_LINUM_TIRINUM -> "Corrupt linum tirinum";
            case CLAY -> "Clay";
            case COPPER -> "Copper ore";
            case TIN -> "Tin ore";
            case BLURITE -> "Blurite ore";
            case LIMESTONE -> "Limestone";
            case IRON -> "Iron ore";
            case SILVER -> "Silver ore";
            case VOLCANIC_ASH -> "Volcanic ash";
            case LEAD -> "Lead ore";
            case COAL -> "Coal";
            case PURE_ESSENCE -> "Pure essence";
            case PAY_DIRT -> "Pay-dirt";
            case SANDSTONE -> "Sandstone";
            case DENSE_ESSENCE -> "Dense runestone";
            case GOLD -> "Gold ore";
            case GEM_ROCK -> "Gem rock";
            case GRANITE -> "Granite";
            case RUBIUM -> "Rubium deposit";
            case MITHRIL -> "Mithril ore";
            case LOVAKITE -> "Lovakite ore";
            case ADAMANTITE -> "Adamantite ore";
            case NICKEL -> "Nickel ore";
            case RUNITE -> "Runite ore";
            case AMETHYST -> "Amethyst crystal";
        };
    }

    public int requiredLevel() {
        return requiredLevel;
    }

    public int experience() {
        return experience;
    }

    /**
     * The stored function is applied again on every call, so GEM_ROCK can yield a different gem
     * each time and supplier-based kinds build a fresh one-item stack.
     */
    public ItemStack createDrop(RandomSource random) {
        return drop.apply(random);
    }

    public boolean isPersistentMinigameResource() {
        return persistentMinigameResource;
    }

    /**
     * Only the listed trees last for several harvests. Every other kind depletes after one,
     * including TREE, the corrupt nodes and all rocks. For example, WILLOW gives 8 harvests before
     * it depletes.
     */
    public int harvestsBeforeDepletion() {
        return switch (this) {
            case OAK -> 4;
            case WILLOW -> 8;
            case TEAK -> 10;
            case JATOBA, JUNIPER, MAPLE, BARK -> 12;
            case MAHOGANY, ARCTIC_PINE -> 16;
            case YEW, BLISTERWOOD -> 20;
            case CAMPHOR -> 24;
            case MAGIC -> 28;
            case IRONWOOD -> 32;
            case REDWOOD -> 36;
            case ROSEWOOD -> 40;
            default -> 1;
        };
    }

    /**
     * Trees and persistent minigame nodes wait 400 ticks. Of the rest, COPPER and TIN wait 60 and
     * all others wait 100, so COAL, which is neither a tree nor persistent, gets 100.
     */
    public long respawnTicks() {
        if (isTree() || isPersistentMinigameResource()) {
            return 400L;
        }
        return this == COPPER || this == TIN ? 60L : 100L;
    }

    /**
     * The classifier yields a constant name. An empty result passes through as Optional.empty(),
     * but a name that matches no constant makes Enum.valueOf throw IllegalArgumentException.
     */
    public static Optional<OsrsResourceKind> fromObject(int objectId, String objectName) {
        return OsrsResourceClassifier.fromObject(objectId, objectName).map(OsrsResourceKind::valueOf);
    }

    /**
     * Uses the same name-to-constant mapping as fromObject but is keyed on the object name alone.
     */
    public static Optional<OsrsResourceKind> fromObjectName(String objectName) {
        return OsrsResourceClassifier.fromObjectName(objectName).map(OsrsResourceKind::valueOf);
    }

    private static ItemStack randomUncutGem(RandomSource random) {
        // nextInt(128) yields 0 to 127. A roll of 0 gives a diamond (1 in 128), 1 to 3 a ruby (3
        // in 128), 4 to 11 an emerald (8 in 128), and 12 to 127 a sapphire (116 in 128).
        int roll = random.nextInt(128);
        if (roll == 0) {
            return new ItemStack((ItemLike) OsrsGeneratedContent.UNCUT_DIAMOND.get());
        } else if (roll < 4) {
            return new ItemStack((ItemLike) OsrsGeneratedContent.UNCUT_RUBY.get());
        } else if (roll < 12) {
            return new ItemStack((ItemLike) OsrsGeneratedContent.UNCUT_EMERALD.get());
        }
        return new ItemStack((ItemLike) OsrsGeneratedContent.UNCUT_SAPPHIRE.get());
    }
}
