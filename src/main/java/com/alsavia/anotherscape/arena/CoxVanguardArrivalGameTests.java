/*
 * Runs a game test that moves a fake survival player in the Chambers of Xeric raid from the floor
 * before the Vanguards into their room, then checks where the player lands and which NPCs exist.
 * The test sets the player's persistent raid tags to the previous stage and takes the fixed
 * passage for that stage. It then moves the player onto exterior scenery and calls active-room
 * recovery. One helper turns the player's block position back into map source tiles to check the
 * landing spot, and another collects the stage's NPCs so the trio can be compared before and after
 * recovery. The fake player drops packets and turns teleports into direct moves.
 */
package com.alsavia.anotherscape.arena;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.world.osrs.CoxRaidLayout;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;
import com.alsavia.anotherscape.world.osrs.OsrsMapTraversal;

import io.netty.channel.embedded.EmbeddedChannel;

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
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape_cox_vanguards")
@PrefixGameTestTemplate(false)
public final class CoxVanguardArrivalGameTests {
    @GameTest(template = "pvm_empty", batch = "cox_vanguard_arrival", timeoutTicks = 1200)
    public static void passageAndRecoveryLandInsideVanguardCorridor(GameTestHelper h) {
        // Uses raid group level index 2, the same group passed to teleportToRaid below; the assert
        // fails the test if that level is not loaded.
        ServerLevel level = h.getLevel().getServer().getLevel(OsrsMapDimension.GROUP_RAID_LEVELS.get(2));
        h.assertTrue(level != null, "Chambers instance is loaded");
        TestPlayer player = new TestPlayer(level);
        player.setGameMode(GameType.SURVIVAL);
        level.addNewPlayer(player);
        try {
            h.assertTrue(RaidDimension.teleportToRaid(player, RaidDestination.CHAMBERS_OF_XERIC, 2), "Raid starts");
            CompoundTag state = player.getPersistentData();
            // Setting stage 5 (STAGE - 1) in all three tags makes the player look as if the floor
            // before the Vanguards was just cleared, so the passage out of it should be usable.
            state.putInt("anotherscapeCoxCurrentStage", CoxVanguardEncounter.STAGE - 1);
            state.putInt("anotherscapeCoxNextPassage", CoxVanguardEncounter.STAGE - 1);
            state.putInt("anotherscapeCoxClearedStage", CoxVanguardEncounter.STAGE - 1);
            state.remove("anotherscapeCoxPassageCooldown");

            // Link index STAGE - 1 is the passage out of stage 5; targetTileCenter turns its
            // source tile into a world position in that stage's room.
            OsrsMapTraversal.FixedCoxLink passage = OsrsMapTraversal
                    .fixedCoxLinks().get(CoxVanguardEncounter.STAGE - 1);
            OsrsMapData data = OsrsMapData.forServer(level.getServer());
            h.assertTrue(CoxRaidFlow.usePassage(player, CoxRaidLayout.targetTileCenter(CoxVanguardEncounter.STAGE - 1,
                            passage.sourceX(), passage.sourceY(), passage.sourcePlane(), data),
                    passage.sourcePlane()), "Cleared floor-one passage enters Vanguards");
            h.assertValueEqual(state.getInt("anotherscapeCoxCurrentStage"), CoxVanguardEncounter.STAGE,
                    "Passage advances to Vanguards");
            assertCorridorArrival(h, player);

            List<OsrsNpcEntity> trio = vanguards(level);
            h.assertValueEqual(trio.size(), 3, "Vanguards starts with exactly three NPCs");
            // Set equality on the entity types, together with the size check of three, means
            // exactly one NPC of each Vanguard type.
            h.assertTrue(trio.stream().map(Entity::getType).collect(Collectors.toSet()).equals(Set.of(
                    OsrsGeneratedContent.VANGUARD_MELEE.get(),
                    OsrsGeneratedContent.VANGUARD_RANGED.get(),
                    OsrsGeneratedContent.VANGUARD_MAGIC.get())),
                    "Room has one melee, one ranged and one mage Vanguard");
            // The UUIDs are kept so the test can later show that recovery reuses these same three
            // entities.
            Set<UUID> identities = trio.stream().map(Entity::getUUID).collect(Collectors.toSet());
            for (OsrsNpcEntity npc : trio) {
                h.assertTrue(CoxRaidLayout.room(CoxVanguardEncounter.STAGE).containsTarget(npc.blockPosition()),
                        "Each Vanguard spawns in its room");
                // Checks that each spawn's bounding box is free of block collisions, so no
                // Vanguard starts inside a wall.
                h.assertTrue(level.noCollision(npc, npc.getBoundingBox()), "Each Vanguard spawn has enough space");
            }

            // Source tile 3312,5317 on plane 0 is one tile west of the corridor's lowest accepted
            // x, 3313, so the player stands on exterior scenery, one block above that tile's
            // center, before recovery.
            BlockPos exterior = CoxRaidLayout
                    .targetTileCenter(CoxVanguardEncounter.STAGE, 3312, 5317, 0, data).above();
            player.absMoveTo(exterior.getX() + 0.5, exterior.getY(), exterior.getZ() + 0.5);
            h.assertTrue(CoxRaidFlow.recoverActiveRoom(player), "Active-room recovery succeeds");
            assertCorridorArrival(h, player);
            h.assertTrue(vanguards(level).stream().map(Entity::getUUID).collect(Collectors.toSet())
                            .equals(identities),
                    "Recovery preserves the existing trio without spawning extras");
        } finally {
            // Runs even when an assertion throws, so the raid selection, the stage NPCs and the
            // fake player do not carry over into later tests in the batch.
            RaidDimension.clearSelection(player);
            RaidDimension.removeCoxStageNpcs(level);
            player.discard();
        }
        h.succeed();
    }

    /**
     * Collects the NPCs inside the raid layout bounds that belong to the current raid run and
     * carry the Vanguard stage number, whatever their type.
     */
    private static List<OsrsNpcEntity> vanguards(ServerLevel level) {
        return level.getEntitiesOfClass(OsrsNpcEntity.class, CoxRaidLayout.bounds(),
                npc -> RaidDimension.isCurrentCoxRun(npc)
                        && npc.getPersistentData().getInt("anotherscapeRaidStage")
                        == CoxVanguardEncounter.STAGE);
    }

    /**
     * Maps the player's feet back to a source tile of the Vanguard room and checks that it falls
     * in the corridor rectangle x 3313..3315, y 5316..5320, at floor height 21, with free space
     * and solid ground.
     */
    private static void assertCorridorArrival(GameTestHelper h, TestPlayer player) {
        CoxRaidLayout.Room room = CoxRaidLayout.room(CoxVanguardEncounter.STAGE);
        BlockPos feet = player.blockPosition();
        // Each source tile spans 3 blocks of the room's target area.
        int scale = 3;
        // floorDiv keeps offsets west or north of the room negative: an offset of -1 gives tile
        // -1, where plain division would give 0 and count as a tile inside the room; an offset of
        // 7 gives tile 2.
        int tileX = Math.floorDiv(feet.getX() - room.targetMinX(), scale);
        int tileZ = Math.floorDiv(feet.getZ() - room.targetMinZ(), scale);
        int sourceX = room.sourceTileX(tileX, tileZ);
        int sourceY = room.sourceTileY(tileX, tileZ);
        h.assertTrue(sourceX >= 3313 && sourceX <= 3315 && sourceY >= 5316 && sourceY <= 5320,
                "Player lands inside the entrance corridor, not exterior scenery: "
                        + sourceX + "," + sourceY);
        h.assertValueEqual(feet.getY(), 21, "Player lands on the room floor");
        ServerLevel level = player.serverLevel();
        h.assertTrue(level.noCollision(player, player.getBoundingBox()),
                "Corridor arrival has room for the player");
        // The block under the feet must have a non-empty collision shape, otherwise nothing holds
        // the player up.
        h.assertFalse(level.getBlockState(feet.below()).getCollisionShape(level, feet.below()).isEmpty(),
                "Corridor arrival has supporting floor");
    }

    /**
     * Fake player with a stub network connection, so raid code that sends packets or teleports
     * through the player's connection can run without a client.
     */
    private static final class TestPlayer extends FakePlayer {
        TestPlayer(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "VanguardEntry"));
            // This connection ignores attempts to set a handshake listener.
            Connection network = new Connection(PacketFlow.SERVERBOUND) {
                @Override
                public void setListenerForServerboundHandshake(PacketListener listener) {}
            };
            // Registering the connection in an in-memory Netty channel gives it a channel without
            // any socket; the channel object itself is not kept.
            new EmbeddedChannel(network);
            connection = new ServerGamePacketListenerImpl(level.getServer(), network, this,
                    CommonListenerCookie.createInitial(getGameProfile(), false)) {
                // Outgoing packets are dropped because no client exists to receive them.
                @Override
                public void send(Packet<?> packet) {}

                @Override
                public void send(Packet<?> packet, PacketSendListener listener) {}

                @Override
                public void teleport(double x, double y, double z, float yaw, float pitch) {
                    TestPlayer.this.absMoveTo(x, y, z, yaw, pitch);
                }

                @Override
                public void teleport(double x, double y, double z, float yaw, float pitch,
                        Set<RelativeMovement> relative) {
                    // Relative flags would make x, y and z into offsets, which absMoveTo cannot
                    // apply, so such a teleport fails the test loudly.
                    if (!relative.isEmpty()) {
                        throw new IllegalArgumentException("Expected absolute teleport");
                    }
                    TestPlayer.this.absMoveTo(x, y, z, yaw, pitch);
                }
            };
        }
    }
}
