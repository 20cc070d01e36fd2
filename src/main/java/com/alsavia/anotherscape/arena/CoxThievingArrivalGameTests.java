/*
 * Runs a NeoForge game test in which a fake survival player goes through the Chambers of Xeric
 * Thieving room in raid instance 2. The player enters through the stage-6 passage, and the test
 * flood-fills the walkable floor reachable from the arrival block. For each of the five chest
 * tiles and the onward exit it finds a visible, clickable block, then checks arrival position,
 * position recovery, death-recovery re-entry, per-chest progress bits and the advance to stage 8.
 * The helpers share the room-7 layout and a fixed floor height of 21. TestPlayer drops outgoing
 * packets and turns teleports into direct moves, so the flow code runs without a client.
 */
package com.alsavia.anotherscape.arena;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.world.osrs.CoxRaidLayout;
import com.alsavia.anotherscape.world.osrs.OsrsMapChunkMaterializer;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;
import com.alsavia.anotherscape.world.osrs.OsrsMapTraversal;

import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayDeque;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape_cox_thieving")
@PrefixGameTestTemplate(false)
public final class CoxThievingArrivalGameTests {
    /**
     * Keys in the player's persistent data; the test seeds STAGE, NEXT and CLEARED, then reads
     * STAGE, CLEARED and PROGRESS back after each flow call.
     */
    private static final String STAGE = "anotherscapeCoxCurrentStage";
    private static final String NEXT = "anotherscapeCoxNextPassage";
    private static final String CLEARED = "anotherscapeCoxClearedStage";
    private static final String PROGRESS = "anotherscapeCoxThievingProgress";
    private static final String COOLDOWN = "anotherscapeCoxPassageCooldown";
    /**
     * Source-map tiles as {x, y}; array index i is the progress bit the test expects chest i to
     * set, so the search order below must follow this order.
     */
    private static final int[][] CHESTS = {
            {3312, 5382}, {3312, 5388}, {3312, 5390}, {3312, 5394}, {3314, 5392}
    };

    @GameTest(template = "pvm_empty", batch = "cox_thieving_arrival", timeoutTicks = 1200)
    public static void passageAndRecoveryReachEveryChestAndOnwardExit(GameTestHelper h) {
        // Index 2 here matches the instance number passed to teleportToRaid below; both must agree
        // or the player lands in a different level.
        ServerLevel level = h.getLevel().getServer().getLevel(OsrsMapDimension.GROUP_RAID_LEVELS.get(2));
        h.assertTrue(level != null, "Chambers instance is loaded");
        TestPlayer player = new TestPlayer(level);
        level.addNewPlayer(player);
        try {
            h.assertTrue(RaidDimension.teleportToRaid(player, RaidDestination.CHAMBERS_OF_XERIC, 2), "Raid starts");
            CompoundTag state = player.getPersistentData();
            // Marking stage 6 as current, next and cleared lets the Vanguards passage be used
            // without fighting that room.
            state.putInt(STAGE, 6);
            state.putInt(NEXT, 6);
            state.putInt(CLEARED, 6);
            state.remove(COOLDOWN);

            OsrsMapData data = OsrsMapData.forServer(level.getServer());
            OsrsMapTraversal.FixedCoxLink entrance = OsrsMapTraversal.fixedCoxLinks().get(6);
            // Converts the stage-6 link's source tile into the block clicked in the stage-6 room,
            // so the click comes from the map data rather than a hard-coded position.
            BlockPos entranceClick = CoxRaidLayout.targetTileCenter(6, entrance.sourceX(), entrance.sourceY(), entrance.sourcePlane(), data);
            h.assertTrue(CoxRaidFlow.usePassage(player, entranceClick, entrance.sourcePlane()), "Cleared Vanguards passage enters Thieving");
            h.assertValueEqual(state.getInt(STAGE), 7, "Passage advances to Thieving");
            assertInteriorArrival(h, player);

            CoxRaidLayout.Room room = CoxRaidLayout.room(7);
            // Chunk bounds come from floorDiv by 16, and the exclusive max minus one is the last
            // block; blocks 100 up to 160 exclusive give chunks 6 through 9. Chunks must exist
            // before the flood fill, or collision queries see empty space.
            for (int x = Math.floorDiv(room.targetMinX(), 16); x <= Math.floorDiv(room.targetMaxXExclusive() - 1, 16); x++) {
                for (int z = Math.floorDiv(room.targetMinZ(), 16); z <= Math.floorDiv(room.targetMaxZExclusive() - 1, 16); z++) {
                    OsrsMapChunkMaterializer.ensureMaterializedChunk(level, new ChunkPos(x, z));
                }
            }
            // Seeded from the passage arrival, so every approach below is reachable on foot from
            // where the passage puts the player.
            Set<BlockPos> connected = connectedFloor(player, player.blockPosition());
            Approach[] approaches = new Approach[CHESTS.length];
            for (int index = 0; index < CHESTS.length; index++) {
                approaches[index] = visibleApproach(player, connected, CHESTS[index][0], CHESTS[index][1]);
                h.assertTrue(approaches[index] != null,
                        "Chest " + index + " has a connected, unobstructed survival click within its full cache tile; "
                                + "connected floor=" + connected.size());
            }

            // Searching chest 0 first sets bit 0 (value 1) before recovery, so the next checks can
            // show that recovery keeps progress.
            searchChest(h, player, approaches[0], 1);
            // Source tile (3312, 5381) lies just south of the interior arrival tile; above()
            // stands the player on that tile so recovery has to move them back inside.
            BlockPos exterior = CoxRaidLayout.targetTileCenter(7, 3312, 5381, 0, data).above();
            player.absMoveTo(exterior.getX() + 0.5D, exterior.getY(), exterior.getZ() + 0.5D);
            h.assertTrue(CoxRaidFlow.recoverActiveRoom(player), "Active-room recovery succeeds");
            assertInteriorArrival(h, player);
            h.assertTrue(connected.contains(player.blockPosition()),
                    "Recovery lands on the same connected interior floor as passage arrival");
            assertProgress(h, player, 1, "Position recovery preserves the already searched chest");

            // Standing back at the entrance with the recovery keys set mimics returning after
            // death through the stage-6 passage into active stage 7.
            moveTo(player, entranceClick.above());
            state.putInt("anotherscapeCoxRecoveryPassage", 6);
            state.putInt("anotherscapeCoxRecoveryTarget", 7);
            h.assertTrue(CoxRaidFlow.usePassage(player, entranceClick, entrance.sourcePlane()),
                    "Death recovery can return through the Vanguards passage");
            assertInteriorArrival(h, player);
            assertProgress(h, player, 1, "Death recovery preserves the already searched chest");
            h.assertFalse(state.contains("anotherscapeCoxRecoveryPassage")
                            || state.contains("anotherscapeCoxRecoveryTarget"),
                    "Reaching the active room clears the death-recovery cursor");

            // Bits accumulate in chest order: 1, 3, 7, 15 and finally 31 once all five are
            // searched.
            int expected = 1;
            for (int index = 1; index < CHESTS.length; index++) {
                expected |= 1 << index;
                searchChest(h, player, approaches[index], expected);
            }
            h.assertValueEqual(state.getInt(CLEARED), 7,
                    "Searching all five reachable chests opens the onward passage");

            OsrsMapTraversal.FixedCoxLink exit = OsrsMapTraversal.fixedCoxLinks().get(7);
            // Reuses the arrival flood fill, so the exit must be clickable from floor linked to
            // where the player entered.
            Approach exitApproach = visibleApproach(player, connected, exit.sourceX(), exit.sourceY());
            h.assertTrue(exitApproach != null, "The onward passage has an unobstructed click from the connected interior");
            moveTo(player, exitApproach.feet());
            state.remove(COOLDOWN);
            h.assertTrue(CoxRaidFlow.usePassage(player, exitApproach.clicked(), exit.sourcePlane()),
                    "The reachable onward passage handles its click");
            h.assertValueEqual(state.getInt(STAGE), 8, "Completed Thieving advances to floor-two scavengers");
            h.assertTrue(CoxRaidLayout.room(8).containsTarget(player.blockPosition()),
                    "The onward passage lands in the next room");
        } finally {
            // Runs even when an assertion throws, so selection state, stage NPCs and the fake
            // player never leak into later tests in the batch.
            RaidDimension.clearSelection(player);
            RaidDimension.removeCoxStageNpcs(level);
            player.discard();
        }
        h.succeed();
    }

    /**
     * Maps the feet block to a room tile by subtracting the room's minimum corner and dividing by
     * the scale; feet at targetMinX + 7 give tileX 2, and floorDiv keeps negative offsets in the
     * tile to their left.
     */
    private static void assertInteriorArrival(GameTestHelper h, TestPlayer player) {
        CoxRaidLayout.Room room = CoxRaidLayout.room(7);
        BlockPos feet = player.blockPosition();
        // Each source tile spans three blocks in the target room.
        int scale = 3;
        int tileX = Math.floorDiv(feet.getX() - room.targetMinX(), scale);
        int tileZ = Math.floorDiv(feet.getZ() - room.targetMinZ(), scale);
        h.assertValueEqual(room.sourceTileX(tileX, tileZ), 3311, "Arrival source X is on clear Thieving interior floor");
        h.assertValueEqual(room.sourceTileY(tileX, tileZ), 5383, "Arrival source Y is beyond the exterior rock wall");
        // Floor height 21 is the same constant walkable and visibleApproach use.
        h.assertValueEqual(feet.getY(), 21, "Arrival is on the room floor, not atop its scenery");
        h.assertTrue(walkable(player, feet), "Interior arrival supports an unobstructed player");
    }

    /**
     * Moves to the found feet block first, so the click is made from a position the flood fill
     * proved reachable.
     */
    private static void searchChest(GameTestHelper h, TestPlayer player, Approach approach, int expectedProgress) {
        moveTo(player, approach.feet());
        h.assertTrue(CoxRaidFlow.interactPuzzle(player, approach.clicked(), InteractionHand.MAIN_HAND),
                "The visible reachable chest handles its click");
        assertProgress(h, player, expectedProgress, "The clicked chest contributes exactly its own distinct progress bit");
    }

    private static void assertProgress(GameTestHelper h, TestPlayer player, int expectedProgress, String message) {
        // The mask is stored as a long array; comparing as BitSets ignores trailing zero words,
        // and a missing key reads as an empty array that equals a mask of 0.
        h.assertValueEqual(BitSet.valueOf(player.getPersistentData().getLongArray(PROGRESS)),
                BitSet.valueOf(new long[]{expectedProgress}), message);
    }

    private static void moveTo(TestPlayer player, BlockPos feet) {
        player.absMoveTo(feet.getX() + 0.5D, feet.getY(), feet.getZ() + 0.5D);
    }

    /**
     * Breadth-first search over four horizontal neighbours at one height, kept inside room 7; a
     * walkable seed gives a set of at least one block, and an unwalkable seed gives an empty set.
     */
    private static Set<BlockPos> connectedFloor(TestPlayer player, BlockPos seed) {
        Set<BlockPos> visited = new HashSet<>();
        if (!walkable(player, seed)) {
            return visited;
        }
        CoxRaidLayout.Room room = CoxRaidLayout.room(7);
        ArrayDeque<BlockPos> pending = new ArrayDeque<>();
        visited.add(seed);
        pending.add(seed);
        int[][] directions = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        while (!pending.isEmpty()) {
            BlockPos current = pending.removeFirst();
            for (int[] direction : directions) {
                BlockPos next = current.offset(direction[0], 0, direction[1]);
                if (visited.contains(next) || !room.containsTarget(next) || !walkable(player, next)) {
                    continue;
                }
                // The union of the two body boxes covers the whole straight step between adjacent
                // centres, so a wall edge or thin block between two open blocks cuts the link.
                AABB sweep = body(player, current).minmax(body(player, next));
                if (!player.serverLevel().getBlockCollisions(player, sweep).iterator().hasNext()) {
                    visited.add(next);
                    pending.addLast(next);
                }
            }
        }
        return visited;
    }

    /**
     * Needs y 21 and no fluid, some collision in a 0.2 by 0.2 slab one sixteenth of a block under
     * the feet centre, and a body box clear of all collisions.
     */
    private static boolean walkable(TestPlayer player, BlockPos feet) {
        if (feet.getY() != 21 || !player.serverLevel().getFluidState(feet).isEmpty()) {
            return false;
        }
        ServerLevel level = player.serverLevel();
        AABB support = new AABB(feet.getX() + 0.4D, feet.getY() - 0.0625D, feet.getZ() + 0.4D,
                feet.getX() + 0.6D, feet.getY(), feet.getZ() + 0.6D);
        return level.getBlockCollisions(player, support).iterator().hasNext()
                && !level.getBlockCollisions(player, body(player, feet)).iterator().hasNext();
    }

    /**
     * A box of the player's width and height centred on the block's horizontal middle, standing on
     * its bottom face.
     */
    private static AABB body(TestPlayer player, BlockPos feet) {
        double halfWidth = player.getBbWidth() / 2.0D;
        return new AABB(feet.getX() + 0.5D - halfWidth, feet.getY(), feet.getZ() + 0.5D - halfWidth,
                feet.getX() + 0.5D + halfWidth, feet.getY() + player.getBbHeight(), feet.getZ() + 0.5D + halfWidth);
    }

    /**
     * Returns the first match found by walking a HashSet, so among several valid approaches which
     * one is chosen is not fixed. tileX and tileZ are block coordinates of the tile's corner, and
     * each tile covers three by three columns.
     */
    private static Approach visibleApproach(TestPlayer player, Set<BlockPos> connected, int sourceX, int sourceY) {
        ServerLevel level = player.serverLevel();
        CoxRaidLayout.Room room = CoxRaidLayout.room(7);
        int tileX = room.targetTileX(sourceX, sourceY);
        int tileZ = room.targetTileZ(sourceX, sourceY);
        int scale = 3;
        for (BlockPos feet : connected) {
            Vec3 eye = new Vec3(feet.getX() + 0.5D, feet.getY() + player.getEyeHeight(), feet.getZ() + 0.5D);
            // Skips feet whose eye is more than five blocks outside the tile's span on x or z
            // before doing any ray casts.
            if (eye.x < tileX - 5 || eye.x > tileX + scale + 5 || eye.z < tileZ - 5 || eye.z > tileZ + scale + 5) {
                continue;
            }
            for (int x = tileX; x < tileX + scale; x++) {
                for (int z = tileZ; z < tileZ + scale; z++) {
                    for (int y = 21; y <= 25; y++) {
                        BlockPos cell = new BlockPos(x, y, z);
                        VoxelShape shape = level.getBlockState(cell).getShape(level, cell, CollisionContext.of(player));
                        for (AABB part : shape.toAabbs()) {
                            // Shape boxes are block-local, so adding the cell's coordinates turns
                            // each part's centre into a world point to aim at.
                            Vec3 target = part.getCenter().add(x, y, z);
                            // 20.25 is 4.5 squared; targets farther than 4.5 blocks from the eye
                            // are skipped.
                            if (eye.distanceToSqr(target) > 20.25D) {
                                continue;
                            }
                            // The collider ray may stop only on the target cell itself, so no
                            // solid block between eye and target can hide it.
                            BlockHitResult visible = level.clip(new ClipContext(
                                    eye, target, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
                            if (visible.getType() == HitResult.Type.BLOCK && !visible.getBlockPos().equals(cell)) {
                                continue;
                            }
                            // The outline ray must hit the target cell, which is what a survival
                            // click at that point would select.
                            BlockHitResult clickable = level.clip(new ClipContext(
                                    eye, target, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
                            if (clickable.getType() == HitResult.Type.BLOCK && clickable.getBlockPos().equals(cell)) {
                                return new Approach(feet, cell);
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * The block the player stands in and the block they click.
     */
    private record Approach(BlockPos feet, BlockPos clicked) {}

    private static final class TestPlayer extends FakePlayer {
        TestPlayer(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "ThievingEntry"));
            // Survival mode makes the reach and visibility limits above apply to this player.
            setGameMode(GameType.SURVIVAL);
            // The handshake listener hook is overridden to do nothing for this connection.
            Connection network = new Connection(PacketFlow.SERVERBOUND) {
                public void setListenerForServerboundHandshake(PacketListener listener) {
                }
            };
            // Attaching the connection to an in-memory Netty channel gives it a live channel
            // without a socket.
            new EmbeddedChannel(new ChannelHandler[]{network});
            connection = new ServerGamePacketListenerImpl(level.getServer(), network, this,
                    CommonListenerCookie.createInitial(getGameProfile(), false)) {
                // Outgoing packets are dropped, since no client receives them.
                @Override
                public void send(Packet<?> packet) {
                }

                public void send(Packet<?> packet, PacketSendListener listener) {
                }

                // Teleports become direct position changes, so flow-code moves take effect at once
                // and blockPosition() reflects them right away.
                public void teleport(double x, double y, double z, float yaw, float pitch) {
                    TestPlayer.this.absMoveTo(x, y, z, yaw, pitch);
                }

                public void teleport(double x, double y, double z, float yaw, float pitch, Set<RelativeMovement> relative) {
                    // Relative teleports are rejected outright rather than applied as absolute
                    // moves, since the relative set is never read.
                    if (!relative.isEmpty()) {
                        throw new IllegalArgumentException("Expected absolute teleport");
                    }
                    TestPlayer.this.absMoveTo(x, y, z, yaw, pitch);
                }
            };
        }
    }
}
