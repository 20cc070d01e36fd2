/*
 * Declares and registers the mod's items through one deferred item register under the
 * "anotherscape" namespace, and fills creative tabs with them. Every constant is created while the
 * class initializes, in textual order. Many helpers also append their entry to a private list or
 * an enum map, so later loops can emit a whole family in registration order. register attaches the
 * register to the mod event bus, and addCreativeEntries runs once per tab-contents event, choosing
 * what to add by the event's tab key. The lookup methods map clue tiers, sailing parts and
 * facilities back to their registered entries.
 */
package com.alsavia.anotherscape;

import com.alsavia.anotherscape.enchanting.RunicEnchantmentBookItem;
import com.alsavia.anotherscape.enchanting.RunicEnchantmentType;
import com.alsavia.anotherscape.enchanting.SoulboundEnchantedBookItem;
import com.alsavia.anotherscape.entity.MetalBoatTier;
import com.alsavia.anotherscape.entity.SailingBoatKind;
import com.alsavia.anotherscape.entity.SailingFacility;
import com.alsavia.anotherscape.entity.SailingPart;
import com.alsavia.anotherscape.entity.SailingWood;
import com.alsavia.anotherscape.expansion.ExpansionUtilityItem;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.item.AnimalCageItem;
import com.alsavia.anotherscape.item.AwakenersOrbItem;
import com.alsavia.anotherscape.item.BookVolume;
import com.alsavia.anotherscape.item.BossTeleportOrbItem;
import com.alsavia.anotherscape.item.BottomlessCompostBucketItem;
import com.alsavia.anotherscape.item.ClueScrollItem;
import com.alsavia.anotherscape.item.ClueTier;
import com.alsavia.anotherscape.item.CoinItem;
import com.alsavia.anotherscape.item.CoinPouchItem;
import com.alsavia.anotherscape.item.CombatRuneItem;
import com.alsavia.anotherscape.item.DragonHarpoonItem;
import com.alsavia.anotherscape.item.EchoOrbItem;
import com.alsavia.anotherscape.item.EscapeCrystalItem;
import com.alsavia.anotherscape.item.FirelighterItem;
import com.alsavia.anotherscape.item.FishingStorageItem;
import com.alsavia.anotherscape.item.FishingStorageType;
import com.alsavia.anotherscape.item.GreaterExperienceBottleItem;
import com.alsavia.anotherscape.item.GuideBookItem;
import com.alsavia.anotherscape.item.HouseDeedItem;
import com.alsavia.anotherscape.item.MagicHeartItem;
import com.alsavia.anotherscape.item.MetalBoatItem;
import com.alsavia.anotherscape.item.MinigameRewardContainerItem;
import com.alsavia.anotherscape.item.NpcLootTableItem;
import com.alsavia.anotherscape.item.ObsidianFishingPoleItem;
import com.alsavia.anotherscape.item.OsrsCandleItem;
import com.alsavia.anotherscape.item.PlayerMannequinItem;
import com.alsavia.anotherscape.item.PohFurnitureItem;
import com.alsavia.anotherscape.item.PortTaskItem;
import com.alsavia.anotherscape.item.PortableStorageItem;
import com.alsavia.anotherscape.item.PortableStorageType;
import com.alsavia.anotherscape.item.PrayerOfferingToolItem;
import com.alsavia.anotherscape.item.PrayerScrollItem;
import com.alsavia.anotherscape.item.RepairKitItem;
import com.alsavia.anotherscape.item.RepairKitTier;
import com.alsavia.anotherscape.item.RewardCasketItem;
import com.alsavia.anotherscape.item.SailingFacilityItem;
import com.alsavia.anotherscape.item.SkillsBookItem;
import com.alsavia.anotherscape.item.StructureSaverItem;
import com.alsavia.anotherscape.item.SupplyShopkeeperSpawnEggItem;
import com.alsavia.anotherscape.item.TeleportShopkeeperSpawnEggItem;
import com.alsavia.anotherscape.item.WeaponRarityTier;
import com.alsavia.anotherscape.item.WorldEditWandItem;
import com.alsavia.anotherscape.item.WorldSpawnSchematicItem;
import com.alsavia.anotherscape.magic.RuneType;
import com.alsavia.anotherscape.prayer.PrayerType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ElytraItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * A holder with no instances; all state is static. Field order matters. Each list or map that a
 * helper appends to is declared above the first field that calls that helper, because static
 * initializers run top to bottom. If a list were declared after the field that uses it, it would
 * still be null when the helper ran, and class initialization would fail.
 */
public final class ModItems {
    /**
     * The one register behind every item in this class. The suppliers given to it run when the
     * registry event fires, not at declaration, so each item object is built later than its field.
     * Ids must be unique within it. It refuses new entries once that event has fired, so all
     * registration has to finish during class initialization.
     */
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("anotherscape");
    /**
     * Filled by registerRunicBook in field order. addRunicBooks replays it, so books appear
     * grouped by enchantment and then by level, in the same order in both the INGREDIENTS and
     * COMBAT tabs.
     */
    private static final List<DeferredItem<? extends Item>> RUNIC_BOOKS = new ArrayList<>();
    /**
     * Filled by registerGuideBook. addGuideBooks emits the books in the order their fields are
     * declared.
     */
    private static final List<DeferredItem<GuideBookItem>> GUIDE_BOOKS = new ArrayList<>();
    /**
     * Receives every registerResource entry: salvage, logs, planks, beads, ores, bars, keel parts,
     * the large sail and nails. addGatheringResources filters the keel parts and the large sail
     * back out when it emits this list.
     */
    private static final List<DeferredItem<Item>> GATHERING_RESOURCES = new ArrayList<>();
    /**
     * Filled by registerRepairKit. One pass over it serves three tabs.
     */
    private static final List<DeferredItem<RepairKitItem>> REPAIR_KITS = new ArrayList<>();
    /**
     * Filled by registerEchoOrb, in the order the echo orb fields appear.
     */
    private static final List<DeferredItem<EchoOrbItem>> ECHO_ORBS = new ArrayList<>();
    /**
     * Filled by registerFirelighter. The colour order of the fields is the order shown in the tab.
     */
    private static final List<DeferredItem<FirelighterItem>> FIRELIGHTERS = new ArrayList<>();
    /**
     * The boolean passed to OsrsCandleItem is the only difference between the unlit and the lit
     * candle. Both stack to one.
     */
    public static final DeferredItem<OsrsCandleItem> CANDLE = ITEMS.register("candle", () -> new OsrsCandleItem(false, new Item.Properties().stacksTo(1)));
    public static final DeferredItem<OsrsCandleItem> LIT_CANDLE = ITEMS.register("lit_candle", () -> new OsrsCandleItem(true, new Item.Properties().stacksTo(1)));
    /**
     * Keyed by rune type and filled by registerRune. It is declared well above the rune fields so
     * it exists when they run. addRunes reads it in RuneType.tierList() order, not in map order.
     */
    private static final Map<RuneType, DeferredItem<Item>> RUNES = new EnumMap<>(RuneType.class);
    /**
     * Both port-task entries use PortTaskItem. The cargo stacks to one, while the trophy keeps the
     * default stack size.
     */
    public static final DeferredItem<Item> PORT_TASK_CARGO = ITEMS.register("port_task_cargo", () -> new PortTaskItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<Item> BOUNTY_TROPHY = ITEMS.register("bounty_trophy", () -> new PortTaskItem(new Item.Properties()));
    /**
     * Goes through registerResource, so this salvage joins GATHERING_RESOURCES and is emitted
     * wherever that list is.
     */
    public static final DeferredItem<Item> SMALL_SALVAGE = registerResource("small_salvage");
    /**
     * Registered directly rather than through registerResource, so it sits outside
     * GATHERING_RESOURCES and the resource loops do not emit it.
     */
    public static final DeferredItem<Item> SEA_PEARL = ITEMS.registerSimpleItem("sea_pearl", new Item.Properties().rarity(Rarity.UNCOMMON));
    public static final DeferredItem<Item> FISHY_SALVAGE = registerResource("fishy_salvage");
    public static final DeferredItem<Item> BARRACUDA_SALVAGE = registerResource("barracuda_salvage");
    public static final DeferredItem<Item> LARGE_SALVAGE = registerResource("large_salvage");
    public static final DeferredItem<Item> PLUNDERED_SALVAGE = registerResource("plundered_salvage");
    public static final DeferredItem<Item> MARTIAL_SALVAGE = registerResource("martial_salvage");
    public static final DeferredItem<Item> FREMENNIK_SALVAGE = registerResource("fremennik_salvage");
    public static final DeferredItem<Item> OPULENT_SALVAGE = registerResource("opulent_salvage");
    /**
     * Unlike most book-like items here, it stacks to 64.
     */
    public static final DeferredItem<SkillsBookItem> SKILLS_BOOK = ITEMS.register("skills_book", () -> new SkillsBookItem(new Item.Properties().stacksTo(64)));
    /**
     * Each guide book pairs a BookVolume with a rarity and stacks to 64. The declaration order
     * from here on is the order addGuideBooks lists them.
     */
    public static final DeferredItem<GuideBookItem> ADVENTURERS_HANDBOOK = registerGuideBook("adventurers_handbook", BookVolume.LIBRARY, Rarity.UNCOMMON);
    public static final DeferredItem<GuideBookItem> QUEST_JOURNAL = registerGuideBook("quest_journal", BookVolume.QUESTS, Rarity.COMMON);
    public static final DeferredItem<GuideBookItem> ACHIEVEMENT_DIARY = registerGuideBook("achievement_diary", BookVolume.DIARIES, Rarity.COMMON);
    public static final DeferredItem<GuideBookItem> PROJECT_PLANNER = registerGuideBook("project_planner", BookVolume.PROJECTS, Rarity.COMMON);
    public static final DeferredItem<GuideBookItem> COMBAT_TASK_BOOK = registerGuideBook("combat_task_book", BookVolume.COMBAT_TASKS, Rarity.UNCOMMON);
    public static final DeferredItem<GuideBookItem> LEADERBOARD_BOOK = registerGuideBook("leaderboard_book", BookVolume.LEADERBOARDS, Rarity.UNCOMMON);
    public static final DeferredItem<GuideBookItem> COMBAT_SPELLBOOK = registerGuideBook("combat_spellbook", BookVolume.SPELLS, Rarity.UNCOMMON);
    public static final DeferredItem<GuideBookItem> PRAYER_BOOK = registerGuideBook("prayer_book", BookVolume.PRAYERS, Rarity.UNCOMMON);
    public static final DeferredItem<NpcLootTableItem> NPC_LOOT_TABLE = ITEMS.register("npc_loot_table", () -> new NpcLootTableItem(new Item.Properties().stacksTo(1)));
    /**
     * The plain clue_scroll id carries the MEDIUM tier, the same as clue_scroll_medium.
     * clueScroll(tier) only ever returns the suffixed entries, so the tier loop in
     * addCreativeEntries lists only those.
     */
    public static final DeferredItem<ClueScrollItem> CLUE_SCROLL = ITEMS.register("clue_scroll", () -> new ClueScrollItem(ClueTier.MEDIUM, clueProperties(ClueTier.MEDIUM)));
    /**
     * Each suffixed scroll passes its tier twice: once to the item and once to clueProperties,
     * which picks its rarity. The two arguments must match so the rarity fits the tier.
     */
    public static final DeferredItem<ClueScrollItem> CLUE_SCROLL_BEGINNER = ITEMS.register("clue_scroll_beginner", () -> new ClueScrollItem(ClueTier.BEGINNER, clueProperties(ClueTier.BEGINNER)));
    public static final DeferredItem<ClueScrollItem> CLUE_SCROLL_EASY = ITEMS.register("clue_scroll_easy", () -> new ClueScrollItem(ClueTier.EASY, clueProperties(ClueTier.EASY)));
    public static final DeferredItem<ClueScrollItem> CLUE_SCROLL_MEDIUM = ITEMS.register("clue_scroll_medium", () -> new ClueScrollItem(ClueTier.MEDIUM, clueProperties(ClueTier.MEDIUM)));
    public static final DeferredItem<ClueScrollItem> CLUE_SCROLL_HARD = ITEMS.register("clue_scroll_hard", () -> new ClueScrollItem(ClueTier.HARD, clueProperties(ClueTier.HARD)));
    public static final DeferredItem<ClueScrollItem> CLUE_SCROLL_ELITE = ITEMS.register("clue_scroll_elite", () -> new ClueScrollItem(ClueTier.ELITE, clueProperties(ClueTier.ELITE)));
    public static final DeferredItem<ClueScrollItem> CLUE_SCROLL_MASTER = ITEMS.register("clue_scroll_master", () -> new ClueScrollItem(ClueTier.MASTER, clueProperties(ClueTier.MASTER)));
    /**
     * The plain reward_casket id carries the HARD tier and, like the plain scroll, is not returned
     * by rewardCasket(tier).
     */
    public static final DeferredItem<RewardCasketItem> REWARD_CASKET = ITEMS.register("reward_casket", () -> new RewardCasketItem(ClueTier.HARD, casketProperties(ClueTier.HARD)));
    public static final DeferredItem<RewardCasketItem> REWARD_CASKET_BEGINNER = ITEMS.register("reward_casket_beginner", () -> new RewardCasketItem(ClueTier.BEGINNER, casketProperties(ClueTier.BEGINNER)));
    public static final DeferredItem<RewardCasketItem> REWARD_CASKET_EASY = ITEMS.register("reward_casket_easy", () -> new RewardCasketItem(ClueTier.EASY, casketProperties(ClueTier.EASY)));
    public static final DeferredItem<RewardCasketItem> REWARD_CASKET_MEDIUM = ITEMS.register("reward_casket_medium", () -> new RewardCasketItem(ClueTier.MEDIUM, casketProperties(ClueTier.MEDIUM)));
    public static final DeferredItem<RewardCasketItem> REWARD_CASKET_HARD = ITEMS.register("reward_casket_hard", () -> new RewardCasketItem(ClueTier.HARD, casketProperties(ClueTier.HARD)));
    public static final DeferredItem<RewardCasketItem> REWARD_CASKET_ELITE = ITEMS.register("reward_casket_elite", () -> new RewardCasketItem(ClueTier.ELITE, casketProperties(ClueTier.ELITE)));
    public static final DeferredItem<RewardCasketItem> REWARD_CASKET_MASTER = ITEMS.register("reward_casket_master", () -> new RewardCasketItem(ClueTier.MASTER, casketProperties(ClueTier.MASTER)));
    /**
     * Each firelighter goes through registerFirelighter, which also adds it to FIRELIGHTERS. Only
     * the colour constant differs between them.
     */
    public static final DeferredItem<FirelighterItem> RED_FIRELIGHTER = registerFirelighter("red_firelighter", FirelighterItem.Colour.RED);
    public static final DeferredItem<FirelighterItem> BLUE_FIRELIGHTER = registerFirelighter("blue_firelighter", FirelighterItem.Colour.BLUE);
    public static final DeferredItem<FirelighterItem> GREEN_FIRELIGHTER = registerFirelighter("green_firelighter", FirelighterItem.Colour.GREEN);
    public static final DeferredItem<FirelighterItem> PURPLE_FIRELIGHTER = registerFirelighter("purple_firelighter", FirelighterItem.Colour.PURPLE);
    public static final DeferredItem<FirelighterItem> WHITE_FIRELIGHTER = registerFirelighter("white_firelighter", FirelighterItem.Colour.WHITE);
    /**
     * Both hearts use MagicHeartItem and are told apart by the Variant constant. The saturated one
     * is also fire resistant.
     */
    public static final DeferredItem<MagicHeartItem> IMBUED_HEART = ITEMS.register("imbued_heart", () -> new MagicHeartItem(MagicHeartItem.Variant.IMBUED, new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)));
    public static final DeferredItem<MagicHeartItem> SATURATED_HEART = ITEMS.register("saturated_heart", () -> new MagicHeartItem(MagicHeartItem.Variant.SATURATED, new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).fireResistant()));
    /**
     * The PortableStorageType constant selects how each storage item behaves. The rune pouch is
     * rare, while the herb sack and seed box are uncommon.
     */
    public static final DeferredItem<PortableStorageItem> RUNE_POUCH = ITEMS.register("rune_pouch", () -> new PortableStorageItem(PortableStorageType.RUNE_POUCH, new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));
    public static final DeferredItem<PortableStorageItem> HERB_SACK = ITEMS.register("herb_sack", () -> new PortableStorageItem(PortableStorageType.HERB_SACK, new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));
    public static final DeferredItem<PortableStorageItem> SEED_BOX = ITEMS.register("seed_box", () -> new PortableStorageItem(PortableStorageType.SEED_BOX, new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));
    /**
     * The two offering tools share a class and differ only in the boolean argument.
     */
    public static final DeferredItem<PrayerOfferingToolItem> BONECRUSHER = ITEMS.register("bonecrusher", () -> new PrayerOfferingToolItem(false, new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));
    public static final DeferredItem<PrayerOfferingToolItem> ASH_SANCTIFIER = ITEMS.register("ash_sanctifier", () -> new PrayerOfferingToolItem(true, new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));
    /**
     * The prayer a scroll carries comes from its PrayerType argument, not from its id. Here the
     * dexterous scroll carries RIGOUR and the arcane scroll carries AUGURY.
     */
    public static final DeferredItem<PrayerScrollItem> DEXTEROUS_PRAYER_SCROLL = ITEMS.register("dexterous_prayer_scroll", () -> new PrayerScrollItem(PrayerType.RIGOUR, new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)));
    public static final DeferredItem<PrayerScrollItem> ARCANE_PRAYER_SCROLL = ITEMS.register("arcane_prayer_scroll", () -> new PrayerScrollItem(PrayerType.AUGURY, new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)));
    /**
     * Minigame containers share one class. The Pool constant chooses which reward pool the
     * container uses.
     */
    public static final DeferredItem<MinigameRewardContainerItem> TEMPOROSS_REWARD_CASKET = ITEMS.register("tempoross_reward_casket", () -> new MinigameRewardContainerItem(MinigameRewardContainerItem.Pool.TEMPOROSS, new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));
    public static final DeferredItem<FishingStorageItem> FISH_BARREL = ITEMS.register("fish_barrel", () -> new FishingStorageItem(FishingStorageType.FISH_BARREL, new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));
    public static final DeferredItem<FishingStorageItem> TACKLE_BOX = ITEMS.register("tackle_box", () -> new FishingStorageItem(FishingStorageType.TACKLE_BOX, new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));
    /**
     * Uses a constructor reference with no Properties argument, so stack size and the other
     * properties come from DragonHarpoonItem's own no-argument constructor.
     */
    public static final DeferredItem<DragonHarpoonItem> DRAGON_HARPOON = ITEMS.register("dragon_harpoon", DragonHarpoonItem::new);
    public static final DeferredItem<MinigameRewardContainerItem> WINTERTODT_SUPPLY_CRATE = ITEMS.register("wintertodt_supply_crate", () -> new MinigameRewardContainerItem(MinigameRewardContainerItem.Pool.WINTERTODT, new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));
    public static final DeferredItem<MinigameRewardContainerItem> GUARDIAN_REWARD_CACHE = ITEMS.register("guardian_reward_cache", () -> new MinigameRewardContainerItem(MinigameRewardContainerItem.Pool.GUARDIANS_OF_THE_RIFT, new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));
    /**
     * The plain coins entry uses the one-argument CoinItem constructor. The numbered entries below
     * also pass a long value, and that value is the only difference between them.
     */
    public static final DeferredItem<CoinItem> COINS = ITEMS.register("coins", () -> new CoinItem(new Item.Properties()));
    public static final DeferredItem<CoinItem> COINS_3 = ITEMS.register("coins_3", () -> new CoinItem(3L, new Item.Properties()));
    public static final DeferredItem<CoinItem> COINS_250 = ITEMS.register("coins_250", () -> new CoinItem(250L, new Item.Properties()));
    public static final DeferredItem<CoinItem> COINS_1000 = ITEMS.register("coins_1000", () -> new CoinItem(1000L, new Item.Properties()));
    public static final DeferredItem<CoinItem> COINS_10000 = ITEMS.register("coins_10000", () -> new CoinItem(10000L, new Item.Properties()));
    /**
     * Stacks to one and is fire resistant, unlike the coin stacks above it.
     */
    public static final DeferredItem<CoinPouchItem> COIN_POUCH = ITEMS.register("coin_pouch", () -> new CoinPouchItem(new Item.Properties().stacksTo(1).fireResistant()));
    public static final DeferredItem<GreaterExperienceBottleItem> GREATER_EXPERIENCE_BOTTLE = ITEMS.register("greater_experience_bottle", () -> new GreaterExperienceBottleItem(new Item.Properties().rarity(Rarity.RARE)));
    /**
     * Built as an ExpansionUtilityItem but held as a plain Item entry, so callers see only the
     * Item type.
     */
    public static final DeferredItem<Item> CRYSTAL_SHARD = ITEMS.register("crystal_shard", () -> new ExpansionUtilityItem(new Item.Properties()));
    public static final DeferredItem<Item> CRYSTAL_ARMOUR_SEED = ITEMS.registerSimpleItem("crystal_armour_seed", new Item.Properties().stacksTo(1).rarity(Rarity.RARE));
    public static final DeferredItem<Item> GAUNTLET_CAPE = ITEMS.registerSimpleItem("gauntlet_cape", new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
    public static final DeferredItem<PlayerMannequinItem> PLAYER_MANNEQUIN = ITEMS.register("player_mannequin", () -> new PlayerMannequinItem(new Item.Properties().stacksTo(16)));
    /**
     * DeferredSpawnEggItem takes the entity type holder plus two colour ints for the egg's base
     * and spots. Passing the holder, not the type, lets the type resolve after entities have
     * registered.
     */
    public static final DeferredItem<DeferredSpawnEggItem> BANKER_SPAWN_EGG = ITEMS.register("banker_spawn_egg", () -> new DeferredSpawnEggItem(ModEntities.BANKER, 0x5C4632, 0xD6B16A, new Item.Properties()));
    public static final DeferredItem<DeferredSpawnEggItem> EXCHANGE_CLERK_SPAWN_EGG = ITEMS.register("exchange_clerk_spawn_egg", () -> new DeferredSpawnEggItem(ModEntities.EXCHANGE_CLERK, 0x28314F, 0xD8B657, new Item.Properties()));
    /**
     * The supply and teleport shopkeeper eggs both spawn the same WEALTHY_CITIZEN entity type.
     * Only the egg's class and colours set them apart.
     */
    public static final DeferredItem<SupplyShopkeeperSpawnEggItem> SUPPLY_SHOPKEEPER_SPAWN_EGG = ITEMS.register("supply_shopkeeper_spawn_egg", () -> new SupplyShopkeeperSpawnEggItem(OsrsGeneratedContent.WEALTHY_CITIZEN, 0xC7AA40, 0x4F78A8, new Item.Properties()));
    public static final DeferredItem<TeleportShopkeeperSpawnEggItem> TELEPORT_SHOPKEEPER_SPAWN_EGG = ITEMS.register("teleport_shopkeeper_spawn_egg", () -> new TeleportShopkeeperSpawnEggItem(OsrsGeneratedContent.WEALTHY_CITIZEN, 0x553C91, 0x55DDDD, new Item.Properties()));
    /**
     * Its properties come from WeaponRarityTier.properties, keyed by the same id string as the
     * registration, and the stack size is then forced to one.
     */
    public static final DeferredItem<Item> TOTEM_OF_THE_VOID = ITEMS.register("totem_of_the_void", () -> new Item(WeaponRarityTier.properties("totem_of_the_void").stacksTo(1)));
    /**
     * Has a durability of 64 and a stack size of one.
     */
    public static final DeferredItem<ObsidianFishingPoleItem> OBSIDIAN_FISHING_POLE = ITEMS.register("obsidian_fishing_pole", () -> new ObsidianFishingPoleItem(new Item.Properties().stacksTo(1).durability(64)));
    /**
     * Takes its base properties from WeaponRarityTier.properties under its own id, then sets the
     * stack size to 64.
     */
    public static final DeferredItem<EscapeCrystalItem> ESCAPE_CRYSTAL = ITEMS.register("escape_crystal", () -> new EscapeCrystalItem(WeaponRarityTier.properties("escape_crystal").stacksTo(64)));
    /**
     * The field named AWAKENERS_ORB builds a BossTeleportOrbItem, while the AwakenersOrbItem class
     * backs WORLDWEAVERS_ORB below. Find each one's behaviour by its class, not its field name.
     */
    public static final DeferredItem<BossTeleportOrbItem> AWAKENERS_ORB = ITEMS.register("awakeners_orb", () -> new BossTeleportOrbItem(new Item.Properties().stacksTo(16).rarity(Rarity.UNCOMMON)));
    public static final DeferredItem<AwakenersOrbItem> WORLDWEAVERS_ORB = ITEMS.register("worldweavers_orb", () -> new AwakenersOrbItem(new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)));
    /**
     * Each echo orb gets its own id plus a name string stored in the EchoOrbItem. All of them are
     * rare, stack to one and are added to ECHO_ORBS in this order.
     */
    public static final DeferredItem<EchoOrbItem> DESERT_ECHO_ORB = registerEchoOrb("desert_echo_orb", "Echo Kalphite Queen");
    public static final DeferredItem<EchoOrbItem> ASGARNIA_ECHO_ORB = registerEchoOrb("asgarnia_echo_orb", "Echo Cerberus");
    public static final DeferredItem<EchoOrbItem> WILDERNESS_ECHO_ORB = registerEchoOrb("wilderness_echo_orb", "Echo King Black Dragon");
    public static final DeferredItem<EchoOrbItem> MORYTANIA_ECHO_ORB = registerEchoOrb("morytania_echo_orb", "Echo Grotesque Guardians");
    public static final DeferredItem<EchoOrbItem> FREMENNIK_ECHO_ORB = registerEchoOrb("fremennik_echo_orb", "Echo Dagannoth Kings");
    public static final DeferredItem<EchoOrbItem> KANDARIN_ECHO_ORB = registerEchoOrb("kandarin_echo_orb", "Echo Thermonuclear Smoke Devil");
    public static final DeferredItem<EchoOrbItem> TIRANNWN_ECHO_ORB = registerEchoOrb("tirannwn_echo_orb", "Echo Corrupted Hunllef");
    public static final DeferredItem<EchoOrbItem> KOUREND_ECHO_ORB = registerEchoOrb("kourend_echo_orb", "Echo Hespori");
    public static final DeferredItem<EchoOrbItem> VARLAMORE_ECHO_ORB = registerEchoOrb("varlamore_echo_orb", "Echo Sol Heredit");
    public static final DeferredItem<AnimalCageItem> ANIMAL_CAGE = ITEMS.register("animal_cage", () -> new AnimalCageItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<BottomlessCompostBucketItem> BOTTOMLESS_COMPOST_BUCKET = ITEMS.register("bottomless_compost_bucket", () -> new BottomlessCompostBucketItem(new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));
    /**
     * Epic, fire resistant and limited to a stack of one.
     */
    public static final DeferredItem<HouseDeedItem> HOUSE_DEED = ITEMS.register("house_deed", () -> new HouseDeedItem(new Item.Properties().stacksTo(1).rarity(Rarity.EPIC).fireResistant()));
    /**
     * Stacks to 16, which sets it apart from the other single-stack utility items.
     */
    public static final DeferredItem<PohFurnitureItem> POH_FURNISHING = ITEMS.register("poh_furnishing", () -> new PohFurnitureItem(new Item.Properties().stacksTo(16).rarity(Rarity.UNCOMMON)));
    /**
     * A plain item with no special class. It appears in the tools tab through an explicit accept.
     */
    public static final DeferredItem<Item> MARK_OF_GRACE = ITEMS.registerSimpleItem("mark_of_grace", new Item.Properties().rarity(Rarity.UNCOMMON));
    /**
     * The three essences are registered directly, not as resources, so addCreativeEntries accepts
     * each one explicitly just before the gathering-resource loop.
     */
    public static final DeferredItem<Item> RUNE_ESSENCE = ITEMS.registerSimpleItem("rune_essence", new Item.Properties());
    public static final DeferredItem<Item> PURE_ESSENCE = ITEMS.registerSimpleItem("pure_essence", new Item.Properties());
    public static final DeferredItem<Item> DARK_ESSENCE_FRAGMENTS = ITEMS.registerSimpleItem("dark_essence_fragments", new Item.Properties());
    /**
     * From here through the nails, each entry goes through registerResource. Their declaration
     * order is the order the resource loop emits them.
     */
    public static final DeferredItem<Item> CAVERN_GRUBS = registerResource("cavern_grubs");
    public static final DeferredItem<Item> COWHIDE = registerResource("cowhide");
    public static final DeferredItem<Item> LOGS = registerResource("logs");
    public static final DeferredItem<Item> OAK_LOGS = registerResource("oak_logs");
    public static final DeferredItem<Item> WILLOW_LOGS = registerResource("willow_logs");
    public static final DeferredItem<Item> MAPLE_LOGS = registerResource("maple_logs");
    public static final DeferredItem<Item> TEAK_LOGS = registerResource("teak_logs");
    public static final DeferredItem<Item> MAHOGANY_LOGS = registerResource("mahogany_logs");
    public static final DeferredItem<Item> YEW_LOGS = registerResource("yew_logs");
    public static final DeferredItem<Item> MAGIC_LOGS = registerResource("magic_logs");
    public static final DeferredItem<Item> REDWOOD_LOGS = registerResource("redwood_logs");
    public static final DeferredItem<Item> ACHEY_TREE_LOGS = registerResource("achey_tree_logs");
    public static final DeferredItem<Item> JATOBA_LOGS = registerResource("jatoba_logs");
    public static final DeferredItem<Item> ARCTIC_PINE_LOGS = registerResource("arctic_pine_logs");
    public static final DeferredItem<Item> CAMPHOR_LOGS = registerResource("camphor_logs");
    public static final DeferredItem<Item> IRONWOOD_LOGS = registerResource("ironwood_logs");
    public static final DeferredItem<Item> ROSEWOOD_LOGS = registerResource("rosewood_logs");
    public static final DeferredItem<Item> PLANK = registerResource("plank");
    public static final DeferredItem<Item> OAK_PLANK = registerResource("oak_plank");
    public static final DeferredItem<Item> TEAK_PLANK = registerResource("teak_plank");
    public static final DeferredItem<Item> MAHOGANY_PLANK = registerResource("mahogany_plank");
    public static final DeferredItem<Item> CAMPHOR_PLANK = registerResource("camphor_plank");
    public static final DeferredItem<Item> IRONWOOD_PLANK = registerResource("ironwood_plank");
    public static final DeferredItem<Item> ROSEWOOD_PLANK = registerResource("rosewood_plank");
    public static final DeferredItem<Item> MAGIC_STONE = registerResource("magic_stone");
    public static final DeferredItem<Item> SCRAPEY_TREE_LOGS = registerResource("scrapey_tree_logs");
    public static final DeferredItem<Item> JUNIPER_LOGS = registerResource("juniper_logs");
    public static final DeferredItem<Item> BARK = registerResource("bark");
    public static final DeferredItem<Item> BLISTERWOOD_LOGS = registerResource("blisterwood_logs");
    public static final DeferredItem<Item> DRAMEN_BRANCH = registerResource("dramen_branch");
    public static final DeferredItem<Item> BLACK_BEAD = registerResource("black_bead");
    public static final DeferredItem<Item> RED_BEAD = registerResource("red_bead");
    public static final DeferredItem<Item> WHITE_BEAD = registerResource("white_bead");
    public static final DeferredItem<Item> YELLOW_BEAD = registerResource("yellow_bead");
    public static final DeferredItem<Item> CLAY = registerResource("clay");
    public static final DeferredItem<Item> COPPER_ORE = registerResource("copper_ore");
    public static final DeferredItem<Item> TIN_ORE = registerResource("tin_ore");
    public static final DeferredItem<Item> BLURITE_ORE = registerResource("blurite_ore");
    public static final DeferredItem<Item> LIMESTONE = registerResource("limestone");
    public static final DeferredItem<Item> IRON_ORE = registerResource("iron_ore");
    public static final DeferredItem<Item> COAL = registerResource("coal");
    public static final DeferredItem<Item> SILVER_ORE = registerResource("silver_ore");
    public static final DeferredItem<Item> VOLCANIC_ASH = registerResource("volcanic_ash");
    public static final DeferredItem<Item> LEAD_ORE = registerResource("lead_ore");
    public static final DeferredItem<Item> PAY_DIRT = registerResource("pay_dirt");
    public static final DeferredItem<Item> SANDSTONE = registerResource("sandstone");
    public static final DeferredItem<Item> GOLD_ORE = registerResource("gold_ore");
    public static final DeferredItem<Item> GRANITE = registerResource("granite");
    public static final DeferredItem<Item> MITHRIL_ORE = registerResource("mithril_ore");
    public static final DeferredItem<Item> LOVAKITE_ORE = registerResource("lovakite_ore");
    public static final DeferredItem<Item> ADAMANTITE_ORE = registerResource("adamantite_ore");
    public static final DeferredItem<Item> NICKEL_ORE = registerResource("nickel_ore");
    public static final DeferredItem<Item> RUNITE_ORE = registerResource("runite_ore");
    public static final DeferredItem<Item> AMETHYST = registerResource("amethyst");
    public static final DeferredItem<Item> BRONZE_BAR = registerResource("bronze_bar");
    public static final DeferredItem<Item> IRON_BAR = registerResource("iron_bar");
    public static final DeferredItem<Item> STEEL_BAR = registerResource("steel_bar");
    public static final DeferredItem<Item> SILVER_BAR = registerResource("silver_bar");
    public static final DeferredItem<Item> GOLD_BAR = registerResource("gold_bar");
    public static final DeferredItem<Item> MITHRIL_BAR = registerResource("mithril_bar");
    public static final DeferredItem<Item> ADAMANTITE_BAR = registerResource("adamantite_bar");
    public static final DeferredItem<Item> RUNITE_BAR = registerResource("runite_bar");
    /**
     * Keel parts are registered as resources but never emitted by addGatheringResources, which
     * skips every id ending in "_keel_parts". That includes the two large keel entries further
     * down.
     */
    public static final DeferredItem<Item> BRONZE_KEEL_PARTS = registerResource("bronze_keel_parts");
    public static final DeferredItem<Item> IRON_KEEL_PARTS = registerResource("iron_keel_parts");
    public static final DeferredItem<Item> STEEL_KEEL_PARTS = registerResource("steel_keel_parts");
    public static final DeferredItem<Item> MITHRIL_KEEL_PARTS = registerResource("mithril_keel_parts");
    public static final DeferredItem<Item> ADAMANT_KEEL_PARTS = registerResource("adamant_keel_parts");
    public static final DeferredItem<Item> RUNE_KEEL_PARTS = registerResource("rune_keel_parts");
    public static final DeferredItem<Item> ADAMANT_LARGE_KEEL_PARTS = registerResource("adamant_large_keel_parts");
    public static final DeferredItem<Item> RUNE_LARGE_KEEL_PARTS = registerResource("rune_large_keel_parts");
    /**
     * The large sail is the one resource that addGatheringResources skips by reference rather than
     * by id suffix.
     */
    public static final DeferredItem<Item> LARGE_BOAT_SAIL = registerResource("large_boat_sail");
    public static final DeferredItem<Item> BRONZE_NAILS = registerResource("bronze_nails");
    public static final DeferredItem<Item> IRON_NAILS = registerResource("iron_nails");
    public static final DeferredItem<Item> STEEL_NAILS = registerResource("steel_nails");
    public static final DeferredItem<Item> MITHRIL_NAILS = registerResource("mithril_nails");
    public static final DeferredItem<Item> ADAMANTITE_NAILS = registerResource("adamantite_nails");
    public static final DeferredItem<Item> RUNE_NAILS = registerResource("rune_nails");
    public static final DeferredItem<Item> DRAGON_NAILS = registerResource("dragon_nails");
    /**
     * Repair kit ids come from tier.id(), not from a literal here. Each kit stacks to 16 and is
     * added to REPAIR_KITS in tier order.
     */
    public static final DeferredItem<RepairKitItem> REPAIR_KIT = registerRepairKit(RepairKitTier.BASIC);
    public static final DeferredItem<RepairKitItem> OAK_REPAIR_KIT = registerRepairKit(RepairKitTier.OAK);
    public static final DeferredItem<RepairKitItem> TEAK_REPAIR_KIT = registerRepairKit(RepairKitTier.TEAK);
    public static final DeferredItem<RepairKitItem> MAHOGANY_REPAIR_KIT = registerRepairKit(RepairKitTier.MAHOGANY);
    public static final DeferredItem<RepairKitItem> CAMPHOR_REPAIR_KIT = registerRepairKit(RepairKitTier.CAMPHOR);
    public static final DeferredItem<RepairKitItem> IRONWOOD_REPAIR_KIT = registerRepairKit(RepairKitTier.IRONWOOD);
    public static final DeferredItem<RepairKitItem> ROSEWOOD_REPAIR_KIT = registerRepairKit(RepairKitTier.ROSEWOOD);
    /**
     * A plain item. In creative tabs it is emitted only at the end of addMetalBoats.
     */
    public static final DeferredItem<Item> BOTTLED_STORM = ITEMS.register("bottled_storm", () -> new Item(new Item.Properties()));
    /**
     * These three take a SailingBoatKind rather than a metal tier, stack to one and, unlike the
     * metal boats, are not fire resistant.
     */
    public static final DeferredItem<MetalBoatItem> RAFT = ITEMS.register("raft", () -> new MetalBoatItem(SailingBoatKind.RAFT, new Item.Properties().stacksTo(1)));
    public static final DeferredItem<MetalBoatItem> SKIFF = ITEMS.register("skiff", () -> new MetalBoatItem(SailingBoatKind.SKIFF, new Item.Properties().stacksTo(1)));
    public static final DeferredItem<MetalBoatItem> SLOOP = ITEMS.register("sloop", () -> new MetalBoatItem(SailingBoatKind.SLOOP, new Item.Properties().stacksTo(1)));
    /**
     * The five basic facilities register under their SailingFacility ids. They must sit above
     * SAILING_PARTS, because registerSailingParts reads these fields and would see null if they
     * came later.
     */
    public static final DeferredItem<SailingFacilityItem> BOAT_HELM = registerFacility(SailingFacility.HELM);
    public static final DeferredItem<SailingFacilityItem> BOAT_SAIL = registerFacility(SailingFacility.SAIL);
    public static final DeferredItem<SailingFacilityItem> BOAT_CARGO_HOLD = registerFacility(SailingFacility.CARGO);
    public static final DeferredItem<SailingFacilityItem> BOAT_SALVAGING_HOOK = registerFacility(SailingFacility.SALVAGING);
    public static final DeferredItem<SailingFacilityItem> BOAT_CANNON = registerFacility(SailingFacility.CANNON);
    /**
     * A public, unmodifiable, insertion-ordered map from sailing part id to its entry. Its values
     * are what addMetalBoats lists, in map order.
     */
    public static final Map<String, DeferredItem<SailingFacilityItem>> SAILING_PARTS = registerSailingParts();

    // Basic facilities come first; every other sailing part gets its own item unless its id is already taken.
    private static Map<String, DeferredItem<SailingFacilityItem>> registerSailingParts() {
        // Insertion order matters because addMetalBoats walks the values. The basic facilities
        // show first, followed by the rest in the order given by SailingPart.all().
        LinkedHashMap<String, DeferredItem<SailingFacilityItem>> result = new LinkedHashMap<>();
        for (DeferredItem<SailingFacilityItem> item : List.of(BOAT_HELM, BOAT_SAIL, BOAT_CARGO_HOLD, BOAT_SALVAGING_HOOK, BOAT_CANNON)) {
            // The key is each facility's registry path, so any SailingPart whose id() equals one
            // of these paths counts as already present and reuses the facility entry.
            result.put(item.getId().getPath(), item);
        }
        for (SailingPart part : SailingPart.all()) {
            // The check stops the loop from registering a name that is already in the register,
            // which the deferred register would reject.
            if (!result.containsKey(part.id())) {
                // The lambda captures this loop's part, so each supplier builds its own
                // SailingFacilityItem when the registry event runs.
                result.put(part.id(), ITEMS.register(part.id(), () -> new SailingFacilityItem(part, new Item.Properties().stacksTo(1))));
            }
        }
        // Callers get a read-only view, so no code outside this method can add parts after class
        // initialization.
        return Collections.unmodifiableMap(result);
    }

    /**
     * Precondition: part.id() must be a key in SAILING_PARTS, or the map returns null and the call
     * fails. The value resolves the registered item, so the registry must already be populated.
     */
    public static Item sailingPart(SailingPart part) {
        return SAILING_PARTS.get(part.id()).get();
    }

    /**
     * Metal boats are fire resistant and stack to one. They are not kept in any list; creative
     * tabs reach boats through SailingWood.boatStack instead.
     */
    public static final DeferredItem<MetalBoatItem> BRONZE_BOAT = registerMetalBoat("bronze_boat", MetalBoatTier.BRONZE);
    public static final DeferredItem<MetalBoatItem> IRON_BOAT = registerMetalBoat("iron_boat", MetalBoatTier.IRON);
    public static final DeferredItem<MetalBoatItem> STEEL_BOAT = registerMetalBoat("steel_boat", MetalBoatTier.STEEL);
    public static final DeferredItem<MetalBoatItem> MITHRIL_BOAT = registerMetalBoat("mithril_boat", MetalBoatTier.MITHRIL);
    public static final DeferredItem<MetalBoatItem> ADAMANT_BOAT = registerMetalBoat("adamant_boat", MetalBoatTier.ADAMANT);
    public static final DeferredItem<MetalBoatItem> RUNE_BOAT = registerMetalBoat("rune_boat", MetalBoatTier.RUNE);
    /**
     * Only adamant and rune have large variants, and these register through
     * registerLargeMetalBoat.
     */
    public static final DeferredItem<MetalBoatItem> ADAMANT_LARGE_BOAT = registerLargeMetalBoat("adamant_large_boat", MetalBoatTier.ADAMANT);
    public static final DeferredItem<MetalBoatItem> RUNE_LARGE_BOAT = registerLargeMetalBoat("rune_large_boat", MetalBoatTier.RUNE);
    /**
     * A plain Item whose only special property is a durability of 128.
     */
    public static final DeferredItem<Item> DRAMEN_STAFF = ITEMS.register("dramen_staff", () -> new Item(new Item.Properties().stacksTo(1).durability(128)));
    /**
     * Each rune goes through registerRune, which stores it in RUNES under its type. Rarity comes
     * from the rune type's tier, not from this line.
     */
    public static final DeferredItem<Item> AETHER_RUNE = registerRune("aether_rune", RuneType.AETHER);
    public static final DeferredItem<Item> AIR_RUNE = registerRune("air_rune", RuneType.AIR);
    public static final DeferredItem<Item> ASTRAL_RUNE = registerRune("astral_rune", RuneType.ASTRAL);
    public static final DeferredItem<Item> BLOOD_RUNE = registerRune("blood_rune", RuneType.BLOOD);
    public static final DeferredItem<Item> BODY_RUNE = registerRune("body_rune", RuneType.BODY);
    public static final DeferredItem<Item> CHAOS_RUNE = registerRune("chaos_rune", RuneType.CHAOS);
    public static final DeferredItem<Item> COSMIC_RUNE = registerRune("cosmic_rune", RuneType.COSMIC);
    public static final DeferredItem<Item> DEATH_RUNE = registerRune("death_rune", RuneType.DEATH);
    public static final DeferredItem<Item> DUST_RUNE = registerRune("dust_rune", RuneType.DUST);
    public static final DeferredItem<Item> EARTH_RUNE = registerRune("earth_rune", RuneType.EARTH);
    public static final DeferredItem<Item> FIRE_RUNE = registerRune("fire_rune", RuneType.FIRE);
    public static final DeferredItem<Item> LAVA_RUNE = registerRune("lava_rune", RuneType.LAVA);
    public static final DeferredItem<Item> LAW_RUNE = registerRune("law_rune", RuneType.LAW);
    public static final DeferredItem<Item> MIND_RUNE = registerRune("mind_rune", RuneType.MIND);
    public static final DeferredItem<Item> MIST_RUNE = registerRune("mist_rune", RuneType.MIST);
    public static final DeferredItem<Item> MUD_RUNE = registerRune("mud_rune", RuneType.MUD);
    public static final DeferredItem<Item> NATURE_RUNE = registerRune("nature_rune", RuneType.NATURE);
    public static final DeferredItem<Item> SMOKE_RUNE = registerRune("smoke_rune", RuneType.SMOKE);
    public static final DeferredItem<Item> SOUL_RUNE = registerRune("soul_rune", RuneType.SOUL);
    public static final DeferredItem<Item> STEAM_RUNE = registerRune("steam_rune", RuneType.STEAM);
    public static final DeferredItem<Item> SUNFIRE_RUNE = registerRune("sunfire_rune", RuneType.SUNFIRE);
    public static final DeferredItem<Item> WATER_RUNE = registerRune("water_rune", RuneType.WATER);
    public static final DeferredItem<Item> WRATH_RUNE = registerRune("wrath_rune", RuneType.WRATH);
    /**
     * The durability of each elytra is chosen inside registerElytra from this id. Any id missing
     * from its switch would fail class initialization.
     */
    public static final DeferredItem<ElytraItem> ELYTRA_IRON = registerElytra("elytra_iron");
    public static final DeferredItem<ElytraItem> ELYTRA_GOLD = registerElytra("elytra_gold");
    public static final DeferredItem<ElytraItem> ELYTRA_DIAMOND = registerElytra("elytra_diamond");
    public static final DeferredItem<ElytraItem> ELYTRA_EMERALD = registerElytra("elytra_emerald");
    public static final DeferredItem<ElytraItem> ELYTRA_NETHERITE = registerElytra("elytra_netherite");
    /**
     * Like the totem, it takes base properties from WeaponRarityTier.properties under its own id
     * and stacks to one.
     */
    public static final DeferredItem<SoulboundEnchantedBookItem> SOULBOUND_ENCHANTED_BOOK = ITEMS.register("soulbound_enchanted_book", () -> new SoulboundEnchantedBookItem(WeaponRarityTier.properties("soulbound_enchanted_book").stacksTo(1)));
    public static final DeferredItem<WorldSpawnSchematicItem> WORLD_SPAWN_SCHEMATIC = ITEMS.register("world_spawn_schematic", () -> new WorldSpawnSchematicItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<StructureSaverItem> STRUCTURE_SAVER = ITEMS.register("structure_saver", () -> new StructureSaverItem(new Item.Properties().stacksTo(1)));
    /**
     * Registered under the id "worldedit_wand". That id differs from the field name, so renaming
     * the field changes nothing in saves.
     */
    public static final DeferredItem<WorldEditWandItem> WORLD_EDIT_WAND = ITEMS.register("worldedit_wand", () -> new WorldEditWandItem(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON)));
    /**
     * Each book's id is built by bookId from the enchantment and level. Level 1 gets no numeral,
     * so this one is the enchantment's id followed by "_book".
     */
    public static final DeferredItem<RunicEnchantmentBookItem> BLADE_ECHO_BOOK = registerRunicBook(RunicEnchantmentType.BLADE_ECHO, 1);
    public static final DeferredItem<RunicEnchantmentBookItem> BLADE_ECHO_II_BOOK = registerRunicBook(RunicEnchantmentType.BLADE_ECHO, 2);
    public static final DeferredItem<RunicEnchantmentBookItem> BLADE_ECHO_III_BOOK = registerRunicBook(RunicEnchantmentType.BLADE_ECHO, 3);
    public static final DeferredItem<RunicEnchantmentBookItem> ARCANE_CONDUIT_BOOK = registerRunicBook(RunicEnchantmentType.ARCANE_CONDUIT, 1);
    public static final DeferredItem<RunicEnchantmentBookItem> ARCANE_CONDUIT_II_BOOK = registerRunicBook(RunicEnchantmentType.ARCANE_CONDUIT, 2);
    public static final DeferredItem<RunicEnchantmentBookItem> ARCANE_CONDUIT_III_BOOK = registerRunicBook(RunicEnchantmentType.ARCANE_CONDUIT, 3);
    public static final DeferredItem<RunicEnchantmentBookItem> DEADEYE_BOOK = registerRunicBook(RunicEnchantmentType.DEADEYE, 1);
    public static final DeferredItem<RunicEnchantmentBookItem> DEADEYE_II_BOOK = registerRunicBook(RunicEnchantmentType.DEADEYE, 2);
    public static final DeferredItem<RunicEnchantmentBookItem> DEADEYE_III_BOOK = registerRunicBook(RunicEnchantmentType.DEADEYE, 3);
    public static final DeferredItem<RunicEnchantmentBookItem> BULWARK_WARD_BOOK = registerRunicBook(RunicEnchantmentType.BULWARK_WARD, 1);
    public static final DeferredItem<RunicEnchantmentBookItem> BULWARK_WARD_II_BOOK = registerRunicBook(RunicEnchantmentType.BULWARK_WARD, 2);
    public static final DeferredItem<RunicEnchantmentBookItem> BULWARK_WARD_III_BOOK = registerRunicBook(RunicEnchantmentType.BULWARK_WARD, 3);
    public static final DeferredItem<RunicEnchantmentBookItem> LIFESTEAL_BOOK = registerRunicBook(RunicEnchantmentType.LIFESTEAL, 1);
    public static final DeferredItem<RunicEnchantmentBookItem> LIFESTEAL_II_BOOK = registerRunicBook(RunicEnchantmentType.LIFESTEAL, 2);
    public static final DeferredItem<RunicEnchantmentBookItem> LIFESTEAL_III_BOOK = registerRunicBook(RunicEnchantmentType.LIFESTEAL, 3);
    public static final DeferredItem<RunicEnchantmentBookItem> POISON_BOOK = registerRunicBook(RunicEnchantmentType.POISON, 1);
    public static final DeferredItem<RunicEnchantmentBookItem> POISON_II_BOOK = registerRunicBook(RunicEnchantmentType.POISON, 2);
    public static final DeferredItem<RunicEnchantmentBookItem> POISON_III_BOOK = registerRunicBook(RunicEnchantmentType.POISON, 3);
    public static final DeferredItem<RunicEnchantmentBookItem> FREEZE_BOOK = registerRunicBook(RunicEnchantmentType.FREEZE, 1);
    public static final DeferredItem<RunicEnchantmentBookItem> FREEZE_II_BOOK = registerRunicBook(RunicEnchantmentType.FREEZE, 2);
    public static final DeferredItem<RunicEnchantmentBookItem> FREEZE_III_BOOK = registerRunicBook(RunicEnchantmentType.FREEZE, 3);
    public static final DeferredItem<RunicEnchantmentBookItem> BERSERKERS_EDGE_BOOK = registerRunicBook(RunicEnchantmentType.BERSERKERS_EDGE, 1);
    public static final DeferredItem<RunicEnchantmentBookItem> BERSERKERS_EDGE_II_BOOK = registerRunicBook(RunicEnchantmentType.BERSERKERS_EDGE, 2);
    public static final DeferredItem<RunicEnchantmentBookItem> BERSERKERS_EDGE_III_BOOK = registerRunicBook(RunicEnchantmentType.BERSERKERS_EDGE, 3);
    public static final DeferredItem<RunicEnchantmentBookItem> ABYSSAL_STEP_BOOK = registerRunicBook(RunicEnchantmentType.ABYSSAL_STEP, 1);
    public static final DeferredItem<RunicEnchantmentBookItem> ABYSSAL_STEP_II_BOOK = registerRunicBook(RunicEnchantmentType.ABYSSAL_STEP, 2);
    public static final DeferredItem<RunicEnchantmentBookItem> ABYSSAL_STEP_III_BOOK = registerRunicBook(RunicEnchantmentType.ABYSSAL_STEP, 3);
    public static final DeferredItem<RunicEnchantmentBookItem> LUCKY_CATCH_BOOK = registerRunicBook(RunicEnchantmentType.LUCKY_CATCH, 1);
    public static final DeferredItem<RunicEnchantmentBookItem> LUCKY_CATCH_II_BOOK = registerRunicBook(RunicEnchantmentType.LUCKY_CATCH, 2);
    public static final DeferredItem<RunicEnchantmentBookItem> LUCKY_CATCH_III_BOOK = registerRunicBook(RunicEnchantmentType.LUCKY_CATCH, 3);
    public static final DeferredItem<RunicEnchantmentBookItem> ORB_CHARGE_BOOK = registerRunicBook(RunicEnchantmentType.ORB_CHARGE, 1);
    public static final DeferredItem<RunicEnchantmentBookItem> ORB_CHARGE_II_BOOK = registerRunicBook(RunicEnchantmentType.ORB_CHARGE, 2);
    public static final DeferredItem<RunicEnchantmentBookItem> ORB_CHARGE_III_BOOK = registerRunicBook(RunicEnchantmentType.ORB_CHARGE, 3);
    public static final DeferredItem<RunicEnchantmentBookItem> PRAYERFUL_PROTECTION_BOOK = registerRunicBook(RunicEnchantmentType.PRAYERFUL_PROTECTION, 1);
    public static final DeferredItem<RunicEnchantmentBookItem> PRAYERFUL_PROTECTION_II_BOOK = registerRunicBook(RunicEnchantmentType.PRAYERFUL_PROTECTION, 2);
    public static final DeferredItem<RunicEnchantmentBookItem> PRAYERFUL_PROTECTION_III_BOOK = registerRunicBook(RunicEnchantmentType.PRAYERFUL_PROTECTION, 3);
    /**
     * Not every enchantment has three books. Holy hearts stops at level 2, frost ward and the
     * strike and barrage entries have only level 1, and blast mine stops at level 2.
     */
    public static final DeferredItem<RunicEnchantmentBookItem> HOLY_HEARTS_BOOK = registerRunicBook(RunicEnchantmentType.HOLY_HEARTS, 1);
    public static final DeferredItem<RunicEnchantmentBookItem> HOLY_HEARTS_II_BOOK = registerRunicBook(RunicEnchantmentType.HOLY_HEARTS, 2);
    public static final DeferredItem<RunicEnchantmentBookItem> FROST_WARD_BOOK = registerRunicBook(RunicEnchantmentType.FROST_WARD, 1);
    public static final DeferredItem<RunicEnchantmentBookItem> SAGES_FAVOR_BOOK = registerRunicBook(RunicEnchantmentType.SAGES_FAVOR, 1);
    public static final DeferredItem<RunicEnchantmentBookItem> SAGES_FAVOR_II_BOOK = registerRunicBook(RunicEnchantmentType.SAGES_FAVOR, 2);
    public static final DeferredItem<RunicEnchantmentBookItem> SAGES_FAVOR_III_BOOK = registerRunicBook(RunicEnchantmentType.SAGES_FAVOR, 3);
    public static final DeferredItem<RunicEnchantmentBookItem> GUTHIX_BALANCE_BOOK = registerRunicBook(RunicEnchantmentType.GUTHIX_BALANCE, 1);
    public static final DeferredItem<RunicEnchantmentBookItem> GUTHIX_BALANCE_II_BOOK = registerRunicBook(RunicEnchantmentType.GUTHIX_BALANCE, 2);
    public static final DeferredItem<RunicEnchantmentBookItem> GUTHIX_BALANCE_III_BOOK = registerRunicBook(RunicEnchantmentType.GUTHIX_BALANCE, 3);
    public static final DeferredItem<RunicEnchantmentBookItem> LIGHTNING_STRIKE_BOOK = registerRunicBook(RunicEnchantmentType.LIGHTNING_STRIKE, 1);
    public static final DeferredItem<RunicEnchantmentBookItem> FIRE_BARRAGE_BOOK = registerRunicBook(RunicEnchantmentType.FIRE_BARRAGE, 1);
    public static final DeferredItem<RunicEnchantmentBookItem> ICE_BARRAGE_BOOK = registerRunicBook(RunicEnchantmentType.ICE_BARRAGE, 1);
    public static final DeferredItem<RunicEnchantmentBookItem> BLOOD_BARRAGE_BOOK = registerRunicBook(RunicEnchantmentType.BLOOD_BARRAGE, 1);
    public static final DeferredItem<RunicEnchantmentBookItem> BLAST_MINE_BOOK = registerRunicBook(RunicEnchantmentType.BLAST_MINE, 1);
    public static final DeferredItem<RunicEnchantmentBookItem> BLAST_MINE_II_BOOK = registerRunicBook(RunicEnchantmentType.BLAST_MINE, 2);
    /**
     * Private and empty, so the class cannot be instantiated.
     */
    private ModItems() {
    }

    /**
     * Calling this static method initializes the class, which runs every field initializer above
     * and queues all entries before the register attaches to the bus. Calling it more than once
     * would attach the same register twice.
     */
    public static void register(IEventBus modEventBus) {
        ITEMS.register(modEventBus);
    }

    /**
     * Each if checks the event's tab key on its own, so a single event adds only the items listed
     * under its tab. The same item can show up in several tabs, and within a tab the order of
     * accept calls is the display order.
     */
    public static void addCreativeEntries(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == CreativeModeTabs.INGREDIENTS) {
            event.accept(SKILLS_BOOK);
            addGuideBooks(event);
            event.accept(NPC_LOOT_TABLE);
            // Walks ClueTier.values() in declaration order, adding each tier's scroll followed by
            // its casket, so scrolls and caskets alternate in the tab.
            for (ClueTier tier : ClueTier.values()) {
                event.accept(clueScroll(tier));
                event.accept(rewardCasket(tier));
            }
            addFirelighters(event);
            event.accept(IMBUED_HEART);
            event.accept(SATURATED_HEART);
            event.accept(RUNE_POUCH);
            event.accept(HERB_SACK);
            event.accept(SEED_BOX);
            event.accept(BONECRUSHER);
            event.accept(ASH_SANCTIFIER);
            event.accept(DEXTEROUS_PRAYER_SCROLL);
            event.accept(ARCANE_PRAYER_SCROLL);
            event.accept(TEMPOROSS_REWARD_CASKET);
            event.accept(FISH_BARREL);
            event.accept(TACKLE_BOX);
            event.accept(WINTERTODT_SUPPLY_CRATE);
            event.accept(GUARDIAN_REWARD_CACHE);
            event.accept(COINS);
            event.accept(COINS_3);
            event.accept(COINS_250);
            event.accept(COINS_1000);
            event.accept(COINS_10000);
            event.accept(COIN_POUCH);
            event.accept(GREATER_EXPERIENCE_BOTTLE);
            event.accept(CRYSTAL_SHARD);
            event.accept(CRYSTAL_ARMOUR_SEED);
            event.accept(GAUNTLET_CAPE);
            event.accept(BANKER_SPAWN_EGG);
            event.accept(EXCHANGE_CLERK_SPAWN_EGG);
            event.accept(TOTEM_OF_THE_VOID);
            event.accept(ESCAPE_CRYSTAL);
            event.accept(OBSIDIAN_FISHING_POLE);
            event.accept(AWAKENERS_ORB);
            event.accept(WORLDWEAVERS_ORB);
            addEchoOrbs(event);
            event.accept(RUNE_ESSENCE);
            event.accept(PURE_ESSENCE);
            event.accept(DARK_ESSENCE_FRAGMENTS);
            addGatheringResources(event);
            addRepairKits(event);
            addRunes(event);
            addRunicBooks(event);
        }
        // The mod's own tab is matched through the key of its registered holder. The shared
        // helpers here repeat part of the INGREDIENTS content and add the metal boats.
        if (event.getTabKey() == ModCreativeTabs.OSRS_INGREDIENTS.getKey()) {
            event.accept(RUNE_ESSENCE);
            event.accept(PURE_ESSENCE);
            event.accept(DARK_ESSENCE_FRAGMENTS);
            addGatheringResources(event);
            addMetalBoats(event);
            addRepairKits(event);
        }
        // The magic tab receives only the runes, in tier-list order.
        if (event.getTabKey() == ModCreativeTabs.OSRS_MAGIC.getKey()) {
            addRunes(event);
        }
        // The tools tab repeats the storage items and offering tools from INGREDIENTS and also
        // receives the boats, sailing parts and repair kits.
        if (event.getTabKey() == CreativeModeTabs.TOOLS_AND_UTILITIES) {
            event.accept(CANDLE);
            event.accept(LIT_CANDLE);
            event.accept(ANIMAL_CAGE);
            event.accept(BOTTOMLESS_COMPOST_BUCKET);
            event.accept(HOUSE_DEED);
            event.accept(MARK_OF_GRACE);
            event.accept(RUNE_POUCH);
            event.accept(HERB_SACK);
            event.accept(SEED_BOX);
            event.accept(BONECRUSHER);
            event.accept(ASH_SANCTIFIER);
            addMetalBoats(event);
            addRepairKits(event);
            event.accept(ELYTRA_IRON);
            event.accept(ELYTRA_GOLD);
            event.accept(ELYTRA_DIAMOND);
            event.accept(ELYTRA_EMERALD);
            event.accept(ELYTRA_NETHERITE);
            event.accept(WORLD_SPAWN_SCHEMATIC);
            event.accept(STRUCTURE_SAVER);
            event.accept(WORLD_EDIT_WAND);
            event.accept(PLAYER_MANNEQUIN);
            event.accept(DRAMEN_STAFF);
        }
        // The combat tab receives the harpoon and the same runic book sequence that INGREDIENTS
        // gets.
        if (event.getTabKey() == CreativeModeTabs.COMBAT) {
            event.accept(DRAGON_HARPOON);
            addRunicBooks(event);
        }
    }

    /**
     * An exhaustive switch with no default, so adding a ClueTier constant stops compilation until
     * a case is added here. A null tier throws NullPointerException.
     */
    public static DeferredItem<ClueScrollItem> clueScroll(ClueTier tier) {
        return switch (tier) {
            case BEGINNER -> CLUE_SCROLL_BEGINNER;
            case EASY -> CLUE_SCROLL_EASY;
            case MEDIUM -> CLUE_SCROLL_MEDIUM;
            case HARD -> CLUE_SCROLL_HARD;
            case ELITE -> CLUE_SCROLL_ELITE;
            case MASTER -> CLUE_SCROLL_MASTER;
        };
    }

    /**
     * Mirrors clueScroll, with the same exhaustive-switch rule, but returns the tier's casket. The
     * HARD case returns reward_casket_hard, never the plain REWARD_CASKET.
     */
    public static DeferredItem<RewardCasketItem> rewardCasket(ClueTier tier) {
        return switch (tier) {
            case BEGINNER -> REWARD_CASKET_BEGINNER;
            case EASY -> REWARD_CASKET_EASY;
            case MEDIUM -> REWARD_CASKET_MEDIUM;
            case HARD -> REWARD_CASKET_HARD;
            case ELITE -> REWARD_CASKET_ELITE;
            case MASTER -> REWARD_CASKET_MASTER;
        };
    }

    /**
     * Maps each tier to a rarity. For example, EASY gives COMMON and HARD gives UNCOMMON, each on
     * a single-stack Properties.
     */
    private static Item.Properties clueProperties(ClueTier tier) {
        Rarity rarity = switch (tier) {
            case BEGINNER, EASY -> Rarity.COMMON;
            case MEDIUM, HARD -> Rarity.UNCOMMON;
            case ELITE -> Rarity.RARE;
            case MASTER -> Rarity.EPIC;
        };
        return new Item.Properties().stacksTo(1).rarity(rarity);
    }

    /**
     * Caskets sit one rarity step above scrolls for EASY and HARD. An EASY casket is UNCOMMON
     * where the EASY scroll is COMMON, and a HARD casket is RARE where the HARD scroll is
     * UNCOMMON.
     */
    private static Item.Properties casketProperties(ClueTier tier) {
        Rarity rarity = switch (tier) {
            case BEGINNER -> Rarity.COMMON;
            case EASY, MEDIUM -> Rarity.UNCOMMON;
            case HARD, ELITE -> Rarity.RARE;
            case MASTER -> Rarity.EPIC;
        };
        return new Item.Properties().stacksTo(1).rarity(rarity);
    }

    /**
     * Looks up the durability by id. For example, "elytra_diamond" gives 1024. An unknown id
     * throws during static initialization, so the whole class fails to load.
     */
    private static DeferredItem<ElytraItem> registerElytra(String id) {
        int durability = switch (id) {
            case "elytra_iron" -> 432;
            case "elytra_gold" -> 576;
            case "elytra_diamond" -> 1024;
            case "elytra_emerald" -> 1536;
            case "elytra_netherite" -> 2031;
            default -> throw new IllegalArgumentException("Unknown tiered Elytra: " + id);
        };
        // The durability is worked out once, here, and captured by the supplier, which only builds
        // the item later with that value and UNCOMMON rarity.
        return ITEMS.register(id, () -> new ElytraItem(new Item.Properties().durability(durability).rarity(Rarity.UNCOMMON)));
    }

    /**
     * Registers the orb and then records its entry in ECHO_ORBS. The orb is rare, stacks to one
     * and holds the given name string.
     */
    private static DeferredItem<EchoOrbItem> registerEchoOrb(String id, String echoBossName) {
        DeferredItem<EchoOrbItem> item = ITEMS.register(id, () -> new EchoOrbItem(echoBossName, new Item.Properties().stacksTo(1).rarity(Rarity.RARE)));
        ECHO_ORBS.add(item);
        return item;
    }

    /**
     * Emits the echo orbs in ECHO_ORBS order, which is their declaration order above.
     */
    private static void addEchoOrbs(BuildCreativeModeTabContentsEvent event) {
        for (DeferredItem<EchoOrbItem> orb : ECHO_ORBS) {
            event.accept(orb);
        }
    }

    /**
     * Registers a fire-resistant, single-stack boat for the tier. Unlike the other helpers it adds
     * the entry to no list.
     */
    private static DeferredItem<MetalBoatItem> registerMetalBoat(String id, MetalBoatTier tier) {
        DeferredItem<MetalBoatItem> item = ITEMS.register(id, () -> new MetalBoatItem(tier, new Item.Properties().stacksTo(1).fireResistant()));
        return item;
    }

    /**
     * The same as registerMetalBoat except for the extra true argument, which selects the
     * MetalBoatItem constructor that takes a flag.
     */
    private static DeferredItem<MetalBoatItem> registerLargeMetalBoat(String id, MetalBoatTier tier) {
        DeferredItem<MetalBoatItem> item = ITEMS.register(id, () -> new MetalBoatItem(tier, true, new Item.Properties().stacksTo(1).fireResistant()));
        return item;
    }

    /**
     * Uses the facility's public id field as the registry name, so the ids BOAT_HELM and the
     * others end up with come from SailingFacility.
     */
    private static DeferredItem<SailingFacilityItem> registerFacility(SailingFacility part) {
        return ITEMS.register(part.id, () -> new SailingFacilityItem(part, new Item.Properties().stacksTo(1)));
    }

    /**
     * Turns the facility into its basic SailingPart and looks that part up. This works only when
     * SailingPart.basic(part).id() is a key in SAILING_PARTS, and sailingPart's preconditions
     * apply.
     */
    public static Item sailingFacility(SailingFacility part) {
        return sailingPart(SailingPart.basic(part));
    }

    /**
     * Adds one boat stack for every pair of boat kind and wood, with kinds in the outer loop, so 3
     * kinds by 4 woods would give 12 stacks. All sailing parts follow in map order, and the
     * bottled storm comes last. Both the mod's ingredients tab and the tools tab use this helper.
     */
    private static void addMetalBoats(BuildCreativeModeTabContentsEvent event) {
        for (SailingBoatKind kind : SailingBoatKind.values()) {
            for (SailingWood wood : SailingWood.values()) {
                event.accept(wood.boatStack(kind));
            }
        }
        for (DeferredItem<SailingFacilityItem> part : SAILING_PARTS.values()) {
            // Resolves the registered item, so this helper needs the registry to be populated when
            // the tab is built.
            event.accept((ItemLike) part.get());
        }
        event.accept((ItemLike) BOTTLED_STORM.get());
    }

    /**
     * The registry id comes from tier.id(). Each kit stacks to 16 and joins REPAIR_KITS in the
     * order its field is declared.
     */
    private static DeferredItem<RepairKitItem> registerRepairKit(RepairKitTier tier) {
        DeferredItem<RepairKitItem> item = ITEMS.register(tier.id(), () -> new RepairKitItem(tier, new Item.Properties().stacksTo(16)));
        REPAIR_KITS.add(item);
        return item;
    }

    /**
     * Emits the repair kits in REPAIR_KITS order. Three tab branches share this one loop.
     */
    private static void addRepairKits(BuildCreativeModeTabContentsEvent event) {
        for (DeferredItem<RepairKitItem> kit : REPAIR_KITS) {
            event.accept(kit);
        }
    }

    /**
     * Records the book in GUIDE_BOOKS after registering it with a stack size of 64 and the given
     * rarity.
     */
    private static DeferredItem<GuideBookItem> registerGuideBook(String id, BookVolume volume, Rarity rarity) {
        DeferredItem<GuideBookItem> item = ITEMS.register(id, () -> new GuideBookItem(volume, new Item.Properties().stacksTo(64).rarity(rarity)));
        GUIDE_BOOKS.add(item);
        return item;
    }

    /**
     * Emits the guide books in the order they were registered.
     */
    private static void addGuideBooks(BuildCreativeModeTabContentsEvent event) {
        for (DeferredItem<GuideBookItem> book : GUIDE_BOOKS) {
            event.accept(book);
        }
    }

    /**
     * The rarity is read from runeType.tier().vanillaRarity() inside the supplier, so it is
     * resolved when the item is built. Registering the same rune type twice would replace its
     * RUNES entry with the later one.
     */
    private static DeferredItem<Item> registerRune(String id, RuneType runeType) {
        DeferredItem<Item> item = ITEMS.register(id, () -> new CombatRuneItem(runeType, new Item.Properties().rarity(runeType.tier().vanillaRarity())));
        RUNES.put(runeType, item);
        return item;
    }

    /**
     * Records each firelighter in FIRELIGHTERS. The item takes default Properties plus its colour.
     */
    private static DeferredItem<FirelighterItem> registerFirelighter(String id, FirelighterItem.Colour colour) {
        DeferredItem<FirelighterItem> item = ITEMS.register(id, () -> new FirelighterItem(colour, new Item.Properties()));
        FIRELIGHTERS.add(item);
        return item;
    }

    /**
     * Emits the firelighters in colour declaration order.
     */
    private static void addFirelighters(BuildCreativeModeTabContentsEvent event) {
        for (DeferredItem<FirelighterItem> firelighter : FIRELIGHTERS) {
            event.accept(firelighter);
        }
    }

    /**
     * Order comes from RuneType.tierList(). Every type in that list must have gone through
     * registerRune, or RUNES.get returns null for it.
     */
    private static void addRunes(BuildCreativeModeTabContentsEvent event) {
        for (RuneType rune : RuneType.tierList()) {
            event.accept(RUNES.get(rune));
        }
    }

    /**
     * Registers a plain item with default properties and appends it to GATHERING_RESOURCES.
     */
    private static DeferredItem<Item> registerResource(String id) {
        DeferredItem<Item> item = ITEMS.registerSimpleItem(id, new Item.Properties());
        GATHERING_RESOURCES.add(item);
        return item;
    }

    /**
     * Emits the resources in registration order, leaving out some entries.
     */
    private static void addGatheringResources(BuildCreativeModeTabContentsEvent event) {
        for (DeferredItem<Item> resource : GATHERING_RESOURCES) {
            // Leaves out the large sail by reference and any id ending in "_keel_parts". For
            // example, "bronze_keel_parts" and "adamant_large_keel_parts" are skipped, while
            // "bronze_nails" passes.
            if (resource != LARGE_BOAT_SAIL && !resource.getId().getPath().endsWith("_keel_parts")) {
                event.accept(resource);
            }
        }
    }

    /**
     * The registry name comes from bookId, so two books with the same enchantment and level would
     * clash. Each book is single-stack and is appended to RUNIC_BOOKS.
     */
    private static DeferredItem<RunicEnchantmentBookItem> registerRunicBook(RunicEnchantmentType enchantment, int level) {
        DeferredItem<RunicEnchantmentBookItem> item = ITEMS.register(bookId(enchantment, level), () -> new RunicEnchantmentBookItem(enchantment, level, new Item.Properties().stacksTo(1)));
        RUNIC_BOOKS.add(item);
        return item;
    }

    /**
     * Emits the runic books in the order they were registered. Two tabs share this loop.
     */
    private static void addRunicBooks(BuildCreativeModeTabContentsEvent event) {
        for (DeferredItem<? extends Item> book : RUNIC_BOOKS) {
            event.accept(book);
        }
    }

    /**
     * Any level of 1 or below yields the bare id plus "_book". Higher levels add an underscore and
     * a lowercase numeral, so an id() of "deadeye" at level 3 becomes "deadeye_iii_book".
     */
    private static String bookId(RunicEnchantmentType enchantment, int level) {
        return level <= 1 ? enchantment.id() + "_book" : enchantment.id() + "_" + roman(level).toLowerCase() + "_book";
    }

    /**
     * Only 2 through 5 have their own numerals, and every other value falls back to "I". For
     * example, 6 gives "I", so bookId would produce an id ending "_i_book".
     */
    private static String roman(int value) {
        return switch (value) {
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            default -> "I";
        };
    }
}
