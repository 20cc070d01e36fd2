/*
 * Runs game tests against Chambers raid instance 3 that check room walkability, the thieving-chest
 * puzzle and encounter rosters. Each test looks up the raid level and prepares its fixture: rooms
 * are materialized, fake players are added, or NPCs are spawned and tagged. Roster checks go
 * through withTrackedChunks, which force-loads chunks, polls one tick at a time until their
 * entities are tracked, runs the check and then unforces only the chunks it forced. Progress lives
 * in entity persistent-data keys and in CoxRaidRunSavedData. Every test removes its players, NPCs
 * or run ledger in a finally block, so a failed assertion does not leak state into the next batch.
 */
package com.alsavia.anotherscape.arena;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.block.OsrsMapCollisionBlock;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.world.osrs.CoxRaidLayout;
import com.alsavia.anotherscape.world.osrs.OsrsMapChunkMaterializer;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;
import com.alsavia.anotherscape.world.osrs.OsrsMapTraversal;

import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Game tests for the CoX raid flow: room walkability, the thieving puzzle and encounter rosters. */
@GameTestHolder("anotherscape_raid_flow")
@PrefixGameTestTemplate(false)
public final class CoxRaidFlowGameTests {
    /**
     * Index into GROUP_RAID_LEVELS shared by every test, so all of them run in the same raid
     * level.
     */
    private static final int INSTANCE = 3;
    /**
     * Player persistent-data keys that the thieving test writes directly to place both party
     * members at stage 7 with nothing cleared (-1).
     */
    private static final String STAGE = "anotherscapeCoxCurrentStage";
    private static final String NEXT = "anotherscapeCoxNextPassage";
    private static final String CLEARED = "anotherscapeCoxClearedStage";
    /**
     * Stored as a long array and read back with BitSet.valueOf, where bit i set means the chest at
     * CHESTS[i] has been opened.
     */
    private static final String PROGRESS = "anotherscapeCoxThievingProgress";
    /**
     * Source-map (x, y) pairs for the room 7 chests; the row order fixes each chest's bit index in
     * PROGRESS.
     */
    private static final int[][] CHESTS = {{3312,5382},{3312,5388},{3312,5390},{3312,5394},{3314,5392}};
    /**
     * Expected roster count per stage, indexed by stage in auditWalkability, so it needs an entry
     * for every fixed link; its 18 entries match the 18-room loop.
     */
    private static final int[] ROOM_ROSTER_SIZES = {1,4,2,5,2,1,3,1,2,6,1,4,2,1,2,3,2,1};

    /**
     * Materializes every chunk under the 18 rooms' target bounds, then waits up to 4000 ticks for
     * entity tracking; the 4800-tick timeout leaves room for the audit after that wait.
     */
    @GameTest(template = "pvm_empty", batch = "cox_walkability", timeoutTicks = 4800)
    public static void everyChambersPassageHasAConnectedWalkableApproach(GameTestHelper h) {
        ServerLevel level = h.getLevel().getServer().getLevel(OsrsMapDimension.GROUP_RAID_LEVELS.get(INSTANCE));
        h.assertTrue(level != null, "Chambers instance exists");
        Set<ChunkPos> chunks = new HashSet<>();
        for (int stage = 0; stage < 18; stage++) {
            CoxRaidLayout.Room room = CoxRaidLayout.room(stage);
            // Chunk range from the room bounds: with targetMinX 40 and exclusive max 80, floorDiv
            // gives chunks 2 (40/16) through 4 (79/16), and floorDiv keeps negative coordinates on
            // the correct chunk, e.g. -1 maps to chunk -1.
            for (int x = Math.floorDiv(room.targetMinX(), 16);
                    x <= Math.floorDiv(room.targetMaxXExclusive() - 1, 16); x++) {
                for (int z = Math.floorDiv(room.targetMinZ(), 16);
                        z <= Math.floorDiv(room.targetMaxZExclusive() - 1, 16); z++) {
                    ChunkPos chunk = new ChunkPos(x, z);
                    OsrsMapChunkMaterializer.ensureMaterializedChunk(level, chunk);
                    chunks.add(chunk);
                }
            }
        }
        // Entity tracking is asynchronous; inspect CoX rosters only after its fixture rooms load.
        withTrackedChunks(h, level, chunks, 4000, () -> auditWalkability(h, level));
    }

    /**
     * Follows the raid path one link at a time: each stage's flood fill starts where the previous
     * link lands. It checks the roster size, NPC approachability, NPC collision and whether the
     * exit is reachable. Failures are collected rather than thrown so that one assertion reports
     * every room.
     */
    private static void auditWalkability(GameTestHelper h, ServerLevel level) {
        List<String> failures = new ArrayList<>();
        OsrsMapData data = OsrsMapData.forServer(level.getServer());
        List<OsrsMapTraversal.FixedCoxLink> links = OsrsMapTraversal.fixedCoxLinks();
        CoxRaidFlow.prepare(level);
        try {
            for (int stage = 0; stage < links.size(); stage++) {
                CoxRaidLayout.Room room = CoxRaidLayout.room(stage);
                for (int x = Math.floorDiv(room.targetMinX(), 16);
                        x <= Math.floorDiv(room.targetMaxXExclusive() - 1, 16); x++) {
                    for (int z = Math.floorDiv(room.targetMinZ(), 16);
                            z <= Math.floorDiv(room.targetMaxZExclusive() - 1, 16); z++) {
                        OsrsMapChunkMaterializer.ensureMaterializedChunk(level, new ChunkPos(x, z));
                    }
                }

                // Stage 0 starts at the room's reference point; every later stage starts at the
                // destination of the previous stage's exit link.
                int entryX = stage == 0 ? room.referenceX() : links.get(stage - 1).destinationX();
                int entryY = stage == 0 ? room.referenceY() : links.get(stage - 1).destinationY();
                BlockPos entry = OsrsMapTraversal.prepareCoxCoordinate(
                        level, stage, entryX, entryY, room.sourcePlane());
                OsrsMapTraversal.FixedCoxLink exit = links.get(stage);
                // The exit tile centre is raised one block so that it compares at feet height,
                // like the positions connectedFloor returns.
                BlockPos target = CoxRaidLayout.targetTileCenter(
                        stage, exit.sourceX(), exit.sourceY(), exit.sourcePlane(), data).above();
                Set<BlockPos> connected = connectedFloor(level, room, entry);
                List<OsrsNpcEntity> roster = CoxRaidFlow.stageNpcs(level, stage);
                // A wrong count is recorded, but the NPC checks below still run on whatever did
                // materialize.
                if (roster.size() != ROOM_ROSTER_SIZES[stage]) {
                    failures.add(stage + " " + room.name() + " materialized " + roster.size()
                            + " NPCs instead of " + ROOM_ROSTER_SIZES[stage]);
                }
                // Phase actors are appended after the size check, so they do not count toward
                // ROOM_ROSTER_SIZES but still get the approach and collision checks. Vespula uses
                // slot 0, grubs use slots 10 and up, and the large muttadile uses slot 2.
                if (stage == 9) {
                    // Phase actors are spawned at their planned tiles and checked along with the roster.
                    addPhaseActor(level, stage, OsrsGeneratedContent.VESPULA_WALKING::get,
                            CoxSpecialRoomPlan.vespula(), 0, roster, failures);
                    for (int grub = 0; grub < CoxSpecialRoomPlan.vespulaGrubs().size(); grub++) {
                        addPhaseActor(level, stage, OsrsGeneratedContent.VESPINE_SOLDIER::get,
                                CoxSpecialRoomPlan.vespulaGrubs().get(grub), 10 + grub, roster, failures);
                    }
                } else if (stage == 16) {
                    addPhaseActor(level, stage, OsrsGeneratedContent.MUTTADILE_LARGE_CM::get,
                            CoxSpecialRoomPlan.largeMuttadile(), 2, roster, failures);
                }
                for (OsrsNpcEntity npc : roster) {
                    // Anchored bosses may occupy scenery, but every other monster must be clear.
                    AABB bounds = npc.getBoundingBox();
                    // Measures the distance from a floor tile's centre to the NPC's horizontal
                    // box, which is zero inside it. For a box spanning x 10..12 and a tile centre
                    // at x 15.5 with z inside, dx=3.5 and dz=0; 12.25 ≤ 16 passes, meaning within
                    // 4 blocks and within 4 blocks vertically.
                    boolean approachable = connected.stream().anyMatch(point -> {
                        double x = point.getX() + 0.5, z = point.getZ() + 0.5;
                        double dx = Math.max(0, Math.max(bounds.minX - x, x - bounds.maxX));
                        double dz = Math.max(0, Math.max(bounds.minZ - z, z - bounds.maxZ));
                        return dx * dx + dz * dz <= 16 && Math.abs(point.getY() - npc.getY()) <= 4;
                    });
                    if (!approachable) {
                        failures.add(stage + " " + room.name() + " NPC " + npc.getName().getString()
                                + " has no reachable approach at " + npc.blockPosition().toShortString());
                    }
                    // Anchored cache bosses skip only the collision check, and COX_GUARDIAN_CM is
                    // still checked like a mobile NPC; the approach check above applies to all of
                    // them.
                    if (RaidDimension.isAnchoredCacheBoss(npc)
                            && npc.getType() != OsrsGeneratedContent.COX_GUARDIAN_CM.get()) {
                        continue;
                    }
                    // Any block collision shape inside the NPC's own bounding box counts as
                    // standing in scenery.
                    if (level.getBlockCollisions(npc, bounds).iterator().hasNext()) {
                        failures.add(stage + " " + room.name() + " mobile NPC " + npc.getName().getString()
                                + " intersects room scenery at " + npc.blockPosition().toShortString());
                    }
                }

                BlockPos closest = connected.stream()
                        .min(Comparator.comparingDouble(point -> point.distSqr(target)))
                        .orElse(entry);
                // A squared distance of 16 is 4 blocks. On failure the closest tile is converted
                // back to source-tile indices by dividing the room offset by 3; for example, an
                // offset of 7 gives local tile 2.
                if (closest.distSqr(target) > 16.0D) {
                    int localX = Math.floorDiv(closest.getX() - room.targetMinX(), 3);
                    int localZ = Math.floorDiv(closest.getZ() - room.targetMinZ(), 3);
                    failures.add(stage + " " + room.name() + " entry " + entry.toShortString()
                            + " cannot reach " + target.toShortString() + "; connected=" + connected.size()
                            + ", closest source=" + room.sourceTileX(localX, localZ) + ","
                            + room.sourceTileY(localX, localZ) + ", distance=" + Math.sqrt(closest.distSqr(target)));
                }
            }
        } finally {
            // Runs even if the loop throws, so stage NPCs and phase actors never outlive the
            // audit.
            RaidDimension.removeCoxStageNpcs(level);
        }
        h.assertTrue(failures.isEmpty(), "Every CoX room exit is reachable: " + String.join("; ", failures));
        h.succeed();
    }

    /**
     * Spawns or finds one stage NPC at a planned tile and slot. A null result is reported as a
     * failure, and a non-null result joins the caller's list so it gets the same checks as the
     * roster.
     */
    private static void addPhaseActor(
            ServerLevel level,
            int stage,
            Supplier<EntityType<OsrsNpcEntity>> type,
            CoxSpecialRoomPlan.Tile tile,
            int slot,
            List<OsrsNpcEntity> actors,
            List<String> failures) {
        OsrsNpcEntity npc = RaidDimension.ensureCacheCoxStageNpc(
                level, type, tile.x(), tile.y(), tile.plane(), stage, slot, false);
        if (npc == null) {
            failures.add(stage + " phase NPC " + type.get().getDescription().getString()
                    + " could not spawn on clear room floor");
        } else {
            actors.add(npc);
        }
    }

    /**
     * Breadth-first search over feet positions inside the room's target bounds, limited to 16
     * blocks above or below the seed. For each of the four horizontal directions it tries heights
     * 0, +1, -1, -2 in that order and takes only the first walkable one. This allows a step up of
     * at most one block and a drop of at most two.
     */
    private static Set<BlockPos> connectedFloor(
            ServerLevel level, CoxRaidLayout.Room room, BlockPos seed) {
        Set<BlockPos> visited = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        visited.add(seed);
        queue.add(seed);
        int[][] directions = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        int[] heights = {0, 1, -1, -2};
        while (!queue.isEmpty()) {
            BlockPos current = queue.removeFirst();
            for (int[] direction : directions) {
                for (int height : heights) {
                    BlockPos next = current.offset(direction[0], height, direction[1]);
                    // A candidate outside the room, beyond the vertical limit or not walkable
                    // falls through to the next height in the list.
                    if (!room.containsTarget(next)
                            || Math.abs(next.getY() - seed.getY()) > 16
                            || !walkable(level, next)) continue;
                    // The break runs whether or not the tile was new, so an already visited level
                    // tile stops lower or higher tiles in that direction from being tried from
                    // here.
                    if (visited.add(next)) queue.addLast(next);
                    break;
                }
            }
        }
        return visited;
    }

    /**
     * A feet position counts only with ground under the block's centre column (the thin 0.49–0.51
     * box) and no fluid at the feet. It also needs a 0.6-wide body clear for 1.0 block at the feet
     * and 0.8 above, for 1.8 blocks in total.
     */
    private static boolean walkable(ServerLevel level, BlockPos feet) {
        BlockPos below = feet.below();
        if (!Shapes.joinIsNotEmpty(level.getBlockState(below).getCollisionShape(level, below),
                Shapes.box(0.49, 0, 0.49, 0.51, 1, 0.51), BooleanOp.AND)
                || !level.getFluidState(feet).isEmpty()) return false;
        return bodyClear(level, feet, 1.0) && bodyClear(level, feet.above(), 0.8);
    }

    /**
     * Tests a 0.6 by 0.6 footprint centred in the cell up to the given height against the block's
     * collision shape.
     */
    private static boolean bodyClear(ServerLevel level, BlockPos cell, double height) {
        BlockState state = level.getBlockState(cell);
        // Map collision blocks marked as doors never block the body.
        return (state.getBlock() instanceof OsrsMapCollisionBlock
                && state.getValue(OsrsMapCollisionBlock.DOOR))
                || !Shapes.joinIsNotEmpty(state.getCollisionShape(level, cell),
                Shapes.box(0.2, 0, 0.2, 0.8, height, 0.8), BooleanOp.AND);
    }

    /**
     * Uses two fake players in one party at stage 7. It first clicks every tile of each chest's
     * 3x3 footprint on its own, then opens all five chests in turn, and finally uses the exit
     * passage and checks that both members advanced together.
     */
    @GameTest(template = "pvm_empty", batch = "cox_thieving", timeoutTicks = 1200)
    public static void eachThievingChestIsReachableAndPartyCanContinue(GameTestHelper h) {
        ServerLevel level = h.getLevel().getServer().getLevel(OsrsMapDimension.GROUP_RAID_LEVELS.get(INSTANCE));
        h.assertTrue(level != null, "Chambers instance exists");
        TestPlayer player = new TestPlayer(level, "CoxChestFlow");
        TestPlayer teammate = new TestPlayer(level, "CoxChestRecovery");
        level.addNewPlayer(player);
        level.addNewPlayer(teammate);
        try {
            for (TestPlayer member : new TestPlayer[] { player, teammate }) {
                RaidDimension.assignSelection(member, RaidDestination.CHAMBERS_OF_XERIC, INSTANCE);
                member.getPersistentData().putInt(STAGE, 7);
                member.getPersistentData().putInt(NEXT, 7);
                member.getPersistentData().putInt(CLEARED, -1);
            }
            CoxRaidLayout.Room room = CoxRaidLayout.room(7);
            // Every tile of a 3x3 native chest is independently reachable and shares progress.
            int scale = 3;
            for (int index = 0; index < CHESTS.length; index++) {
                for (int x = 0; x < scale; x++) for (int z = 0; z < scale; z++) {
                    // Progress is cleared for both players before each click, so each tile's
                    // result shows only the chest that click identified.
                    player.getPersistentData().putLongArray(PROGRESS, new long[0]);
                    teammate.getPersistentData().putLongArray(PROGRESS, new long[0]);
                    BlockPos clicked = new BlockPos(
                            room.targetTileX(CHESTS[index][0], CHESTS[index][1]) + x, 21,
                            room.targetTileZ(CHESTS[index][0], CHESTS[index][1]) + z);
                    // Each click must report that it was handled, which covers tiles off the
                    // chest's centre.
                    h.assertTrue(CoxRaidFlow.interactPuzzle(player, clicked, InteractionHand.MAIN_HAND),
                            "Each chest tile handles its click");
                    BitSet expected = new BitSet();
                    expected.set(index);
                    h.assertValueEqual(BitSet.valueOf(player.getPersistentData().getLongArray(PROGRESS)),
                            expected, "Click identifies chest " + index);
                    h.assertValueEqual(BitSet.valueOf(teammate.getPersistentData().getLongArray(PROGRESS)),
                            expected, "Chest progress is shared with the party");
                    h.assertValueEqual(player.getPersistentData().getInt(CLEARED), -1,
                            "One chest cannot unlock the room");
                }
            }

            player.getPersistentData().putLongArray(PROGRESS, new long[0]);
            teammate.getPersistentData().putLongArray(PROGRESS, new long[0]);
            BitSet expected = new BitSet();
            for (int index = 0; index < CHESTS.length; index++) {
                // Clicks the centre tile (offset scale/2 = 1) of each chest in turn, so the bits
                // build up across chests.
                BlockPos clicked = new BlockPos(
                        room.targetTileX(CHESTS[index][0], CHESTS[index][1]) + scale / 2, 21,
                        room.targetTileZ(CHESTS[index][0], CHESTS[index][1]) + scale / 2);
                CoxRaidFlow.interactPuzzle(player, clicked, InteractionHand.MAIN_HAND);
                // A second click on the same chest with the other hand must leave the bitset
                // unchanged, because repeats do not count.
                CoxRaidFlow.interactPuzzle(player, clicked, InteractionHand.OFF_HAND);
                expected.set(index);
                h.assertValueEqual(BitSet.valueOf(player.getPersistentData().getLongArray(PROGRESS)),
                        expected, "Only distinct chests contribute to completion");
                // CLEARED stays -1 until the fifth distinct bit is set and then becomes 7.
                h.assertValueEqual(player.getPersistentData().getInt(CLEARED),
                        index == CHESTS.length - 1 ? 7 : -1, "The fifth distinct chest unlocks the passage");
            }

            // Gives only the teammate stale recovery cursors that point back at passage 6; after
            // the party advances, both members must have none.
            teammate.getPersistentData().putInt("anotherscapeCoxRecoveryPassage", 6);
            teammate.getPersistentData().putInt("anotherscapeCoxRecoveryTarget", 7);
            // Link 7 is room 7's exit. Unlike the walkability audit, its tile centre is used here
            // without raising it one block.
            OsrsMapTraversal.FixedCoxLink passage = OsrsMapTraversal.fixedCoxLinks().get(7);
            BlockPos exit = CoxRaidLayout.targetTileCenter(7, passage.sourceX(), passage.sourceY(),
                    passage.sourcePlane(), OsrsMapData.forServer(level.getServer()));
            h.assertTrue(CoxRaidFlow.usePassage(player, exit, passage.sourcePlane()),
                    "The completed puzzle passage works");
            // The onward checks apply to both members, so the teammate who never clicked must move
            // as well.
            for (TestPlayer member : new TestPlayer[] { player, teammate }) {
                h.assertValueEqual(member.getPersistentData().getInt(STAGE), 8,
                        "The full party advances to scavengers");
                h.assertTrue(CoxRaidLayout.room(8).containsTarget(member.blockPosition()),
                        "Party arrives inside the next room");
                h.assertFalse(member.getPersistentData().contains("anotherscapeCoxRecoveryPassage")
                        || member.getPersistentData().contains("anotherscapeCoxRecoveryTarget"),
                        "Old death-recovery cursors cannot pull an advanced player backwards");
                h.assertValueEqual(member.getPersistentData().getInt(CLEARED), 8,
                        "Optional scavengers leave the onward passage open");
            }
        } finally {
            // Clears the selections, stage NPCs and fake players even after a failed assertion.
            RaidDimension.clearSelection(player);
            RaidDimension.clearSelection(teammate);
            RaidDimension.removeCoxStageNpcs(level);
            player.discard();
            teammate.discard();
        }
        h.succeed();
    }


    /**
     * Forces chunk (0,0), where the fixture NPCs are placed, and runs the roster check once its
     * entities are tracked.
     */
    @GameTest(template = "pvm_empty", batch = "cox_roster", timeoutTicks = 1200)
    public static void displacedEnemyStillBelongsToItsCurrentEncounter(GameTestHelper h) {
        ServerLevel level = h.getLevel().getServer().getLevel(OsrsMapDimension.GROUP_RAID_LEVELS.get(INSTANCE));
        h.assertTrue(level != null, "Chambers instance exists");
        withTrackedChunks(h, level, Set.of(new ChunkPos(0, 0)), () -> checkDisplacedRoster(h, level));
    }

    /**
     * Spawns two Tekton NPCs tagged identically as stage 0 cache-native encounter enemies of the
     * current run. One is then given a different run id, and the check expects only the untouched
     * one to stay in the stage 0 roster.
     */
    private static void checkDisplacedRoster(GameTestHelper h, ServerLevel level) {
        OsrsNpcEntity escaped = OsrsGeneratedContent.TEKTON.get().create(level);
        OsrsNpcEntity stale = OsrsGeneratedContent.TEKTON.get().create(level);
        try {
            for (OsrsNpcEntity npc : new OsrsNpcEntity[] { escaped, stale }) {
                // Deliberately far outside the assembled map while its identity remains stage 0.
                npc.setPos(0.5, 80.0, 0.5);
                // Loads the chunk before addFreshEntity so the NPC enters a loaded, tracked chunk.
                level.getChunkAt(npc.blockPosition());
                npc.getPersistentData().putString("anotherscapeRaidId", RaidDestination.CHAMBERS_OF_XERIC.raidId());
                npc.getPersistentData().putInt("anotherscapeRaidStage", 0);
                npc.getPersistentData().putBoolean("anotherscapeCacheNativeEncounter", true);
                CoxRaidRunSavedData.get(level).tag(npc.getPersistentData());
                h.assertTrue(level.addFreshEntity(npc), "Fixture NPC is loaded");
            }
            // After the shared tagging, only stale gets a random UUID under anotherscapeCoxRun.
            stale.getPersistentData().putUUID("anotherscapeCoxRun", UUID.randomUUID());

            // Guards the fixture itself: the position must lie outside the assembled map, or the
            // roster check would prove nothing.
            h.assertFalse(CoxRaidLayout.bounds().contains(escaped.position()),
                    "Fixture reproduces an enemy outside the assembled map");
            List<OsrsNpcEntity> roster = CoxRaidFlow.stageNpcs(level, 0);
            h.assertTrue(roster.contains(escaped), "Leaving the map does not remove a surviving encounter enemy");
            h.assertFalse(roster.contains(stale), "An old run cannot block or influence the current room");
        } finally {
            escaped.discard();
            stale.discard();
        }
        h.succeed();
    }

    /**
     * Records stage 4 spawns for slots 0 and 1 and a defeat for slot 0, with a living shaman in
     * slot 1. Unloading the shaman empties the loaded roster, but the stage must stay incomplete
     * until slot 1's defeat is recorded. The run ledger is invalidated before and after so that
     * earlier or later tests see no entries.
     */
    @GameTest(template = "pvm_empty", batch = "cox_combat_ledger", timeoutTicks = 1200)
    public static void unloadingALivingCombatSlotCannotUnlockItsPassage(GameTestHelper h) {
        ServerLevel level = h.getLevel().getServer().getLevel(OsrsMapDimension.GROUP_RAID_LEVELS.get(INSTANCE));
        h.assertTrue(level != null, "Chambers instance exists");
        withTrackedChunks(h, level, Set.of(new ChunkPos(0, 0)), () -> {
            CoxRaidRunSavedData run = CoxRaidRunSavedData.get(level);
            run.invalidate();
            OsrsNpcEntity survivor = OsrsGeneratedContent.LIZARDMAN_SHAMAN.get().create(level);
            try {
                survivor.setPos(0.5, 80.0, 0.5);
                survivor.getPersistentData().putString("anotherscapeRaidId", RaidDestination.CHAMBERS_OF_XERIC.raidId());
                survivor.getPersistentData().putInt("anotherscapeRaidStage", 4);
                survivor.getPersistentData().putInt("anotherscapeCoxSpawnSlot", 1);
                survivor.getPersistentData().putBoolean("anotherscapeCacheNativeEncounter", true);
                run.tag(survivor.getPersistentData());
                h.assertTrue(level.addFreshEntity(survivor), "Living peer is entity-tracked");
                run.rememberSpawn(4, 0);
                run.rememberSpawn(4, 1);
                run.rememberDefeat(4, 0);
                h.assertTrue(CoxRaidFlow.stageNpcs(level, 4).contains(survivor),
                        "The living peer initially belongs to the room roster");
                float health = survivor.getHealth();

                // UNLOADED_TO_CHUNK removes the NPC from the level without killing it, which the
                // health assertion confirms.
                survivor.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
                h.assertValueEqual(survivor.getHealth(), health,
                        "Chunk unload preserves the living NPC's health");
                h.assertTrue(CoxRaidFlow.stageNpcs(level, 4).isEmpty(),
                        "The unload removes the live peer from the loaded entity query");
                h.assertFalse(CoxRaidFlow.combatStageComplete(level, 4, null),
                        "An absent live peer must keep the combat passage locked");

                // Completion follows from recorded defeats covering every remembered spawn, not
                // from the loaded roster being empty.
                run.rememberDefeat(4, 1);
                h.assertTrue(CoxRaidFlow.combatStageComplete(level, 4, null),
                        "Only a confirmed death for the remaining slot completes the room");
            } finally {
                survivor.discard();
                run.invalidate();
            }
            // Succeeds inside the callback, because the check runs on a later tick than the test
            // method.
            h.succeed();
        });
    }

    /**
     * Uses the default 1000-tick wait for entity tracking.
     */
    private static void withTrackedChunks(GameTestHelper h, ServerLevel level, Set<ChunkPos> chunks, Runnable check) {
        withTrackedChunks(h, level, chunks, 1000, check);
    }

    /**
     * Forces only chunks not already forced and remembers them, so that chunks forced by other
     * code stay forced afterwards.
     */
    private static void withTrackedChunks(
            GameTestHelper h, ServerLevel level, Set<ChunkPos> chunks, int waitTicks, Runnable check) {
        Set<ChunkPos> newlyForced = new HashSet<>();
        for (ChunkPos chunk : chunks) {
            if (!level.getForcedChunks().contains(chunk.toLong())) {
                newlyForced.add(chunk);
                level.setChunkForced(chunk.x, chunk.z, true);
            }
        }
        awaitTrackedChunks(h, level, chunks, newlyForced, waitTicks, check);
    }

    /**
     * Rechecks every tick with one fewer tick remaining until no chunk is pending or the budget
     * reaches 0. It then asserts readiness, listing at most 8 pending chunks, and runs the check.
     * Unforcing happens in finally, so chunks are released even when the readiness assertion fails
     * and the check is skipped.
     */
    private static void awaitTrackedChunks(GameTestHelper h, ServerLevel level,
            Set<ChunkPos> chunks, Set<ChunkPos> newlyForced, int remaining, Runnable check) {
        List<ChunkPos> pending = chunks.stream()
                .filter(chunk -> !level.areEntitiesLoaded(chunk.toLong()))
                .toList();
        boolean ready = pending.isEmpty();
        if (!ready && remaining > 0) {
            h.runAfterDelay(1L, () -> awaitTrackedChunks(h, level, chunks, newlyForced, remaining - 1, check));
            return;
        }
        try {
            h.assertTrue(ready, "CoX fixture chunks are entity-tracked before roster inspection; "
                    + pending.size() + "/" + chunks.size() + " pending: " + pending.stream().limit(8).toList());
            check.run();
        } finally {
            newlyForced.forEach(chunk -> level.setChunkForced(chunk.x, chunk.z, false));
        }
    }

    /**
     * A fake survival-mode player with a random UUID that has a game connection with no socket:
     * outgoing packets are dropped and teleports move the player directly.
     */
    private static final class TestPlayer extends FakePlayer {
        TestPlayer(ServerLevel level, String name) {
            super(level, new GameProfile(UUID.randomUUID(), name));
            setGameMode(GameType.SURVIVAL);
            Connection network = new Connection(PacketFlow.SERVERBOUND) {
                @Override public void setListenerForServerboundHandshake(PacketListener listener) { }
            };
            // Registers the connection as the handler of an in-memory Netty channel, so the
            // listener below has a channel-backed connection without any network.
            new EmbeddedChannel(network);
            connection = new ServerGamePacketListenerImpl(
                    level.getServer(), network, this, CommonListenerCookie.createInitial(getGameProfile(), false)) {
                @Override public void send(Packet<?> packet) { }
                @Override public void send(Packet<?> packet, PacketSendListener listener) { }
                // Teleports are applied straight to the position, so raid code that teleports the
                // party is visible at once through blockPosition.
                @Override public void teleport(double x, double y, double z, float yaw, float pitch) {
                    absMoveTo(x, y, z, yaw, pitch);
                }
                @Override public void teleport(double x, double y, double z, float yaw, float pitch,
                        Set<RelativeMovement> relative) {
                    // Relative teleport flags are rejected, so any relative move by the code under
                    // test fails the test instead of being applied the wrong way.
                    if (!relative.isEmpty()) throw new IllegalArgumentException("Expected absolute teleport");
                    absMoveTo(x, y, z, yaw, pitch);
                }
            };
        }
    }
}
