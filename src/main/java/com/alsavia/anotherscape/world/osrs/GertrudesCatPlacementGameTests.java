/*
 * These game tests check the lumber yard's northeast ladder, the upper quest deck beside it, and
 * the quest cat Fluffs placed on that deck in the OSRS dimension. Each test first calls
 * prepareLumberYard to build the map chunks around Fluffs' tile, then reads the server's map data.
 * expectedHome turns the plane-1 reconstructed collision top into the cat's exact position, and
 * assertGroundedFluffs checks a cat against that position. The tests share one OSRS level, so
 * blocks, saved progress, listeners and entities that a test changes are put back or discarded in
 * finally blocks.
 */
package com.alsavia.anotherscape.world.osrs;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.block.OsrsMapTraversalBlock;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape_gertrudes_cat")
@PrefixGameTestTemplate(false)
public final class GertrudesCatPlacementGameTests {

    /**
     * Persistent-data boolean that marks a cat as the quest cat; the join-event filter and the
     * duplicate test both depend on it.
     */
    private static final String FLUFFS_TAG = "AnotherScapeGertrudesFluffs";
    /**
     * OSRS tile of the ladder; Fluffs' tile below is one tile further along X on the same Y row.
     */
    private static final int LADDER_X = 3_310;
    private static final int LADDER_Y = 3_509;
    private static final int FLUFFS_X = 3_311;
    private static final int FLUFFS_Y = 3_509;

    @GameTest(template = "pvm_empty", timeoutTicks = 400)
    public static void northeastLadderReachesTheSupportedQuestDeck(GameTestHelper h) {
        ServerLevel level = prepareLumberYard(h);
        OsrsMapData data = OsrsMapData.forServer(level.getServer());

        h.assertFalse(data.shouldMaterializeUpperPlane(1, LADDER_X, LADDER_Y),
                "The ladder retains an opening through the upper floor");
        h.assertFalse(data.hasGround(data.tileAt(1, FLUFFS_X, FLUFFS_Y).orElseThrow()),
                "The transparent overlay does not become a fabricated terrain floor");
        h.assertTrue(Double.isFinite(LumberYardFloors.topAtBlock(data, 1,
                        OsrsMapData.minecraftCenterX(FLUFFS_X), OsrsMapData.minecraftCenterZ(FLUFFS_Y))),
                "Fluffs stands on an authored wooden model floor");
        h.assertTrue(Double.isNaN(LumberYardFloors.topAtBlock(data, 1,
                        OsrsMapData.minecraftCenterX(LADDER_X), OsrsMapData.minecraftCenterZ(LADDER_Y))),
                "Restoring the actual model floors preserves the ladder opening");

        // Region (51, 54) starts at tile 51*64 = 3264, 54*64 = 3456, so the ladder at 3310, 3509
        // is local 46, 53 in it.
        OsrsMapData.RegionData region = data.region(51, 54).orElseThrow();
        for (int plane = 0; plane <= 1; plane++) {
            // Effectively final copy of the loop variable, so the lambda below can capture it.
            int expectedPlane = plane;
            h.assertTrue(region.locations().stream().anyMatch(location ->
                            location.plane() == expectedPlane
                                    && location.localX() + 3_264 == LADDER_X
                                    && location.localY() + 3_456 == LADDER_Y
                                    && data.object(location.objectId()).name().equals("Ladder")),
                    "The imported ladder connects both storeys");
        }

        int ladderX = OsrsMapData.minecraftCenterX(LADDER_X);
        int ladderZ = OsrsMapData.minecraftCenterZ(LADDER_Y);
        // The climb starts at the plane-0 collision top in the ladder column and rises to the deck
        // height taken from plane 1.
        double lowerFloor = OsrsMapChunkMaterializer.reconstructedCollisionTopAtBlock(
                data, 0, ladderX, ladderZ);
        Vec3 home = expectedHome(data);
        FakePlayer player = new FakePlayer(level, new GameProfile(
                UUID.randomUUID(), "FluffsLadderTest"));
        try {
            // Samples the shaft every 0.25 blocks, e.g. from 64.0 to 68.5 gives 19 positions; each
            // must lie in a traversal block with LINK off and leave the player's box free.
            for (double y = lowerFloor; y <= home.y; y += 0.25D) {
                player.setPos(ladderX + 0.5D, y, ladderZ + 0.5D);
                BlockState state = level.getBlockState(player.blockPosition());
                h.assertTrue(state.is(ModBlocks.OSRS_MAP_TRAVERSAL.get())
                                && !state.getValue(OsrsMapTraversalBlock.LINK),
                        "The shaft remains climbable at Y=" + y);
                h.assertTrue(level.noCollision(player),
                        "The player fits through the ladder opening at Y=" + y);
            }
            // Walks the player at deck height from the ladder block's center to Fluffs' X,
            // checking headroom along the exit.
            for (double x = ladderX + 0.5D; x <= home.x; x += 0.25D) {
                player.setPos(x, home.y, home.z);
                h.assertTrue(level.noCollision(player),
                        "The ladder exit has clear headroom all the way to Fluffs");
            }
            player.setPos(home);
            // A one-block downward self-move that leaves Y unchanged within 0.001 shows the deck
            // blocks the fall.
            player.move(MoverType.SELF, new Vec3(0.0D, -1.0D, 0.0D));
            h.assertTrue(Math.abs(player.getY() - home.y) < 0.001D,
                    "The quest deck supports a player after leaving the ladder");
        } finally {
            // Discarded in finally so a failed assertion does not leave the fake player in the
            // shared level.
            player.discard();
        }
        h.succeed();
    }

    /**
     * Makes the Fluffs chunk look as if it was saved before floor repair existed. It removes the
     * deck block, puts a diamond block beside it, and then checks that traversal preparation
     * restores only the missing floor and records the repair. The test also checks that the record
     * survives a save and reload.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 400)
    public static void oldChunkProgressRepairsMissingDeckWithoutReplacingPlayerBlocks(GameTestHelper h)
            throws ReflectiveOperationException {
        ServerLevel level = prepareLumberYard(h);
        OsrsMapData data = OsrsMapData.forServer(level.getServer());
        Vec3 home = expectedHome(data);
        // The 0.001 drop picks the block under the feet when home.y lies on a block boundary, e.g.
        // 68.0 becomes 67.999 and so block Y 67.
        BlockPos floor = BlockPos.containing(home.add(0.0D, -0.001D, 0.0D));
        BlockPos playerBlock = floor.east();
        ChunkPos owner = new ChunkPos(floor);
        BlockState originalFloor = level.getBlockState(floor);
        BlockState originalPlayerBlock = level.getBlockState(playerBlock);
        OsrsMapChunkSavedData progress = OsrsMapChunkSavedData.get(level);
        // Reflection reaches the private set of completed chunk keys; removing this chunk's long
        // key is what marks it as not yet repaired.
        Field field = OsrsMapChunkSavedData.class.getDeclaredField("lumberYardFloorChunks");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        Set<Long> completed = (Set<Long>) field.get(progress);
        completed.remove(owner.toLong());

        try {
            // Flag 2 updates clients without neighbor updates, so nothing else reacts to the
            // removed floor before the repair runs.
            level.setBlock(floor, Blocks.AIR.defaultBlockState(), 2);
            level.setBlock(playerBlock, Blocks.DIAMOND_BLOCK.defaultBlockState(), 2);
            h.assertFalse(progress.hasLumberYardFloors(owner),
                    "Old chunk lacks floor-repair progress");
            h.assertFalse(progress.isTraversalReady(owner),
                    "Travel cannot bypass pending floor repair");

            OsrsMapChunkMaterializer.ensureTraversalChunk(level, owner);
            h.assertTrue(progress.hasLumberYardFloors(owner),
                    "Visited chunk records completed floor repair");
            h.assertValueEqual(level.getBlockState(floor), originalFloor,
                    "Repair restores the exact missing model-derived collision");
            h.assertTrue(level.getBlockState(playerBlock).is(Blocks.DIAMOND_BLOCK),
                    "Repair preserves player-built blocks on the old deck");

            CompoundTag saved = progress.save(new CompoundTag(), level.registryAccess());
            // load is a private static factory, so it is invoked reflectively with a null
            // receiver.
            Method load = OsrsMapChunkSavedData.class.getDeclaredMethod(
                    "load", CompoundTag.class, HolderLookup.Provider.class);
            load.setAccessible(true);
            OsrsMapChunkSavedData reloaded = (OsrsMapChunkSavedData) load.invoke(
                    null, saved, level.registryAccess());
            h.assertTrue(reloaded.hasLumberYardFloors(owner),
                    "Floor repair survives a save and reload");
            // Dropping this key imitates an older save; the reload must mark the owner chunk as
            // pending while still reporting chunk (0, 0) as done.
            saved.remove("LumberYardFloorsV1");
            OsrsMapChunkSavedData legacy = (OsrsMapChunkSavedData) load.invoke(
                    null, saved, level.registryAccess());
            h.assertFalse(legacy.hasLumberYardFloors(owner),
                    "An older save schedules the new floor repair");
            h.assertTrue(legacy.hasLumberYardFloors(new ChunkPos(0, 0)),
                    "The sawmill migration does not invalidate unrelated map chunks");
        } finally {
            // Puts the original blocks back and re-records progress, so later tests find the deck
            // intact and the chunk complete.
            level.setBlock(floor, originalFloor, 2);
            level.setBlock(playerBlock, originalPlayerBlock, 2);
            progress.rememberLumberYardFloors(owner);
        }
        h.succeed();
    }

    /**
     * Checks that maintenance with no saved cats spawns exactly one Fluffs, and that it lands on
     * the measured deck rather than at 3300, 3500, which has no upper floor.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 400)
    public static void maintenanceSpawnsFluffsOnTheActualUpperFloor(GameTestHelper h) {
        ServerLevel level = prepareLumberYard(h);
        OsrsMapData data = OsrsMapData.forServer(level.getServer());
        h.assertTrue(Double.isNaN(OsrsMapChunkMaterializer.reconstructedCollisionTopAtBlock(
                        data, 1, OsrsMapData.minecraftCenterX(3_300),
                        OsrsMapData.minecraftCenterZ(3_500))),
                "The former quest coordinate has no upper floor and cannot spawn Fluffs");

        List<Cat> spawned = new ArrayList<>();
        // Counts only tagged cats joining this level, so other entities spawned during maintenance
        // are ignored.
        Consumer<EntityJoinLevelEvent> capture = event -> {
            if (event.getLevel() == level
                    && event.getEntity() instanceof Cat cat
                    && cat.getPersistentData().getBoolean(FLUFFS_TAG)) {
                spawned.add(cat);
            }
        };
        NeoForge.EVENT_BUS.addListener(capture);
        try {
            EarlyOsrsQuestNpcs.maintainFluffs(level, data, new ArrayList<>());
            h.assertValueEqual(spawned.size(), 1,
                    "Normal maintenance creates exactly one quest cat on a fresh map");
            assertGroundedFluffs(h, level, spawned.getFirst(), expectedHome(data));
        } finally {
            // Unregisters the listener and discards the spawned cats, so they do not pile up in
            // the shared level across tests.
            NeoForge.EVENT_BUS.unregister(capture);
            spawned.forEach(Entity::discard);
        }
        h.succeed();
    }

    /**
     * Two tagged cats are passed with the duplicate first, so keeping the right one cannot depend
     * on list order. The first maintenance pass must drop the extra cat and move the kept one
     * home. A second pass must leave her position unchanged.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 400)
    public static void maintenanceRelocatesSavedFluffsAndRemovesDuplicates(GameTestHelper h) {
        ServerLevel level = prepareLumberYard(h);
        OsrsMapData data = OsrsMapData.forServer(level.getServer());
        // create builds the entities without adding them to the level; the test hands them
        // straight to maintenance.
        Cat keeper = EntityType.CAT.create(level);
        Cat duplicate = EntityType.CAT.create(level);
        h.assertTrue(keeper != null && duplicate != null,
                "Saved quest cats can be reconstructed");
        try {
            keeper.getPersistentData().putBoolean(FLUFFS_TAG, true);
            duplicate.getPersistentData().putBoolean(FLUFFS_TAG, true);
            // Starts the keeper at the old quest coordinate, 66 blocks up, so maintenance has to
            // relocate it.
            keeper.setPos(OsrsMapData.minecraftCenterX(3_300) + 0.5D, 66.0D,
                    OsrsMapData.minecraftCenterZ(3_500) + 0.5D);
            duplicate.setPos(keeper.position().add(-10.0D, 0.0D, 0.0D));

            EarlyOsrsQuestNpcs.maintainFluffs(level, data, new ArrayList<>(
                    List.of(duplicate, keeper)));

            h.assertFalse(keeper.isRemoved(), "The nearest saved Fluffs is retained");
            h.assertTrue(duplicate.isRemoved(), "Duplicate saved quest cats are removed");
            assertGroundedFluffs(h, level, keeper, expectedHome(data));
            Vec3 settled = keeper.position();
            EarlyOsrsQuestNpcs.maintainFluffs(level, data, new ArrayList<>(List.of(keeper)));
            h.assertValueEqual(keeper.position(), settled,
                    "Further maintenance keeps her stable");
        } finally {
            if (keeper != null) {
                keeper.discard();
            }
            if (duplicate != null) {
                duplicate.discard();
            }
        }
        h.succeed();
    }

    /**
     * Checks the cat's exact position, its visible name, that its AI is off, and that the spawn
     * guard recognizes it. It also checks that the cat collides with nothing. The final one-block
     * drop actually moves the cat, so it only passes when the deck holds it at home.y.
     */
    private static void assertGroundedFluffs(
            GameTestHelper h, ServerLevel level, Cat cat, Vec3 home) {
        h.assertValueEqual(cat.position(), home, "Fluffs uses the accessible deck beside the ladder");
        h.assertValueEqual(cat.getName().getString(), "Fluffs", "The rescue target is visibly named");
        h.assertTrue(cat.isCustomNameVisible() && cat.isNoAi(),
                "Players can identify Fluffs and she stays beside the ladder");
        h.assertTrue(EarlyOsrsQuestNpcs.isAuthoredQuestAnimal(cat),
                "Fluffs is recognized by the OSRS-world spawn guard");
        h.assertTrue(level.noCollision(cat), "Fluffs is clear of crates and walls");
        cat.move(MoverType.SELF, new Vec3(0.0D, -1.0D, 0.0D));
        h.assertTrue(Math.abs(cat.getY() - home.y) < 0.001D,
                "The materialized upper floor prevents Fluffs falling through the shack");
    }

    /**
     * Block center of Fluffs' tile (+0.5 on X and Z), at the plane-1 collision top; if that top is
     * NaN the position is NaN and every position assertion fails.
     */
    private static Vec3 expectedHome(OsrsMapData data) {
        int x = OsrsMapData.minecraftCenterX(FLUFFS_X);
        int z = OsrsMapData.minecraftCenterZ(FLUFFS_Y);
        return new Vec3(x + 0.5D,
                OsrsMapChunkMaterializer.reconstructedCollisionTopAtBlock(data, 1, x, z), z + 0.5D);
    }

    /**
     * Builds the 3x3 chunks around Fluffs' chunk so the ladder, the deck and their neighbors exist
     * before any check. A null level makes the first assertion throw, so the returned level is
     * never null.
     */
    private static ServerLevel prepareLumberYard(GameTestHelper h) {
        ServerLevel level = h.getLevel().getServer().getLevel(OsrsMapDimension.OSRS_LEVEL);
        h.assertTrue(level != null, "The OSRS world exists");
        ChunkPos center = new ChunkPos(new BlockPos(
                OsrsMapData.minecraftCenterX(FLUFFS_X), 0, OsrsMapData.minecraftCenterZ(FLUFFS_Y)));
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                OsrsMapChunkMaterializer.ensureMaterializedChunk(
                        level, new ChunkPos(center.x + x, center.z + z));
            }
        }
        return level;
    }
}
