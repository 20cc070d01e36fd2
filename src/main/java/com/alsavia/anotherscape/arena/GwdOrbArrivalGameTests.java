/*
 * Runs GameTests in the OSRS map dimension with a FakePlayer subclass whose teleportTo only
 * records and applies the destination, so a test can read where an orb or a room gate sent the
 * player. One test inspects the prepared orb entries of two raid destinations for floor support,
 * headroom, dryness and distance from the boss. The others call EmeraldBossDistrict.travelWithOrb
 * or GwdDungeonSystem.grantBossOrbKillcount and then drive GwdDungeonSystem.onPlayerTick by hand.
 * They check the faction killcount kept under a persistent-data tag and the room assignment
 * reported by hasBossAssignment. Positions are OSRS tiles turned into blocks by standAt, and
 * try-with-resources discards each player.
 */
package com.alsavia.anotherscape.arena;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Verifies that boss orb arrivals land on supported arena floors clear of their bosses,
 * and that each GWD general's orb grants only its matching faction's killcount at the outside approach.
 */
@GameTestHolder("anotherscape_boss_orbs")
@PrefixGameTestTemplate(false)
public final class GwdOrbArrivalGameTests {
    /**
     * Compound tag of per-faction kill totals, keyed by the faction names used below.
     */
    private static final String KILLCOUNT_TAG = "anotherscapeGwdKillcount";

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void nexAndHueyOrbsUseSupportedArenaFloorsClearOfTheirBosses(GameTestHelper h) {
        ServerLevel level = osrsLevel(h);
        for (RaidDestination destination : new RaidDestination[]{RaidDestination.NEX, RaidDestination.HUEYCOATL}) {
            BlockPos origin = destination.preparedOrigin(level);
            Vec3 boss = destination.preparedBossPosition(level);
            Optional<BlockPos> arrival = destination.preparedOrbEntry(level);
            h.assertTrue(arrival.isPresent(), destination + " has a safe orb arrival");
            BlockPos feet = arrival.orElseThrow();

            // Chebyshev distance on the horizontal plane: the larger of |dx| and |dz| must be at
            // most 36 blocks. For example, 30 east and 10 north gives 30, which passes.
            h.assertTrue(Math.max(Math.abs(feet.getX() - origin.getX()), Math.abs(feet.getZ() - origin.getZ())) <= 36,
                    destination + " remains close to the resolved arena origin");
            // The landing may sit at most one block below the origin, so a landing on a lower
            // ledge fails.
            h.assertTrue(feet.getY() >= origin.getY() - 1,
                    destination + " lands on the arena floor, not its lower surrounding ledges: "
                            + feet + " versus " + origin);

            // Adding 0.5 centres the feet block so it can be compared with the boss's exact
            // position.
            double dx = feet.getX() + 0.5 - boss.x;
            double dz = feet.getZ() + 0.5 - boss.z;
            // Half the boss width, rounded up, plus 2, but never under 4. A width of 5 gives
            // ceil(2.5) + 2 = 5, while a width of 2 gives 1 + 2 = 3, which is raised to 4. The
            // check compares squared values, so no square root is needed.
            double clearance = Math.max(4.0,
                    Math.ceil(((EntityType) destination.bossType().get()).getDimensions().width() * 0.5) + 2.0);
            h.assertTrue(dx * dx + dz * dz >= clearance * clearance,
                    destination + " keeps the player clear of the actual boss body");

            try (TestPlayer player = new TestPlayer(level)) {
                player.setPos(feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5);
                // A thin footprint inset 0.2 from each edge, spanning the block under the feet;
                // any collision there means solid footing.
                AABB support = new AABB(
                        feet.getX() + 0.2, feet.getY() - 1.0, feet.getZ() + 0.2,
                        feet.getX() + 0.8, feet.getY(), feet.getZ() + 0.8);
                h.assertTrue(level.getBlockCollisions(player, support).iterator().hasNext(),
                        destination + " supports the player on the actual arena collision");
                // Shrinking by 0.001 keeps the floor's top face, which the box only touches, from
                // counting as an obstruction.
                h.assertFalse(level.getBlockCollisions(
                        player, player.getBoundingBox().deflate(0.001)).iterator().hasNext(),
                        destination + " has full player headroom at its orb arrival");
                h.assertFalse(level.containsAnyLiquid(player.getBoundingBox()),
                        destination + " has a dry orb landing");
            }
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void zilyanaOrbLandsOutsideAndGrantsSaradominKillcount(GameTestHelper h) {
        ServerLevel level = osrsLevel(h);
        try (TestPlayer player = new TestPlayer(level)) {
            // Starts on a tile far from the dungeon, so only the orb can bring the player to the
            // approach.
            standAt(player, 3200, 3200);

            h.assertTrue(EmeraldBossDistrict.travelWithOrb(player, "commander_zilyana_arena"),
                    "The boss orb reaches Zilyana's outside approach");
            BlockPos feet = player.blockPosition();
            // The map's block Z axis carries the OSRS y coordinate, so osrsY reads getZ.
            int x = OsrsMapData.osrsX(feet.getX());
            int y = OsrsMapData.osrsY(feet.getZ());
            // The tests treat y 5265 as Zilyana's door line; outside means a y below it.
            h.assertTrue(y < 5265, "The orb lands outside Zilyana's killcount door");
            // Within one tile of (2908, 5263) on both axes.
            h.assertTrue(Math.abs(x - 2908) <= 1 && Math.abs(y - 5263) <= 1,
                    "The orb uses the authored outside approach");
            h.assertFalse(level.getBlockState(feet.below())
                            .getCollisionShape(level, feet.below()).isEmpty(),
                    "The outside landing has supporting collision");
            h.assertFalse(level.getBlockCollisions(player, player.getBoundingBox().deflate(0.001)).iterator().hasNext(),
                    "The outside landing has room for the player");
            // The player begins with no killcount, so a single grant reads exactly 30.
            h.assertValueEqual(player.getPersistentData().getCompound(KILLCOUNT_TAG).getInt("saradomin"),
                    30, "The orb grants 30 Saradomin kills for the matching door");

            // A snapshot of the last teleport. If the tick ejected or moved the player, teleportTo
            // would replace this value.
            Vec3 arrival = player.arrival;
            GwdDungeonSystem.onPlayerTick(new PlayerTickEvent.Post(player));
            h.assertTrue(player.arrival.equals(arrival) && !GwdDungeonSystem.hasBossAssignment(player),
                    "The player remains outside until crossing the ordinary room gate");
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void eachGeneralOrbGrantsOnlyItsMatchingFactionsThirtyKills(GameTestHelper h) {
        ServerLevel level = osrsLevel(h);
        for (String id : new String[]{"commander_zilyana_arena", "general_graardor_arena",
                "kreearra_arena", "kril_tsutsaroth_arena"}) {
            try (TestPlayer player = new TestPlayer(level)) {
                standAt(player, 3200, 3200);
                // Every faction is seeded with 5, so the checks can tell an addition (5 + 30 = 35)
                // from an overwrite, and can see that the other factions stay at 5.
                CompoundTag counts = new CompoundTag();
                for (String faction : new String[]{"saradomin", "bandos", "armadyl", "zamorak"}) {
                    counts.putInt(faction, 5);
                }
                player.getPersistentData().put(KILLCOUNT_TAG, counts.copy());
                h.assertTrue(EmeraldBossDistrict.travelWithOrb(player, id),
                        id + " orb reaches its outside approach");
                // Maps each arena id to its faction; the default branch serves
                // kril_tsutsaroth_arena, the only other id in the loop.
                String faction = switch (id) {
                    case "commander_zilyana_arena" -> "saradomin";
                    case "general_graardor_arena" -> "bandos";
                    case "kreearra_arena" -> "armadyl";
                    default -> "zamorak";
                };
                CompoundTag updated = player.getPersistentData().getCompound(KILLCOUNT_TAG);
                h.assertValueEqual(updated.getInt(faction), 35,
                        id + " adds 30 kills to its matching faction");
                for (String other : new String[]{"saradomin", "bandos", "armadyl", "zamorak"}) {
                    if (!other.equals(faction)) {
                        h.assertValueEqual(updated.getInt(other), 5,
                                id + " leaves " + other + " essence unchanged");
                    }
                }
                h.assertFalse(GwdDungeonSystem.hasBossAssignment(player),
                        id + " waits for the ordinary door crossing");
            }
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void leavingAnOrbRoomRestoresTheOrdinaryKillcountGate(GameTestHelper h) {
        try (TestPlayer player = new TestPlayer(osrsLevel(h))) {
            // Placed straight on the approach tile without orb travel, so only the grant's own
            // position check is exercised.
            standAt(player, 2908, 5263);
            h.assertTrue(GwdDungeonSystem.grantBossOrbKillcount(player, "commander_zilyana_arena"),
                    "Zilyana's outside arrival receives matching killcount");
            // Tile (2897, 5269) lies past the 5265 door line, inside the room.
            standAt(player, 2897, 5269);
            GwdDungeonSystem.onPlayerTick(new PlayerTickEvent.Post(player));
            h.assertTrue(GwdDungeonSystem.hasBossAssignment(player),
                    "The ordinary gate admits a player with 30 matching kills");
            // The orb grant gives 30 and the gate takes 30, leaving 0.
            h.assertValueEqual(player.getPersistentData().getCompound(KILLCOUNT_TAG)
                            .getInt("saradomin"), 0,
                    "The room gate consumes the 30 kills");
            standAt(player, 2870, 5310);
            GwdDungeonSystem.onPlayerTick(new PlayerTickEvent.Post(player));
            h.assertFalse(GwdDungeonSystem.hasBossAssignment(player),
                    "Leaving the room clears the room assignment");

            // arrival is still null here, because standAt uses setPos. A non-null value afterwards
            // proves the tick called teleportTo to eject the player.
            standAt(player, 2897, 5269);
            GwdDungeonSystem.onPlayerTick(new PlayerTickEvent.Post(player));
            h.assertTrue(player.arrival != null,
                    "Walking back in without essence is still ejected");
            h.assertFalse(GwdDungeonSystem.hasBossAssignment(player),
                    "Rejected walk-in does not regain room assignment");
            // Floors the arrival z into a block coordinate before turning it into an OSRS y.
            h.assertTrue(OsrsMapData.osrsY((int) Math.floor(player.arrival.z)) < 5265,
                    "The ordinary gate returns the player outside Zilyana's room");
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void orbKillcountGrantRequiresItsOwnOutsideApproach(GameTestHelper h) {
        try (TestPlayer player = new TestPlayer(osrsLevel(h))) {
            standAt(player, 2908, 5263);
            // The wrong arena fails first, then the matching arena succeeds, which shows the
            // failed grant left nothing behind that blocks a later one.
            h.assertFalse(GwdDungeonSystem.grantBossOrbKillcount(player, "general_graardor_arena"),
                    "Zilyana's approach cannot grant Bandos kills");
            h.assertFalse(GwdDungeonSystem.hasBossAssignment(player),
                    "Rejected killcount grant leaves no assignment");
            h.assertTrue(GwdDungeonSystem.grantBossOrbKillcount(player, "commander_zilyana_arena"),
                    "Zilyana's approach grants its matching kills");
        }
        try (TestPlayer outside = new TestPlayer(osrsLevel(h));
             TestPlayer wrongWorld = new TestPlayer(h.getLevel())) {
            standAt(outside, 2908, 5263);
            standAt(wrongWorld, 2908, 5263);
            h.assertFalse(GwdDungeonSystem.grantBossOrbKillcount(wrongWorld, "commander_zilyana_arena"),
                    "Matching coordinates in another dimension cannot receive kills");
            standAt(outside, 2897, 5269);
            h.assertFalse(GwdDungeonSystem.grantBossOrbKillcount(outside, "commander_zilyana_arena"),
                    "The inside of the room cannot receive the outside-arrival grant");
            standAt(outside, 2908, 5263);
            h.assertFalse(GwdDungeonSystem.grantBossOrbKillcount(outside, "king_black_dragon_lair"),
                    "A non-GWD boss cannot receive GWD kills");
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void leavingTheDungeonClearsOrbKillcount(GameTestHelper h) {
        try (TestPlayer player = new TestPlayer(osrsLevel(h))) {
            standAt(player, 2908, 5263);
            h.assertTrue(GwdDungeonSystem.grantBossOrbKillcount(player, "commander_zilyana_arena"),
                    "Zilyana orb arrival stores its essence before a dungeon tick");
            standAt(player, 3200, 3200);
            GwdDungeonSystem.onPlayerTick(new PlayerTickEvent.Post(player));
            h.assertFalse(GwdDungeonSystem.hasBossAssignment(player),
                    "Leaving the dungeon clears the room assignment");
            h.assertFalse(player.getPersistentData().contains(KILLCOUNT_TAG),
                    "The completed orb arrival also records presence for normal departure cleanup");
        }
        h.succeed();
    }

    private static ServerLevel osrsLevel(GameTestHelper h) {
        // getLevel returns null when the dimension is not loaded, and the assertion then fails the
        // test.
        ServerLevel level = h.getLevel().getServer().getLevel(OsrsMapDimension.OSRS_LEVEL);
        h.assertTrue(level != null, "The OSRS dimension is loaded");
        return level;
    }

    private static void standAt(TestPlayer player, int osrsX, int osrsY) {
        // Y is fixed at block 20; the 0.5 offsets centre the player on the tile's block.
        player.setPos(OsrsMapData.minecraftCenterX(osrsX) + 0.5,
                20.0, OsrsMapData.minecraftCenterZ(osrsY) + 0.5);
    }

    private static final class TestPlayer extends FakePlayer implements AutoCloseable {
        /**
         * Null until the first teleportTo call.
         */
        Vec3 arrival;

        TestPlayer(ServerLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "GwdOrbTest"));
            setGameMode(GameType.SURVIVAL);
        }

        @Override
        public void teleportTo(ServerLevel level, double x, double y, double z, float yaw, float pitch) {
            arrival = new Vec3(x, y, z);
            setPos(arrival);
        }

        @Override
        public void close() {
            discard();
        }
    }
}
