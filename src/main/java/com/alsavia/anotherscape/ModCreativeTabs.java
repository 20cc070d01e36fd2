/*
 * Registers the mod's creative-mode tabs and fills each one with this mod's own items, sorted by
 * display name. Each tab's display callback scans the whole item registry and keeps enabled items
 * in the "anotherscape" namespace. It then asks categoryFor to place each item in one category,
 * testing the categories in a fixed order so the first match wins. Tabs are chained through
 * withTabsBefore, so they appear in declaration order after the vanilla spawn-egg tab. The food
 * tab also appends potion stacks before sorting. register must be called with the mod event bus,
 * or none of these tabs is created.
 */
package com.alsavia.anotherscape;

import com.alsavia.anotherscape.enchanting.RunicEnchantmentBookItem;
import com.alsavia.anotherscape.enchanting.SoulboundEnchantedBookItem;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.herblore.HerbloreContent;
import com.alsavia.anotherscape.item.AccessoryEffects;
import com.alsavia.anotherscape.item.AnimalCageItem;
import com.alsavia.anotherscape.item.AwakenersOrbItem;
import com.alsavia.anotherscape.item.BossJarItem;
import com.alsavia.anotherscape.item.BossPetItem;
import com.alsavia.anotherscape.item.BossTeleportOrbItem;
import com.alsavia.anotherscape.item.ChristmasCrackerItem;
import com.alsavia.anotherscape.item.ClueScrollItem;
import com.alsavia.anotherscape.item.CoinItem;
import com.alsavia.anotherscape.item.CoinPouchItem;
import com.alsavia.anotherscape.item.CombatRuneItem;
import com.alsavia.anotherscape.item.DwarfMulticannonItem;
import com.alsavia.anotherscape.item.EchoOrbItem;
import com.alsavia.anotherscape.item.ElementalStaffItem;
import com.alsavia.anotherscape.item.EscapeCrystalItem;
import com.alsavia.anotherscape.item.FirelighterItem;
import com.alsavia.anotherscape.item.FishingStorageItem;
import com.alsavia.anotherscape.item.GreaterExperienceBottleItem;
import com.alsavia.anotherscape.item.GuideBookItem;
import com.alsavia.anotherscape.item.HouseDeedItem;
import com.alsavia.anotherscape.item.MagicHeartItem;
import com.alsavia.anotherscape.item.MetalBoatItem;
import com.alsavia.anotherscape.item.MinigameRewardContainerItem;
import com.alsavia.anotherscape.item.NpcLootTableItem;
import com.alsavia.anotherscape.item.OsrsFishItem;
import com.alsavia.anotherscape.item.PetTransmogItem;
import com.alsavia.anotherscape.item.PohFurnitureItem;
import com.alsavia.anotherscape.item.PortableStorageItem;
import com.alsavia.anotherscape.item.PortalGunItem;
import com.alsavia.anotherscape.item.PrayerOfferingToolItem;
import com.alsavia.anotherscape.item.PrayerScrollItem;
import com.alsavia.anotherscape.item.RepairKitItem;
import com.alsavia.anotherscape.item.RewardCasketItem;
import com.alsavia.anotherscape.item.RuneTomeItem;
import com.alsavia.anotherscape.item.SailingFacilityItem;
import com.alsavia.anotherscape.item.SkillsBookItem;
import com.alsavia.anotherscape.item.StructureSaverItem;
import com.alsavia.anotherscape.item.TeleportJewelryItem;
import com.alsavia.anotherscape.item.TeleportTabletItem;
import com.alsavia.anotherscape.item.WorldEditWandItem;
import com.alsavia.anotherscape.item.WorldSpawnSchematicItem;
import com.alsavia.anotherscape.poh.PohFurnitureCatalog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorStandItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BoneMealItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.ElytraItem;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModCreativeTabs {
    /**
     * Deferred register for every tab below, all in the "anotherscape" namespace. isManagedTab
     * relies on this namespace, so tabs added here are recognised there without any further
     * change.
     */
    private static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(BuiltInRegistries.CREATIVE_MODE_TAB, "anotherscape");
    /**
     * Registry paths that categoryFor turns into null, which keeps them out of every tab. Entries
     * ending in "_projectile" are also caught by the suffix check in categoryFor, so only the
     * other names depend on this set.
     */
    private static final Set<String> INTERNAL_ITEM_IDS = Set.of(
            "bronze_boat", "iron_boat", "steel_boat", "mithril_boat", "adamant_boat", "rune_boat",
            "adamant_large_boat", "rune_large_boat", "large_boat_sail",
            "bronze_keel_parts", "iron_keel_parts", "steel_keel_parts", "mithril_keel_parts",
            "adamant_keel_parts", "rune_keel_parts", "adamant_large_keel_parts", "rune_large_keel_parts",
            "clue_scroll", "reward_casket", "magic_projectile_orange", "magic_projectile_red",
            "ayak_projectile", "fire_surge_projectile", "shadow_claw_projectile", "shadow_claw_corrupted_projectile");
    /**
     * Sorts by hover name ignoring case, then by full registry id string. For example, "Rune boat"
     * and "rune boat" compare equal on name, so their ids decide. Stacks of the same item, such as
     * furniture or potion variants, can still tie on both keys. List.sort is stable, so tied
     * stacks keep the order in which they were added.
     */
    private static final Comparator<ItemStack> DISPLAY_ORDER =
            Comparator.comparing((ItemStack stack) -> stack.getHoverName().getString(), String.CASE_INSENSITIVE_ORDER)
                    .thenComparing(stack -> net.minecraft.core.registries.BuiltInRegistries.ITEM
                            .getKey(stack.getItem()).toString());

    private ModCreativeTabs() {
    }

    /**
     * Hooks the deferred register to the mod event bus. Until this runs during mod construction,
     * none of the holders below is bound to a tab.
     */
    public static void register(IEventBus modEventBus) {
        TABS.register(modEventBus);
    }

    /**
     * True only for a non-null key in this mod's namespace, which covers every tab registered
     * through TABS. A null key returns false rather than throwing.
     */
    public static boolean isManagedTab(ResourceKey<CreativeModeTab> tabKey) {
        return tabKey != null && "anotherscape".equals(tabKey.location().getNamespace());
    }

    /**
     * First tab in the chain, placed after the vanilla spawn-egg tab. Each later tab passes the
     * previous holder's getKey() to withTabsBefore. The key is known at class initialisation,
     * before registration, so the fields must stay in this order to keep tab order and avoid
     * forward references. Icons are suppliers, so their items are looked up only when the tab is
     * drawn.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> OSRS_BLOCKS =
            TABS.register("osrs_blocks",
                    () -> CreativeModeTab.builder()
                            .title(Component.translatable("itemGroup.anotherscape.osrs_blocks"))
                            .icon(() -> new ItemStack((ItemLike) ModBlocks.EMERALD_ENCHANTING_TABLE_ITEM.get()))
                            .withTabsBefore(CreativeModeTabs.SPAWN_EGGS)
                            .withSearchBar()
                            .displayItems((parameters, output) -> addCategoryItems(
                                    ItemCategory.BLOCKS, parameters, output))
                            .build());

    /**
     * The registry path is "osrs_ingredients" while the title key says materials. Renaming the
     * path would change the tab's registry id.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> OSRS_MATERIALS =
            TABS.register("osrs_ingredients",
                    () -> CreativeModeTab.builder()
                            .title(Component.translatable("itemGroup.anotherscape.osrs_materials"))
                            .icon(() -> new ItemStack((ItemLike) OsrsGeneratedContent.ARMADYL_HILT.get()))
                            .withTabsBefore(OSRS_BLOCKS.getKey())
                            .withSearchBar()
                            .displayItems((parameters, output) -> addCategoryItems(
                                    ItemCategory.MATERIALS, parameters, output))
                            .build());
    /**
     * Alias for the same holder, not a second tab, so both names point at one registered tab.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> OSRS_INGREDIENTS =
            OSRS_MATERIALS;

    /**
     * Tools tab; it follows materials in the chain.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> OSRS_TOOLS =
            TABS.register("osrs_tools",
                    () -> CreativeModeTab.builder()
                            .title(Component.translatable("itemGroup.anotherscape.osrs_tools"))
                            .icon(() -> new ItemStack((ItemLike) PortalGunItems.PORTALGUN_PBODY_B_RED_DIAMOND.get()))
                            .withTabsBefore(OSRS_MATERIALS.getKey())
                            .withSearchBar()
                            .displayItems((parameters, output) -> addCategoryItems(
                                    ItemCategory.TOOLS, parameters, output))
                            .build());

    /**
     * Magic tab; it follows tools in the chain.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> OSRS_MAGIC =
            TABS.register("osrs_magic",
                    () -> CreativeModeTab.builder()
                            .title(Component.translatable("itemGroup.anotherscape.osrs_magic_and_enchanting"))
                            .icon(() -> new ItemStack((ItemLike) ModItems.LAW_RUNE.get()))
                            .withTabsBefore(OSRS_TOOLS.getKey())
                            .withSearchBar()
                            .displayItems((parameters, output) -> addCategoryItems(
                                    ItemCategory.MAGIC, parameters, output))
                            .build());

    /**
     * Weapons tab; it follows magic in the chain.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> OSRS_WEAPONS =
            TABS.register("osrs_weapons",
                    () -> CreativeModeTab.builder()
                            .title(Component.translatable("itemGroup.anotherscape.osrs_weapons_and_ammo"))
                            .icon(() -> new ItemStack((ItemLike) OsrsGeneratedContent.ARMADYL_GODSWORD.get()))
                            .withTabsBefore(OSRS_MAGIC.getKey())
                            .withSearchBar()
                            .displayItems((parameters, output) -> addCategoryItems(
                                    ItemCategory.WEAPONS, parameters, output))
                            .build());

    /**
     * The registry path is "osrs_test_armor", and OSRS_TEST_ARMOR below aliases this same holder.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> OSRS_ARMOR =
            TABS.register("osrs_test_armor",
                    () -> CreativeModeTab.builder()
                            .title(Component.translatable("itemGroup.anotherscape.osrs_armor"))
                            .icon(() -> new ItemStack((ItemLike) OsrsGeneratedContent.TORVA_FULL_HELM.get()))
                            .withTabsBefore(OSRS_WEAPONS.getKey())
                            .withSearchBar()
                            .displayItems((parameters, output) -> addCategoryItems(
                                    ItemCategory.ARMOR, parameters, output))
                            .build());
    /**
     * Second name for the armor tab holder; it registers nothing by itself.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> OSRS_TEST_ARMOR =
            OSRS_ARMOR;

    /**
     * Accessories tab; it follows armor in the chain.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> OSRS_ACCESSORIES =
            TABS.register("osrs_accessories",
                    () -> CreativeModeTab.builder()
                            .title(Component.translatable("itemGroup.anotherscape.osrs_accessories"))
                            .icon(() -> new ItemStack((ItemLike) OsrsGeneratedContent.AMULET_OF_FURY.get()))
                            .withTabsBefore(OSRS_ARMOR.getKey())
                            .withSearchBar()
                            .displayItems((parameters, output) -> addCategoryItems(
                                    ItemCategory.ACCESSORIES, parameters, output))
                            .build());

    /**
     * The only tab that uses its own callback instead of addCategoryItems, because it must add
     * potion stacks to the food list.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> OSRS_FOOD =
            TABS.register("osrs_food",
                    () -> CreativeModeTab.builder()
                            .title(Component.translatable("itemGroup.anotherscape.osrs_food_and_herblore"))
                            .icon(() -> new ItemStack((ItemLike) OsrsGeneratedContent.ANGLERFISH.get()))
                            .withTabsBefore(OSRS_ACCESSORIES.getKey())
                            .withSearchBar()
                            .displayItems(ModCreativeTabs::addFoodAndHerblore)
                            .build());

    /**
     * Loot tab; it follows food in the chain.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> OSRS_LOOT =
            TABS.register("osrs_loot",
                    () -> CreativeModeTab.builder()
                            .title(Component.translatable("itemGroup.anotherscape.osrs_loot_and_progression"))
                            .icon(() -> new ItemStack((ItemLike) ModItems.COINS.get()))
                            .withTabsBefore(OSRS_FOOD.getKey())
                            .withSearchBar()
                            .displayItems((parameters, output) -> addCategoryItems(
                                    ItemCategory.LOOT, parameters, output))
                            .build());

    /**
     * Pets tab; it follows loot in the chain.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> PETS =
            TABS.register("pets",
                    () -> CreativeModeTab.builder()
                            .title(Component.translatable("itemGroup.anotherscape.pets"))
                            .icon(() -> new ItemStack((ItemLike) OsrsGeneratedContent.DOM_PET_ITEM.get()))
                            .withTabsBefore(OSRS_LOOT.getKey())
                            .withSearchBar()
                            .displayItems((parameters, output) -> addCategoryItems(
                                    ItemCategory.PETS, parameters, output))
                            .build());
    /**
     * Last tab in the chain, placed after pets.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> OSRS_SPAWN_EGGS =
            TABS.register("osrs_spawn_eggs",
                    () -> CreativeModeTab.builder()
                            .title(Component.translatable("itemGroup.anotherscape.osrs_spawn_eggs"))
                            .icon(() -> new ItemStack((ItemLike) OsrsGeneratedContent.GOBLIN_2485_SPAWN_EGG.get()))
                            .withTabsBefore(PETS.getKey())
                            .withSearchBar()
                            .displayItems((parameters, output) -> addCategoryItems(
                                    ItemCategory.SPAWN_EGGS, parameters, output))
                            .build());

    /**
     * Builds the FOOD list first, then appends one vanilla potion stack per herblore potion,
     * unfinished ones before finished ones. All stacks are sorted together, so potions are mixed
     * in with the food by name instead of sitting at the end.
     */
    private static void addFoodAndHerblore(CreativeModeTab.ItemDisplayParameters parameters,
                                           CreativeModeTab.Output output) {
        List<ItemStack> stacks = stacksFor(ItemCategory.FOOD, parameters);
        // When the vanilla potion item is disabled by the active feature flags, the potion stacks
        // are skipped and only the food is shown.
        if (Items.POTION.isEnabled(parameters.enabledFeatures())) {
            HerbloreContent.UNFINISHED_POTIONS.stream()
                    .map(potion -> PotionContents.createItemStack(Items.POTION, potion))
                    .forEach(stacks::add);
            HerbloreContent.FINISHED_POTIONS.stream()
                    .map(potion -> PotionContents.createItemStack(Items.POTION, potion))
                    .forEach(stacks::add);
        }
        acceptSorted(stacks, output);
    }

    /**
     * Shared callback for every tab except food: collect the category's stacks, sort them and emit
     * them.
     */
    private static void addCategoryItems(ItemCategory category,
                                         CreativeModeTab.ItemDisplayParameters parameters,
                                         CreativeModeTab.Output output) {
        acceptSorted(stacksFor(category, parameters), output);
    }

    /**
     * Walks the entire item registry each time a tab's contents are rebuilt. It keeps only items
     * that are enabled for the current feature flags and whose computed category equals the
     * requested one.
     */
    private static List<ItemStack> stacksFor(ItemCategory category,
                                             CreativeModeTab.ItemDisplayParameters parameters) {
        List<ItemStack> stacks = new ArrayList<>();
        for (Item item : BuiltInRegistries.ITEM) {
            if (!item.isEnabled(parameters.enabledFeatures()) || categoryFor(item) != category) {
                continue;
            }
            // categoryFor maps furniture items to BLOCKS, so this branch runs only for the blocks
            // tab. It shows one stack of count 1 per catalog entry instead of the item's single
            // default stack.
            if (item instanceof PohFurnitureItem) {
                for (PohFurnitureCatalog.Entry entry : PohFurnitureCatalog.entries()) {
                    stacks.add(PohFurnitureItem.create(entry, 1));
                }
                continue;
            }
            ItemStack stack = item.getDefaultInstance();
            // Items whose default instance is empty are left out, so the output never receives an
            // empty stack.
            if (!stack.isEmpty()) {
                stacks.add(stack);
            }
        }
        return stacks;
    }

    /**
     * Sorts the caller's list in place, then hands each stack to the output in that order. The
     * list is mutated, not copied.
     */
    private static void acceptSorted(List<ItemStack> stacks, CreativeModeTab.Output output) {
        stacks.sort(DISPLAY_ORDER);
        stacks.forEach(output::accept);
    }

    /**
     * Returns null for anything that should appear in no tab. Because no category equals null,
     * stacksFor skips those items for every tab. The order of the checks decides overlaps. For
     * example, an ArmorItem whose id ends in "_cape" returns ARMOR, because the armor check runs
     * before isAccessory. An item that matches no rule falls through to MATERIALS.
     */
    private static ItemCategory categoryFor(Item item) {
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(item);
        // Items from other namespaces, vanilla ones included, are never listed in these tabs.
        if (!"anotherscape".equals(itemId.getNamespace())) {
            return null;
        }
        String id = itemId.getPath();
        // Excludes both the listed ids and any path ending in "_projectile", such as a
        // hypothetical "wind_projectile".
        if (INTERNAL_ITEM_IDS.contains(id) || id.endsWith("_projectile")) {
            return null;
        }
        // Placed first, so a BlockItem that also has a food component still goes to BLOCKS.
        if (item instanceof BlockItem || item instanceof PohFurnitureItem) {
            return ItemCategory.BLOCKS;
        }
        if (item instanceof SpawnEggItem) {
            return ItemCategory.SPAWN_EGGS;
        }
        if (item instanceof BossPetItem || item instanceof PetTransmogItem) {
            return ItemCategory.PETS;
        }
        // Food runs before armor, accessories and the later checks. An item with the FOOD
        // component goes here even if it would also match a later rule.
        if (item instanceof OsrsFishItem || item.components().has(DataComponents.FOOD)) {
            return ItemCategory.FOOD;
        }
        if (item instanceof ArmorItem) {
            return ItemCategory.ARMOR;
        }
        // Runs before the magic, tool and weapon checks. A TeleportJewelryItem or a "_cape" item
        // that also matched a later rule still lands in ACCESSORIES.
        if (isAccessory(item, id)) {
            return ItemCategory.ACCESSORIES;
        }
        // Magic runs before tools. A class listed in both isMagicItem and isToolOrUtility would
        // therefore land in MAGIC.
        if (isMagicItem(item)) {
            return ItemCategory.MAGIC;
        }
        // Tools run before weapons, so an item that is both a DiggerItem and matches a weapon rule
        // lands in TOOLS.
        if (isToolOrUtility(item, id)) {
            return ItemCategory.TOOLS;
        }
        // Only items that match none of the earlier category checks reach this weapon test.
        if (isWeaponOrAmmo(item, id)) {
            return ItemCategory.WEAPONS;
        }
        // The last named category; anything that fails it becomes MATERIALS.
        if (isLootOrProgression(item, id)) {
            return ItemCategory.LOOT;
        }
        return ItemCategory.MATERIALS;
    }

    /**
     * Matches teleport jewelry by type, capes and quivers by id suffix, or whatever
     * AccessoryEffects accepts for a freshly built default stack. A new default stack is created
     * for each item tested.
     */
    private static boolean isAccessory(Item item, String id) {
        return item instanceof TeleportJewelryItem
                || id.endsWith("_cape")
                || id.endsWith("_quiver")
                || AccessoryEffects.isAccessory(item.getDefaultInstance());
    }

    /**
     * Purely type-based, with no id rules. A new rune or staff class must be added here, or it
     * falls through to a later category.
     */
    private static boolean isMagicItem(Item item) {
        return item instanceof CombatRuneItem
                || item instanceof TeleportTabletItem
                || item instanceof RuneTomeItem
                || item instanceof ElementalStaffItem
                || item instanceof RunicEnchantmentBookItem
                || item instanceof SoulboundEnchantedBookItem;
    }

    /**
     * Mixes vanilla base types and mod item types. Only "dramen_staff" is matched by id, and it
     * reaches this check only if it was not already placed as food, armor, an accessory or magic.
     */
    private static boolean isToolOrUtility(Item item, String id) {
        return item instanceof DiggerItem
                || item instanceof FishingRodItem
                || item instanceof BoneMealItem
                || item instanceof ArmorStandItem
                || item instanceof ElytraItem
                || item instanceof AnimalCageItem
                || item instanceof AwakenersOrbItem
                || item instanceof BossTeleportOrbItem
                || item instanceof EchoOrbItem
                || item instanceof EscapeCrystalItem
                || item instanceof FirelighterItem
                || item instanceof FishingStorageItem
                || item instanceof GuideBookItem
                || item instanceof HouseDeedItem
                || item instanceof SailingFacilityItem
                || item instanceof MetalBoatItem
                || item instanceof NpcLootTableItem
                || item instanceof PortableStorageItem
                || item instanceof PortalGunItem
                || item instanceof PrayerOfferingToolItem
                || item instanceof RepairKitItem
                || item instanceof SkillsBookItem
                || item instanceof WorldSpawnSchematicItem
                || item instanceof StructureSaverItem
                || item instanceof WorldEditWandItem
                || id.equals("dramen_staff");
    }

    /**
     * The suffix test has no leading underscore, so a path of exactly "cannonball" matches as well
     * as "steel_cannonball".
     */
    private static boolean isWeaponOrAmmo(Item item, String id) {
        return item instanceof SwordItem
                || item instanceof ProjectileWeaponItem
                || item instanceof ShieldItem
                || item instanceof DwarfMulticannonItem
                || id.endsWith("cannonball");
    }

    /**
     * Mostly type-based. "mark_of_grace" and "totem_of_the_void" are the only id matches, and they
     * are reached only after every earlier category has rejected them.
     */
    private static boolean isLootOrProgression(Item item, String id) {
        return item instanceof BossJarItem
                || item instanceof ClueScrollItem
                || item instanceof CoinItem
                || item instanceof CoinPouchItem
                || item instanceof ChristmasCrackerItem
                || item instanceof MagicHeartItem
                || item instanceof GreaterExperienceBottleItem
                || item instanceof MinigameRewardContainerItem
                || item instanceof PrayerScrollItem
                || item instanceof RewardCasketItem
                || id.equals("mark_of_grace")
                || id.equals("totem_of_the_void");
    }

    /**
     * One constant per tab, plus MATERIALS as the fallback. The order of the constants plays no
     * part in tab order, which comes only from the withTabsBefore chain.
     */
    private enum ItemCategory {
        BLOCKS,
        MATERIALS,
        TOOLS,
        MAGIC,
        WEAPONS,
        ARMOR,
        ACCESSORIES,
        FOOD,
        LOOT,
        PETS,
        SPAWN_EGGS
    }
}
