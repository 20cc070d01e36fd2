/*
 * Declares the mod's blocks and block items in two deferred registers under the "anotherscape"
 * namespace, and adds some of those items to two creative tabs. Each public field is a handle that
 * resolves to a real block or item only after register has attached both registers to the mod
 * event bus and the registry events have run, so any get call belongs after that point. Static
 * fields initialize from top to bottom. The static block then creates the rune altar items and
 * appends them to a shared list, which addCreativeEntries later walks to fill the building blocks
 * tab.
 */
package com.alsavia.anotherscape;

import com.alsavia.anotherscape.block.AgilityRopeBlock;
import com.alsavia.anotherscape.block.CosmicOrbBlock;
import com.alsavia.anotherscape.block.DailyQuestBoardBlock;
import com.alsavia.anotherscape.block.EmeraldEnchantingTableBlock;
import com.alsavia.anotherscape.block.EstateTripleRangeBlock;
import com.alsavia.anotherscape.block.GotrTargetBlock;
import com.alsavia.anotherscape.block.IceBarrageBlock;
import com.alsavia.anotherscape.block.OlmFireWallBlock;
import com.alsavia.anotherscape.block.OsrsCandleBlock;
import com.alsavia.anotherscape.block.OsrsDepletedResourceBlock;
import com.alsavia.anotherscape.block.OsrsFairyRingBlock;
import com.alsavia.anotherscape.block.OsrsFurnaceBlock;
import com.alsavia.anotherscape.block.OsrsMapAssetBlock;
import com.alsavia.anotherscape.block.OsrsMapCollisionBlock;
import com.alsavia.anotherscape.block.OsrsMapTraversalBlock;
import com.alsavia.anotherscape.block.OsrsPortalBlock;
import com.alsavia.anotherscape.block.OsrsResourceBlock;
import com.alsavia.anotherscape.block.OsrsUtilityBlock;
import com.alsavia.anotherscape.block.PohObjectBlock;
import com.alsavia.anotherscape.block.PrayerAltarBlock;
import com.alsavia.anotherscape.block.ProspectorHelmetLightBlock;
import com.alsavia.anotherscape.block.PuroPuroWheatBlock;
import com.alsavia.anotherscape.block.RaidPartyBoardBlock;
import com.alsavia.anotherscape.block.RedDiamondPortalBlock;
import com.alsavia.anotherscape.block.RedwoodBarkBlock;
import com.alsavia.anotherscape.block.RuneAltarBlock;
import com.alsavia.anotherscape.block.SalvagingBenchBlock;
import com.alsavia.anotherscape.block.VanillaWorldPortalBlock;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.DoubleHighBlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Holds only static state; the private constructor keeps it from being instantiated.
 */
public final class ModBlocks {
    /**
     * Collects block factories keyed by path; nothing is constructed until register hands this to
     * the event bus.
     */
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("anotherscape");
    /**
     * Items use a separate registry, so an item can share its block's path, as bedrock_door and
     * every mysterious_ruins_ id do.
     */
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("anotherscape");
    /**
     * Filled by registerRuneAltarItem from the static block. It must stay declared above that
     * block, because static initializers run in text order and the add call would otherwise find a
     * null list.
     */
    private static final List<DeferredItem<BlockItem>> RUNE_ALTAR_ITEMS = new ArrayList<>();

    /**
     * Hardness -1 makes the door unbreakable, and 3,600,000 is bedrock's blast resistance.
     * PushReaction.BLOCK stops pistons from moving it, and noLootTable means breaking it yields
     * nothing. The iron block set type gives it iron door behavior, so it does not open by hand.
     */
    public static final DeferredBlock<DoorBlock> BEDROCK_DOOR = BLOCKS.registerBlock(
            "bedrock_door",
            props -> new DoorBlock(BlockSetType.IRON, props),
            BlockBehaviour.Properties.ofFullCopy(Blocks.IRON_DOOR)
                    .strength(-1.0F, 3_600_000.0F)
                    .pushReaction(PushReaction.BLOCK)
                    .noLootTable()
    );

    /**
     * DoubleHighBlockItem is used instead of a simple block item so that placing it sets both door
     * halves. The supplier reads BEDROCK_DOOR.get() only when the item registry fires, after
     * blocks are registered.
     */
    public static final DeferredItem<DoubleHighBlockItem> BEDROCK_DOOR_ITEM = ITEMS.register(
            "bedrock_door",
            () -> new DoubleHighBlockItem(BEDROCK_DOOR.get(), new Item.Properties())
    );

    /**
     * Uses the same unbreakable, no-drop settings as the bedrock door, on a blackstone base.
     */
    public static final DeferredBlock<Block> OSRS_CAVE_BACKING = BLOCKS.registerSimpleBlock(
            "osrs_cave_backing",
            BlockBehaviour.Properties.ofFullCopy(Blocks.BLACKSTONE)
                    .strength(-1.0F, 3_600_000.0F)
                    .noLootTable()
    );

    /**
     * The light function reads the vanilla candle LIT property: a lit state gives 12 and an unlit
     * state gives 0. OsrsCandleBlock has to keep that property in its state definition, or
     * getValue throws.
     */
    public static final DeferredBlock<OsrsCandleBlock> OSRS_CANDLE = BLOCKS.registerBlock(
            "osrs_candle",
            OsrsCandleBlock::new,
            BlockBehaviour.Properties.ofFullCopy(Blocks.CANDLE)
                    .lightLevel(state -> state.getValue(CandleBlock.LIT) ? 12 : 0)
    );

    /**
     * noOcclusion keeps neighbouring faces rendered, which a model that is not a full cube needs
     * in order to avoid see-through gaps.
     */
    public static final DeferredBlock<SalvagingBenchBlock> SALVAGING_BENCH = BLOCKS.registerBlock(
            "salvaging_bench",
            SalvagingBenchBlock::new,
            BlockBehaviour.Properties.ofFullCopy(Blocks.CRAFTING_TABLE).noOcclusion()
    );

    /**
     * Takes its path from the block handle, so the item id is also salvaging_bench.
     */
    public static final DeferredItem<BlockItem> SALVAGING_BENCH_ITEM = ITEMS.registerSimpleBlockItem(SALVAGING_BENCH);

    /**
     * No block item is created for the rope in this class.
     */
    public static final DeferredBlock<AgilityRopeBlock> AGILITY_ROPE = BLOCKS.registerBlock(
            "agility_rope",
            AgilityRopeBlock::new,
            BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_PLANKS).noOcclusion()
    );

    /**
     * Starts from the enchanting table's properties, then overrides the sound, sets hardness 5
     * with resistance 1200, and sets a constant light level of 7 for every state.
     */
    public static final DeferredBlock<EmeraldEnchantingTableBlock> EMERALD_ENCHANTING_TABLE = BLOCKS.registerBlock(
            "emerald_enchanting_table",
            EmeraldEnchantingTableBlock::new,
            BlockBehaviour.Properties.ofFullCopy(Blocks.ENCHANTING_TABLE)
                    .sound(SoundType.AMETHYST)
                    .strength(5.0F, 1200.0F)
                    .lightLevel(state -> 7)
                    .noOcclusion()
    );

    /**
     * Built from empty properties rather than a copy, so only the listed settings apply. There is
     * no collision box, the one-argument strength sets both hardness and resistance to 1.5, and
     * every state emits light 12.
     */
    public static final DeferredBlock<CosmicOrbBlock> COSMIC_ORB = BLOCKS.registerBlock(
            "cosmic_orb",
            CosmicOrbBlock::new,
            BlockBehaviour.Properties.of()
                    .noCollission()
                    .noOcclusion()
                    .strength(1.5F)
                    .sound(SoundType.AMETHYST)
                    .lightLevel(state -> 12)
    );

    /**
     * Breaks instantly, is overwritten when something is placed into its space (replaceable), and
     * drops nothing.
     */
    public static final DeferredBlock<IceBarrageBlock> ICE_BARRAGE = BLOCKS.registerBlock(
            "ice_barrage",
            IceBarrageBlock::new,
            BlockBehaviour.Properties.of()
                    .noCollission()
                    .noOcclusion()
                    .instabreak()
                    .replaceable()
                    .sound(SoundType.POWDER_SNOW)
                    .lightLevel(state -> 7)
                    .noLootTable()
    );

    /**
     * Light comes from the block's own LEVEL property, so each state maps directly to a light
     * level; for example, a state with LEVEL 10 emits 10. Light levels range from 0 to 15.
     */
    public static final DeferredBlock<ProspectorHelmetLightBlock> PROSPECTOR_HELMET_LIGHT = BLOCKS.registerBlock(
            "prospector_helmet_light",
            ProspectorHelmetLightBlock::new,
            BlockBehaviour.Properties.of()
                    .replaceable()
                    .noCollission()
                    .noOcclusion()
                    .noTerrainParticles()
                    .strength(-1.0F, 3_600_000.0F)
                    .lightLevel(state -> state.getValue(ProspectorHelmetLightBlock.LEVEL))
                    .noLootTable()
    );

    /**
     * Unbreakable and without drops, with full light 15 in every state. Unlike the portals it
     * keeps its collision box.
     */
    public static final DeferredBlock<OlmFireWallBlock> OLM_FIRE_WALL = BLOCKS.registerBlock(
            "olm_fire_wall",
            OlmFireWallBlock::new,
            BlockBehaviour.Properties.of()
                    .noOcclusion()
                    .strength(-1.0F, 3_600_000.0F)
                    .sound(SoundType.NETHER_WOOD)
                    .lightLevel(state -> 15)
                    .noLootTable()
    );

    /**
     * Copies the nether portal's properties, then sets light to 11 and removes drops.
     */
    public static final DeferredBlock<RedDiamondPortalBlock> RED_DIAMOND_PORTAL = BLOCKS.registerBlock(
            "red_diamond_portal",
            RedDiamondPortalBlock::new,
            BlockBehaviour.Properties.ofFullCopy(Blocks.NETHER_PORTAL)
                    .lightLevel(state -> 11)
                    .noLootTable()
    );

    /**
     * The one-argument strength(-1.0F) sets both hardness and resistance to -1. So this block is
     * unbreakable but is not given the 3,600,000 resistance that most unbreakable blocks here use.
     */
    public static final DeferredBlock<OsrsPortalBlock> OSRS_PORTAL = BLOCKS.registerBlock(
            "osrs_portal",
            OsrsPortalBlock::new,
            BlockBehaviour.Properties.of()
                    .noCollission()
                    .noOcclusion()
                    .strength(-1.0F)
                    .sound(SoundType.GLASS)
                    .lightLevel(state -> 11)
                    .noLootTable()
    );

    /**
     * Uses the same property chain as OSRS_PORTAL and differs only in its block class.
     */
    public static final DeferredBlock<VanillaWorldPortalBlock> VANILLA_WORLD_PORTAL = BLOCKS.registerBlock(
            "vanilla_world_portal",
            VanillaWorldPortalBlock::new,
            BlockBehaviour.Properties.of()
                    .noCollission()
                    .noOcclusion()
                    .strength(-1.0F)
                    .sound(SoundType.GLASS)
                    .lightLevel(state -> 11)
                    .noLootTable()
    );

    /**
     * Keeps collision, hides terrain particles, and is unbreakable without drops.
     */
    public static final DeferredBlock<OsrsMapAssetBlock> OSRS_MAP_ASSET = BLOCKS.registerBlock(
            "osrs_map_asset",
            OsrsMapAssetBlock::new,
            BlockBehaviour.Properties.of()
                    .noOcclusion()
                    .noTerrainParticles()
                    .strength(-1.0F, 3_600_000.0F)
                    .noLootTable()
    );

    /**
     * Unlike the other map blocks, it sets a grass map colour and stone sound. It keeps collision,
     * so entities cannot pass through it.
     */
    public static final DeferredBlock<OsrsMapCollisionBlock> OSRS_MAP_COLLISION = BLOCKS.registerBlock(
            "osrs_map_collision",
            OsrsMapCollisionBlock::new,
            BlockBehaviour.Properties.of()
                    .mapColor(MapColor.GRASS)
                    .noOcclusion()
                    .strength(-1.0F, 3_600_000.0F)
                    .sound(SoundType.STONE)
                    .noLootTable()
    );

    /**
     * Drops collision as well, so entities pass through it, while it stays unbreakable.
     */
    public static final DeferredBlock<OsrsMapTraversalBlock> OSRS_MAP_TRAVERSAL = BLOCKS.registerBlock(
            "osrs_map_traversal",
            OsrsMapTraversalBlock::new,
            BlockBehaviour.Properties.of()
                    .noCollission()
                    .noOcclusion()
                    .noTerrainParticles()
                    .strength(-1.0F, 3_600_000.0F)
                    .noLootTable()
    );

    /**
     * Combines no collision with replaceable, so placing a block into its space overwrites it even
     * though it cannot be broken.
     */
    public static final DeferredBlock<PuroPuroWheatBlock> PURO_PURO_WHEAT = BLOCKS.registerBlock(
            "puro_puro_wheat",
            PuroPuroWheatBlock::new,
            BlockBehaviour.Properties.of()
                    .replaceable()
                    .noCollission()
                    .noOcclusion()
                    .noTerrainParticles()
                    .strength(-1.0F, 3_600_000.0F)
                    .noLootTable()
    );

    /**
     * No collision and unbreakable, without drops.
     */
    public static final DeferredBlock<OsrsFairyRingBlock> OSRS_FAIRY_RING = BLOCKS.registerBlock(
            "osrs_fairy_ring",
            OsrsFairyRingBlock::new,
            BlockBehaviour.Properties.of()
                    .noCollission()
                    .noOcclusion()
                    .strength(-1.0F, 3_600_000.0F)
                    .noLootTable()
    );

    /**
     * Solid and unbreakable, with wood sound and no drops.
     */
    public static final DeferredBlock<RedwoodBarkBlock> REDWOOD_BARK = BLOCKS.registerBlock(
            "redwood_bark",
            RedwoodBarkBlock::new,
            BlockBehaviour.Properties.of()
                    .noOcclusion()
                    .strength(-1.0F, 3_600_000.0F)
                    .sound(SoundType.WOOD)
                    .noLootTable()
    );

    /**
     * The only resource block here that breaks in survival, at hardness 2.5. With noLootTable,
     * breaking it produces no loot-table drops.
     */
    public static final DeferredBlock<OsrsResourceBlock> OSRS_RESOURCE = BLOCKS.registerBlock(
            "osrs_resource",
            OsrsResourceBlock::new,
            BlockBehaviour.Properties.of()
                    .noOcclusion()
                    .strength(2.5F)
                    .sound(SoundType.WOOD)
                    .noLootTable()
    );

    /**
     * The depleted form is unbreakable, unlike OSRS_RESOURCE, so it cannot be mined away.
     */
    public static final DeferredBlock<OsrsDepletedResourceBlock> OSRS_DEPLETED_RESOURCE = BLOCKS.registerBlock(
            "osrs_depleted_resource",
            OsrsDepletedResourceBlock::new,
            BlockBehaviour.Properties.of()
                    .noOcclusion()
                    .strength(-1.0F, 3_600_000.0F)
                    .sound(SoundType.STONE)
                    .noLootTable()
    );

    /**
     * No collision, unbreakable, and without drops.
     */
    public static final DeferredBlock<GotrTargetBlock> GOTR_TARGET = BLOCKS.registerBlock(
            "gotr_target",
            GotrTargetBlock::new,
            BlockBehaviour.Properties.of()
                    .noCollission()
                    .noOcclusion()
                    .strength(-1.0F, 3_600_000.0F)
                    .noLootTable()
    );

    /**
     * Same settings as GOTR_TARGET.
     */
    public static final DeferredBlock<OsrsUtilityBlock> OSRS_UTILITY = BLOCKS.registerBlock(
            "osrs_utility",
            OsrsUtilityBlock::new,
            BlockBehaviour.Properties.of()
                    .noCollission()
                    .noOcclusion()
                    .strength(-1.0F, 3_600_000.0F)
                    .noLootTable()
    );

    /**
     * Breaks instantly with no drops.
     */
    public static final DeferredBlock<PohObjectBlock> POH_OBJECT = BLOCKS.registerBlock(
            "poh_object",
            PohObjectBlock::new,
            BlockBehaviour.Properties.of()
                    .noOcclusion()
                    .instabreak()
                    .sound(SoundType.WOOD)
                    .noLootTable()
    );

    /**
     * Starts from the furnace's properties but removes collision and makes the block unbreakable.
     */
    public static final DeferredBlock<OsrsFurnaceBlock> OSRS_FURNACE = BLOCKS.registerBlock(
            "osrs_furnace",
            OsrsFurnaceBlock::new,
            BlockBehaviour.Properties.ofFullCopy(Blocks.FURNACE)
                    .noCollission()
                    .noOcclusion()
                    .strength(-1.0F, 3_600_000.0F)
                    .noLootTable()
    );

    /**
     * Copying the furnace also copies its light function, which glows when lit. lightLevel(state
     * -> 0) replaces that function, so this range emits no light in any state.
     */
    public static final DeferredBlock<EstateTripleRangeBlock> ESTATE_TRIPLE_RANGE = BLOCKS.registerBlock(
            "estate_triple_range",
            EstateTripleRangeBlock::new,
            BlockBehaviour.Properties.ofFullCopy(Blocks.FURNACE)
                    .lightLevel(state -> 0)
                    .noCollission()
                    .noOcclusion()
                    .strength(-1.0F, 3_600_000.0F)
                    .noLootTable()
    );

    /**
     * Same hardness, resistance and light as the emerald enchanting table, with stone sound
     * instead of amethyst.
     */
    public static final DeferredBlock<PrayerAltarBlock> PRAYER_ALTAR = BLOCKS.registerBlock(
            "prayer_altar",
            PrayerAltarBlock::new,
            BlockBehaviour.Properties.ofFullCopy(Blocks.ENCHANTING_TABLE)
                    .sound(SoundType.STONE)
                    .strength(5.0F, 1200.0F)
                    .lightLevel(state -> 7)
                    .noOcclusion()
    );

    /**
     * Breaks in survival at hardness 2.5 and has no noLootTable, unlike most blocks here.
     */
    public static final DeferredBlock<DailyQuestBoardBlock> DAILY_QUEST_BOARD = BLOCKS.registerBlock(
            "daily_quest_board",
            DailyQuestBoardBlock::new,
            BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_PLANKS)
                    .strength(2.5F)
                    .sound(SoundType.WOOD)
                    .noOcclusion()
    );

    /**
     * Uses the same properties as DAILY_QUEST_BOARD.
     */
    public static final DeferredBlock<RaidPartyBoardBlock> RAID_PARTY_BOARD = BLOCKS.registerBlock(
            "raid_party_board",
            RaidPartyBoardBlock::new,
            BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_PLANKS)
                    .strength(2.5F)
                    .sound(SoundType.WOOD)
                    .noOcclusion()
    );

    /**
     * Each call builds its block id from the rune name, for example "air" gives
     * mysterious_ruins_air. These fields initialize, and queue their blocks, in the order listed.
     */
    public static final DeferredBlock<RuneAltarBlock> MYSTERIOUS_RUINS_AIR = registerRuneAltar("air");
    public static final DeferredBlock<RuneAltarBlock> MYSTERIOUS_RUINS_ASTRAL = registerRuneAltar("astral");
    public static final DeferredBlock<RuneAltarBlock> MYSTERIOUS_RUINS_WATER = registerRuneAltar("water");
    public static final DeferredBlock<RuneAltarBlock> MYSTERIOUS_RUINS_EARTH = registerRuneAltar("earth");
    public static final DeferredBlock<RuneAltarBlock> MYSTERIOUS_RUINS_FIRE = registerRuneAltar("fire");
    public static final DeferredBlock<RuneAltarBlock> MYSTERIOUS_RUINS_MIND = registerRuneAltar("mind");
    public static final DeferredBlock<RuneAltarBlock> MYSTERIOUS_RUINS_BODY = registerRuneAltar("body");
    public static final DeferredBlock<RuneAltarBlock> MYSTERIOUS_RUINS_COSMIC = registerRuneAltar("cosmic");
    public static final DeferredBlock<RuneAltarBlock> MYSTERIOUS_RUINS_CHAOS = registerRuneAltar("chaos");
    public static final DeferredBlock<RuneAltarBlock> MYSTERIOUS_RUINS_NATURE = registerRuneAltar("nature");
    public static final DeferredBlock<RuneAltarBlock> MYSTERIOUS_RUINS_LAW = registerRuneAltar("law");
    public static final DeferredBlock<RuneAltarBlock> MYSTERIOUS_RUINS_DEATH = registerRuneAltar("death");
    public static final DeferredBlock<RuneAltarBlock> MYSTERIOUS_RUINS_BLOOD = registerRuneAltar("blood");
    public static final DeferredBlock<RuneAltarBlock> MYSTERIOUS_RUINS_SOUL = registerRuneAltar("soul");
    public static final DeferredBlock<RuneAltarBlock> MYSTERIOUS_RUINS_WRATH = registerRuneAltar("wrath");

    /**
     * Each of these items takes its path from its block handle, so the item ids match the block
     * ids.
     */
    public static final DeferredItem<BlockItem> EMERALD_ENCHANTING_TABLE_ITEM =
            ITEMS.registerSimpleBlockItem(EMERALD_ENCHANTING_TABLE);

    public static final DeferredItem<BlockItem> COSMIC_ORB_ITEM = ITEMS.registerSimpleBlockItem(COSMIC_ORB);
    public static final DeferredItem<BlockItem> PRAYER_ALTAR_ITEM = ITEMS.registerSimpleBlockItem(PRAYER_ALTAR);
    public static final DeferredItem<BlockItem> RAID_PARTY_BOARD_ITEM = ITEMS.registerSimpleBlockItem(RAID_PARTY_BOARD);
    public static final DeferredItem<BlockItem> DAILY_QUEST_BOARD_ITEM = ITEMS.registerSimpleBlockItem(DAILY_QUEST_BOARD);

    static {
        // These strings must match the ones passed to registerRuneAltar. The item path is rebuilt
        // from the string rather than read from the block, so a mismatch would give an item id
        // different from its block's. This call order is also the order the items appear in the
        // creative tab.
        registerRuneAltarItem("air", MYSTERIOUS_RUINS_AIR);
        registerRuneAltarItem("astral", MYSTERIOUS_RUINS_ASTRAL);
        registerRuneAltarItem("water", MYSTERIOUS_RUINS_WATER);
        registerRuneAltarItem("earth", MYSTERIOUS_RUINS_EARTH);
        registerRuneAltarItem("fire", MYSTERIOUS_RUINS_FIRE);
        registerRuneAltarItem("mind", MYSTERIOUS_RUINS_MIND);
        registerRuneAltarItem("body", MYSTERIOUS_RUINS_BODY);
        registerRuneAltarItem("cosmic", MYSTERIOUS_RUINS_COSMIC);
        registerRuneAltarItem("chaos", MYSTERIOUS_RUINS_CHAOS);
        registerRuneAltarItem("nature", MYSTERIOUS_RUINS_NATURE);
        registerRuneAltarItem("law", MYSTERIOUS_RUINS_LAW);
        registerRuneAltarItem("death", MYSTERIOUS_RUINS_DEATH);
        registerRuneAltarItem("blood", MYSTERIOUS_RUINS_BLOOD);
        registerRuneAltarItem("soul", MYSTERIOUS_RUINS_SOUL);
        registerRuneAltarItem("wrath", MYSTERIOUS_RUINS_WRATH);
    }

    /**
     * Blocks instantiation; every member is static.
     */
    private ModBlocks() {
    }

    /**
     * Attaches both registers to the mod bus, so their entries are created when the registry
     * events fire. Until then, get on any handle has nothing to return.
     */
    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
    }

    /**
     * Runs for each creative tab being built; the key checks act only on the building blocks and
     * redstone tabs. The get calls require the items to be registered already. The bedrock door is
     * added to both tabs.
     */
    public static void addCreativeEntries(BuildCreativeModeTabContentsEvent event) {
        if (event.getTabKey() == CreativeModeTabs.BUILDING_BLOCKS) {
            event.accept(BEDROCK_DOOR_ITEM.get());
            event.accept(SALVAGING_BENCH_ITEM.get());
            event.accept(EMERALD_ENCHANTING_TABLE_ITEM.get());
            event.accept(COSMIC_ORB_ITEM.get());
            event.accept(PRAYER_ALTAR_ITEM.get());
            event.accept(RAID_PARTY_BOARD_ITEM.get());
            event.accept(DAILY_QUEST_BOARD_ITEM.get());
            // Adds the rune altar items in the order the static block appended them, from air
            // through wrath.
            for (DeferredItem<BlockItem> item : RUNE_ALTAR_ITEMS) {
                event.accept(item.get());
            }
        }

        if (event.getTabKey() == CreativeModeTabs.REDSTONE_BLOCKS) {
            event.accept(BEDROCK_DOOR_ITEM.get());
        }
    }

    /**
     * For rune "fire", the block id is mysterious_ruins_fire and the block is constructed with
     * "fire_rune". Every altar gets the same amethyst sound, hardness 5, resistance 1200 and
     * constant light 15.
     */
    private static DeferredBlock<RuneAltarBlock> registerRuneAltar(String rune) {
        String id = "mysterious_ruins_" + rune;
        return BLOCKS.registerBlock(
                id,
                props -> new RuneAltarBlock(rune + "_rune", props),
                BlockBehaviour.Properties.ofFullCopy(Blocks.ENCHANTING_TABLE)
                        .sound(SoundType.AMETHYST)
                        .strength(5.0F, 1200.0F)
                        .lightLevel(state -> 15)
                        .noOcclusion()
        );
    }

    /**
     * Repeats the "mysterious_ruins_" prefix so the item path matches the block id; for example,
     * "law" gives mysterious_ruins_law. The handle is kept in RUNE_ALTAR_ITEMS for the creative
     * tab.
     */
    private static void registerRuneAltarItem(String rune, DeferredBlock<RuneAltarBlock> block) {
        RUNE_ALTAR_ITEMS.add(ITEMS.registerSimpleBlockItem("mysterious_ruins_" + rune, block));
    }
}
