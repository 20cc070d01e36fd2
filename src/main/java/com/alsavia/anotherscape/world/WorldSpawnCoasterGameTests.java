/*
 * Game tests for the coaster ride. The rider helper builds a real ServerPlayer whose connection
 * drops every packet, and the tests seat it in a locked CoasterMinecartEntity driven by
 * WorldSpawnCoaster.Ride. The long tour test calls Ride.tick once per game tick, samples the cart
 * while it is in the OSRS dimension, and checks the totals for a landmark when the landmark index
 * moves on. Other tests cover beginPath portal and dimension transfers, how the lock affects
 * dismounting, movement and visibility, and how clearSegment rejects solid blocks and fluid.
 */
package com.alsavia.anotherscape.world;

import com.mojang.authlib.GameProfile;
import com.alsavia.anotherscape.ModEntities;
import com.alsavia.anotherscape.entity.CoasterMinecartEntity;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Runtime coverage for the coaster tour: seat locking, dimension transfer,
 * endpoint safety, and path validation.
 */
@GameTestHolder("anotherscape_coaster")
@PrefixGameTestTemplate(false)
public final class WorldSpawnCoasterGameTests {
    /**
     * The 4000-tick timeout matches the explicit failure at tick 3999 further down, which lets the
     * catch block clean up before the framework times the test out.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 4000)
    public static void coldMapTourVisitsEveryLandmark(GameTestHelper h) {
        // A full ServerPlayer is needed rather than a mock, because the checks read player.server
        // and player.serverLevel() and the cleanup removes the player from the server's player
        // list.
        ServerPlayer player = rider(h);
        ServerLevel level = h.getLevel();
        CoasterMinecartEntity cart = ModEntities.COASTER_MINECART.get().create(level);
        Vec3 start = h.absoluteVec(new Vec3(4.0, 4.0, 4.0));
        cart.setPos(start);
        level.addFreshEntity(cart);
        player.teleportTo(level, start.x, start.y, start.z, 0.0F, 0.0F);
        // Boarding is forced, then the seat is locked before the Ride is created, so the ride
        // starts with a secured passenger.
        h.assertTrue(player.startRiding(cart, true), "Rider boards before the actual map tour");
        cart.setLocked(true);

        // The Ride is anchored at the structure's absolute origin.
        WorldSpawnCoaster.Ride ride = new WorldSpawnCoaster.Ride(
                player, cart, h.absolutePos(BlockPos.ZERO));
        // These arrays are indexed by tour stop. viewedTicks counts the ticks the cart spent on
        // that stop's street path in the OSRS dimension, and streetViewTicks counts the subset of
        // those ticks spent near the ground.
        int[] viewedTicks = new int[SpawnRollerCoasterModel.TOUR.size()];
        int[] streetViewTicks = new int[viewedTicks.length];
        // Each stop's street path is computed once, so every tick compares against the same point
        // lists.
        List<List<SpawnRollerCoasterModel.RidePoint>> routes = SpawnRollerCoasterModel.TOUR.stream()
                .map(SpawnRollerCoasterModel::streetPath).toList();
        // There is one flag per authored waypoint of each stop, set once the cart passes within
        // half a tile of that waypoint.
        boolean[][] visitedWaypoints = SpawnRollerCoasterModel.TOUR.stream()
                .map(stop -> new boolean[stop.waypoints().size()]).toArray(boolean[][]::new);
        // This holds the last on-path cart position per stop. It is null until the first sample,
        // so the first clearance check for a stop tests a zero-length segment.
        Vec3[] previousViews = new Vec3[viewedTicks.length];
        // A one-element array lets the tick lambda change the flag. Once it is set, later ticks
        // return at once and skip the released ride.
        boolean[] finished = {false};
        h.onEachTick(() -> {
            if (finished[0]) {
                return;
            }
            try {
                // Reading the landmark index before and after tick() detects the tick on which the
                // ride moves to the next stop.
                int before = ride.landmarkIndex();
                ride.tick();

                h.assertTrue(player.getVehicle() instanceof CoasterMinecartEntity seat && seat.locked(),
                        "The real-map tour must not abort before its four town passages");
                h.assertTrue(player.getVehicle().isInvisible(),
                        "The cart stays hidden through every portal and flyover");

                int after = ride.landmarkIndex();
                // The checks for the stop just left run only on the tick where the index changes.
                // For example, a street path of 40 points needs at least 40 viewing ticks, and at
                // least 28 of those must be at street level.
                if (before != after) {
                    h.assertTrue(viewedTicks[before] >= routes.get(before).size(),
                            "Landmark " + SpawnRollerCoasterModel.TOUR.get(before).name()
                            + " was skipped after only " + viewedTicks[before] + " viewing ticks");
                    h.assertTrue(streetViewTicks[before] >= viewedTicks[before] * 0.70,
                            "At least 70% of each passage must show buildings from street level");
                    for (boolean visited : visitedWaypoints[before]) {
                        h.assertTrue(visited,
                                "Every authored gate, street, and scenic viewpoint must be visited");
                    }
                } else if (player.serverLevel().dimension().equals(OsrsMapDimension.OSRS_LEVEL)) {
                    SpawnRollerCoasterModel.TourStop landmark = SpawnRollerCoasterModel.TOUR.get(after);
                    Vec3 position = player.getVehicle().position();
                    // Block coordinates become OSRS tile coordinates at 3 blocks per tile with a
                    // 1.5 offset, and z is inverted into OSRS y. Example: x = 31.5 gives 3222 + 10
                    // = 3232, and z = 31.5 gives 3218 - 10 = 3208.
                    double osrsX = 3222 + (position.x - 1.5) / 3.0;
                    double osrsY = 3218 - ((position.z - 1.5) / 3.0);
                    // A sample counts only when it lies within 0.5 tiles (Euclidean) of some point
                    // on the stop's street path. Samples off the path add nothing to any counter.
                    boolean onPath = routes.get(after).stream().anyMatch(p ->
                            Math.hypot(p.x() - osrsX, p.z() - osrsY) < 0.5);
                    if (onPath) {
                        ServerLevel scene = player.serverLevel();
                        // The ground height is looked up for the tile under the cart's block
                        // column, using OsrsMapData's own block-to-tile conversion rather than the
                        // fractional values above.
                        double ground = OsrsMapData.forServer(player.server).surfaceY(
                                0, OsrsMapData.osrsX((int) Math.floor(position.x)),
                                OsrsMapData.osrsY((int) Math.floor(position.z)));
                        // Street level means at most 4 blocks above that surface.
                        if (position.y <= ground + 4.0) {
                            streetViewTicks[after]++;
                        }
                        for (int i = 0; i < landmark.waypoints().size(); i++) {
                            SpawnRollerCoasterModel.TourWaypoint waypoint =
                                    landmark.waypoints().get(i);
                            if (Math.hypot(waypoint.osrsX() - osrsX, waypoint.osrsY() - osrsY) < 0.5) {
                                visitedWaypoints[after][i] = true;
                            }
                        }
                        Vec3 previous = previousViews[after];
                        // The swept check runs from the previous on-path sample, which may be
                        // several ticks older if off-path ticks came in between, to the current
                        // position.
                        h.assertTrue(WorldSpawnCoaster.clearSegment(
                                scene, previous == null ? position : previous, position),
                                "The lower flight clears actual roofs, walls, and rider headroom");
                        if (previous != null) {
                            // Consecutive on-path samples may differ in height by at most 0.18
                            // blocks. The tiny extra margin still admits a step of exactly 0.18
                            // after floating-point rounding.
                            h.assertTrue(Math.abs(position.y - previous.y) <= 0.18000001,
                                    "Terrain following climbs and descends gradually");
                        }
                        previousViews[after] = position;
                        viewedTicks[after]++;
                        // The absolute pitch must stay below 30 degrees on every on-path sample.
                        h.assertTrue(Math.abs(player.getXRot()) < 30.0F,
                                "Portal arrival looks down the street instead of steeply at the ground");
                    }
                }

                // An index equal to TOUR.size() means the last stop has been completed. The scene
                // tickets are released before the player is removed.
                if (after == SpawnRollerCoasterModel.TOUR.size()) {
                    finished[0] = true;
                    ride.releaseSceneTickets();
                    cleanupRider(player);
                    h.succeed();
                } else if (h.getTick() >= 3999) {
                    // Last tick before the 4000-tick timeout: fail here so the catch below
                    // releases the rider and scene tickets.
                    h.fail("The map tour did not finish within the test timeout");
                }
            } catch (Throwable failure) {
                // Stop further ticks and release the rider and scene tickets
                // before reporting the failure.
                finished[0] = true;
                // Cleanup runs before rethrowing, so a failed assertion never leaves a locked cart
                // or a fake player in the world.
                ride.releaseSceneTickets();
                cleanupRider(player);
                throw failure;
            }
        });
    }

    /**
     * The seat is unlocked first, because a locked cart ignores stopRiding, as the seatbelt test
     * shows. The player is removed from the player list even when not seated.
     */
    private static void cleanupRider(ServerPlayer player) {
        if (player.getVehicle() instanceof CoasterMinecartEntity seat) {
            seat.setLocked(false);
            player.stopRiding();
            seat.discard();
        }
        player.server.getPlayerList().remove(player);
    }

    /**
     * beginPath is expected to replace the departure cart with a new locked cart at the first path
     * point, within the same level and across dimensions.
     */
    @GameTest(template = "pvm_empty", timeoutTicks = 200)
    public static void portalTransferKeepsRiderSecured(GameTestHelper h) {
        ServerPlayer player = rider(h);
        ServerLevel level = h.getLevel();
        CoasterMinecartEntity cart = ModEntities.COASTER_MINECART.get().create(level);
        Vec3 start = h.absoluteVec(new Vec3(3.5, 4.0, 4.5));
        cart.setPos(start);
        level.addFreshEntity(cart);
        player.teleportTo(level, start.x, start.y, start.z, 0.0F, 0.0F);
        try {
            h.assertTrue(player.startRiding(cart, true), "Player boards before portal transfer");
            cart.setLocked(true);

            WorldSpawnCoaster.Ride ride = new WorldSpawnCoaster.Ride(
                    player, cart, h.absolutePos(BlockPos.ZERO));
            // The arrival point is 4 blocks east of the start. The second point, 0.1 blocks
            // further on, gives the path a direction.
            Vec3 arrival = start.add(4.0, 0.0, 0.0);
            ride.beginPath(level, List.of(arrival, arrival.add(0.1, 0.0, 0.0)), "Test portal");

            h.assertTrue(cart.isRemoved(), "Portal removes the departure cart");
            h.assertTrue(player.getVehicle() instanceof CoasterMinecartEntity,
                    "Rider arrives seated in a guided minecart");
            CoasterMinecartEntity arrived = (CoasterMinecartEntity) player.getVehicle();
            h.assertTrue(arrived.locked() && arrived.position().equals(arrival),
                    "Arrival is secured at the exact endpoint");
            // stopRiding on a locked cart must be ignored, so the rider keeps the same vehicle.
            player.stopRiding();
            h.assertTrue(player.getVehicle() == arrived, "Seatbelt still works after teleporting");

            ServerLevel otherLevel = player.server.getLevel(Level.NETHER);
            Vec3 otherArrival = new Vec3(0.5, 200.0, 0.5);
            // Loading the Nether chunk at the arrival point first makes it available when the
            // transfer places the rider and cart there.
            otherLevel.getChunk(net.minecraft.core.BlockPos.containing(otherArrival));
            ride.beginPath(otherLevel, List.of(otherArrival, otherArrival.add(0.1, 0.0, 0.0)), "Dimension portal");
            h.assertTrue(player.serverLevel() == otherLevel
                            && player.getVehicle() != null
                            && player.getVehicle().level() == otherLevel,
                    "A dimension portal transfers rider and cart into the same world");
            player.stopRiding();
            h.assertTrue(player.isPassenger(), "Dimension change preserves the seatbelt");
            // The return trip must bring the rider back into the test level still seated.
            ride.beginPath(level, List.of(arrival, arrival.add(0.1, 0.0, 0.0)), "Return portal");
            h.assertTrue(player.serverLevel() == level && player.isPassenger(),
                    "Rider returns seated for the finale");
        } finally {
            // The vehicle at this point may be a cart created by a portal, so it is released
            // separately. The original cart is unlocked and discarded as well, which covers
            // failures before the first portal.
            if (player.getVehicle() instanceof CoasterMinecartEntity arrived) {
                arrived.setLocked(false);
                player.stopRiding();
                arrived.discard();
            }
            cart.setLocked(false);
            cart.discard();
            player.server.getPlayerList().remove(player);
        }
        h.succeed();
    }

    /**
     * A random UUID keeps each fake rider distinct. The connection is only attached to an
     * in-memory channel and never reaches a real client.
     */
    private static ServerPlayer rider(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), "CoasterRider"), false);
        ServerPlayer player = new ServerPlayer(
                level.getServer(), level, cookie.gameProfile(), cookie.clientInformation());
        Connection network = new Connection(PacketFlow.SERVERBOUND) {
            public void setListenerForServerboundHandshake(PacketListener listener) {}
        };
        // Attach the connection to an in-memory channel; the listener below
        // drops every outgoing packet.
        new EmbeddedChannel(network);
        // The listener overrides both send methods to discard packets, and it replaces teleporting
        // with a direct position change.
        player.connection = new ServerGamePacketListenerImpl(
                level.getServer(), network, player, cookie) {
            @Override public void send(net.minecraft.network.protocol.Packet<?> packet) {}
            public void send(
                    net.minecraft.network.protocol.Packet<?> packet,
                    net.minecraft.network.PacketSendListener listener) {}

            // Both teleport overloads move the player at once with absMoveTo instead of using the
            // listener's normal handling.
            public void teleport(double x, double y, double z, float yaw, float pitch) {
                this.player.absMoveTo(x, y, z, yaw, pitch);
            }

            public void teleport(double x, double y, double z, float yaw, float pitch,
                                 java.util.Set<RelativeMovement> relative) {
                // Any relative-movement flag throws, so a portal that teleports with relative
                // coordinates fails the test.
                if (!relative.isEmpty()) {
                    throw new IllegalArgumentException("Coaster portals use absolute positions");
                }
                this.player.absMoveTo(x, y, z, yaw, pitch);
            }
        };
        // The player is added to the level so that riding, vehicles and dimension changes act on a
        // live entity.
        level.addNewPlayer(player);
        return player;
    }

    @GameTest(template = "pvm_empty")
    public static void seatbeltAndGuidedPhysics(GameTestHelper h) {
        CoasterMinecartEntity cart = ModEntities.COASTER_MINECART.get().create(h.getLevel());
        // A mock player is enough here, since only riding and the cart's own tick are exercised.
        Player player = h.makeMockPlayer(GameType.SURVIVAL);
        Vec3 start = h.absoluteVec(new Vec3(4.0, 4.0, 4.0));
        cart.setPos(start);
        player.setPos(start);
        try {
            h.assertTrue(player.startRiding(cart, true), "A rider can board the waiting cart");
            h.assertFalse(cart.isInvisible(), "The station cart is visible for boarding");
            cart.setLocked(true);
            // Locking is what hides the cart. Unlocking restores visibility, which is checked
            // after setLocked(false).
            h.assertTrue(cart.isInvisible(), "Launching hides the cart and its shadow");
            player.stopRiding();
            h.assertTrue(player.getVehicle() == cart, "Seatbelt prevents dismounting during the ride");

            // A locked cart must ignore any velocity it is given.
            cart.setDeltaMovement(4.0, -4.0, 4.0);
            // After one tick with a large velocity, the locked cart must still sit exactly at its
            // start position.
            cart.tick();
            h.assertTrue(cart.position().equals(start), "Gravity and vanilla off-rail physics cannot move the guided cart");
            h.assertTrue(cart.getControllingPassenger() == null, "Client vehicle steering cannot override the route");
            // The cart is activated at its own relative coordinates with the powered flag, and the
            // rider must stay seated.
            cart.activateMinecart(4, 4, 4, true); // powered activator rail must not eject the seated rider
            h.assertTrue(player.getVehicle() == cart, "Activator rails cannot eject the rider");

            cart.setLocked(false);
            h.assertFalse(cart.isInvisible(), "Releasing the seatbelt restores station visibility");
            player.stopRiding();
            h.assertTrue(player.getVehicle() == null, "Seatbelt releases at the station");
        } finally {
            cart.setLocked(false);
            player.stopRiding();
            cart.discard();
            player.discard();
        }
        h.succeed();
    }

    @GameTest(template = "pvm_empty")
    public static void sweptClearanceIncludesRiderAndWalls(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        // Both endpoints lie at the same height on row z = 4, five blocks apart in x, so a block
        // at x = 6 lies between them.
        Vec3 from = h.absoluteVec(new Vec3(3.5, 4.0, 4.5));
        Vec3 to = h.absoluteVec(new Vec3(8.5, 4.0, 4.5));
        h.assertTrue(WorldSpawnCoaster.clearSegment(level, from, to), "Clear air allows the ride");

        h.setBlock(6, 6, 4, Blocks.STONE); // two blocks above the cart feet
        h.assertFalse(WorldSpawnCoaster.clearSegment(level, from, to),
                "A head-height wall between endpoints blocks the entire movement");
        h.setBlock(6, 6, 4, Blocks.AIR);
        // Stone at the cart's own height between the endpoints must block the whole segment, not
        // just part of it.
        h.setBlock(6, 4, 4, Blocks.STONE);
        h.assertFalse(WorldSpawnCoaster.clearSegment(level, from, to),
                "A cart-height wall cannot be tunneled through");
        // The same cell filled with water must also fail, so clearSegment treats fluid as an
        // obstruction.
        h.setBlock(6, 4, 4, Blocks.WATER);
        h.assertFalse(WorldSpawnCoaster.clearSegment(level, from, to),
                "A flight path cannot enter fluid");
        h.succeed();
    }
}
