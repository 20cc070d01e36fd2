/*
 * Game test of the Fight Caves flow in the raid level, run with a fake player whose network
 * connection is stubbed. It enters the caves and checks that Jad spawns alone on wave 1, that a
 * half-health tick brings four healers, and that each defeat gives one fire cape and clears the
 * room. It then moves the overworld clock to either side of the 600-tick respawn delay to check
 * that Jad returns fresh and that leaving cancels a pending respawn. It also checks that a Jad
 * tagged as Inferno stage 67 gives no cape. The finally block clears the selection, discards mobs
 * and player, and restores the clock.
 */
package com.alsavia.anotherscape.arena;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
import java.util.Set;
import java.util.UUID;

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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Covers Fight Caves entry, fire cape rewards, and Jad respawns, restoring the game clock afterwards. */
@GameTestHolder("anotherscape_fight_caves")
@PrefixGameTestTemplate(false)
public final class FightCavesGameTests {
    private static final RaidDestination CAVES = RaidDestination.THE_FIGHT_CAVES;

    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void arrivalRewardsAndRepeatedRespawns(GameTestHelper h) {
        ServerLevel level = h.getLevel().getServer().getLevel(RaidDimension.RAID_LEVEL);
        h.assertTrue(level != null, "Encounter dimension is loaded");
        TestPlayer player = new TestPlayer(level);
        player.setGameMode(GameType.SURVIVAL);
        // Game time is stored in the overworld data, so setting it there moves level.getGameTime()
        // for the respawn checks below.
        ServerLevelData worldData = level.getServer().getWorldData().overworldData();
        long originalTime = level.getGameTime();
        // Adding the player to the level lets teleportToRaid and the wave ticks act on it.
        level.addNewPlayer(player);

        try {
            h.assertTrue(RaidDimension.teleportToRaid(player, CAVES), "Fight Caves entry succeeds");
            OsrsNpcEntity first = jad(h, level);
            h.assertValueEqual(first.getPersistentData().getInt("anotherscapeRaidStage"), 1,
                    "Jad is present on wave 1 before the arrival call returns");
            h.assertValueEqual(mobs(level).size(), 1, "No preliminary wave or duplicate Jad");
            h.assertFalse(TzHaarWaveFlow.suppressesCompletionReward(first),
                    "Wave-one Jad qualifies for the fire cape");

            // Dropping Jad to half health is what the next tick reacts to by spawning healers; Jad
            // plus four healers gives the count of 5.
            first.setHealth(first.getMaxHealth() / 2.0F);
            TzHaarWaveFlow.tick(player);
            h.assertValueEqual(mobs(level).size(), 5, "Wave-one Jad retains four healers");

            // killedAt is read just before the defeat, so all cooldown times below are offsets
            // from that kill.
            long killedAt = level.getGameTime();
            defeat(first, player);
            h.assertValueEqual(player.getInventory()
                            .countItem(OsrsGeneratedContent.FIRE_CAPE.get()), 1,
                    "First defeat awards exactly one fire cape");
            h.assertTrue(RaidRewards.isComplete(player, CAVES),
                    "Wave one completes the challenge");
            h.assertTrue(mobs(level).isEmpty(), "Defeat clears Jad's healers");

            // 599 ticks is one tick short of the 600-tick (30 seconds at 20 ticks per second)
            // delay, and 600 is exactly on it.
            worldData.setGameTime(killedAt + 599L);
            TzHaarWaveFlow.tick(player);
            h.assertTrue(mobs(level).isEmpty(), "Jad does not respawn before 30 seconds");
            worldData.setGameTime(killedAt + 600L);
            TzHaarWaveFlow.tick(player);
            OsrsNpcEntity second = jad(h, level);
            h.assertFalse(first.getUUID().equals(second.getUUID()), "Respawn is a fresh Jad");
            h.assertValueEqual(second.getHealth(), second.getMaxHealth(),
                    "Respawn restores full health");
            h.assertValueEqual(second.getPersistentData().getInt("anotherscapeRaidStage"), 1,
                    "Respawn stays on wave 1");
            // An extra tick while Jad is alive must not add a second one.
            TzHaarWaveFlow.tick(player);
            h.assertValueEqual(mobs(level).size(), 1, "Repeated ticks cannot duplicate Jad");

            defeat(second, player);
            h.assertValueEqual(player.getInventory()
                            .countItem(OsrsGeneratedContent.FIRE_CAPE.get()), 2,
                    "A second defeat awards another fire cape");
            // The second Jad died at killedAt + 600, so its own cooldown ends at +1200; at +1199
            // the room must still be empty.
            worldData.setGameTime(killedAt + 1199L);
            TzHaarWaveFlow.tick(player);
            h.assertTrue(mobs(level).isEmpty(), "Each defeat starts its own full cooldown");
            worldData.setGameTime(killedAt + 1200L);
            TzHaarWaveFlow.tick(player);
            defeat(jad(h, level), player);
            // The third Jad died at +1200, so +1800 is exactly when it would respawn; clearing the
            // selection first must stop that respawn.
            RaidDimension.clearSelection(player);
            worldData.setGameTime(killedAt + 1800L);
            TzHaarWaveFlow.tick(player);
            h.assertTrue(mobs(level).isEmpty(), "Leaving cancels the pending respawn");

            player.setGameMode(GameType.CREATIVE);
            h.assertTrue(RaidDimension.teleportToRaid(player, CAVES), "Creative reentry succeeds");
            h.assertValueEqual(jad(h, level).getPersistentData().getInt("anotherscapeRaidStage"), 1,
                    "Creative entry also starts immediately on wave 1");
            // This Jad is never added to the level; it only carries Inferno tags for the reward
            // check, so mobs() never counts it.
            OsrsNpcEntity infernoJad = (OsrsNpcEntity) OsrsGeneratedContent.TZTOK_JAD.get()
                    .create(level);
            infernoJad.getPersistentData().putBoolean("anotherscapeTzHaarWaveMob", true);
            infernoJad.getPersistentData().putString("anotherscapeRaidId",
                    RaidDestination.THE_INFERNO.raidId());
            infernoJad.getPersistentData().putInt("anotherscapeRaidStage", 67);
            // The cape count is taken before the reward call, so any cape granted by it would
            // raise the total.
            int capes = player.getInventory().countItem(OsrsGeneratedContent.FIRE_CAPE.get());
            RaidRewards.grantGuaranteedCompletionReward(infernoJad, player);
            h.assertValueEqual(player.getInventory()
                            .countItem(OsrsGeneratedContent.FIRE_CAPE.get()), capes,
                    "Inferno Jads still do not award fire capes");
        } finally {
            RaidDimension.clearSelection(player);
            mobs(level).forEach(Entity::discard);
            player.discard();
            // Restoring the original game time keeps the clock jumps from carrying over to later
            // tests.
            worldData.setGameTime(originalTime);
        }
        h.succeed();
    }

    /**
     * Setting health to 0 and calling die with a player-attack source makes the kill count as the
     * player's, which the reward and respawn logic see.
     */
    private static void defeat(OsrsNpcEntity jad, TestPlayer player) {
        jad.setHealth(0.0F);
        jad.die(jad.damageSources().playerAttack(player));
    }

    private static List<OsrsNpcEntity> mobs(ServerLevel level) {
        // Only living NPCs within 160 blocks of the prepared caves origin, tagged with the Fight
        // Caves raid id, are counted.
        return level.getEntitiesOfClass(OsrsNpcEntity.class,
                new AABB(CAVES.preparedOrigin(level)).inflate(160.0D),
                npc -> npc.isAlive()
                        && CAVES.raidId().equals(npc.getPersistentData().getString("anotherscapeRaidId")));
    }

    private static OsrsNpcEntity jad(GameTestHelper h, ServerLevel level) {
        List<OsrsNpcEntity> jads = mobs(level).stream()
                .filter(npc -> npc.getType() == OsrsGeneratedContent.TZTOK_JAD.get()).toList();
        // The assertion fails the test unless exactly one Jad is alive, which also catches
        // duplicates.
        h.assertValueEqual(jads.size(), 1, "Exactly one living Jad");
        return jads.getFirst();
    }

    private static final class TestPlayer extends FakePlayer {
        TestPlayer(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "FightCavesTest"));
            // The handshake hook is overridden to do nothing, so the bare Connection can be built
            // without a real client.
            Connection network = new Connection(PacketFlow.SERVERBOUND) {
                @Override
                public void setListenerForServerboundHandshake(PacketListener listener) {
                }
            };
            // Wrapping the Connection in an in-memory Netty channel gives it a channel without a
            // socket.
            new EmbeddedChannel(network);
            // Outgoing packets are dropped, and teleports move the player directly, with no
            // confirmation round trip.
            connection = new ServerGamePacketListenerImpl(level.getServer(), network, this,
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
                public void teleport(double x, double y, double z, float yaw, float pitch,
                        Set<RelativeMovement> movements) {
                    // Relative teleports are rejected, so any relative move during entry fails the
                    // test instead of being applied as absolute.
                    if (!movements.isEmpty()) {
                        throw new IllegalArgumentException(
                                "Fight Caves entry uses absolute coordinates");
                    }
                    TestPlayer.this.absMoveTo(x, y, z, yaw, pitch);
                }
            };
        }
    }
}
