// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks: the vanilla blocks AnotherScape names, as plain Block instances with their state properties and the vanilla tags the mod and the stand-in's tools check; the furnaces, brewing stand, anvil and crafting table open their menus on use.
package net.minecraft.world.level.block;

import java.util.List;
import java.util.function.BiFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.*;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;

public class Blocks {
    private static Property<?>[] pending = new Property<?>[0];
    /**
     * Every block starts from stone's hardness 1.5 and resistance 6; Minecraft gives each block
     * its own values, so break times and blast resistance differ from vanilla except where
     * overridden, as for bedrock.
     */
    private static BlockBehaviour.Properties p() { return BlockBehaviour.Properties.of().strength(1.5F, 6.0F); }
    private static Block reg(String name, Block b) { return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), b); }
    private static Block props(BlockBehaviour.Properties p, Property<?>... props) { pending = props; return new PropBlock(p); }
    private static Block be(BiFunction<BlockPos, BlockState, BlockEntity> factory, BlockBehaviour.Properties p, Property<?>... props) { pending = props; return new EntityPropBlock(p, factory); }
    private static class PropBlock extends Block {
        PropBlock(BlockBehaviour.Properties p) { super(p); }
        @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(pending); pending = new Property<?>[0]; }
        @Override protected BlockState rotate(BlockState s, Rotation r) { return turn(s, r, Mirror.NONE); }
        @Override protected BlockState mirror(BlockState s, Mirror m) { return turn(s, Rotation.NONE, m); }
    }
    private static final class EntityPropBlock extends PropBlock implements EntityBlock {
        private final BiFunction<BlockPos, BlockState, BlockEntity> factory;
        EntityPropBlock(BlockBehaviour.Properties p, BiFunction<BlockPos, BlockState, BlockEntity> factory) { super(p); this.factory = factory; }
        @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return factory.apply(pos, state); }
    }
    private static final BlockEntityTicker<AbstractFurnaceBlockEntity> FURNACE_TICKER = AbstractFurnaceBlockEntity::serverTick;
    // A block whose use opens a menu: its block entity's, which ticks on the server, or, with no block entity, one made for the block's place.
    private static Block menu(BiFunction<BlockPos, BlockState, BlockEntity> factory, BlockEntityTicker<?> ticker, BiFunction<Level, BlockPos, MenuProvider> menu,
            BlockBehaviour.Properties p, Property<?>... props) { pending = props; return new MenuBlock(p, factory, ticker, menu); }
    private static final class MenuBlock extends PropBlock implements EntityBlock {
        private final BiFunction<BlockPos, BlockState, BlockEntity> factory;
        private final BlockEntityTicker<?> ticker;
        private final BiFunction<Level, BlockPos, MenuProvider> menu;
        MenuBlock(BlockBehaviour.Properties p, BiFunction<BlockPos, BlockState, BlockEntity> factory, BlockEntityTicker<?> ticker, BiFunction<Level, BlockPos, MenuProvider> menu) {
            super(p); this.factory = factory; this.ticker = ticker; this.menu = menu;
        }
        @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return factory == null ? null : factory.apply(pos, state); }
        @SuppressWarnings("unchecked")
        @Override public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) { return level.isClientSide() ? null : (BlockEntityTicker<T>) ticker; }
        @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
            // No interaction statistic is awarded here, unlike Minecraft's furnaces, brewing
            // stand, anvil and crafting table, which award one as the menu opens.
            if (!level.isClientSide()) player.openMenu(factory != null ? (MenuProvider) level.getBlockEntity(pos) : menu.apply(level, pos));
            return InteractionResult.sidedSuccess(level.isClientSide());
        }
    }
    /**
     * A plain Block, where Minecraft uses AirBlock.
     */
    public static final Block AIR = reg("air", new Block(p().air().noCollission().replaceable()));
    public static final Block STONE = reg("stone", new Block(p().requiresCorrectToolForDrops()));
    public static final Block ACACIA_LEAVES = reg("acacia_leaves", new LeavesBlock(p().noOcclusion().randomTicks()));
    public static final Block ACACIA_LOG = reg("acacia_log", new RotatedPillarBlock(p()));
    public static final Block ACACIA_PLANKS = reg("acacia_planks", new Block(p()));
    public static final Block ALLIUM = reg("allium", new FlowerBlock(p().noCollission().instabreak()));
    public static final Block AMETHYST_BLOCK = reg("amethyst_block", new Block(p()));
    /**
     * A plain Block with no facing or waterlogged property, unlike Minecraft's
     * AmethystClusterBlock.
     */
    public static final Block AMETHYST_CLUSTER = reg("amethyst_cluster", new Block(p()));
    public static final Block ANDESITE = reg("andesite", new Block(p()));
    /**
     * A menu block with only facing; unlike Minecraft's anvil, it does not fall and has no damaged
     * forms.
     */
    public static final Block ANVIL = reg("anvil", menu(null, null, (level, pos) -> new SimpleMenuProvider((id, inventory, player) -> new AnvilMenu(id, inventory, ContainerLevelAccess.create(level, pos)),
            Component.translatable("container.repair")), p(), BlockStateProperties.HORIZONTAL_FACING));
    public static final Block AZALEA_LEAVES = reg("azalea_leaves", new LeavesBlock(p().noOcclusion().randomTicks()));
    public static final Block AZURE_BLUET = reg("azure_bluet", new FlowerBlock(p().noCollission().instabreak()));
    public static final Block BARREL = reg("barrel", new BarrelBlock(p()));
    public static final Block BASALT = reg("basalt", new RotatedPillarBlock(p()));
    public static final Block BEACON = reg("beacon", new Block(p().noOcclusion()));
    public static final Block BEDROCK = reg("bedrock", new Block(p().strength(-1, 3600000)));
    /**
     * Only facing here; Minecraft's bell also has attachment and powered properties and a block
     * entity.
     */
    public static final Block BELL = reg("bell", props(p(), BlockStateProperties.HORIZONTAL_FACING));
    /**
     * Birch, dark oak and spruce doors take oak's set type here, so they share its sounds;
     * Minecraft gives each wood its own set type.
     */
    public static final Block BIRCH_DOOR = reg("birch_door", new DoorBlock(BlockSetType.OAK, p().noOcclusion()));
    public static final Block BIRCH_LOG = reg("birch_log", new RotatedPillarBlock(p()));
    public static final Block BIRCH_PLANKS = reg("birch_planks", new Block(p()));
    public static final Block BIRCH_SIGN = reg("birch_sign", be(SignBlockEntity::new, p().noCollission(), BlockStateProperties.ROTATION_16, BlockStateProperties.WATERLOGGED));
    public static final Block BLACKSTONE = reg("blackstone", new Block(p()));
    /**
     * Carpets here, the moss carpet too, are plain full Blocks; Minecraft's carpets are a
     * sixteenth of a block high.
     */
    public static final Block BLACK_CARPET = reg("black_carpet", new Block(p()));
    public static final Block BLACK_CONCRETE = reg("black_concrete", new Block(p()));
    public static final Block BLAST_FURNACE = reg("blast_furnace", menu(BlastFurnaceBlockEntity::new, FURNACE_TICKER, null, p(), BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.LIT));
    public static final Block BLUE_BED = reg("blue_bed", new BedBlock(p()));
    public static final Block BLUE_CARPET = reg("blue_carpet", new Block(p()));
    public static final Block BLUE_CONCRETE = reg("blue_concrete", new Block(p()));
    public static final Block BLUE_GLAZED_TERRACOTTA = reg("blue_glazed_terracotta", new Block(p()));
    public static final Block BLUE_ICE = reg("blue_ice", new Block(p()));
    public static final Block BLUE_ORCHID = reg("blue_orchid", new FlowerBlock(p().noCollission().instabreak()));
    public static final Block BLUE_STAINED_GLASS = reg("blue_stained_glass", new Block(p().noOcclusion()));
    public static final Block BLUE_TERRACOTTA = reg("blue_terracotta", new Block(p()));
    public static final Block BLUE_WOOL = reg("blue_wool", new Block(p()));
    public static final Block BONE_BLOCK = reg("bone_block", new RotatedPillarBlock(p()));
    public static final Block BOOKSHELF = reg("bookshelf", new Block(p()));
    public static final Block BRAIN_CORAL_BLOCK = reg("brain_coral_block", new Block(p()));
    /**
     * No properties here, unlike Minecraft's brewing stand with its three has_bottle flags.
     */
    public static final Block BREWING_STAND = reg("brewing_stand", menu(BrewingStandBlockEntity::new, (BlockEntityTicker<BrewingStandBlockEntity>) BrewingStandBlockEntity::serverTick, null, p()));
    public static final Block BRICKS = reg("bricks", new Block(p()));
    public static final Block BRICK_SLAB = reg("brick_slab", new SlabBlock(p()));
    /**
     * Every stair here takes stone's default state as its base, where Minecraft uses the block of
     * the stair's own material, such as bricks for brick stairs.
     */
    public static final Block BRICK_STAIRS = reg("brick_stairs", new StairBlock(Blocks.STONE.defaultBlockState(), p()));
    /**
     * Walls here use the boolean side properties of fences and panes; Minecraft's WallBlock has an
     * up flag and none, low or tall sides.
     */
    public static final Block BRICK_WALL = reg("brick_wall", props(p().noOcclusion(), BlockStateProperties.NORTH, BlockStateProperties.EAST, BlockStateProperties.SOUTH, BlockStateProperties.WEST, BlockStateProperties.WATERLOGGED));
    public static final Block BROWN_MUSHROOM_BLOCK = reg("brown_mushroom_block", new Block(p()));
    public static final Block BUBBLE_CORAL_BLOCK = reg("bubble_coral_block", new Block(p()));
    public static final Block BUDDING_AMETHYST = reg("budding_amethyst", new Block(p()));
    public static final Block CAKE = reg("cake", props(p(), BlockStateProperties.BITES));
    public static final Block CALCITE = reg("calcite", new Block(p()));
    public static final Block CAMPFIRE = reg("campfire", new CampfireBlock(p().noOcclusion()));
    public static final Block CANDLE = reg("candle", new CandleBlock(p().noOcclusion()));
    public static final Block CARROTS = reg("carrots", new CropBlock(p().noCollission().randomTicks().instabreak()));
    public static final Block CARTOGRAPHY_TABLE = reg("cartography_table", new Block(p()));
    public static final Block CAULDRON = reg("cauldron", new Block(p()));
    public static final Block CHAIN = reg("chain", new RotatedPillarBlock(p()));
    public static final Block CHERRY_LEAVES = reg("cherry_leaves", new LeavesBlock(p().noOcclusion().randomTicks()));
    public static final Block CHERRY_LOG = reg("cherry_log", new RotatedPillarBlock(p()));
    public static final Block CHERRY_WOOD = reg("cherry_wood", new RotatedPillarBlock(p()));
    public static final Block CHEST = reg("chest", new ChestBlock(p()));
    /**
     * Only facing here; Minecraft's chiseled bookshelf also has six slot flags and a block entity.
     */
    public static final Block CHISELED_BOOKSHELF = reg("chiseled_bookshelf", props(p(), BlockStateProperties.HORIZONTAL_FACING));
    public static final Block CHISELED_DEEPSLATE = reg("chiseled_deepslate", new Block(p()));
    public static final Block CHISELED_NETHER_BRICKS = reg("chiseled_nether_bricks", new Block(p()));
    public static final Block CHISELED_POLISHED_BLACKSTONE = reg("chiseled_polished_blackstone", new Block(p()));
    public static final Block CHISELED_QUARTZ_BLOCK = reg("chiseled_quartz_block", new Block(p()));
    public static final Block CHISELED_RED_SANDSTONE = reg("chiseled_red_sandstone", new Block(p()));
    public static final Block CHISELED_SANDSTONE = reg("chiseled_sandstone", new Block(p()));
    public static final Block CHISELED_STONE_BRICKS = reg("chiseled_stone_bricks", new Block(p()));
    public static final Block CHISELED_TUFF_BRICKS = reg("chiseled_tuff_bricks", new Block(p()));
    public static final Block CLAY = reg("clay", new Block(p()));
    public static final Block COAL_ORE = reg("coal_ore", new Block(p().requiresCorrectToolForDrops()));
    public static final Block COARSE_DIRT = reg("coarse_dirt", new Block(p()));
    public static final Block COBBLED_DEEPSLATE = reg("cobbled_deepslate", new Block(p()));
    public static final Block COBBLESTONE = reg("cobblestone", new Block(p()));
    public static final Block COBBLESTONE_SLAB = reg("cobblestone_slab", new SlabBlock(p()));
    public static final Block COBWEB = reg("cobweb", new Block(p().noCollission()));
    /**
     * Only facing here, for both command blocks; Minecraft's also have a conditional flag.
     */
    public static final Block COMMAND_BLOCK = reg("command_block", be(CommandBlockEntity::new, p(), BlockStateProperties.FACING));
    public static final Block COMPOSTER = reg("composter", new ComposterBlock(p()));
    public static final Block COPPER_BLOCK = reg("copper_block", new Block(p()));
    public static final Block CORNFLOWER = reg("cornflower", new FlowerBlock(p().noCollission().instabreak()));
    public static final Block CRACKED_DEEPSLATE_BRICKS = reg("cracked_deepslate_bricks", new Block(p()));
    public static final Block CRACKED_STONE_BRICKS = reg("cracked_stone_bricks", new Block(p()));
    public static final Block CRAFTER = reg("crafter", new CrafterBlock(p()));
    public static final Block CRAFTING_TABLE = reg("crafting_table", menu(null, null, (level, pos) -> new SimpleMenuProvider((id, inventory, player) -> new CraftingMenu(id, inventory, ContainerLevelAccess.create(level, pos)),
            Component.translatable("container.crafting")), p()));
    public static final Block CRIMSON_PLANKS = reg("crimson_planks", new Block(p()));
    public static final Block CRIMSON_STEM = reg("crimson_stem", new RotatedPillarBlock(p()));
    public static final Block CRYING_OBSIDIAN = reg("crying_obsidian", new Block(p()));
    public static final Block CUT_COPPER = reg("cut_copper", new Block(p()));
    public static final Block CUT_COPPER_SLAB = reg("cut_copper_slab", new SlabBlock(p()));
    public static final Block CUT_RED_SANDSTONE = reg("cut_red_sandstone", new Block(p()));
    public static final Block CUT_SANDSTONE = reg("cut_sandstone", new Block(p()));
    public static final Block CYAN_CARPET = reg("cyan_carpet", new Block(p()));
    public static final Block CYAN_GLAZED_TERRACOTTA = reg("cyan_glazed_terracotta", new Block(p()));
    public static final Block CYAN_STAINED_GLASS = reg("cyan_stained_glass", new Block(p().noOcclusion()));
    public static final Block CYAN_TERRACOTTA = reg("cyan_terracotta", new Block(p()));
    public static final Block CYAN_WOOL = reg("cyan_wool", new Block(p()));
    public static final Block DANDELION = reg("dandelion", new FlowerBlock(p().noCollission().instabreak()));
    public static final Block DARK_OAK_DOOR = reg("dark_oak_door", new DoorBlock(BlockSetType.OAK, p().noOcclusion()));
    /**
     * Placement gives the default state with no side connected, where Minecraft's fences, panes
     * and bars connect to their neighbours as they are placed.
     */
    public static final Block DARK_OAK_FENCE = reg("dark_oak_fence", props(p().noOcclusion(), BlockStateProperties.NORTH, BlockStateProperties.EAST, BlockStateProperties.SOUTH, BlockStateProperties.WEST, BlockStateProperties.WATERLOGGED));
    public static final Block DARK_OAK_FENCE_GATE = reg("dark_oak_fence_gate", new FenceGateBlock(p()));
    public static final Block DARK_OAK_LOG = reg("dark_oak_log", new RotatedPillarBlock(p()));
    public static final Block DARK_OAK_PLANKS = reg("dark_oak_planks", new Block(p()));
    public static final Block DARK_OAK_SLAB = reg("dark_oak_slab", new SlabBlock(p()));
    public static final Block DARK_OAK_STAIRS = reg("dark_oak_stairs", new StairBlock(Blocks.STONE.defaultBlockState(), p()));
    public static final Block DARK_PRISMARINE = reg("dark_prismarine", new Block(p()));
    public static final Block DEAD_BUSH = reg("dead_bush", new Block(p().noCollission().replaceable().instabreak()));
    public static final Block DECORATED_POT = reg("decorated_pot", props(p(), BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.WATERLOGGED));
    public static final Block DEEPSLATE = reg("deepslate", new Block(p()));
    public static final Block DEEPSLATE_BRICKS = reg("deepslate_bricks", new Block(p()));
    public static final Block DEEPSLATE_BRICK_SLAB = reg("deepslate_brick_slab", new SlabBlock(p()));
    public static final Block DEEPSLATE_BRICK_STAIRS = reg("deepslate_brick_stairs", new StairBlock(Blocks.STONE.defaultBlockState(), p()));
    public static final Block DEEPSLATE_COAL_ORE = reg("deepslate_coal_ore", new Block(p().requiresCorrectToolForDrops()));
    public static final Block DEEPSLATE_IRON_ORE = reg("deepslate_iron_ore", new Block(p().requiresCorrectToolForDrops()));
    public static final Block DEEPSLATE_TILES = reg("deepslate_tiles", new Block(p()));
    public static final Block DEEPSLATE_TILE_SLAB = reg("deepslate_tile_slab", new SlabBlock(p()));
    public static final Block DEEPSLATE_TILE_STAIRS = reg("deepslate_tile_stairs", new StairBlock(Blocks.STONE.defaultBlockState(), p()));
    public static final Block DIAMOND_BLOCK = reg("diamond_block", new Block(p()));
    public static final Block DIAMOND_ORE = reg("diamond_ore", new Block(p().requiresCorrectToolForDrops()));
    public static final Block DIORITE = reg("diorite", new Block(p()));
    public static final Block DIRT = reg("dirt", new Block(p()));
    public static final Block DIRT_PATH = reg("dirt_path", new Block(p()));
    public static final Block DRAGON_EGG = reg("dragon_egg", new Block(p()));
    public static final Block EMERALD_BLOCK = reg("emerald_block", new Block(p()));
    public static final Block ENCHANTING_TABLE = reg("enchanting_table", new Block(p()));
    /**
     * No block entity here, unlike Minecraft's EnderChestBlock.
     */
    public static final Block ENDER_CHEST = reg("ender_chest", props(p(), BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.WATERLOGGED));
    public static final Block END_PORTAL = reg("end_portal", new Block(p().noCollission()));
    public static final Block END_PORTAL_FRAME = reg("end_portal_frame", new EndPortalFrameBlock(p()));
    public static final Block END_ROD = reg("end_rod", props(p(), BlockStateProperties.FACING));
    public static final Block END_STONE = reg("end_stone", new Block(p()));
    public static final Block END_STONE_BRICKS = reg("end_stone_bricks", new Block(p()));
    public static final Block END_STONE_BRICK_STAIRS = reg("end_stone_brick_stairs", new StairBlock(Blocks.STONE.defaultBlockState(), p()));
    public static final Block FARMLAND = reg("farmland", new FarmBlock(p()));
    public static final Block FERN = reg("fern", new Block(p().noCollission().replaceable().instabreak()));
    /**
     * A BaseFireBlock with no properties; Minecraft's fire is a FireBlock with age and side flags,
     * and soul fire a SoulFireBlock.
     */
    public static final Block FIRE = reg("fire", new BaseFireBlock(p().noCollission().replaceable().instabreak()));
    public static final Block FIRE_CORAL = reg("fire_coral", new Block(p().noCollission()));
    public static final Block FIRE_CORAL_BLOCK = reg("fire_coral_block", new Block(p()));
    public static final Block FLETCHING_TABLE = reg("fletching_table", new Block(p()));
    public static final Block FLOWERING_AZALEA = reg("flowering_azalea", new Block(p().noCollission()));
    public static final Block FLOWERING_AZALEA_LEAVES = reg("flowering_azalea_leaves", new LeavesBlock(p().noOcclusion().randomTicks()));
    public static final Block FLOWER_POT = reg("flower_pot", new Block(p()));
    public static final Block FROSTED_ICE = reg("frosted_ice", new Block(p()));
    public static final Block FURNACE = reg("furnace", menu(FurnaceBlockEntity::new, FURNACE_TICKER, null, p(), BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.LIT));
    public static final Block GILDED_BLACKSTONE = reg("gilded_blackstone", new Block(p()));
    public static final Block GLASS = reg("glass", new Block(p().noOcclusion()));
    public static final Block GLASS_PANE = reg("glass_pane", props(p().noOcclusion(), BlockStateProperties.NORTH, BlockStateProperties.EAST, BlockStateProperties.SOUTH, BlockStateProperties.WEST, BlockStateProperties.WATERLOGGED));
    public static final Block GLOWSTONE = reg("glowstone", new Block(p()));
    public static final Block GOLD_BLOCK = reg("gold_block", new Block(p()));
    /**
     * A plain Block with no snowy property and no random ticks, so it never spreads; the same
     * holds for mycelium and podzol here.
     */
    public static final Block GRASS_BLOCK = reg("grass_block", new Block(p()));
    public static final Block GRAVEL = reg("gravel", new Block(p()));
    public static final Block GREEN_CARPET = reg("green_carpet", new Block(p()));
    public static final Block GREEN_GLAZED_TERRACOTTA = reg("green_glazed_terracotta", new Block(p()));
    public static final Block GREEN_STAINED_GLASS = reg("green_stained_glass", new Block(p().noOcclusion()));
    public static final Block GREEN_TERRACOTTA = reg("green_terracotta", new Block(p()));
    public static final Block GREEN_WOOL = reg("green_wool", new Block(p()));
    public static final Block GRINDSTONE = reg("grindstone", props(p(), BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.ATTACH_FACE));
    public static final Block HAY_BLOCK = reg("hay_block", new RotatedPillarBlock(p()));
    public static final Block HORN_CORAL_BLOCK = reg("horn_coral_block", new Block(p()));
    public static final Block ICE = reg("ice", new Block(p().noOcclusion()));
    public static final Block IRON_BARS = reg("iron_bars", props(p().noOcclusion(), BlockStateProperties.NORTH, BlockStateProperties.EAST, BlockStateProperties.SOUTH, BlockStateProperties.WEST, BlockStateProperties.WATERLOGGED));
    public static final Block IRON_BLOCK = reg("iron_block", new Block(p()));
    public static final Block IRON_DOOR = reg("iron_door", new DoorBlock(BlockSetType.IRON, p().noOcclusion()));
    public static final Block IRON_ORE = reg("iron_ore", new Block(p().requiresCorrectToolForDrops()));
    public static final Block JUKEBOX = reg("jukebox", new Block(p()));
    public static final Block JUNGLE_LEAVES = reg("jungle_leaves", new LeavesBlock(p().noOcclusion().randomTicks()));
    public static final Block JUNGLE_LOG = reg("jungle_log", new RotatedPillarBlock(p()));
    public static final Block KELP = reg("kelp", new KelpBlock(p().noCollission()));
    public static final Block KELP_PLANT = reg("kelp_plant", new Block(p().noCollission()));
    public static final Block LADDER = reg("ladder", new LadderBlock(p().noOcclusion()));
    public static final Block LANTERN = reg("lantern", new LanternBlock(p().noOcclusion()));
    public static final Block LAPIS_BLOCK = reg("lapis_block", new Block(p()));
    public static final Block LARGE_FERN = reg("large_fern", new DoublePlantBlock(p().noCollission().replaceable().instabreak()));
    public static final Block LAVA = reg("lava", new LiquidBlock(Fluids.LAVA, p().noCollission().replaceable().liquid()));
    /**
     * No has_book flag and no block entity here, unlike Minecraft's lectern.
     */
    public static final Block LECTERN = reg("lectern", props(p(), BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.POWERED));
    public static final Block LIGHT = reg("light", new LightBlock(p().noCollission().replaceable()));
    public static final Block LIGHTNING_ROD = reg("lightning_rod", props(p(), BlockStateProperties.FACING, BlockStateProperties.POWERED, BlockStateProperties.WATERLOGGED));
    public static final Block LIGHT_BLUE_CONCRETE = reg("light_blue_concrete", new Block(p()));
    public static final Block LIGHT_BLUE_STAINED_GLASS = reg("light_blue_stained_glass", new Block(p().noOcclusion()));
    public static final Block LIGHT_BLUE_TERRACOTTA = reg("light_blue_terracotta", new Block(p()));
    public static final Block LIGHT_GRAY_GLAZED_TERRACOTTA = reg("light_gray_glazed_terracotta", new Block(p()));
    public static final Block LILY_PAD = reg("lily_pad", new Block(p().noCollission()));
    public static final Block LIME_CARPET = reg("lime_carpet", new Block(p()));
    public static final Block LIME_CONCRETE = reg("lime_concrete", new Block(p()));
    public static final Block LIME_STAINED_GLASS = reg("lime_stained_glass", new Block(p().noOcclusion()));
    public static final Block LIME_TERRACOTTA = reg("lime_terracotta", new Block(p()));
    public static final Block LIME_WOOL = reg("lime_wool", new Block(p()));
    public static final Block LODESTONE = reg("lodestone", new Block(p()));
    public static final Block LOOM = reg("loom", props(p(), BlockStateProperties.HORIZONTAL_FACING));
    public static final Block MAGENTA_CARPET = reg("magenta_carpet", new Block(p()));
    public static final Block MAGENTA_CONCRETE = reg("magenta_concrete", new Block(p()));
    public static final Block MAGENTA_STAINED_GLASS = reg("magenta_stained_glass", new Block(p().noOcclusion()));
    public static final Block MAGENTA_WOOL = reg("magenta_wool", new Block(p()));
    public static final Block MAGMA_BLOCK = reg("magma_block", new Block(p()));
    public static final Block MANGROVE_LEAVES = reg("mangrove_leaves", new LeavesBlock(p().noOcclusion().randomTicks()));
    public static final Block MANGROVE_PLANKS = reg("mangrove_planks", new Block(p()));
    public static final Block MANGROVE_ROOTS = reg("mangrove_roots", new Block(p()));
    public static final Block MANGROVE_SLAB = reg("mangrove_slab", new SlabBlock(p()));
    public static final Block MELON = reg("melon", new Block(p()));
    public static final Block MOSSY_COBBLESTONE = reg("mossy_cobblestone", new Block(p()));
    public static final Block MOSSY_COBBLESTONE_SLAB = reg("mossy_cobblestone_slab", new SlabBlock(p()));
    public static final Block MOSSY_COBBLESTONE_STAIRS = reg("mossy_cobblestone_stairs", new StairBlock(Blocks.STONE.defaultBlockState(), p()));
    public static final Block MOSSY_STONE_BRICKS = reg("mossy_stone_bricks", new Block(p()));
    public static final Block MOSSY_STONE_BRICK_STAIRS = reg("mossy_stone_brick_stairs", new StairBlock(Blocks.STONE.defaultBlockState(), p()));
    public static final Block MOSS_BLOCK = reg("moss_block", new Block(p()));
    public static final Block MOSS_CARPET = reg("moss_carpet", new Block(p()));
    public static final Block MUD = reg("mud", new Block(p()));
    public static final Block MUDDY_MANGROVE_ROOTS = reg("muddy_mangrove_roots", new Block(p()));
    public static final Block MUD_BRICKS = reg("mud_bricks", new Block(p()));
    public static final Block MUD_BRICK_SLAB = reg("mud_brick_slab", new SlabBlock(p()));
    public static final Block MUD_BRICK_STAIRS = reg("mud_brick_stairs", new StairBlock(Blocks.STONE.defaultBlockState(), p()));
    public static final Block MYCELIUM = reg("mycelium", new Block(p()));
    public static final Block NETHERITE_BLOCK = reg("netherite_block", new Block(p()));
    public static final Block NETHERRACK = reg("netherrack", new Block(p()));
    public static final Block NETHER_BRICKS = reg("nether_bricks", new Block(p()));
    public static final Block NETHER_BRICK_STAIRS = reg("nether_brick_stairs", new StairBlock(Blocks.STONE.defaultBlockState(), p()));
    public static final Block NETHER_PORTAL = reg("nether_portal", new NetherPortalBlock(p().noCollission()));
    public static final Block NETHER_WART = reg("nether_wart", props(p(), BlockStateProperties.AGE_3));
    public static final Block NETHER_WART_BLOCK = reg("nether_wart_block", new Block(p()));
    /**
     * No instrument, note or powered property here, unlike Minecraft's note block.
     */
    public static final Block NOTE_BLOCK = reg("note_block", new Block(p()));
    public static final Block OAK_DOOR = reg("oak_door", new DoorBlock(BlockSetType.OAK, p().noOcclusion()));
    public static final Block OAK_FENCE = reg("oak_fence", props(p().noOcclusion(), BlockStateProperties.NORTH, BlockStateProperties.EAST, BlockStateProperties.SOUTH, BlockStateProperties.WEST, BlockStateProperties.WATERLOGGED));
    public static final Block OAK_FENCE_GATE = reg("oak_fence_gate", new FenceGateBlock(p()));
    public static final Block OAK_LEAVES = reg("oak_leaves", new LeavesBlock(p().noOcclusion().randomTicks()));
    public static final Block OAK_LOG = reg("oak_log", new RotatedPillarBlock(p()));
    public static final Block OAK_PLANKS = reg("oak_planks", new Block(p()));
    /**
     * Pressure plates here are plain Blocks with no powered property or power output.
     */
    public static final Block OAK_PRESSURE_PLATE = reg("oak_pressure_plate", new Block(p().noCollission()));
    public static final Block OAK_SIGN = reg("oak_sign", be(SignBlockEntity::new, p().noCollission(), BlockStateProperties.ROTATION_16, BlockStateProperties.WATERLOGGED));
    public static final Block OAK_SLAB = reg("oak_slab", new SlabBlock(p()));
    public static final Block OAK_STAIRS = reg("oak_stairs", new StairBlock(Blocks.STONE.defaultBlockState(), p()));
    public static final Block OAK_WALL_SIGN = reg("oak_wall_sign", be(SignBlockEntity::new, p().noCollission(), BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.WATERLOGGED));
    public static final Block OBSIDIAN = reg("obsidian", new Block(p()));
    public static final Block OCHRE_FROGLIGHT = reg("ochre_froglight", new RotatedPillarBlock(p()));
    public static final Block ORANGE_CONCRETE = reg("orange_concrete", new Block(p()));
    public static final Block ORANGE_GLAZED_TERRACOTTA = reg("orange_glazed_terracotta", new Block(p()));
    public static final Block ORANGE_STAINED_GLASS = reg("orange_stained_glass", new Block(p().noOcclusion()));
    public static final Block ORANGE_TERRACOTTA = reg("orange_terracotta", new Block(p()));
    public static final Block ORANGE_TULIP = reg("orange_tulip", new FlowerBlock(p().noCollission().instabreak()));
    public static final Block ORANGE_WOOL = reg("orange_wool", new Block(p()));
    public static final Block OXEYE_DAISY = reg("oxeye_daisy", new FlowerBlock(p().noCollission().instabreak()));
    public static final Block OXIDIZED_CUT_COPPER = reg("oxidized_cut_copper", new Block(p()));
    public static final Block OXIDIZED_CUT_COPPER_SLAB = reg("oxidized_cut_copper_slab", new SlabBlock(p()));
    public static final Block PACKED_ICE = reg("packed_ice", new Block(p()));
    public static final Block PACKED_MUD = reg("packed_mud", new Block(p()));
    public static final Block PEONY = reg("peony", new DoublePlantBlock(p().noCollission().replaceable().instabreak()));
    public static final Block PINK_TULIP = reg("pink_tulip", new FlowerBlock(p().noCollission().instabreak()));
    public static final Block PODZOL = reg("podzol", new Block(p()));
    public static final Block POINTED_DRIPSTONE = reg("pointed_dripstone", new PointedDripstoneBlock(p().noOcclusion()));
    public static final Block POLISHED_ANDESITE = reg("polished_andesite", new Block(p()));
    public static final Block POLISHED_BASALT = reg("polished_basalt", new RotatedPillarBlock(p()));
    public static final Block POLISHED_BLACKSTONE = reg("polished_blackstone", new Block(p()));
    public static final Block POLISHED_BLACKSTONE_BRICKS = reg("polished_blackstone_bricks", new Block(p()));
    public static final Block POLISHED_BLACKSTONE_BRICK_SLAB = reg("polished_blackstone_brick_slab", new SlabBlock(p()));
    public static final Block POLISHED_BLACKSTONE_BRICK_STAIRS = reg("polished_blackstone_brick_stairs", new StairBlock(Blocks.STONE.defaultBlockState(), p()));
    public static final Block POLISHED_BLACKSTONE_BRICK_WALL = reg("polished_blackstone_brick_wall", props(p().noOcclusion(), BlockStateProperties.NORTH, BlockStateProperties.EAST, BlockStateProperties.SOUTH, BlockStateProperties.WEST, BlockStateProperties.WATERLOGGED));
    public static final Block POLISHED_BLACKSTONE_BUTTON = reg("polished_blackstone_button", new ButtonBlock(BlockSetType.STONE, 20, p().noCollission()));
    public static final Block POLISHED_BLACKSTONE_PRESSURE_PLATE = reg("polished_blackstone_pressure_plate", new Block(p().noCollission()));
    public static final Block POLISHED_DEEPSLATE = reg("polished_deepslate", new Block(p()));
    public static final Block POLISHED_DEEPSLATE_STAIRS = reg("polished_deepslate_stairs", new StairBlock(Blocks.STONE.defaultBlockState(), p()));
    public static final Block POLISHED_DIORITE = reg("polished_diorite", new Block(p()));
    public static final Block POLISHED_GRANITE = reg("polished_granite", new Block(p()));
    public static final Block POLISHED_TUFF = reg("polished_tuff", new Block(p()));
    public static final Block POPPY = reg("poppy", new FlowerBlock(p().noCollission().instabreak()));
    public static final Block POTATOES = reg("potatoes", new CropBlock(p().noCollission().randomTicks().instabreak()));
    public static final Block POTTED_AZALEA = reg("potted_azalea", new Block(p().noCollission()));
    public static final Block POTTED_DANDELION = reg("potted_dandelion", new Block(p().noCollission()));
    public static final Block POTTED_FERN = reg("potted_fern", new Block(p().noCollission()));
    public static final Block POTTED_FLOWERING_AZALEA = reg("potted_flowering_azalea", new Block(p().noCollission()));
    public static final Block POTTED_POPPY = reg("potted_poppy", new Block(p().noCollission()));
    public static final Block PRISMARINE = reg("prismarine", new Block(p()));
    public static final Block PRISMARINE_BRICKS = reg("prismarine_bricks", new Block(p()));
    public static final Block PRISMARINE_BRICK_SLAB = reg("prismarine_brick_slab", new SlabBlock(p()));
    public static final Block PRISMARINE_BRICK_STAIRS = reg("prismarine_brick_stairs", new StairBlock(Blocks.STONE.defaultBlockState(), p()));
    public static final Block PURPLE_CARPET = reg("purple_carpet", new Block(p()));
    public static final Block PURPLE_STAINED_GLASS = reg("purple_stained_glass", new Block(p().noOcclusion()));
    public static final Block PURPUR_BLOCK = reg("purpur_block", new Block(p()));
    public static final Block PURPUR_PILLAR = reg("purpur_pillar", new RotatedPillarBlock(p()));
    public static final Block PURPUR_SLAB = reg("purpur_slab", new SlabBlock(p()));
    public static final Block QUARTZ_BLOCK = reg("quartz_block", new Block(p()));
    public static final Block QUARTZ_BRICKS = reg("quartz_bricks", new Block(p()));
    public static final Block QUARTZ_PILLAR = reg("quartz_pillar", new RotatedPillarBlock(p()));
    public static final Block QUARTZ_SLAB = reg("quartz_slab", new SlabBlock(p()));
    public static final Block QUARTZ_STAIRS = reg("quartz_stairs", new StairBlock(Blocks.STONE.defaultBlockState(), p()));
    public static final Block REDSTONE_BLOCK = reg("redstone_block", new Block(p()));
    public static final Block REDSTONE_LAMP = reg("redstone_lamp", props(p(), BlockStateProperties.LIT));
    public static final Block RED_BED = reg("red_bed", new BedBlock(p()));
    public static final Block RED_CANDLE = reg("red_candle", new CandleBlock(p().noOcclusion()));
    public static final Block RED_CARPET = reg("red_carpet", new Block(p()));
    public static final Block RED_CONCRETE = reg("red_concrete", new Block(p()));
    public static final Block RED_GLAZED_TERRACOTTA = reg("red_glazed_terracotta", new Block(p()));
    public static final Block RED_MUSHROOM = reg("red_mushroom", new Block(p().noCollission()));
    public static final Block RED_NETHER_BRICKS = reg("red_nether_bricks", new Block(p()));
    public static final Block RED_SAND = reg("red_sand", new Block(p()));
    public static final Block RED_SANDSTONE = reg("red_sandstone", new Block(p()));
    public static final Block RED_SANDSTONE_SLAB = reg("red_sandstone_slab", new SlabBlock(p()));
    public static final Block RED_SANDSTONE_STAIRS = reg("red_sandstone_stairs", new StairBlock(Blocks.STONE.defaultBlockState(), p()));
    public static final Block RED_STAINED_GLASS = reg("red_stained_glass", new Block(p().noOcclusion()));
    public static final Block RED_TERRACOTTA = reg("red_terracotta", new Block(p()));
    public static final Block RED_TULIP = reg("red_tulip", new FlowerBlock(p().noCollission().instabreak()));
    public static final Block RED_WOOL = reg("red_wool", new Block(p()));
    public static final Block REINFORCED_DEEPSLATE = reg("reinforced_deepslate", new Block(p()));
    public static final Block REPEATING_COMMAND_BLOCK = reg("repeating_command_block", be(CommandBlockEntity::new, p(), BlockStateProperties.FACING));
    public static final Block RESPAWN_ANCHOR = reg("respawn_anchor", props(p(), BlockStateProperties.RESPAWN_ANCHOR_CHARGES));
    public static final Block ROOTED_DIRT = reg("rooted_dirt", new Block(p()));
    public static final Block ROSE_BUSH = reg("rose_bush", new DoublePlantBlock(p().noCollission().replaceable().instabreak()));
    public static final Block SAND = reg("sand", new Block(p()));
    public static final Block SANDSTONE = reg("sandstone", new Block(p()));
    public static final Block SANDSTONE_SLAB = reg("sandstone_slab", new SlabBlock(p()));
    public static final Block SANDSTONE_STAIRS = reg("sandstone_stairs", new StairBlock(Blocks.STONE.defaultBlockState(), p()));
    /**
     * Only waterlogged here; Minecraft's scaffolding also has distance and bottom.
     */
    public static final Block SCAFFOLDING = reg("scaffolding", props(p(), BlockStateProperties.WATERLOGGED));
    public static final Block SCULK = reg("sculk", new Block(p()));
    public static final Block SCULK_CATALYST = reg("sculk_catalyst", new Block(p()));
    public static final Block SEAGRASS = reg("seagrass", new Block(p().noCollission().replaceable().instabreak()));
    public static final Block SEA_LANTERN = reg("sea_lantern", new Block(p()));
    public static final Block SEA_PICKLE = reg("sea_pickle", new Block(p().noCollission()));
    public static final Block SHORT_GRASS = reg("short_grass", new Block(p().noCollission().replaceable().instabreak()));
    public static final Block SHROOMLIGHT = reg("shroomlight", new Block(p()));
    public static final Block SLIME_BLOCK = reg("slime_block", new Block(p()));
    public static final Block SMITHING_TABLE = reg("smithing_table", new Block(p()));
    public static final Block SMOKER = reg("smoker", menu(SmokerBlockEntity::new, FURNACE_TICKER, null, p(), BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.LIT));
    public static final Block SMOOTH_BASALT = reg("smooth_basalt", new Block(p()));
    public static final Block SMOOTH_QUARTZ = reg("smooth_quartz", new Block(p()));
    public static final Block SMOOTH_RED_SANDSTONE = reg("smooth_red_sandstone", new Block(p()));
    public static final Block SMOOTH_SANDSTONE = reg("smooth_sandstone", new Block(p()));
    public static final Block SMOOTH_SANDSTONE_SLAB = reg("smooth_sandstone_slab", new SlabBlock(p()));
    public static final Block SMOOTH_STONE = reg("smooth_stone", new Block(p()));
    public static final Block SMOOTH_STONE_SLAB = reg("smooth_stone_slab", new SlabBlock(p()));
    public static final Block SNOW_BLOCK = reg("snow_block", new Block(p()));
    public static final Block SOUL_CAMPFIRE = reg("soul_campfire", new CampfireBlock(p().noOcclusion()));
    public static final Block SOUL_FIRE = reg("soul_fire", new BaseFireBlock(p().noCollission().replaceable().instabreak()));
    public static final Block SOUL_LANTERN = reg("soul_lantern", new LanternBlock(p().noOcclusion()));
    public static final Block SOUL_SAND = reg("soul_sand", new Block(p()));
    public static final Block SOUL_SOIL = reg("soul_soil", new Block(p()));
    public static final Block SPAWNER = reg("spawner", be(SpawnerBlockEntity::new, p()));
    public static final Block SPRUCE_DOOR = reg("spruce_door", new DoorBlock(BlockSetType.OAK, p().noOcclusion()));
    public static final Block SPRUCE_LOG = reg("spruce_log", new RotatedPillarBlock(p()));
    public static final Block SPRUCE_PLANKS = reg("spruce_planks", new Block(p()));
    public static final Block SPRUCE_SIGN = reg("spruce_sign", be(SignBlockEntity::new, p().noCollission(), BlockStateProperties.ROTATION_16, BlockStateProperties.WATERLOGGED));
    public static final Block SPRUCE_SLAB = reg("spruce_slab", new SlabBlock(p()));
    public static final Block SPRUCE_STAIRS = reg("spruce_stairs", new StairBlock(Blocks.STONE.defaultBlockState(), p()));
    public static final Block STONECUTTER = reg("stonecutter", props(p(), BlockStateProperties.HORIZONTAL_FACING));
    public static final Block STONE_BRICKS = reg("stone_bricks", new Block(p()));
    public static final Block STONE_BRICK_SLAB = reg("stone_brick_slab", new SlabBlock(p()));
    public static final Block STONE_BRICK_STAIRS = reg("stone_brick_stairs", new StairBlock(Blocks.STONE.defaultBlockState(), p()));
    public static final Block STONE_PRESSURE_PLATE = reg("stone_pressure_plate", new Block(p().noCollission()));
    public static final Block STONE_SLAB = reg("stone_slab", new SlabBlock(p()));
    public static final Block STRIPPED_ACACIA_LOG = reg("stripped_acacia_log", new RotatedPillarBlock(p()));
    public static final Block STRIPPED_BIRCH_LOG = reg("stripped_birch_log", new RotatedPillarBlock(p()));
    public static final Block STRIPPED_DARK_OAK_LOG = reg("stripped_dark_oak_log", new RotatedPillarBlock(p()));
    public static final Block STRIPPED_DARK_OAK_WOOD = reg("stripped_dark_oak_wood", new RotatedPillarBlock(p()));
    public static final Block STRIPPED_OAK_LOG = reg("stripped_oak_log", new RotatedPillarBlock(p()));
    public static final Block STRIPPED_SPRUCE_LOG = reg("stripped_spruce_log", new RotatedPillarBlock(p()));
    /**
     * No mode property and no block entity here, unlike Minecraft's structure block.
     */
    public static final Block STRUCTURE_BLOCK = reg("structure_block", props(p()));
    public static final Block SUGAR_CANE = reg("sugar_cane", new Block(p().noCollission()));
    public static final Block TALL_GRASS = reg("tall_grass", new DoublePlantBlock(p().noCollission().replaceable().instabreak()));
    public static final Block TALL_SEAGRASS = reg("tall_seagrass", new DoublePlantBlock(p().noCollission().replaceable().instabreak()));
    public static final Block TARGET = reg("target", props(p(), BlockStateProperties.POWER));
    public static final Block TERRACOTTA = reg("terracotta", new Block(p()));
    public static final Block TINTED_GLASS = reg("tinted_glass", new Block(p().noOcclusion()));
    public static final Block TORCH = reg("torch", new Block(p().noCollission()));
    public static final Block TRAPPED_CHEST = reg("trapped_chest", new ChestBlock(p()));
    public static final Block TUBE_CORAL = reg("tube_coral", new Block(p().noCollission()));
    public static final Block TUBE_CORAL_BLOCK = reg("tube_coral_block", new Block(p()));
    public static final Block TUFF = reg("tuff", new Block(p()));
    public static final Block TUFF_BRICKS = reg("tuff_bricks", new Block(p()));
    public static final Block WALL_TORCH = reg("wall_torch", new WallTorchBlock(p().noCollission()));
    public static final Block WATER = reg("water", new LiquidBlock(Fluids.WATER, p().noCollission().replaceable().liquid()));
    public static final Block WAXED_COPPER_BLOCK = reg("waxed_copper_block", new Block(p()));
    public static final Block WAXED_COPPER_GRATE = reg("waxed_copper_grate", new Block(p()));
    public static final Block WAXED_CUT_COPPER = reg("waxed_cut_copper", new Block(p()));
    public static final Block WAXED_WEATHERED_CUT_COPPER = reg("waxed_weathered_cut_copper", new Block(p()));
    public static final Block WHEAT = reg("wheat", new CropBlock(p().noCollission().randomTicks().instabreak()));
    public static final Block WHITE_BED = reg("white_bed", new BedBlock(p()));
    public static final Block WHITE_GLAZED_TERRACOTTA = reg("white_glazed_terracotta", new Block(p()));
    public static final Block WHITE_STAINED_GLASS = reg("white_stained_glass", new Block(p().noOcclusion()));
    public static final Block WHITE_TERRACOTTA = reg("white_terracotta", new Block(p()));
    public static final Block WHITE_TULIP = reg("white_tulip", new FlowerBlock(p().noCollission().instabreak()));
    public static final Block WHITE_WOOL = reg("white_wool", new Block(p()));
    /**
     * Only the 16-step rotation here; Minecraft's skulls also have a powered flag.
     */
    public static final Block WITHER_SKELETON_SKULL = reg("wither_skeleton_skull", props(p(), BlockStateProperties.ROTATION_16));
    public static final Block YELLOW_CARPET = reg("yellow_carpet", new Block(p()));
    public static final Block YELLOW_CONCRETE = reg("yellow_concrete", new Block(p()));
    public static final Block YELLOW_GLAZED_TERRACOTTA = reg("yellow_glazed_terracotta", new Block(p()));
    public static final Block YELLOW_STAINED_GLASS = reg("yellow_stained_glass", new Block(p().noOcclusion()));
    public static final Block YELLOW_TERRACOTTA = reg("yellow_terracotta", new Block(p()));
    public static final Block YELLOW_WOOL = reg("yellow_wool", new Block(p()));
    private static void tag(TagKey<Block> tag, Block... blocks) { BuiltInRegistries.BLOCK.bindTag(tag, List.of(blocks)); }
    static { // vanilla's data pack members of the block tags the mod checks, among the blocks above
        tag(BlockTags.BASE_STONE_OVERWORLD, STONE, DIORITE, ANDESITE, TUFF, DEEPSLATE);
        tag(BlockTags.BASE_STONE_NETHER, NETHERRACK, BASALT, BLACKSTONE);
        tag(BlockTags.LOGS, ACACIA_LOG, BIRCH_LOG, CHERRY_LOG, CHERRY_WOOD, CRIMSON_STEM, DARK_OAK_LOG, JUNGLE_LOG, OAK_LOG, SPRUCE_LOG,
            STRIPPED_ACACIA_LOG, STRIPPED_BIRCH_LOG, STRIPPED_DARK_OAK_LOG, STRIPPED_DARK_OAK_WOOD, STRIPPED_OAK_LOG,
            STRIPPED_SPRUCE_LOG);
        // Logs and planks only: in vanilla this tag also holds wooden blocks above such as chests,
        // barrels, bookshelves, doors, fences and crafting tables.
        tag(BlockTags.MINEABLE_WITH_AXE, ACACIA_LOG, BIRCH_LOG, CHERRY_LOG, CHERRY_WOOD, CRIMSON_STEM, DARK_OAK_LOG, JUNGLE_LOG, OAK_LOG, SPRUCE_LOG,
            STRIPPED_ACACIA_LOG, STRIPPED_BIRCH_LOG, STRIPPED_DARK_OAK_LOG, STRIPPED_DARK_OAK_WOOD, STRIPPED_OAK_LOG, STRIPPED_SPRUCE_LOG,
            ACACIA_PLANKS, BIRCH_PLANKS, CRIMSON_PLANKS, DARK_OAK_PLANKS, MANGROVE_PLANKS, OAK_PLANKS, SPRUCE_PLANKS);
        tag(BlockTags.LEAVES, ACACIA_LEAVES, AZALEA_LEAVES, CHERRY_LEAVES, FLOWERING_AZALEA_LEAVES, JUNGLE_LEAVES, MANGROVE_LEAVES, OAK_LEAVES);
        tag(BlockTags.SAPLINGS, FLOWERING_AZALEA);
        tag(BlockTags.CROPS, CARROTS, POTATOES, WHEAT);
        tag(BlockTags.FENCES, DARK_OAK_FENCE, OAK_FENCE);
        tag(BlockTags.FENCE_GATES, DARK_OAK_FENCE_GATE, OAK_FENCE_GATE);
        tag(BlockTags.INVALID_SPAWN_INSIDE, END_PORTAL);
        tag(BlockTags.ANIMALS_SPAWNABLE_ON, GRASS_BLOCK);
        tag(BlockTags.MINEABLE_WITH_SHOVEL, CLAY, COARSE_DIRT, DIRT, DIRT_PATH, FARMLAND, GRASS_BLOCK, GRAVEL, MUD, MUDDY_MANGROVE_ROOTS, MYCELIUM,
            PODZOL, RED_SAND, ROOTED_DIRT, SAND, SNOW_BLOCK, SOUL_SAND, SOUL_SOIL);
        tag(BlockTags.MINEABLE_WITH_PICKAXE, STONE, ANDESITE, DIORITE, DEEPSLATE, TUFF, CALCITE, NETHERRACK, BASALT, BLACKSTONE, AMETHYST_BLOCK,
            AMETHYST_CLUSTER, BUDDING_AMETHYST, ANVIL, BELL, BLAST_FURNACE, BREWING_STAND, CAULDRON, CHAIN, CRAFTER,
            ENCHANTING_TABLE, ENDER_CHEST, FURNACE, GRINDSTONE, IRON_BARS, IRON_DOOR, LANTERN, LIGHTNING_ROD,
            LODESTONE, RESPAWN_ANCHOR, SMOKER, SOUL_LANTERN, SPAWNER, STONECUTTER, POINTED_DRIPSTONE, BLACK_CONCRETE,
            BLUE_CONCRETE, LIGHT_BLUE_CONCRETE, LIME_CONCRETE, MAGENTA_CONCRETE, ORANGE_CONCRETE, RED_CONCRETE,
            YELLOW_CONCRETE, TERRACOTTA, BLUE_TERRACOTTA, CYAN_TERRACOTTA, GREEN_TERRACOTTA, LIGHT_BLUE_TERRACOTTA,
            LIME_TERRACOTTA, ORANGE_TERRACOTTA, RED_TERRACOTTA, WHITE_TERRACOTTA, YELLOW_TERRACOTTA,
            BLUE_GLAZED_TERRACOTTA, CYAN_GLAZED_TERRACOTTA, GREEN_GLAZED_TERRACOTTA, LIGHT_GRAY_GLAZED_TERRACOTTA,
            ORANGE_GLAZED_TERRACOTTA, RED_GLAZED_TERRACOTTA, WHITE_GLAZED_TERRACOTTA, YELLOW_GLAZED_TERRACOTTA,
            BLUE_ICE, FROSTED_ICE, ICE, PACKED_ICE, BONE_BLOCK, MAGMA_BLOCK, OBSIDIAN, CRYING_OBSIDIAN,
            BRAIN_CORAL_BLOCK, BUBBLE_CORAL_BLOCK, FIRE_CORAL_BLOCK, HORN_CORAL_BLOCK, TUBE_CORAL_BLOCK, BRICKS,
            BRICK_SLAB, BRICK_STAIRS, BRICK_WALL, COBBLESTONE, COBBLESTONE_SLAB, MOSSY_COBBLESTONE,
            MOSSY_COBBLESTONE_SLAB, MOSSY_COBBLESTONE_STAIRS, STONE_SLAB, SMOOTH_STONE, SMOOTH_STONE_SLAB,
            STONE_BRICKS, STONE_BRICK_SLAB, STONE_BRICK_STAIRS, CRACKED_STONE_BRICKS, CHISELED_STONE_BRICKS,
            MOSSY_STONE_BRICKS, MOSSY_STONE_BRICK_STAIRS, STONE_PRESSURE_PLATE, POLISHED_ANDESITE, POLISHED_DIORITE,
            POLISHED_GRANITE, COBBLED_DEEPSLATE, CHISELED_DEEPSLATE, POLISHED_DEEPSLATE, POLISHED_DEEPSLATE_STAIRS,
            DEEPSLATE_BRICKS, CRACKED_DEEPSLATE_BRICKS, DEEPSLATE_BRICK_SLAB, DEEPSLATE_BRICK_STAIRS,
            DEEPSLATE_TILES, DEEPSLATE_TILE_SLAB, DEEPSLATE_TILE_STAIRS, POLISHED_TUFF, TUFF_BRICKS,
            CHISELED_TUFF_BRICKS, POLISHED_BASALT, SMOOTH_BASALT, GILDED_BLACKSTONE, POLISHED_BLACKSTONE,
            CHISELED_POLISHED_BLACKSTONE, POLISHED_BLACKSTONE_BRICKS, POLISHED_BLACKSTONE_BRICK_SLAB,
            POLISHED_BLACKSTONE_BRICK_STAIRS, POLISHED_BLACKSTONE_BRICK_WALL, POLISHED_BLACKSTONE_BUTTON,
            POLISHED_BLACKSTONE_PRESSURE_PLATE, NETHER_BRICKS, CHISELED_NETHER_BRICKS, NETHER_BRICK_STAIRS,
            RED_NETHER_BRICKS, COAL_ORE, DEEPSLATE_COAL_ORE, IRON_ORE, DEEPSLATE_IRON_ORE, DIAMOND_ORE, IRON_BLOCK,
            GOLD_BLOCK, DIAMOND_BLOCK, EMERALD_BLOCK, LAPIS_BLOCK, REDSTONE_BLOCK, NETHERITE_BLOCK, COPPER_BLOCK,
            CUT_COPPER, CUT_COPPER_SLAB, OXIDIZED_CUT_COPPER, OXIDIZED_CUT_COPPER_SLAB, WAXED_COPPER_BLOCK,
            WAXED_COPPER_GRATE, WAXED_CUT_COPPER, WAXED_WEATHERED_CUT_COPPER, SANDSTONE, SANDSTONE_SLAB,
            SANDSTONE_STAIRS, CHISELED_SANDSTONE, CUT_SANDSTONE, SMOOTH_SANDSTONE, SMOOTH_SANDSTONE_SLAB,
            RED_SANDSTONE, RED_SANDSTONE_SLAB, RED_SANDSTONE_STAIRS, CHISELED_RED_SANDSTONE, CUT_RED_SANDSTONE,
            SMOOTH_RED_SANDSTONE, END_STONE, END_STONE_BRICKS, END_STONE_BRICK_STAIRS, PURPUR_BLOCK, PURPUR_PILLAR,
            PURPUR_SLAB, QUARTZ_BLOCK, QUARTZ_BRICKS, QUARTZ_PILLAR, QUARTZ_SLAB, QUARTZ_STAIRS,
            CHISELED_QUARTZ_BLOCK, SMOOTH_QUARTZ, PRISMARINE, PRISMARINE_BRICKS, PRISMARINE_BRICK_SLAB,
            PRISMARINE_BRICK_STAIRS, DARK_PRISMARINE, MUD_BRICKS, MUD_BRICK_SLAB, MUD_BRICK_STAIRS, PACKED_MUD);
    }
}
