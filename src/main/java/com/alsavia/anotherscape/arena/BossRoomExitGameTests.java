/*
 * Game tests for boss-room exit markers. They check how BossRoomExit places and reuses Interaction
 * markers and their text labels, and how BossRoomExit and EmeraldBossDistrict send departing
 * players to a destination. Three persistent-data tags on each player drive that choice: the boss
 * assignment string, the orb-entry flag and a saved return compound. TestPlayer records the
 * arguments of each teleport instead of moving, so assertions can read where a player would have
 * gone. Tests that loop over many bosses give each id its own scheduled tick, and a final tick
 * reports or succeeds.
 */
package com.alsavia.anotherscape.arena;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.AnotherScape;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;
import com.alsavia.anotherscape.world.osrs.OsrsMapTraversal;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * PrefixGameTestTemplate(false) makes the template name "pvm_empty" resolve as written, without
 * the class-name prefix.
 */
@GameTestHolder("anotherscape_boss_exits")
@PrefixGameTestTemplate(false)
public final class BossRoomExitGameTests {
    /**
     * A naturally arriving visitor and an orb user both click one marker at the Alchemical Hydra
     * doorway and go to different places.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void onePublicDoorwayServesNaturalAndOrbVisitors(GameTestHelper h) {
        // Works in the server's OSRS dimension rather than the test structure's level, because the
        // doorway position comes from map data.
        ServerLevel room = h.getLevel().getServer().getLevel(OsrsMapDimension.OSRS_LEVEL);
        String id = "alchemical_hydra_arena";
        BossRoomExitPlacement doorway = BossRoomExitPlacement.forBoss(id);
        // The returned position is used as the feet block for both the marker search and the
        // visitors' standing spot.
        BlockPos feet = OsrsMapTraversal.prepareCoordinate(
                room, doorway.x(), doorway.y(), doorway.plane());
        // Keep the exact doorway chunk loaded while the test runs.
        room.setChunkForced(feet.getX() >> 4, feet.getZ() >> 4, true);
        // The body runs at tick 3, after the chunk was forced at tick 0; all assertions sit inside
        // the try so the chunk is released either way.
        h.runAtTickTime(3, () -> {
            try {
                String route = "boss:" + id;
                // Discards markers with this route tag left nearby in the shared dimension, so the
                // single-marker count below reflects only this call.
                room.getEntitiesOfClass(Entity.class, new AABB(feet).inflate(4),
                        e -> route.equals(e.getPersistentData()
                                .getString("anotherscapeBossRoomExit"))).forEach(Entity::discard);
                TestPlayer natural = new TestPlayer(room);
                natural.setPos(Vec3.atBottomCenterOf(feet));
                // A natural arrival owns no orb. The doorway still appears automatically.
                BossRoomExit.ensureNaturalExitsNear(natural);
                // Same 4-block search and the same tag filter as the cleanup above.
                List<Interaction> exits = room.getEntitiesOfClass(Interaction.class,
                        new AABB(feet).inflate(4),
                        e -> route.equals(e.getPersistentData().getString("anotherscapeBossRoomExit")));
                h.assertTrue(exits.size() == 1, "A natural visitor creates the public doorway marker");
                h.assertFalse(EmeraldBossDistrict.hasBossAssignment(natural),
                        "Walking to a doorway does not create an orb encounter assignment");
                Interaction exit = exits.getFirst();
                h.assertTrue(BossRoomExit.interact(natural, exit), "Natural right-click is handled");
                // Reference equality on the level: a destination of the OSRS level itself means
                // the visitor is moved within the map, not sent home.
                h.assertTrue(natural.destination == room,
                        "Natural visitor stays at the encounter entrance");

                // The orb user clicks the very same entity but departs to their own origin.
                TestPlayer orb = new TestPlayer(room);
                orb.setPos(Vec3.atBottomCenterOf(feet));
                // Saved-return layout used throughout: a dimension id string plus x, y and z
                // doubles.
                CompoundTag saved = new CompoundTag();
                saved.putString("dimension", Level.OVERWORLD.location().toString());
                saved.putDouble("x", 12.5);
                saved.putDouble("y", 75);
                saved.putDouble("z", -30.5);
                // Together these three tags make the player an orb entrant for this boss with a
                // personal origin.
                orb.getPersistentData().putString("anotherscapeEmeraldBoss", id);
                orb.getPersistentData().putBoolean("anotherscapeEmeraldBossOrbEntry", true);
                orb.getPersistentData().put("anotherscapeEmeraldBossReturn", saved);
                h.assertTrue(BossRoomExit.interact(orb, exit),
                        "Orb user can click the very same marker");
                // The orb user must land exactly on the saved coordinates in the overworld, not
                // near the doorway.
                h.assertTrue(orb.destination == room.getServer().overworld()
                                && orb.arrival.equals(new Vec3(12.5, 75, -30.5)),
                        "Only the orb user returns to their personal origin");
                h.succeed();
            } finally {
                // Runs even when an assertion throws, so the forced chunk never stays loaded after
                // the test.
                room.setChunkForced(feet.getX() >> 4, feet.getZ() >> 4, false);
            }
        });
    }

    /**
     * Verifies that natural visitors, whether unassigned or assigned without an
     * orb entry, leave by the doorway instead of using stale saved origins, and
     * that the obsolete origin data is cleared.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 1000)
    public static void naturalVisitorsCrossTheEntranceInsteadOfUsingSavedOrigins(GameTestHelper h) {
        ServerLevel room = h.getLevel().getServer().getLevel(OsrsMapDimension.OSRS_LEVEL);
        // Keeps only bosses that own their room (a boss whose room id names another boss is
        // skipped) and that have an outside landing placement.
        List<String> ids = EmeraldBossDistrict.ids().stream()
                .filter(candidate -> candidate.equals(BossRoomExitPlacement.roomId(candidate)))
                .filter(candidate -> BossRoomExitPlacement.outside(candidate) != null)
                .toList();
        // Failures are collected rather than thrown so every boss is checked in one run.
        List<String> failures = new ArrayList<>();
        for (int index = 0; index < ids.size(); index++) {
            String id = ids.get(index);
            // Even indexes carry a non-orb assignment and odd indexes carry none, so both kinds of
            // natural visitor are covered.
            boolean assigned = index % 2 == 0;
            // Each boss runs 5 ticks after the previous one: index 0 at tick 2, index 3 at tick
            // 17.
            h.runAtTickTime(2 + index * 5, () -> {
                try {
                    BossRoomExitPlacement doorway = BossRoomExitPlacement.forBoss(id);
                    BossRoomExitPlacement outside = BossRoomExitPlacement.outside(id);
                    BlockPos entry = OsrsMapTraversal.prepareCoordinate(
                            room, doorway.x(), doorway.y(), doorway.plane());
                    TestPlayer player = new TestPlayer(room);
                    player.setPos(Vec3.atBottomCenterOf(entry));
                    // A nether origin the natural exit must ignore and delete.
                    CompoundTag stale = new CompoundTag();
                    stale.putString("dimension", Level.NETHER.location().toString());
                    stale.putDouble("x", 123.5);
                    stale.putDouble("y", 75);
                    stale.putDouble("z", -300.5);
                    player.getPersistentData().put("anotherscapeEmeraldBossReturn", stale);
                    // An assignment with the orb flag explicitly false models an entrant who
                    // walked in.
                    if (assigned) {
                        player.getPersistentData().putString("anotherscapeEmeraldBoss", id);
                        player.getPersistentData().putBoolean("anotherscapeEmeraldBossOrbEntry", false);
                    }
                    // Nonzero motion and a 20-block fall are set so the later check proves the
                    // exit resets both.
                    player.setDeltaMovement(1, -5, 1);
                    player.fallDistance = 20;

                    h.assertTrue(EmeraldBossDistrict.returnFromExit(player, id),
                            id + " normal exit is usable");
                    h.assertTrue(player.destination == room, id + " stays in the OSRS world");
                    // The landing must lie within 3 blocks in X and Z of the outside tile's block
                    // centre (tile centre plus 0.5).
                    h.assertTrue(Math.abs(player.arrival.x() -
                                    (OsrsMapData.minecraftCenterX(outside.x()) + 0.5)) <= 3
                            && Math.abs(player.arrival.z() -
                                    (OsrsMapData.minecraftCenterZ(outside.y()) + 0.5)) <= 3,
                            id + " lands on the other side of its own entrance");
                    // A squared distance of at least 4 means at least 2 blocks from the marker's
                    // standing spot.
                    h.assertTrue(player.arrival.distanceToSqr(Vec3.atBottomCenterOf(entry)) >= 4,
                            id + " moves clear of the exit marker");
                    h.assertTrue(player.getDeltaMovement().equals(Vec3.ZERO)
                            && player.fallDistance == 0, id + " clears movement and fall damage");
                    h.assertFalse(player.getPersistentData().contains("anotherscapeEmeraldBossReturn"),
                            id + " clears obsolete origin data");
                    AnotherScape.LOGGER.info("Verified natural boss exit: {} -> {}", id, player.arrival);
                } catch (GameTestAssertException failure) {
                    failures.add(failure.getMessage());
                }
            });
        }
        // Final check at tick 3 + 5n, after the last per-boss task at tick 5n - 3; with 1000 ticks
        // of timeout n can be at most 199 (final tick 998).
        h.runAtTickTime(3 + ids.size() * 5, () -> {
            h.assertTrue(failures.isEmpty(), String.join("; ", failures));
            h.succeed();
        });
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void entryMethodIsRememberedPerPlayer(GameTestHelper h) {
        // Uses the test structure's level; rememberEntry needs only the player's position and
        // data.
        TestPlayer player = new TestPlayer(h.getLevel());
        player.setPos(12.5, 75, -30.5);

        EmeraldBossDistrict.rememberEntry(player, true);
        // A snapshot taken before the second call below changes the live data.
        CompoundTag persisted = player.getPersistentData().copy();
        h.assertTrue(persisted.getBoolean("anotherscapeEmeraldBossOrbEntry"),
                "Orb entry provenance survives saving");
        // The recorded origin matches the x set above.
        h.assertTrue(persisted.getCompound("anotherscapeEmeraldBossReturn").getDouble("x") == 12.5,
                "Orb entry records the exact origin");

        // A second, non-orb entry must overwrite the first: flag false and saved origin gone.
        EmeraldBossDistrict.rememberEntry(player, false);
        h.assertFalse(player.getPersistentData().getBoolean("anotherscapeEmeraldBossOrbEntry"),
                "A later normal entry cannot inherit orb return behavior");
        h.assertFalse(player.getPersistentData().contains("anotherscapeEmeraldBossReturn"),
                "A normal entry removes the earlier orb origin");
        h.succeed();
    }

    /**
     * Checks that every boss doorway with a placement resolves on a real floor
     * near the doorway, clear of walls and liquid.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 1000)
    public static void doorwayMarkersResolveOnRealRoomFloors(GameTestHelper h) {
        // Covers both regular and league bosses, skipping any without a doorway placement.
        List<String> ids = Stream.concat(EmeraldBossDistrict.ids().stream(),
                        EmeraldBossDistrict.leagueIds().stream())
                .filter(candidate -> BossRoomExitPlacement.forBoss(candidate) != null)
                .toList();
        for (int index = 0; index < ids.size(); index++) {
            String id = ids.get(index);
            // Ids starting with "echo_" live in the echo boss dimension; all others use the OSRS
            // dimension.
            ServerLevel room = h.getLevel().getServer().getLevel(id.startsWith("echo_")
                    ? OsrsMapDimension.ECHO_BOSS_LEVEL : OsrsMapDimension.OSRS_LEVEL);
            // One-slot array so the tick-2 task can hand the resolved position to the tick-4 task,
            // since lambdas capture only effectively final locals.
            BlockPos[] prepared = new BlockPos[1];
            h.runAtTickTime(2 + index * 5, () -> {
                BossRoomExitPlacement doorway = BossRoomExitPlacement.forBoss(id);
                // Optional form: an empty result fails this boss instead of throwing.
                Optional<BlockPos> resolved = OsrsMapTraversal.tryPrepareCoordinate(
                        room, doorway.x(), doorway.y(), doorway.plane());
                h.assertTrue(resolved.isPresent(),
                        id + " must have a local doorway floor");
                BlockPos feet = resolved.orElseThrow();
                prepared[0] = feet;
                // The floor must be within 3 blocks of the doorway tile's centre in X and Z.
                h.assertTrue(Math.abs(feet.getX() - OsrsMapData.minecraftCenterX(doorway.x())) <= 3
                                && Math.abs(feet.getZ() - OsrsMapData.minecraftCenterZ(doorway.y())) <= 3,
                        id + " must resolve at its doorway, not another part of the room: " + feet);
                // The chunk is forced at tick 2 and released at tick 4 in the finally below.
                room.setChunkForced(feet.getX() >> 4, feet.getZ() >> 4, true);
            });
            h.runAtTickTime(4 + index * 5, () -> {
                BlockPos feet = prepared[0];
                try {
                    // Yaw 180 is passed; the position assertion below expects the marker exactly
                    // on the feet block.
                    BossRoomExit.ensureBoss(room, feet, 180, id);
                    // The route uses roomId, so bosses sharing a room are searched under one tag.
                    String route = "boss:" + BossRoomExitPlacement.roomId(id);
                    List<Interaction> exits = room.getEntitiesOfClass(Interaction.class,
                            new AABB(feet).inflate(4),
                            e -> route.equals(e.getPersistentData().getString("anotherscapeBossRoomExit")));
                    h.assertTrue(exits.size() == 1,
                            id + " has one doorway marker; found " + exits.size());
                    Interaction exit = exits.getFirst();
                    h.assertTrue(exit.position().equals(Vec3.atBottomCenterOf(feet)),
                            id + " uses the doorway directly, without the old rear offset");
                    // The box is shrunk by 0.001 so faces merely touching neighbouring blocks do
                    // not count as collisions.
                    h.assertFalse(room.getBlockCollisions(null,
                            exit.getBoundingBox().deflate(0.001)).iterator().hasNext(),
                            id + " exit must be clear of imported walls");
                    h.assertFalse(room.containsAnyLiquid(exit.getBoundingBox()),
                            id + " exit must be on dry ground");
                    AnotherScape.LOGGER.info("Verified boss doorway: {} at {}", id, feet);
                } finally {
                    room.setChunkForced(feet.getX() >> 4, feet.getZ() >> 4, false);
                }
            });
        }
        // Succeeds only if no earlier task threw; with n ids the last tick-4 task runs at 5n - 1,
        // before this one.
        h.runAtTickTime(3 + ids.size() * 5, h::succeed);
    }

    /** Legacy temporary doors disappear with their labels, and the kings share one doorway. */
    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void doorwayReplacesLegacyMarkersAndSharesKingsReturn(GameTestHelper h) {
        // The Dagannoth kings are checked in the echo boss dimension.
        ServerLevel room = h.getLevel().getServer().getLevel(OsrsMapDimension.ECHO_BOSS_LEVEL);
        // A fixed spot with a built floor, far from the kings' doorway, where a legacy marker is
        // planted.
        BlockPos oldArrival = new BlockPos(80, 180, 80);
        floor(room, oldArrival);
        // The route-string form creates the old-style marker and label that ensureBoss must clean
        // up.
        Interaction oldExit = BossRoomExit.ensure(
                room, oldArrival, 180, "boss:dagannoth_rex_arena");
        BossRoomExit.ensureBoss(room, oldArrival, 180, "dagannoth_rex_arena");
        h.assertTrue(oldExit.isRemoved(), "Legacy marker is removed even far from the doorway");
        h.assertTrue(room.getEntitiesOfClass(Display.TextDisplay.class,
                        new AABB(oldArrival).inflate(4)).isEmpty(),
                "Legacy label is removed too");

        // The Prime doorway position is where the shared marker is expected.
        BossRoomExitPlacement doorway = BossRoomExitPlacement.forBoss("dagannoth_prime_arena");
        BlockPos threshold = OsrsMapTraversal.prepareCoordinate(
                room, doorway.x(), doorway.y(), doorway.plane());
        // Supreme and Prime are ensured with different yaws and must still yield one marker and
        // one label at the threshold.
        BossRoomExit.ensureBoss(room, oldArrival, 0, "dagannoth_supreme_arena");
        BossRoomExit.ensureBoss(room, oldArrival, 90, "dagannoth_prime_arena");
        h.assertTrue(room.getEntitiesOfClass(Interaction.class,
                        new AABB(threshold).inflate(4)).size() == 1,
                "Kings share one doorway marker");
        h.assertTrue(room.getEntitiesOfClass(Display.TextDisplay.class,
                        new AABB(threshold).inflate(4)).size() == 1,
                "Kings share one doorway label");

        // The returning player is in the regular OSRS dimension, separate from the echo room
        // above.
        ServerLevel normalRoom = h.getLevel().getServer()
                .getLevel(OsrsMapDimension.OSRS_LEVEL);
        TestPlayer player = new TestPlayer(normalRoom);
        CompoundTag saved = new CompoundTag();
        saved.putString("dimension", Level.OVERWORLD.location().toString());
        saved.putDouble("x", 12.5);
        saved.putDouble("y", 75);
        saved.putDouble("z", -30.5);
        // Assigned to Rex but leaving through Prime's doorway; the saved return must still apply.
        player.getPersistentData().putString("anotherscapeEmeraldBoss", "dagannoth_rex_arena");
        player.getPersistentData().put("anotherscapeEmeraldBossReturn", saved);
        player.getPersistentData().putBoolean("anotherscapeEmeraldBossOrbEntry", true);
        h.assertTrue(EmeraldBossDistrict.returnFromExit(player, "dagannoth_prime_arena"),
                "The shared doorway returns a Rex entrant");
        h.assertTrue(player.arrival.equals(new Vec3(12.5, 75, -30.5)),
                "The shared doorway preserves this player's return point");
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void exitsFollowArrivalFacingAndReuseMarkers(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        // absolutePos turns the structure-relative position into world coordinates.
        BlockPos arrival = h.absolutePos(new BlockPos(8, 3, 8));
        floor(level, arrival);
        // Four cardinal yaws and one diagonal share a single route tag.
        for (float yaw : new float[] {0, 90, 180, -90, 45}) {
            Interaction exit = BossRoomExit.ensure(level, arrival, yaw, "test:facing");
            Vec3 offset = exit.position().subtract(Vec3.atBottomCenterOf(arrival));
            // directionFromRotation gives the unit facing; a dot product below -1.99 means about 2
            // blocks behind. Yaw 0 faces +Z, so the marker sits near z - 2 and the dot is -2.
            h.assertTrue(offset.dot(Vec3.directionFromRotation(0, yaw))
                    < -1.99, "Exit is two blocks behind every arrival facing");
            h.assertTrue(exit.getBoundingBox().minY == arrival.getY(),
                    "Exit stands on the arrival floor");
            // Identity comparison: the same entity object must come back, not an equal copy.
            h.assertTrue(BossRoomExit.ensure(level, arrival, yaw, "test:facing") == exit,
                    "Re-entry reuses the existing interaction");
        }
        // After all five yaws, still one hitbox and one label within 4 blocks, so each call moved
        // or reused the marker instead of adding one.
        AABB area = new AABB(arrival).inflate(4);
        h.assertTrue(level.getEntitiesOfClass(Interaction.class, area).size() == 1,
                "No duplicate exit hitboxes");
        h.assertTrue(level.getEntitiesOfClass(Display.TextDisplay.class, area).size() == 1,
                "No duplicate exit labels");
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void exitsStayReachableInFrontOfWallsAndGaps(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        BlockPos arrival = h.absolutePos(new BlockPos(8, 3, 8));
        floor(level, arrival);

        // A wall directly behind spawn must not place the interaction inside the wall.
        BlockPos wall = arrival.south();
        level.setBlock(wall, Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(wall.above(), Blocks.STONE.defaultBlockState(), 3);
        Interaction exit = BossRoomExit.ensure(level, arrival, 180, "test:wall");
        // The marker must sit between the arrival block's centre and the wall's face; with arrival
        // z = 8 that is between 8.5 and 9.
        h.assertTrue(exit.getZ() > arrival.getZ() + 0.5 && exit.getZ() < wall.getZ(),
                "A wall behind the spawn keeps the exit on the reachable side");
        h.assertTrue(!level.getBlockCollisions(null, exit.getBoundingBox()).iterator().hasNext(),
                "Exit hitbox is not hidden in a wall");
        h.assertTrue(level.getBlockState(wall).is(Blocks.STONE),
                "Imported walls remain intact");

        // An unsupported floor beyond the spawn must also be rejected.
        level.setBlock(wall, Blocks.AIR.defaultBlockState(), 3);
        level.setBlock(wall.above(), Blocks.AIR.defaultBlockState(), 3);
        level.setBlock(arrival.south(2).below(), Blocks.AIR.defaultBlockState(), 3);
        exit = BossRoomExit.ensure(level, arrival, 180, "test:wall");
        // Staying short of z + 2.5 shows the marker did not land on the unsupported spot.
        h.assertTrue(exit.getZ() < arrival.getZ() + 2.5,
                "Exit avoids an unsupported floor beyond the spawn");
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void orbAndEchoExitsRestoreEachPlayersOwnReturn(GameTestHelper h) {
        // Runs the same checks in the OSRS dimension and the echo boss dimension.
        for (boolean echo : new boolean[] {false, true}) {
            ServerLevel room = h.getLevel().getServer().getLevel(echo
                    ? OsrsMapDimension.ECHO_BOSS_LEVEL : OsrsMapDimension.OSRS_LEVEL);
            h.assertTrue(room != null, "Boss dimension is loaded");
            // The first league catalog entry stands in the echo room and the King Black Dragon
            // lair in the OSRS room.
            String bossId = echo
                    ? LeagueEchoBossCatalog.ENTRIES.getFirst().id() : "king_black_dragon_lair";
            BlockPos arrival = new BlockPos(20, 180, 20);
            floor(room, arrival);
            Interaction exit = BossRoomExit.ensure(room, arrival, 180, "boss:" + bossId);
            // Two players share one marker but save different dimensions and x values, so each
            // must get their own return.
            for (int index = 0; index < 2; index++) {
                TestPlayer player = new TestPlayer(room);
                player.setPos(Vec3.atBottomCenterOf(arrival));
                ServerLevel origin = room.getServer().getLevel(
                        index == 0 ? Level.OVERWORLD : Level.NETHER);
                CompoundTag saved = new CompoundTag();
                saved.putString("dimension", origin.dimension().location().toString());
                saved.putDouble("x", 12.5 + index);
                saved.putDouble("y", 75);
                saved.putDouble("z", -30.5);
                // Yaw and pitch are optional extra floats in the saved compound; the test expects
                // them applied on return.
                saved.putFloat("yaw", 42);
                saved.putFloat("pitch", -10);
                player.getPersistentData().putString("anotherscapeEmeraldBoss", bossId);
                player.getPersistentData().put("anotherscapeEmeraldBossReturn", saved);
                player.getPersistentData().putBoolean("anotherscapeEmeraldBossOrbEntry", true);
                player.setDeltaMovement(1, -5, 1);
                player.fallDistance = 20;

                // The event is built directly and passed to the handler, without going through the
                // event bus.
                PlayerInteractEvent.EntityInteract event =
                        new PlayerInteractEvent.EntityInteract(
                        player, InteractionHand.MAIN_HAND, exit);
                RaidEvents.onBossExitUse(event);
                h.assertTrue(event.isCanceled(), "Exit consumes the right-click");
                h.assertTrue(player.destination == origin,
                        "Each player keeps their return dimension");
                h.assertTrue(player.arrival.equals(new Vec3(12.5 + index, 75, -30.5)),
                        "Each player keeps their own return position");
                h.assertTrue(player.yaw == 42 && player.pitch == -10, "Return facing restored");
                h.assertTrue(player.getDeltaMovement().equals(Vec3.ZERO)
                        && player.fallDistance == 0, "Exit clears movement and fall damage");
                // All three tags are consumed on an orb return, so a later exit cannot reuse them.
                h.assertFalse(player.getPersistentData().contains(
                        "anotherscapeEmeraldBoss"), "Encounter assignment cleared");
                h.assertFalse(player.getPersistentData().contains(
                        "anotherscapeEmeraldBossReturn"), "Saved return consumed");
                h.assertFalse(player.getPersistentData().contains(
                        "anotherscapeEmeraldBossOrbEntry"), "Orb entry flag consumed");
            }
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty", timeoutTicks = 100)
    public static void wrongDimensionAndDistantPlayersCannotUseExit(GameTestHelper h) {
        // The test structure's level is not a boss dimension.
        ServerLevel level = h.getLevel();
        BlockPos arrival = h.absolutePos(new BlockPos(8, 3, 8));
        floor(level, arrival);
        Interaction exit = BossRoomExit.ensure(level, arrival, 180, "boss:king_black_dragon_lair");

        TestPlayer player = new TestPlayer(level);
        player.setPos(exit.position());
        // The result is ignored; only the lack of any teleport is checked.
        BossRoomExit.interact(player, exit);
        h.assertTrue(player.destination == null, "A boss exit is inactive in the wrong dimension");

        // Ten blocks along X puts the player outside interaction range of the marker.
        player.setPos(exit.position().add(10, 0, 0));
        h.assertFalse(BossRoomExit.interact(player, exit), "Remote interaction is ignored");
        h.succeed();
    }

    /**
     * Builds a 7x7 stone floor one block below the arrival height, with four air blocks of
     * headroom from the arrival height up; flag 3 applies block updates and notifies clients.
     */
    private static void floor(ServerLevel level, BlockPos arrival) {
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                BlockPos feet = arrival.offset(x, 0, z);
                level.setBlock(feet.below(), Blocks.STONE.defaultBlockState(), 3);
                for (int y = 0; y <= 3; y++) {
                    level.setBlock(feet.above(y), Blocks.AIR.defaultBlockState(), 3);
                }
            }
        }
    }

    /**
     * FakePlayer that records where it would be teleported; a null destination means no teleport
     * happened.
     */
    private static final class TestPlayer extends FakePlayer {
        ServerLevel destination;
        Vec3 arrival;
        float yaw;
        float pitch;

        TestPlayer(ServerLevel level) {
            // A random UUID per instance keeps players created in one test distinct.
            super(level, new GameProfile(UUID.randomUUID(), "BossExitTest"));
        }

        /**
         * Records the arguments without moving, so the player's real position stays where the test
         * put it.
         */
        @Override
        public void teleportTo(ServerLevel level, double x, double y, double z,
                               float yaw, float pitch) {
            this.destination = level;
            this.arrival = new Vec3(x, y, z);
            this.yaw = yaw;
            this.pitch = pitch;
        }
    }
}
