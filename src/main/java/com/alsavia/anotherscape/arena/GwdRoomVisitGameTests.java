/*
 * Game tests for GwdDungeonSystem room admission, using a FakePlayer subclass placed in the OSRS
 * map dimension. Each Room supplies the faction key in the killcount compound, a tile inside the
 * room, a door tile and the commander type. Tests call the system's event handlers directly:
 * onPlayerTick with a Post event, plus onFollowerDeath and onPlayerDeath. They move the player
 * between ticks with standAt and read essence back from persistent data. TestPlayer records
 * teleports in `arrival` instead of moving the player, so a non-null arrival after a tick shows
 * that the room gate pushed the player out.
 */
package com.alsavia.anotherscape.arena;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("anotherscape_gwd_visits")
@PrefixGameTestTemplate(false)
public final class GwdRoomVisitGameTests {
    /**
     * Compound of per-faction essence counts, keyed by Room.faction.
     */
    private static final String COUNTS = "anotherscapeGwdKillcount";
    /**
     * Coordinates are map tiles (x, y), converted to block positions by tile().
     */
    private static final List<Room> ROOMS = List.of(
            new Room("kreearra_arena", "armadyl", 2832, 5302, 2839, 5295,
                    OsrsGeneratedContent.KREEARRA::get),
            new Room("general_graardor_arena", "bandos", 2872, 5358, 2863, 5354,
                    OsrsGeneratedContent.GENERAL_GRAARDOR::get),
            new Room("kril_tsutsaroth_arena", "zamorak", 2925, 5320, 2925, 5332,
                    OsrsGeneratedContent.KRIL_TSUTSAROTH::get),
            new Room("commander_zilyana_arena", "saradomin", 2897, 5269, 2908, 5265,
                    OsrsGeneratedContent.COMMANDER_ZILYANA::get));

    /**
     * Admission must last through five kills, each followed by a full respawn wait.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void oneEntryPaymentCoversRepeatedBossKillsInEveryRoom(GameTestHelper h) {
        for (Room room : ROOMS) {
            try (TestPlayer player = player(h)) {
                // Exactly one entry fee, so that every later count comes only from kills.
                giveEssence(player, room, 30);
                standInside(player, room);
                tick(player);
                h.assertTrue(GwdDungeonSystem.hasBossAssignment(player), room.id() + " admits 30 essence");
                h.assertValueEqual(essence(player, room), 0, "Entry spends exactly 30 essence");
                for (int kill = 1; kill <= 5; kill++) {
                    // The boss is never added to the level. Tagging it as this room's encounter
                    // member is what lets its death credit the player.
                    OsrsNpcEntity boss = room.type().get().create(player.serverLevel());
                    h.assertTrue(boss != null, "The commander can be created");
                    try {
                        GwdDungeonSystem.tagEncounterMember(boss, room.id());
                        boss.setHealth(0.0F);
                        // A player-attack damage source attributes the kill to this player. The
                        // assertions expect each kill to add one essence.
                        GwdDungeonSystem.onFollowerDeath(new LivingDeathEvent(
                                boss, player.damageSources().playerAttack(player)));
                        // 600 player ticks, the commander respawn delay used by the respawn tests.
                        // No gate check may drop admission during that wait.
                        for (int wait = 0; wait < 600; wait++) {
                            tick(player);
                        }
                        h.assertTrue(GwdDungeonSystem.hasBossAssignment(player) && player.arrival == null,
                                room.id() + " retains admission through kill and respawn wait " + kill);
                        h.assertValueEqual(essence(player, room), kill,
                                "Repeated kills earn essence without another entry charge");
                        // With between 1 and 5 essence, the door still opens for an admitted
                        // player.
                        h.assertTrue(GwdDungeonSystem.canUseBossDoor(player.serverLevel(),
                                        tile(room.doorX(), room.doorY()), player),
                                "An admitted player can use the exit with less than 30 essence");
                    } finally {
                        boss.discard();
                    }
                }
            }
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void leavingEveryRoomRequiresAnotherThirtyEssence(GameTestHelper h) {
        for (Room room : ROOMS) {
            try (TestPlayer player = player(h)) {
                giveEssence(player, room, 60);
                standInside(player, room);
                tick(player);
                h.assertValueEqual(essence(player, room), 30, "First visit spends one entry fee");

                // A tile outside every room: ticking here ends admission but keeps the essence.
                standAt(player, 2870, 5310);
                tick(player);
                h.assertFalse(GwdDungeonSystem.hasBossAssignment(player), "Walking out ends admission");
                h.assertValueEqual(essence(player, room), 30, "Leaving a room is free");

                standInside(player, room);
                tick(player);
                h.assertTrue(GwdDungeonSystem.hasBossAssignment(player), "The second paid visit is admitted");
                h.assertValueEqual(essence(player, room), 0, "Re-entry spends another 30 essence");

                standAt(player, 2870, 5310);
                tick(player);
                // At 0 essence the door is refused.
                h.assertFalse(GwdDungeonSystem.canUseBossDoor(player.serverLevel(),
                        tile(room.doorX(), room.doorY()), player),
                        "No essence remains for a third doorway entry");
                // Walking back onto the room tile without paying must trigger the gate teleport.
                standInside(player, room);
                tick(player);
                h.assertTrue(player.arrival != null && !GwdDungeonSystem.hasBossAssignment(player),
                        "An already open door cannot bypass the third entry fee");
            }
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void deathEndsEveryRoomVisitBeforeRespawning(GameTestHelper h) {
        for (Room room : ROOMS) {
            try (TestPlayer player = player(h)) {
                giveEssence(player, room, 90);
                standInside(player, room);
                tick(player);

                // A cancelled death event is handled first, and the same event object is then
                // reused uncancelled.
                LivingDeathEvent death = new LivingDeathEvent(player, player.damageSources().generic());
                death.setCanceled(true);
                GwdDungeonSystem.onPlayerDeath(death);
                h.assertTrue(GwdDungeonSystem.hasBossAssignment(player), "A prevented death preserves admission");

                death.setCanceled(false);
                // Health is set to zero so the player counts as dead when the event is handled and
                // on the following tick.
                player.setHealth(0.0F);
                GwdDungeonSystem.onPlayerDeath(death);
                tick(player);
                h.assertFalse(GwdDungeonSystem.hasBossAssignment(player), "Death immediately ends admission");
                h.assertFalse(player.getPersistentData().contains(COUNTS), "Death clears saved essence");
                // The gate skips dead players, so no teleport is recorded.
                h.assertTrue(player.arrival == null, "Dead players are not teleported by the room gate");

                // Revived while still standing on the room tile, so the next tick applies the gate
                // again.
                player.setHealth(player.getMaxHealth());
                tick(player);
                h.assertTrue(player.arrival != null && !GwdDungeonSystem.hasBossAssignment(player),
                        "Returning alive to the same room still requires new essence");
            }
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void roomAdmissionBelongsOnlyToThePayingPlayer(GameTestHelper h) {
        for (Room room : ROOMS) {
            // The outsider has no essence at all, so only the paying player's admission could let
            // it in.
            try (TestPlayer admitted = player(h); TestPlayer outsider = player(h)) {
                giveEssence(admitted, room, 30);
                standInside(admitted, room);
                tick(admitted);

                standInside(outsider, room);
                tick(outsider);
                h.assertTrue(GwdDungeonSystem.hasBossAssignment(admitted), "The paying player keeps access");
                h.assertTrue(outsider.arrival != null && !GwdDungeonSystem.hasBossAssignment(outsider),
                        "Another player cannot share paid access through an open door");

                // A tile outside the dungeon entirely. Unlike leaving a room, this also removes
                // the essence compound.
                standAt(admitted, 3200, 3200);
                tick(admitted);
                h.assertFalse(GwdDungeonSystem.hasBossAssignment(admitted)
                                || admitted.getPersistentData().contains(COUNTS),
                        "Leaving the dungeon clears both admission and essence");
            }
        }
        h.succeed();
    }

    /**
     * Players are created in the OSRS dimension, since room tiles are map coordinates there and
     * not inside the test structure.
     */
    private static TestPlayer player(GameTestHelper h) {
        ServerLevel level = h.getLevel().getServer()
                .getLevel(OsrsMapDimension.OSRS_LEVEL);
        h.assertTrue(level != null, "The OSRS dimension is loaded");
        return new TestPlayer(level);
    }

    private static void tick(TestPlayer player) {
        // Each call runs one Post-phase pass of the gate logic.
        GwdDungeonSystem.onPlayerTick(new PlayerTickEvent.Post(player));
    }

    private static void giveEssence(TestPlayer player, Room room, int amount) {
        // Replaces the whole compound, so only this room's faction holds a count.
        CompoundTag counts = new CompoundTag();
        counts.putInt(room.faction(), amount);
        player.getPersistentData().put(COUNTS, counts);
    }

    private static int essence(TestPlayer player, Room room) {
        // Reads 0 when the compound or key is missing, as after death or leaving the dungeon.
        return player.getPersistentData().getCompound(COUNTS).getInt(room.faction());
    }

    private static BlockPos tile(int x, int y) {
        // Map x becomes the block X centre and map y the block Z centre, at a fixed block height
        // of 20.
        return new BlockPos(OsrsMapData.minecraftCenterX(x), 20, OsrsMapData.minecraftCenterZ(y));
    }

    private static void standAt(TestPlayer player, int x, int y) {
        player.setPos(Vec3.atBottomCenterOf(tile(x, y)));
    }

    private static void standInside(TestPlayer player, Room room) {
        standAt(player, room.x(), room.y());
    }

    private record Room(String id, String faction, int x, int y, int doorX, int doorY,
            Supplier<EntityType<OsrsNpcEntity>> type) {}

    private static final class TestPlayer extends FakePlayer implements AutoCloseable {
        Vec3 arrival;

        TestPlayer(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "GwdVisitTest"));
            setGameMode(GameType.SURVIVAL);
        }

        @Override
        public void teleportTo(ServerLevel level, double x, double y, double z, float yaw, float pitch) {
            this.arrival = new Vec3(x, y, z);
            setPos(this.arrival);
        }

        @Override
        public void close() {
            discard();
        }
    }
}
