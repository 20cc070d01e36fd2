/*
 * Registers a zero-defense armor material, eight party hat items and a Christmas cracker, and
 * rolls the two rewards a cracker gives. Each hat created through partyhat is also appended to
 * PARTYHATS, and the non-animated ones to CLASSIC_PARTYHATS. These lists are filled in field order
 * during class initialization and read later by the creative-tab hook, allItems and the reward
 * rolls. register must attach both deferred registers to the mod bus before any holder is
 * resolved.
 */
package com.alsavia.anotherscape;

import com.alsavia.anotherscape.item.ChristmasCrackerItem;
import com.alsavia.anotherscape.item.PartyHatItem;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class PartyHatItems {
    /**
     * Bound for nextInt: a 1-in-1000 chance per cracker that one participant gets a rainbow hat.
     */
    private static final int RAINBOW_CRACKER_CHANCE = 1000;

    private static final DeferredRegister<ArmorMaterial> MATERIALS =
            DeferredRegister.create(BuiltInRegistries.ARMOR_MATERIAL, "anotherscape");
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("anotherscape");
    /**
     * Declared before the hat fields because partyhat adds to these lists while those fields
     * initialize; declared after them, the lists would still be null.
     */
    private static final List<DeferredItem<PartyHatItem>> PARTYHATS = new ArrayList<>();
    private static final List<DeferredItem<PartyHatItem>> CLASSIC_PARTYHATS = new ArrayList<>();

    /**
     * Zero defense for every armor type, no enchantability, an empty repair ingredient, and no
     * toughness or knockback resistance, so wearing a hat adds no armor stats. The single layer
     * names anotherscape:partyhat.
     */
    private static final DeferredHolder<ArmorMaterial, ArmorMaterial> MATERIAL = MATERIALS.register(
            "partyhat",
            () -> new ArmorMaterial(
                    defense(),
                    0,
                    SoundEvents.ARMOR_EQUIP_LEATHER,
                    () -> Ingredient.EMPTY,
                    List.of(new ArmorMaterial.Layer(ResourceLocation.fromNamespaceAndPath("anotherscape", "partyhat"))),
                    0.0F,
                    0.0F
            )
    );

    public static final DeferredItem<PartyHatItem> RED_PARTYHAT = partyhat("red_partyhat", false, Rarity.COMMON);
    public static final DeferredItem<PartyHatItem> YELLOW_PARTYHAT = partyhat("yellow_partyhat", false, Rarity.COMMON);
    public static final DeferredItem<PartyHatItem> BLUE_PARTYHAT = partyhat("blue_partyhat", false, Rarity.COMMON);
    public static final DeferredItem<PartyHatItem> GREEN_PARTYHAT = partyhat("green_partyhat", false, Rarity.COMMON);
    public static final DeferredItem<PartyHatItem> PURPLE_PARTYHAT = partyhat("purple_partyhat", false, Rarity.COMMON);
    public static final DeferredItem<PartyHatItem> WHITE_PARTYHAT = partyhat("white_partyhat", false, Rarity.COMMON);
    /**
     * The three-argument overload passes animated as fireResistant, so the infernal hat resists
     * fire and the six classic hats do not.
     */
    public static final DeferredItem<PartyHatItem> INFERNAL_PARTYHAT = partyhat("infernal_partyhat", true, Rarity.EPIC);
    /**
     * The four-argument form keeps this hat animated but not fire resistant; because it is
     * animated it stays out of CLASSIC_PARTYHATS, so standard cracker rolls never produce it.
     */
    public static final DeferredItem<PartyHatItem> RAINBOW_PARTYHAT = partyhat("rainbow_partyhat", true, false, Rarity.EPIC);
    public static final DeferredItem<ChristmasCrackerItem> CHRISTMAS_CRACKER = ITEMS.register(
            "christmas_cracker",
            () -> new ChristmasCrackerItem(new Item.Properties().stacksTo(1).rarity(Rarity.RARE))
    );

    private PartyHatItems() {
    }

    public static void register(IEventBus bus) {
        MATERIALS.register(bus);
        ITEMS.register(bus);
    }

    public static void addCreativeEntries(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == CreativeModeTabs.COMBAT
                || event.getTabKey() == ModCreativeTabs.OSRS_TEST_ARMOR.getKey()) {
            // The cast makes the method reference use CreativeModeTab.Output's accept overload for
            // item-like values; all eight hats, animated ones included, are listed.
            PARTYHATS.forEach(((CreativeModeTab.Output) event)::accept);
        }
        if (event.getTabKey() == CreativeModeTabs.INGREDIENTS
                || event.getTabKey() == ModCreativeTabs.OSRS_INGREDIENTS.getKey()) {
            event.accept(CHRISTMAS_CRACKER);
        }
    }

    public static Item[] allItems() {
        // Resolves every hat holder, so it works only after item registration has run.
        return PARTYHATS.stream().map(DeferredHolder::get).toArray(Item[]::new);
    }

    /**
     * Both participants roll a standard hat first. Then, with chance 1/1000, one of them (chosen
     * 50/50) has that hat replaced by the rainbow hat, so the puller gets it with chance 1/2000.
     * The replaced standard roll has still consumed randomness.
     */
    public static CrackerRewards randomCrackerRewards(RandomSource random) {
        ItemStack pullerReward = randomStandardCrackerReward(random);
        ItemStack partnerReward = randomStandardCrackerReward(random);

        if (random.nextInt(RAINBOW_CRACKER_CHANCE) == 0) {
            if (random.nextBoolean()) {
                pullerReward = new ItemStack(RAINBOW_PARTYHAT.get());
            } else {
                partnerReward = new ItemStack(RAINBOW_PARTYHAT.get());
            }
        }

        return new CrackerRewards(pullerReward, partnerReward);
    }

    private static ItemStack randomStandardCrackerReward(RandomSource random) {
        // One in 64 gives the infernal hat; otherwise one of the six classic hats is picked
        // uniformly, each with chance 63/64 × 1/6 ≈ 16.4%.
        if (random.nextInt(64) == 0) {
            return new ItemStack(INFERNAL_PARTYHAT.get());
        }
        return new ItemStack(CLASSIC_PARTYHATS.get(random.nextInt(CLASSIC_PARTYHATS.size())).get());
    }

    private static DeferredItem<PartyHatItem> partyhat(String id, boolean animated, Rarity rarity) {
        return partyhat(id, animated, animated, rarity);
    }

    private static DeferredItem<PartyHatItem> partyhat(String id, boolean animated, boolean fireResistant, Rarity rarity) {
        DeferredItem<PartyHatItem> item = ITEMS.register(id, () -> new PartyHatItem(MATERIAL, id, animated, properties(rarity, fireResistant)));
        PARTYHATS.add(item);
        // Only non-animated hats join the standard reward pool.
        if (!animated) {
            CLASSIC_PARTYHATS.add(item);
        }
        return item;
    }

    private static Item.Properties properties(Rarity rarity, boolean fireResistant) {
        Item.Properties properties = new Item.Properties().stacksTo(1).rarity(rarity);
        return fireResistant ? properties.fireResistant() : properties;
    }

    /**
     * Puts 0 for every ArmorItem.Type value, so the map covers any slot the material is used on.
     */
    private static EnumMap<ArmorItem.Type, Integer> defense() {
        EnumMap<ArmorItem.Type, Integer> values = new EnumMap<>(ArmorItem.Type.class);
        for (ArmorItem.Type type : ArmorItem.Type.values()) {
            values.put(type, 0);
        }
        return values;
    }

    /**
     * Pairs the puller's and the partner's stacks in the order randomCrackerRewards assigns them.
     */
    public record CrackerRewards(ItemStack pullerReward, ItemStack partnerReward) {
    }
}
