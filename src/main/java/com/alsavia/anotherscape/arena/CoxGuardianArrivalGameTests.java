/*
 * Game test that moves a fake player from the stage before the Chambers of Xeric guardians into
 * stage 12 and checks it arrives on floor it can walk to both guardian NPCs from. The test seeds
 * the player's stage tags to the previous stage and clicks that stage's fixed passage. It then
 * materializes every chunk the room covers and flood-fills walkable floor from the arrival point,
 * and each guardian must stand inside that set. Next it moves the player outside the room and
 * checks that active-room recovery and death-state resume both return it to that same floor.
 * Neither may replace the guardians or add recovery passage tags.
 */
package com.alsavia.anotherscape.arena;

import com.mojang.authlib.GameProfile;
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape_cox_guardians")
@PrefixGameTestTemplate(false)
public final class CoxGuardianArrivalGameTests {
    /**
     * Stage index of the guardians room; the player's state is seeded to STAGE - 1 so the passage
     * advances into it.
     */
    private static final int STAGE = 12;
    /**
     * Player persistent-data keys for the current stage, the next unlocked passage and the last
     * cleared stage; the test seeds all three and reads CURRENT and NEXT back after each
     * transition.
     */
    private static final String CURRENT = "anotherscapeCoxCurrentStage";
    private static final String NEXT = "anotherscapeCoxNextPassage";
    private static final String CLEARED = "anotherscapeCoxClearedStage";

    @GameTest(template = "pvm_empty", batch = "cox_guardian_arrival", timeoutTicks = 1_200)
    public static void passageAndRecoveriesReachBothGuardians(GameTestHelper h) {
        // Raid level index 2 must match the instance argument passed to teleportToRaid below, or
        // the player and the checked level would differ.
        ServerLevel level = h.getLevel().getServer().getLevel(OsrsMapDimension.GROUP_RAID_LEVELS.get(2));
        h.assertTrue(level != null, "Chambers instance is loaded");
        TestPlayer player = new TestPlayer(level);
        // The player is added to the level before the raid teleport; the finally block discards it
        // again.
        level.addNewPlayer(player);
        try {
            h.assertTrue(RaidDimension.teleportToRaid(player, RaidDestination.CHAMBERS_OF_XERIC, 2), "Raid starts");
            CompoundTag state = player.getPersistentData();
            // Marks the stage before the guardians as current, unlocked and cleared so its exit
            // passage can be used, and drops any leftover passage cooldown so it cannot block the
            // click.
            state.putInt(CURRENT, STAGE - 1);
            state.putInt(NEXT, STAGE - 1);
            state.putInt(CLEARED, STAGE - 1);
            state.remove("anotherscapeCoxPassageCooldown");

            OsrsMapData data = OsrsMapData.forServer(level.getServer());
            // The link at index STAGE - 1 is mapped through that stage's layout, from its source
            // tile to the block position the passage click targets.
            OsrsMapTraversal.FixedCoxLink entrance = OsrsMapTraversal.fixedCoxLinks().get(STAGE - 1);
            BlockPos entranceClick = CoxRaidLayout.targetTileCenter(
                    STAGE - 1,
                    entrance.sourceX(),
                    entrance.sourceY(),
                    entrance.sourcePlane(),
                    data);
            h.assertTrue(CoxRaidFlow.usePassage(player, entranceClick, entrance.sourcePlane()),
                    "Cleared Tightrope passage enters Guardians");
            h.assertValueEqual(state.getInt(CURRENT), STAGE, "Passage advances to Guardians");
            assertInteriorArrival(h, player);

            CoxRaidLayout.Room room = CoxRaidLayout.room(STAGE);
            // Visits each 16-block chunk the room's target area touches. The max bounds are
            // exclusive, so maxExclusive - 1 is the last block, and floorDiv keeps negative
            // coordinates in the right chunk. For example, minX 0 and maxExclusive 48 give chunks
            // 0 to 2.
            for (int x = Math.floorDiv(room.targetMinX(), 16); x <= Math.floorDiv(room.targetMaxXExclusive() - 1, 16); x++) {
                for (int z = Math.floorDiv(room.targetMinZ(), 16);
                        z <= Math.floorDiv(room.targetMaxZExclusive() - 1, 16);
                        z++) {
                    // Materializing first lets the collision queries in connectedFloor see the
                    // room's blocks.
                    OsrsMapChunkMaterializer.ensureMaterializedChunk(level, new ChunkPos(x, z));
                }
            }
            // Reachability is computed once from the passage arrival point and reused to judge
            // both later recovery arrivals.
            Set<FloorNode> connected = connectedFloor(player, player.blockPosition());
            List<OsrsNpcEntity> guardians = guardians(level);
            h.assertValueEqual(guardians.size(), 2, "Both Guardians are present");
            for (OsrsNpcEntity guardian : guardians) {
                h.assertTrue(connected.contains(FloorNode.at(guardian.blockPosition())),
                        "The entrance floor connects to Guardian " + guardian.getUUID()
                                + " at " + guardian.blockPosition());
            }
            // Snapshot of guardian UUIDs; the later equality checks show that recovery neither
            // respawned nor removed any guardian.
            Set<UUID> identities = guardianIds(level);

            // A source tile outside the entrance range that assertInteriorArrival accepts, raised
            // one block, serves as the spot both recoveries must bring the player back from.
            BlockPos exterior = CoxRaidLayout.targetTileCenter(STAGE, 3_312, 5_253, 2, data).above();
            player.absMoveTo(exterior.getX() + 0.5, exterior.getY(), exterior.getZ() + 0.5);
            h.assertTrue(CoxRaidFlow.recoverActiveRoom(player), "Active-room recovery succeeds");
            assertInteriorArrival(h, player);
            h.assertTrue(connected.contains(FloorNode.at(player.blockPosition())),
                    "Active-room recovery returns to the connected Guardians floor");
            h.assertTrue(guardianIds(level).equals(identities),
                    "Active-room recovery preserves the existing Guardians");

            // Death state is captured while the player is inside the room, then the player is
            // moved out again so resumeAfterDeath has to relocate it.
            CompoundTag saved = CoxRaidFlow.saveDeathState(player);
            player.absMoveTo(exterior.getX() + 0.5, exterior.getY(), exterior.getZ() + 0.5);
            h.assertTrue(CoxRaidFlow.resumeAfterDeath(player, saved),
                    "Death recovery returns to the unlocked third floor");
            assertInteriorArrival(h, player);
            h.assertTrue(connected.contains(FloorNode.at(player.blockPosition())),
                    "Death recovery returns to the connected Guardians floor");
            h.assertValueEqual(state.getInt(CURRENT), STAGE, "Death recovery preserves the active Guardians stage");
            h.assertValueEqual(state.getInt(NEXT), STAGE, "Death recovery preserves the Guardians onward passage");
            // Resuming into the room that is already active must leave neither a recovery passage
            // tag nor a recovery target tag.
            h.assertFalse(state.contains("anotherscapeCoxRecoveryPassage")
                            || state.contains("anotherscapeCoxRecoveryTarget"),
                    "Recovery into the active floor-start room needs no additional passages");
            h.assertTrue(guardianIds(level).equals(identities),
                    "Death recovery preserves the existing Guardians");
        } finally {
            // Runs even when an assertion throws, so the raid level keeps no selection state or
            // stage NPCs from this test.
            RaidDimension.clearSelection(player);
            RaidDimension.removeCoxStageNpcs(level);
            player.discard();
        }
        h.succeed();
    }

    /**
     * Matches only guardians inside the raid layout bounds that belong to the current run and
     * carry this stage's tag, so NPCs from other stages or runs do not count.
     */
    private static List<OsrsNpcEntity> guardians(ServerLevel level) {
        return level.getEntitiesOfClass(
                OsrsNpcEntity.class,
                CoxRaidLayout.bounds(),
                npc -> RaidDimension.isCurrentCoxRun(npc)
                        && npc.getPersistentData().getInt("anotherscapeRaidStage") == STAGE
                        && npc.getType() == OsrsGeneratedContent.COX_GUARDIAN_CM.get());
    }

    private static Set<UUID> guardianIds(ServerLevel level) {
        return guardians(level).stream().map(Entity::getUUID).collect(Collectors.toSet());
    }

    /**
     * Maps the feet back to a source tile, since each tile spans scale blocks: an x offset of 7
     * from the room's min corner gives tile 2. The tile must fall in the open entrance range, the
     * feet must be at block y 21, and the spot must pass walkable.
     */
    private static void assertInteriorArrival(GameTestHelper h, TestPlayer player) {
        CoxRaidLayout.Room room = CoxRaidLayout.room(STAGE);
        BlockPos feet = player.blockPosition();
        int scale = 3;
        int tileX = Math.floorDiv(feet.getX() - room.targetMinX(), scale);
        int tileZ = Math.floorDiv(feet.getZ() - room.targetMinZ(), scale);
        int sourceX = room.sourceTileX(tileX, tileZ);
        int sourceY = room.sourceTileY(tileX, tileZ);
        h.assertTrue(sourceX >= 3_314 && sourceX <= 3_316 && sourceY >= 5_254 && sourceY <= 5_257,
                "Player lands on the open entrance floor: " + sourceX + "," + sourceY);
        h.assertValueEqual(feet.getY(), 21, "Player lands on the room floor, not on top of its scenery");
        h.assertTrue(walkable(player, FloorNode.at(feet)), "Arrival has supporting floor and room for the player");
    }

    /**
     * Breadth-first flood fill over floor nodes inside the room, starting at the seed feet; it
     * returns an empty set when the seed itself is not walkable.
     */
    private static Set<FloorNode> connectedFloor(TestPlayer player, BlockPos seedFeet) {
        FloorNode seed = FloorNode.at(seedFeet);
        Set<FloorNode> visited = new HashSet<>();
        if (!walkable(player, seed)) {
            return visited;
        }
        CoxRaidLayout.Room room = CoxRaidLayout.room(STAGE);
        ArrayDeque<FloorNode> pending = new ArrayDeque<>();
        visited.add(seed);
        pending.add(seed);
        int[][] directions = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        while (!pending.isEmpty()) {
            FloorNode current = pending.removeFirst();
            for (int[] direction : directions) {
                // Quarters -2 to 2 let each horizontal step rise or drop by up to half a block, so
                // slab-height floor joins full-block floor.
                for (int quarters = -2; quarters <= 2; quarters++) {
                    FloorNode next = new FloorNode(
                            current.x() + direction[0],
                            current.yQuarters() + quarters,
                            current.z() + direction[1]);
                    // Nodes are marked visited when queued, so each one enters the queue at most
                    // once.
                    if (!visited.contains(next)
                            && room.containsTarget(next.blockPosition())
                            && walkable(player, next)
                            && clearStep(player, current, next)) {
                        visited.add(next);
                        pending.addLast(next);
                    }
                }
            }
        }
        return visited;
    }

    /**
     * Treats a step as three sweeps that must each be free of block collisions: rise in place to
     * the higher of the two heights, cross at that height, then drop at the destination. For
     * quarters 84 to 86, the first sweep lifts from y 21.0 to 21.5, the second crosses at 21.5,
     * and the third is a zero-height drop.
     */
    private static boolean clearStep(TestPlayer player, FloorNode from, FloorNode to) {
        int high = Math.max(from.yQuarters(), to.yQuarters());
        FloorNode fromHigh = new FloorNode(from.x(), high, from.z());
        FloorNode toHigh = new FloorNode(to.x(), high, to.z());
        return clear(player, body(player, from).minmax(body(player, fromHigh)))
                && clear(player, body(player, fromHigh).minmax(body(player, toHigh)))
                && clear(player, body(player, toHigh).minmax(body(player, to)));
    }

    /**
     * True when no block collision shape intersects the box for this player.
     */
    private static boolean clear(TestPlayer player, AABB bounds) {
        return !player.serverLevel().getBlockCollisions(player, bounds).iterator().hasNext();
    }

    /**
     * Requires feet between y 21.0 and 22.0 inclusive and no fluid in the feet block. Something
     * solid must also lie within 1/16 block below a small central footprint, and a player-sized
     * body at the feet must hit no blocks.
     */
    private static boolean walkable(TestPlayer player, FloorNode feet) {
        ServerLevel level = player.serverLevel();
        if (feet.y() < 21.0 || feet.y() > 22.0 || !level.getFluidState(feet.blockPosition()).isEmpty()) {
            return false;
        }
        AABB support = new AABB(
                feet.x() + 0.4,
                feet.y() - 0.0625,
                feet.z() + 0.4,
                feet.x() + 0.6,
                feet.y(),
                feet.z() + 0.6);
        return level.getBlockCollisions(player, support).iterator().hasNext() && clear(player, body(player, feet));
    }

    /**
     * Player collision box centred on the block column, with its bottom at the node's height.
     */
    private static AABB body(TestPlayer player, FloorNode feet) {
        double halfWidth = player.getBbWidth() / 2.0;
        return new AABB(
                feet.x() + 0.5 - halfWidth,
                feet.y(),
                feet.z() + 0.5 - halfWidth,
                feet.x() + 0.5 + halfWidth,
                feet.y() + player.getBbHeight(),
                feet.z() + 0.5 + halfWidth);
    }

    /**
     * Floor position with its height in quarter-blocks, so half-block floors are distinct nodes
     * that hash exactly; at() yields whole-block heights only, for example y 21 becomes 84.
     */
    private record FloorNode(int x, int yQuarters, int z) {
        static FloorNode at(BlockPos feet) {
            return new FloorNode(feet.getX(), feet.getY() * 4, feet.getZ());
        }

        double y() {
            return yQuarters / 4.0;
        }

        BlockPos blockPosition() {
            // containing floors the fractional height, so 21.5 maps to block y 21.
            return BlockPos.containing(x, y(), z);
        }
    }

    /**
     * Fake player given a game packet listener, so raid code that teleports through the connection
     * works; outgoing packets are dropped and teleports move the entity directly.
     */
    private static final class TestPlayer extends FakePlayer {
        TestPlayer(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "GuardianEntry"));
            setGameMode(GameType.SURVIVAL);
            // The connection is attached to an embedded Netty channel, giving it a pipeline with
            // no socket; the serverbound handshake hook is overridden to do nothing.
            Connection network = new Connection(PacketFlow.SERVERBOUND) {
                @Override
                public void setListenerForServerboundHandshake(PacketListener listener) {
                }
            };
            new EmbeddedChannel(new ChannelHandler[]{network});
            connection = new ServerGamePacketListenerImpl(
                    level.getServer(),
                    network,
                    this,
                    CommonListenerCookie.createInitial(getGameProfile(), false)) {
                @Override
                public void send(Packet<?> packet) {
                }

                @Override
                public void send(Packet<?> packet, PacketSendListener listener) {
                }

                @Override
                public void teleport(double x, double y, double z, float yaw, float pitch) {
                    TestPlayer.this.absMoveTo(x, y, z, yaw, pitch);
                }

                @Override
                public void teleport(
                        double x,
                        double y,
                        double z,
                        float yaw,
                        float pitch,
                        Set<RelativeMovement> relative) {
                    // absMoveTo takes the values as absolute coordinates, so any relative teleport
                    // is rejected rather than applied wrongly.
                    if (!relative.isEmpty()) {
                        throw new IllegalArgumentException("Expected absolute teleport");
                    }
                    TestPlayer.this.absMoveTo(x, y, z, yaw, pitch);
                }
            };
        }
    }
}
