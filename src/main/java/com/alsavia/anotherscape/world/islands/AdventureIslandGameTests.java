/*
 * Game tests for the adventure island worldgen: spawn rules inside a generation region, terrain
 * blending across chunk seams, the packaged template and structure-set data, noise-terrain
 * placement, clipped per-chunk placement, and the island locator. Most tests build their own
 * fixtures, such as hand-written template NBT, a proxied level, a private noise generator or a
 * detached player, and read packaged data through the `islands` and `raw` helpers. The only shared
 * state is `testWorldStructures`. The `island_locator` batch hooks fill it before that batch and
 * restore from it afterwards, so the two hooks must run in that order around the locator tests.
 */
package com.alsavia.anotherscape.world.islands;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.AfterBatch;
import net.minecraft.gametest.framework.BeforeBatch;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.SpawnData;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkPyramid;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Every test here uses the `pvm_empty` template, and with prefixing turned off that name is used
 * as given rather than being prefixed by the class name.
 */
@GameTestHolder("anotherscape_island_worldgen")
@PrefixGameTestTemplate(false)
public final class AdventureIslandGameTests {
    /**
     * Holds the world's structure-generation flag as it was before the locator batch. It is
     * written only by the before-batch hook and read only by the after-batch hook. If the after
     * hook ran without the before hook, it would restore the field's default of false.
     */
    private static boolean testWorldStructures;

    /**
     * Records the current flag, then switches structure generation on for the locator batch so its
     * tests can find naturally generated islands. The order matters: reading after the write would
     * save true and leave structures enabled afterwards.
     */
    @BeforeBatch(batch = "island_locator")
    public static void enableTestWorldStructures(ServerLevel level) throws ReflectiveOperationException {
        // Refuses to run on a regular server, because the reflective write below changes that
        // server's world options.
        if (!(level.getServer() instanceof GameTestServer)) {
            throw new IllegalStateException("Run the locator integration batch in the isolated GameTest server.");
        }
        WorldOptions options = level.getServer().getWorldData().worldGenOptions();
        testWorldStructures = options.generateStructures();
        setTestWorldStructures(level, true);
    }

    @AfterBatch(batch = "island_locator")
    public static void restoreTestWorldStructures(ServerLevel level) throws ReflectiveOperationException {
        // Writes back whatever the before hook captured, returning the world to its pre-batch
        // setting.
        setTestWorldStructures(level, testWorldStructures);
    }

    // WorldOptions has no setter for this flag, so it is flipped reflectively on the running server.
    private static void setTestWorldStructures(ServerLevel level, boolean enabled)
            throws ReflectiveOperationException {
        // Looks the field up by its declared name, so a `NoSuchFieldException` escapes the batch
        // hook if the runtime name differs.
        Field field = WorldOptions.class.getDeclaredField("generateStructures");
        field.setAccessible(true);
        // The flag is set on the object returned by `worldGenOptions()`, the same accessor the
        // before hook reads from.
        field.setBoolean(level.getServer().getWorldData().worldGenOptions(), enabled);
    }

    private static ResourceLocation id(String path) {
        // Every packaged structure, structure set and template lookup below goes through the
        // `anotherscape` namespace.
        return ResourceLocation.fromNamespaceAndPath("anotherscape", path);
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void hunterSpawnChecksStayInsideWorldgenRegion(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The relative position (10,24,10) becomes absolute, and the stone placed below it gives
        // the spawn check a solid floor.
        BlockPos pos = helper.absolutePos(new BlockPos(10, 24, 10));
        level.setBlockAndUpdate(pos.below(), Blocks.STONE.defaultBlockState());
        // This chunk is the only one the region will hand out; the `getChunk` override below
        // rejects all others.
        LevelChunk center = level.getChunkAt(pos);
        // Both counters are atomics so the anonymous subclass can change them while the variables
        // stay effectively final.
        AtomicInteger surface = new AtomicInteger(pos.getY());
        AtomicInteger reads = new AtomicInteger();
        // No chunk cache is passed. The two overrides supply heights and the single chunk, so the
        // checks never have to fall back to the live level.
        WorldGenRegion region = new WorldGenRegion(
                level,
                null,
                ChunkPyramid.GENERATION_PYRAMID.getStepTo(ChunkStatus.SPAWN),
                center
        ) {
            @Override
            public int getHeight(Heightmap.Types type, int x, int z) {
                // Counting reads lets the final assertion prove that heights came from this region
                // rather than from the level.
                reads.incrementAndGet();
                return surface.get();
            }

            @Override
            public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean required) {
                // Asking for any neighbouring chunk fails the test at once, which catches spawn
                // checks that wander outside the generation window.
                if (x != center.getPos().x || z != center.getPos().z) {
                    throw new AssertionError("Spawn check requested a chunk outside its generation region");
                }
                return center;
            }
        };

        // Keeps only the natural spawn types the generated content marks as Hunter NPCs. The count
        // is pinned at 49 so a shrinking roster cannot quietly weaken the test.
        List<EntityType<OsrsNpcEntity>> hunters = OsrsGeneratedContent.naturalAnySpawnTypes().stream()
                .filter(type -> OsrsGeneratedContent.isHunterNpc(BuiltInRegistries.ENTITY_TYPE.getKey(type)))
                .toList();
        helper.assertValueEqual(hunters.size(), 49, "Full Hunter wildlife roster is exercised");
        for (EntityType<OsrsNpcEntity> type : hunters) {
            // The surface is reset for each type, because the previous iteration left it raised.
            surface.set(pos.getY());
            helper.assertTrue(
                    SpawnPlacements.checkSpawnRules(type, region, MobSpawnType.CHUNK_GENERATION, pos, level.random),
                    "Wildlife can spawn in a generation region"
            );
            // With the surface 10 blocks above the spawn position, the position lies underground,
            // so a rule that reads this region's height must reject it.
            surface.set(pos.getY() + 10);
            helper.assertFalse(
                    SpawnPlacements.checkSpawnRules(type, region, MobSpawnType.CHUNK_GENERATION, pos, level.random),
                    "Surface height comes from the generation region, not the live level"
            );
        }
        // Each type makes two checks, and each check must consult the region height at least once.
        // For 49 types that is at least 98 reads.
        helper.assertTrue(
                reads.get() >= hunters.size() * 2,
                "All surface checks stay on the region without requesting FULL chunks"
        );
        helper.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 1200)
    public static void terrainShouldersJoinTheGroundAndRespectChunkBoundaries(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockState stone = Blocks.STONE.defaultBlockState();
        BlockState grass = Blocks.GRASS_BLOCK.defaultBlockState();
        BlockState air = Blocks.AIR.defaultBlockState();

        CompoundTag raw = new CompoundTag();
        // The template is 9 wide, 10 tall and 9 deep, so its centre column is x=4, z=4.
        raw.put("size", ints(9, 10, 9));
        ListTag palette = new ListTag();
        // Palette indices follow list order: 0 is air, 1 is stone and 2 is grass.
        for (String name : List.of("minecraft:air", "minecraft:stone", "minecraft:grass_block")) {
            CompoundTag state = new CompoundTag();
            state.putString("Name", name);
            palette.add(state);
        }
        raw.put("palette", palette);
        ListTag blocks = new ListTag();
        for (int z = 0; z < 9; z++) {
            for (int x = 0; x < 9; x++) {
                // Columns more than 6 Manhattan steps from the centre get no block entries, which
                // trims the corners. For example, (0,0) is at distance 8 and is skipped, while
                // (0,2) is at distance 6 and is kept.
                if (Math.abs(x - 4) + Math.abs(z - 4) > 6) {
                    continue;
                }
                for (int y = 0; y <= 9; y++) {
                    CompoundTag block = new CompoundTag();
                    block.put("pos", ints(x, y, z));
                    // The top layer y=9 is air, y=2 to 4 of the centre column is an authored air
                    // pocket, y=8 is grass and all else is stone. The air cases are tested first,
                    // so the pocket wins over stone.
                    block.putInt("state", y == 9 ? 0
                            : x == 4 && z == 4 && y >= 2 && y <= 4 ? 0
                            : y == 8 ? 2 : 1);
                    blocks.add(block);
                }
            }
        }
        raw.put("blocks", blocks);
        raw.put("entities", new ListTag());
        StructureTemplate template = new StructureTemplate();
        template.load(level.registryAccess().lookupOrThrow(Registries.BLOCK), raw);
        // Rotating 90 degrees about (4,0,4), the footprint centre, keeps the 9×9 footprint over
        // the same columns while still exercising rotated placement.
        StructurePlaceSettings settings = new StructurePlaceSettings()
                .setRotation(Rotation.CLOCKWISE_90)
                .setRotationPivot(new BlockPos(4, 0, 4));

        // Both X origins are 13 modulo 16 (2045 = 127×16+13, 2301 = 143×16+13), so the two islands
        // sit identically inside their chunks and each straddles a chunk seam. For example, 2045
        // to 2053 crosses 2048.
        List<BlockPos> origins = List.of(new BlockPos(2045, 78, 2045), new BlockPos(2301, 78, 2045));
        for (BlockPos origin : origins) {
            // Lays a 53×53 stretch of native ground around each origin, wide enough to cover the
            // blend area and the slope walk below.
            for (int z = -22; z <= 30; z++) {
                for (int x = -22; x <= 30; x++) {
                    // The ground steps up every 18 rows: z=-22 gives 70, z=-4 gives 70+1=71 and
                    // z=14 gives 72. On the island's centre row (z=4) the ground is 71, leaving a
                    // gap of 72 to 77 under a template based at y=78.
                    int ground = 70 + Math.floorDiv(z + 22, 18);
                    for (int y = 65; y <= 92; y++) {
                        // Flag 2 sends the change to clients without neighbour updates, so
                        // building the fixture triggers no block physics.
                        level.setBlock(
                                origin.offset(x, y - origin.getY(), z),
                                y > ground ? air : y == ground ? grass : stone,
                                2
                        );
                    }
                }
            }

            // The box returned for the template's placed bounds decides which chunks are visited,
            // so blending can reach beyond the template's own footprint.
            BoundingBox bounds = AdventureIslandTerrain.bounds(
                    template.getBoundingBox(settings, origin),
                    false
            );
            ArrayList<ChunkPos> chunks = new ArrayList<>();
            // `floorDiv` by 16 turns block coordinates into chunk coordinates and rounds correctly
            // for negative values as well.
            for (int x = Math.floorDiv(bounds.minX(), 16); x <= Math.floorDiv(bounds.maxX(), 16); x++) {
                for (int z = Math.floorDiv(bounds.minZ(), 16); z <= Math.floorDiv(bounds.maxZ(), 16); z++) {
                    chunks.add(new ChunkPos(x, z));
                }
            }
            // Reversing the second origin's chunk order is what lets the final comparison show
            // that the result does not depend on generation order.
            if (origin.equals(origins.getLast())) {
                Collections.reverse(chunks);
            }
            for (ChunkPos chunk : chunks) {
                // Each clip is one chunk column over the full -64 to 319 overworld height, like
                // the box worldgen hands to a single chunk.
                BoundingBox clip = new BoundingBox(
                        chunk.getMinBlockX(),
                        -64,
                        chunk.getMinBlockZ(),
                        chunk.getMaxBlockX(),
                        319,
                        chunk.getMaxBlockZ()
                );
                // Forwards every call to the live level while checking that terrain writes stay in this chunk.
                WorldGenLevel view = (WorldGenLevel) Proxy.newProxyInstance(
                        AdventureIslandGameTests.class.getClassLoader(),
                        new Class<?>[]{WorldGenLevel.class},
                        (proxy, method, args) -> {
                            // Only `setBlock` is checked; reads and every other call pass straight
                            // through.
                            if (method.getName().equals("setBlock")) {
                                helper.assertTrue(
                                        clip.isInside((BlockPos) args[0]),
                                        "Terrain writes remain inside the current chunk"
                                );
                            }
                            try {
                                // The call is replayed on the live level with the original
                                // arguments, so the blend sees real blocks.
                                return method.invoke(level, args);
                            } catch (InvocationTargetException exception) {
                                // Unwrapping rethrows the real failure, such as the assertion
                                // above, instead of a reflection wrapper.
                                throw exception.getCause();
                            }
                        }
                );
                // Blending writes through the checking view, so any write outside the current
                // chunk fails the test.
                AdventureIslandTerrain.blend(
                        view,
                        template,
                        origin,
                        settings,
                        clip,
                        false,
                        9
                );
                // Copying keeps the rotation and pivot while clipping only this pass, leaving the
                // shared `settings` unchanged for the next chunk.
                StructurePlaceSettings placement = settings.copy()
                        .setBoundingBox(clip)
                        .setIgnoreEntities(true);
                // The template is placed after blending in the same chunk, as worldgen would place
                // it, so template blocks overwrite any filler they overlap.
                template.placeInWorld(level, origin, origin, placement, level.random, 2);
            }

            // The ground at the centre column is 71 and the template base is at 78. Blending must
            // fill y=72 to 77 so the island does not float.
            for (int y = 72; y < 78; y++) {
                helper.assertFalse(
                        level.getBlockState(new BlockPos(origin.getX() + 4, y, origin.getZ() + 4)).isAir(),
                        "Exposed base connects to native ground"
                );
            }
            // (4,3,4) lies inside the authored y=2 to 4 pocket on the rotation pivot, so it stays
            // there after rotation. Filling must not overwrite template air.
            helper.assertTrue(
                    level.getBlockState(origin.offset(4, 3, 4)).isAir(),
                    "Foundation filling preserves authored underground rooms"
            );
            // -1 marks that no surface has been read yet, since every height here is positive.
            int previous = -1;
            // Walks along the island's centre row, out past both edges. Each step between
            // neighbouring columns may change the surface by at most 2 blocks.
            for (int x = -20; x <= 28; x++) {
                int surface = level.getHeight(
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        origin.getX() + x,
                        origin.getZ() + 4
                );
                if (previous >= 0) {
                    helper.assertTrue(
                            Math.abs(surface - previous) <= 2,
                            "Island perimeter slopes into the surrounding landscape"
                    );
                }
                previous = surface;
            }
        }

        // Compares the full 53×53 area over y=65 to 92 between the two origins. Both origins are
        // at y=78, so y-78 turns the absolute Y into the same offset.
        for (int z = -22; z <= 30; z++) {
            for (int x = -22; x <= 30; x++) {
                for (int y = 65; y <= 92; y++) {
                    helper.assertValueEqual(
                            level.getBlockState(origins.getFirst().offset(x, y - 78, z)),
                            level.getBlockState(origins.getLast().offset(x, y - 78, z)),
                            "Terrain is identical when chunks generate in reverse order"
                    );
                }
            }
        }
        helper.succeed();
    }

    /**
     * Builds the integer lists that the template format uses for `size` and block `pos`.
     */
    private static ListTag ints(int... values) {
        ListTag result = new ListTag();
        for (int value : values) {
            result.add(IntTag.valueOf(value));
        }
        return result;
    }

    /**
     * Collects every registered structure that is an adventure island, in registry stream order.
     * The tests below rely on this to reach the whole roster.
     */
    private static List<AdventureIslandStructure> islands(ServerLevel level) {
        return level.registryAccess().registryOrThrow(Registries.STRUCTURE).stream()
                .filter(AdventureIslandStructure.class::isInstance)
                .map(AdventureIslandStructure.class::cast)
                .toList();
    }

    /**
     * Reads the packaged template NBT at `structure/<template path>.nbt` in the `anotherscape`
     * namespace, whatever the template id's own namespace. The file is read as compressed NBT with
     * no size limit, and a missing resource throws.
     */
    private static CompoundTag raw(ServerLevel level, AdventureIslandStructure structure) throws Exception {
        ResourceLocation path = id("structure/" + structure.templateId().getPath() + ".nbt");
        try (InputStream stream = level.getServer().getResourceManager().getResourceOrThrow(path).open()) {
            return NbtIo.readCompressed(stream, NbtAccounter.unlimitedHeap());
        }
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 600)
    public static void allFifteenTemplatesLoadRegisteredBlocksLootAndNpcs(GameTestHelper helper) throws Exception {
        ServerLevel level = helper.getLevel();
        List<AdventureIslandStructure> islands = islands(level);
        // This only counts 15 if every structure JSON decoded through its codec into an adventure
        // island.
        helper.assertValueEqual(islands.size(), 15, "All structure codecs decode from the packaged data");
        helper.assertValueEqual(islands.stream().filter(AdventureIslandStructure::isNether).count(), 2L, "Two Nether structures");
        int npcs = 0;
        for (AdventureIslandStructure island : islands) {
            helper.assertFalse(island.biomes().size() == 0, island.templateId() + " has actual habitat biomes");
            CompoundTag data = raw(level, island);
            // 10 is the NBT compound type id, so only compound entries are returned from the
            // palette list.
            for (Tag value : data.getList("palette", 10)) {
                CompoundTag state = (CompoundTag) value;
                Optional<Block> block = BuiltInRegistries.BLOCK.getOptional(ResourceLocation.parse(state.getString("Name")));
                helper.assertTrue(block.isPresent(), "Registered template block: " + state.getString("Name"));
                // `getCompound` yields an empty tag when `Properties` is absent, so blocks without
                // properties skip the loop.
                CompoundTag props = state.getCompound("Properties");
                for (String key : props.getAllKeys()) {
                    // A null property means the key does not exist on that block. The raw cast
                    // allows parsing the string value against the wildcard-typed property.
                    Property<?> property = block.orElseThrow().getStateDefinition().getProperty(key);
                    helper.assertTrue(
                            property != null && ((Property) property).getValue(props.getString(key)).isPresent(),
                            "Valid block property: " + state.getString("Name") + " " + key + "=" + props.getString(key));
                }
            }
            int spawners = 0;
            int chests = 0;
            for (Tag value : data.getList("blocks", 10)) {
                CompoundTag block = (CompoundTag) value;
                CompoundTag be = block.getCompound("nbt");
                // Blocks without block-entity data are plain blocks and have nothing further to
                // check.
                if (be.isEmpty()) continue;
                helper.assertTrue(
                        BuiltInRegistries.BLOCK_ENTITY_TYPE.containsKey(ResourceLocation.parse(be.getString("id"))),
                        "Registered block entity"
                );
                // Spawner spawn data must decode through Minecraft's own codec, or the spawner
                // would not work once placed.
                if (be.getString("id").equals("minecraft:mob_spawner")) {
                    helper.assertTrue(
                            SpawnData.CODEC.parse(NbtOps.INSTANCE, be.getCompound("SpawnData")).result().isPresent(),
                            "Native spawner rules decode"
                    );
                    spawners++;
                } else if (be.getString("id").equals("lootr:lootr_chest")) {
                    helper.assertFalse(be.getString("LootTable").isEmpty(), "Lootr retains its loot table");
                    // A stored Lootr id would be copied into every placed island, so it must be
                    // absent from the template.
                    helper.assertFalse(be.contains("LootrId"), "Each worldgen instance receives its own chest identity");
                    chests++;
                }
            }
            // Every island must have exactly 7 spawners; any other count fails the test.
            helper.assertValueEqual(spawners, 7, island.templateId() + " retains four Slayer and three Hunter spawners");
            helper.assertTrue(chests > 0, "Loot chests retained");
            int masters = 0;
            for (Tag value : data.getList("entities", 10)) {
                CompoundTag entityData = ((CompoundTag) value).getCompound("nbt");
                // A stored UUID would be shared by every placed copy of the NPC, so templates must
                // omit it.
                helper.assertFalse(entityData.contains("UUID"), "Template instances receive unique entity UUIDs");
                // Copying protects the template tag that the persistent-data comparison reads
                // below. The identity callback builds the entity without adding it to the level.
                Entity entity = EntityType.loadEntityRecursive(entityData.copy(), level, e -> e);
                helper.assertTrue(entity instanceof OsrsNpcEntity, "Authored NPC loads through Minecraft");
                // `NeoForgeData` is where the NPC's persistent data is saved, so the loaded entity
                // must hand back exactly that tag.
                if (entityData.contains("NeoForgeData")) {
                    helper.assertValueEqual(entity.getPersistentData(), entityData.getCompound("NeoForgeData"), "Local master pools retained");
                    masters++;
                }
                npcs++;
            }
            // Exactly two entities per island carry persistent data, which the test treats as the
            // two task masters.
            helper.assertValueEqual(masters, 2, "One Slayer and one Hunter master per island");
            helper.assertTrue(level.getStructureManager().get(island.templateId()).isPresent(), "Native template loader succeeds");
        }
        // 75 NPCs across 15 islands is 5 per island, which matches the per-placement count checked
        // in a later test.
        helper.assertValueEqual(npcs, 75, "All 75 authored NPCs load");
        Registry<StructureSet> sets = level.registryAccess().registryOrThrow(Registries.STRUCTURE_SET);
        // The overworld set must hold 13 islands and the Nether set 2, together the 15 found
        // above.
        for (boolean nether : new boolean[]{false, true}) {
            StructureSet set = sets.get(id("adventure_islands_" + (nether ? "nether" : "overworld")));
            helper.assertTrue(set != null, "Native structure set registered");
            helper.assertValueEqual(set.structures().size(), nether ? 2 : 13, "One shared placement grid per dimension");
            for (var entry : set.structures()) {
                helper.assertValueEqual(
                        ((AdventureIslandStructure) entry.structure().value()).isNether(),
                        nether,
                        "Correct dimension roster"
                );
            }
            // The cast assumes random-spread placement. A spacing of 24 chunks with a separation
            // of 8 keeps candidates in the same grid from being closer than 8 chunks.
            RandomSpreadStructurePlacement placement = (RandomSpreadStructurePlacement) set.placement();
            helper.assertValueEqual(placement.spacing(), 24, "More frequent candidate spacing in chunks");
            helper.assertValueEqual(placement.separation(), 8, "Islands cannot crowd adjacent candidate cells");
        }
        helper.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 1200)
    public static void terrainGenerationFindsAllIslandsAndSavedRotationsSurvive(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        RegistryAccess registry = level.registryAccess();
        StructureTemplateManager templates = level.getStructureManager();
        // A fixed seed makes the candidate search and the terrain repeatable from run to run.
        long seed = 927202615L;
        for (AdventureIslandStructure island : islands(level)) {
            ResourceKey<NoiseGeneratorSettings> settingsKey = island.isNether()
                    ? NoiseGeneratorSettings.NETHER : NoiseGeneratorSettings.OVERWORLD;
            Holder.Reference<NoiseGeneratorSettings> settings = registry
                    .registryOrThrow(Registries.NOISE_SETTINGS).getHolderOrThrow(settingsKey);
            // Uses only the island's first habitat biome. The data test above already requires the
            // biome list to be non-empty.
            FixedBiomeSource biomes = new FixedBiomeSource(island.biomes().get(0));
            NoiseBasedChunkGenerator generator = new NoiseBasedChunkGenerator(biomes, settings);
            RandomState random = RandomState.create(
                    settings.value(),
                    registry.registryOrThrow(Registries.NOISE).asLookup(),
                    seed
            );
            // The Nether range is Y 0 to 255; the overworld range starts at -64 and spans 384
            // blocks, up to 319.
            LevelHeightAccessor height = island.isNether()
                    ? LevelHeightAccessor.create(0, 256)
                    : LevelHeightAccessor.create(-64, 384);

            Structure.GenerationStub found = null;
            for (int i = 0; i < 96 && found == null; i++) {
                // Scans a 12×8 grid spaced 8 chunks apart: x from -48 to 40 and z from -32 to 24.
                // For example, i=13 gives ((1-6)×8, (1-4)×8) = (-40, -24). The loop stops at the
                // first valid spot.
                ChunkPos pos = new ChunkPos((i % 12 - 6) * 8, (i / 12 - 4) * 8);
                Structure.GenerationContext context = new Structure.GenerationContext(
                        registry,
                        generator,
                        biomes,
                        random,
                        templates,
                        seed,
                        pos,
                        height,
                        island.biomes()::contains
                );
                found = island.findValidGenerationPoint(context).orElse(null);
            }
            helper.assertTrue(found != null, "A real noise-terrain candidate exists for " + island.templateId());
            List<StructurePiece> pieces = found.getPiecesBuilder().build().pieces();
            // Each island must become exactly one template piece, so it places as a single unit.
            helper.assertValueEqual(pieces.size(), 1, "One atomic template piece");
            BoundingBox box = pieces.getFirst().getBoundingBox();
            if (island.isNether()) {
                AdventureIslandPiece piece = (AdventureIslandPiece) pieces.getFirst();
                // The entrance's absolute Y must be at or above the Nether sea level, and the
                // whole box must stay below Y 122.
                helper.assertTrue(
                        piece.templatePosition().getY() + island.entrance().getY() >= generator.getSeaLevel()
                                && box.maxY() < 122,
                        "Nether entrance above lava sea and buildings below roof"
                );
                // Applies the piece's own rotation about its pivot to the authored entrance
                // offset, the same transform placement uses, to find the entrance in the world.
                BlockPos entry = piece.templatePosition().offset(StructureTemplate.transform(
                        island.entrance(),
                        Mirror.NONE,
                        piece.getRotation(),
                        piece.placeSettings().getRotationPivot()
                ));
                // Samples the generator's terrain column at the entrance. The block just below it
                // must be solid and free of fluid.
                BlockState ground = generator.getBaseColumn(entry.getX(), entry.getZ(), height, random)
                        .getBlock(entry.getY() - 1);
                helper.assertTrue(
                        ground.canOcclude() && ground.getFluidState().isEmpty(),
                        "Nether entrance is attached to actual dry cavern ground"
                );
            } else {
                helper.assertTrue(box.minY() >= -64 && box.maxY() < 320, "Overworld build height respected");
            }

            // The test level's own generator and biome source are used here, with every biome
            // accepted, so the only reason left for rejection is the generator itself.
            ChunkGenerator flat = level.getChunkSource().getGenerator();
            Structure.GenerationContext flatContext = new Structure.GenerationContext(
                    registry,
                    flat,
                    flat.getBiomeSource(),
                    level.getChunkSource().randomState(),
                    templates,
                    seed,
                    new ChunkPos(0, 0),
                    level,
                    biome -> true
            );
            helper.assertTrue(island.findGenerationPoint(flatContext).isEmpty(), "Flat dimensions are excluded");

            StructureTemplate template = templates.getOrCreate(island.templateId());
            Vec3i size = template.getSize();
            // The pivot is the footprint centre by integer division; for example, a width of 31
            // gives 15.
            BlockPos pivot = new BlockPos(size.getX() / 2, 0, size.getZ() / 2);
            for (Rotation rotation : Rotation.values()) {
                AdventureIslandPiece original = new AdventureIslandPiece(
                        templates,
                        island.templateId(),
                        new BlockPos(-211, 40, 377),
                        rotation,
                        pivot,
                        island.isNether()
                );
                // Serializing the restored piece and comparing tags covers every saved field at
                // once, including rotation, bounds and dimension.
                CompoundTag serialized = original.createTag(StructurePieceSerializationContext.fromLevel(level));
                AdventureIslandPiece restored = new AdventureIslandPiece(templates, serialized);
                helper.assertValueEqual(
                        restored.createTag(StructurePieceSerializationContext.fromLevel(level)),
                        serialized,
                        "Piece rotation, bounds and dimension survive save/load"
                );
            }
        }
        helper.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 1200)
    public static void chunkPlacementRetainsEntrancesLootAndExactlyFiveNpcs(GameTestHelper helper) throws Exception {
        for (String name : List.of("lavender_hollow", "brimstone_foundry")) {
            AdventureIslandStructure structure = (AdventureIslandStructure) helper.getLevel().registryAccess()
                    .registryOrThrow(Registries.STRUCTURE)
                    .get(id("adventure_islands/" + name));
            // Placement targets the island's own dimension, which need not be the test level.
            ServerLevel level = helper.getLevel().getServer().getLevel(
                    structure.isNether() ? Level.NETHER : Level.OVERWORLD
            );
            helper.assertTrue(level != null, "Target dimension exists");
            StructureTemplate template = level.getStructureManager().getOrCreate(structure.templateId());
            Vec3i size = template.getSize();
            BlockPos pivot = new BlockPos(size.getX() / 2, 0, size.getZ() / 2);
            Rotation rotation = Rotation.CLOCKWISE_90;
            // A far-off origin keeps these placements away from the test structure. Y is 40 in the
            // Nether and 160 in the overworld.
            BlockPos origin = new BlockPos(1024, structure.isNether() ? 40 : 160, 1024);
            AdventureIslandPiece piece = new AdventureIslandPiece(
                    level.getStructureManager(),
                    structure.templateId(),
                    origin,
                    rotation,
                    pivot,
                    structure.isNether()
            );
            BoundingBox bounds = piece.getBoundingBox();
            // A fixed random source keeps the placement repeatable.
            RandomSource random = RandomSource.create(481516L);
            ArrayList<ChunkPos> chunks = new ArrayList<>();
            for (int x = Math.floorDiv(bounds.minX(), 16); x <= Math.floorDiv(bounds.maxX(), 16); x++) {
                for (int z = Math.floorDiv(bounds.minZ(), 16); z <= Math.floorDiv(bounds.maxZ(), 16); z++) {
                    chunks.add(new ChunkPos(x, z));
                    // Each covered chunk is loaded up front so that `postProcess` writes into
                    // existing chunks.
                    level.getChunk(x, z);
                }
            }
            for (ChunkPos chunk : chunks) {
                // Each clip spans one chunk over that level's full build height, so only the X and
                // Z limits clip anything.
                BoundingBox clip = new BoundingBox(
                        chunk.getMinBlockX(),
                        level.getMinBuildHeight(),
                        chunk.getMinBlockZ(),
                        chunk.getMaxBlockX(),
                        level.getMaxBuildHeight() - 1,
                        chunk.getMaxBlockZ()
                );
                // Calling `postProcess` once per chunk with that chunk's clip reproduces
                // worldgen's split placement, which is what the per-chunk NPC count below depends
                // on.
                piece.postProcess(level, level.structureManager(), level.getChunkSource().getGenerator(), random, clip, chunk, origin);
            }

            // Maps the authored entrance offset through the same rotation and pivot as the piece
            // to find the arrival block.
            BlockPos arrival = origin.offset(StructureTemplate.transform(structure.entrance(), Mirror.NONE, rotation, pivot));
            helper.assertTrue(level.getBlockState(arrival).isAir() && level.getBlockState(arrival.above()).isAir(), "Entrance and headroom are carved");
            helper.assertFalse(level.getBlockState(arrival.below()).isAir(), "Entrance keeps its floor");
            // Growing the box by one block catches NPCs standing right on the island's edges.
            List<OsrsNpcEntity> npcs = level.getEntitiesOfClass(OsrsNpcEntity.class, AABB.of(bounds).inflate(1.0));
            helper.assertValueEqual(npcs.size(), 5, "Chunk clipping places every NPC once, including at chunk edges");
            // Collecting UUIDs into a set collapses any duplicates, so a size of 5 means all five
            // are distinct.
            helper.assertValueEqual(new HashSet<>(npcs.stream().map(e -> e.getUUID()).toList()).size(), 5, "Each NPC has a distinct UUID");
            helper.assertValueEqual(
                    npcs.stream().filter(e -> e.getPersistentData().contains("anotherscapeSlayerTowerTaskPool")
                            || e.getPersistentData().contains("anotherscapeHunterRumourPool")).count(),
                    2L,
                    "Both task masters keep their data"
            );

            // 10 selects compound entries in `blocks`, and 3 below selects the integer entries of
            // each block's `pos`.
            for (Tag value : raw(level, structure).getList("blocks", 10)) {
                CompoundTag block = (CompoundTag) value;
                if (!block.getCompound("nbt").getString("id").equals("lootr:lootr_chest")) continue;
                ListTag pos = block.getList("pos", 3);
                BlockPos target = origin.offset(StructureTemplate.transform(
                        new BlockPos(pos.getInt(0), pos.getInt(1), pos.getInt(2)),
                        Mirror.NONE,
                        rotation,
                        pivot
                ));
                BlockEntity be = level.getBlockEntity(target);
                helper.assertTrue(be != null, "Loot chest block entity is placed");
                // The loot table is read back from the placed chest's saved data and compared with
                // the template's.
                helper.assertValueEqual(
                        be.saveWithoutMetadata(level.registryAccess()).getString("LootTable"),
                        block.getCompound("nbt").getString("LootTable"),
                        "Loot table retained through native placement"
                );
                helper.assertTrue(level.getBlockState(target.above()).isAir(), "Chest lid remains clear");
            }
            // The NPCs are removed so they do not stay in the shared level after this placement.
            npcs.forEach(e -> e.discard());
        }
        helper.succeed();
    }

    @GameTest(
            template = "pvm_empty",
            batch = "island_locator",
            timeoutTicks = 600
    )
    public static void locatorWorksWithoutCheatsAndBoundsItsSearch(GameTestHelper helper) throws Exception {
        MinecraftServer server = helper.getLevel().getServer();
        ServerLevel nether = server.getLevel(Level.NETHER);
        StructureSet set = nether.registryAccess().registryOrThrow(Registries.STRUCTURE_SET)
                .get(id("adventure_islands_nether"));
        RandomSpreadStructurePlacement placement = (RandomSpreadStructurePlacement) set.placement();
        // Origins on both sides of zero, including negative coordinates that are not multiples of
        // 16, test the grid rounding.
        for (BlockPos origin : List.of(BlockPos.ZERO, new BlockPos(-4097, 64, -385), new BlockPos(4095, 64, 385))) {
            List<ChunkPos> candidates = AdventureIslandLocator.candidates(placement, nether.getSeed(), origin);
            // Fewer than 1024 candidates keeps each search bounded.
            helper.assertTrue(!candidates.isEmpty() && candidates.size() < 1024, "Nearby search has a bounded candidate count");
            helper.assertValueEqual(new HashSet<>(candidates).size(), candidates.size(), "No duplicate candidates at negative coordinates");
            double previous = -1;
            for (ChunkPos candidate : candidates) {
                double distance = AdventureIslandLocator.distanceSquared(origin, candidate.getMiddleBlockPosition(0));
                // Distances must never decrease and must stay within 4096 blocks, compared squared
                // to avoid a square root.
                helper.assertTrue(distance >= previous && distance <= 4096D * 4096D, "Candidates are nearest first and within the search radius");
                // Each candidate must be the chunk the real placement picks for its grid cell at
                // this seed.
                helper.assertValueEqual(
                        placement.getPotentialStructureChunk(nether.getSeed(), candidate.x, candidate.z),
                        candidate,
                        "Search follows Minecraft's real placement grid"
                );
                previous = distance;
            }
        }
        // With the origin at 0, a target 50 blocks toward negative Z must read north, and one
        // toward positive X must read east.
        helper.assertValueEqual(AdventureIslandLocator.direction(BlockPos.ZERO, new BlockPos(0, 90, -50)), "north", "North points toward negative Z");
        helper.assertValueEqual(AdventureIslandLocator.direction(BlockPos.ZERO, new BlockPos(50, 90, 0)), "east", "East points toward positive X");

        // A detached player that exists only so the command has an entity source; it is discarded
        // in `finally` even if an assertion fails.
        ServerPlayer player = new ServerPlayer(server, helper.getLevel(), new GameProfile(UUID.randomUUID(), "IslandLocatorTest"), ClientInformation.createDefault());
        try {
            // Permission level 0 is the level of a player without operator rights.
            CommandSourceStack source = server.createCommandSourceStack()
                    .withEntity(player)
                    .withPermission(0)
                    .withLevel(nether);
            CommandDispatcher<CommandSourceStack> dispatcher = server.getCommands().getDispatcher();
            // The command returns 1 when it accepts or cancels a search and 0 when it refuses, and
            // the assertions below depend on those values.
            helper.assertValueEqual(dispatcher.execute("slayertower", source), 1, "A player with no operator permissions can start a search");
            helper.assertTrue(AdventureIslandLocator.hasPending(player.getUUID()), "Search queued instead of blocking the command");
            helper.assertValueEqual(dispatcher.execute("slayertower", source), 0, "Duplicate searches are suppressed");
            helper.assertValueEqual(dispatcher.execute("slayertower cancel", source), 1, "Player can cancel the queued search");
            helper.assertFalse(AdventureIslandLocator.hasPending(player.getUUID()), "Cancel removes all pending work");
            // Even after the cancel, a new search is refused, which shows the cooldown outlasts
            // cancellation.
            helper.assertValueEqual(dispatcher.execute("slayertower", source), 0, "Cooldown prevents repeated chunk scans");
            // The same player in the test level is refused as well, so the locator does not run
            // there.
            helper.assertValueEqual(
                    dispatcher.execute("slayertower", source.withLevel(helper.getLevel())),
                    0,
                    "Flat showcases reject the natural locator"
            );
        } finally {
            player.discard();
        }
        helper.succeed();
    }

    @GameTest(
            template = "pvm_empty",
            batch = "island_locator",
            timeoutTicks = 1200
    )
    public static void locatorFindsARealNetherEntrance(GameTestHelper helper) {
        ServerLevel nether = helper.getLevel().getServer().getLevel(Level.NETHER);
        StructureSet set = nether.registryAccess().registryOrThrow(Registries.STRUCTURE_SET)
                .get(id("adventure_islands_nether"));
        // Wraps the set's structures in a holder set so the locator searches only the Nether
        // roster.
        HolderSet.Direct<Structure> structures = HolderSet.direct(
                set.structures().stream().map(entry -> entry.structure()).toList()
        );
        // A deque lets each tick take the next nearest candidate from the front.
        ArrayDeque<ChunkPos> candidates = new ArrayDeque<>(AdventureIslandLocator.candidates(
                (RandomSpreadStructurePlacement) set.placement(),
                nether.getSeed(),
                BlockPos.ZERO
        ));
        // Checks one candidate per tick until a real island is found or the search area runs out.
        helper.onEachTick(() -> {
            // Running out of candidates fails the test, because the search area is meant to
            // contain at least one island.
            helper.assertFalse(
                    candidates.isEmpty(),
                    "A naturally generated Nether island is found in the local search area"
            );
            // Handling one candidate per tick spreads the chunk generation over many ticks instead
            // of doing it all in one.
            ChunkPos candidate = candidates.removeFirst();
            AdventureIslandLocator.Found found = AdventureIslandLocator.findAt(
                    nether,
                    structures,
                    candidate
            );
            // A null result means no island at this candidate; the next tick moves on to the next
            // one.
            if (found == null) {
                return;
            }

            helper.assertTrue(
                    found.id().getPath().endsWith("brimstone_foundry")
                            || found.id().getPath().endsWith("rosequartz_refuge"),
                    "Only Nether island types are returned"
            );
            // The entrance must lie strictly between Y 31 and 122.
            helper.assertTrue(
                    found.entrance().getY() > 31 && found.entrance().getY() < 122,
                    "Locator gives a real entrance height below the Nether roof"
            );
            // Asking only for the structure-starts status is enough to read the saved start
            // without fully generating the chunk.
            ChunkAccess chunk = nether.getChunk(
                    candidate.x,
                    candidate.z,
                    ChunkStatus.STRUCTURE_STARTS
            );
            Structure structure = nether.registryAccess()
                    .registryOrThrow(Registries.STRUCTURE)
                    .get(found.id());
            // The start is looked up for this exact structure at the chunk's bottom section. The
            // entrance must lie inside a valid start's box.
            StructureStart start = nether.structureManager().getStartForStructure(
                    SectionPos.bottomOf(chunk),
                    structure,
                    chunk
            );
            helper.assertTrue(
                    start != null
                            && start.isValid()
                            && start.getBoundingBox().isInside(found.entrance()),
                    "Reported entrance belongs to a real saved structure start"
            );
            // A second lookup at the same candidate must compare equal to the first result,
            // showing it reads the saved start rather than rolling a new one.
            helper.assertValueEqual(
                    AdventureIslandLocator.findAt(nether, structures, candidate),
                    found,
                    "Repeat lookup returns the same actual structure"
            );
            // Succeeding ends the per-tick loop; otherwise the test runs until a check fails or it
            // times out.
            helper.succeed();
        });
    }
}
