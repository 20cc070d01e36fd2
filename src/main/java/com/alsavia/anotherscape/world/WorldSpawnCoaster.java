/*
 * Runs a single coaster ride per server: a player seated in the station cart in the spawn hub
 * presses a launch block and is then teleported through each landmark scene in the OSRS map
 * dimension, followed by a showcase path back in the hub. Ride state lives in RIDES and advances
 * once per server tick. For each landmark, scene chunks are loaded one per tick under a ticket,
 * then a clear flight is computed, and then the cart moves one point per tick. While the rider
 * sits in a locked cart, handlers cancel damage, dimension travel, commands other than spawn,
 * interactions, attacks and block breaking. A persisted return marker, together with the logout,
 * login and stopping handlers, brings the rider back to the station, and maintainStation parks one
 * idle cart there.
 */
package com.alsavia.anotherscape.world;

import com.alsavia.anotherscape.AnotherScape;
import com.alsavia.anotherscape.ModEntities;
import com.alsavia.anotherscape.entity.CoasterMinecartEntity;
import com.alsavia.anotherscape.world.osrs.OsrsMapChunkMaterializer;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.Minecart;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "anotherscape")
public final class WorldSpawnCoaster {
    /**
     * Key in the player's persistent data holding the station origin as a packed long; if it is
     * still present at login, the player is sent back to the station.
     */
    private static final String RETURN = "anotherscapeCoasterReturn";
    /**
     * Tag marking older plain minecarts; maintainStation discards them.
     */
    private static final String LEGACY_CART = "anotherscape.tree_top_express";
    /**
     * Holds at most one active ride per server; weak keys keep this map from holding a stopped
     * server in memory.
     */
    private static final Map<MinecraftServer, Ride> RIDES = new WeakHashMap<>();
    /**
     * Tickets are keyed by the rider's UUID and added and removed at level 0, so a removal has to
     * use the same chunk and UUID as the addition.
     */
    private static final TicketType<UUID> SCENE_TICKET = TicketType.create("anotherscape_coaster_scene", UUID::compareTo);
    /**
     * Radius in blocks around each street point whose chunks get loaded; for a point at x = 100 it
     * covers chunk columns (68 >> 4) = 4 through (132 >> 4) = 8.
     */
    private static final int SCENERY_RADIUS = 32;
    /**
     * Number of ticks the rider stays parked at a landmark's first point before the cart moves, 40
     * ticks or two seconds at 20 ticks per second.
     */
    private static final int ARRIVAL_VIEW_TICKS = 40;

    private WorldSpawnCoaster() {
    }

    /**
     * Does nothing while a ride is active, so the ride's own cart is never touched, and does
     * nothing while the station block is unloaded. Inside a box reaching 100 blocks around the
     * origin, it keeps the first coaster cart found. It discards every other coaster cart and
     * every legacy-tagged cart, after unseating their passengers and sending players back to the
     * station. It then spawns a cart if none was kept and the station space is clear, or moves the
     * kept cart back to the station, unlocked, if nobody is riding it.
     */
    public static void maintainStation(ServerLevel level, BlockPos origin) {
        if (RIDES.containsKey(level.getServer())) return;
        Vec3 station = station(origin);
        if (!level.isLoaded(BlockPos.containing(station))) return;
        AABB hub = new AABB(origin).inflate(100.0);
        CoasterMinecartEntity keeper = null;
        for (Minecart cart : level.getEntitiesOfClass(Minecart.class, hub, c -> c instanceof CoasterMinecartEntity
                || c.getTags().contains(LEGACY_CART))) {
            // Which cart is kept depends on the order returned by getEntitiesOfClass.
            if (cart instanceof CoasterMinecartEntity guided && keeper == null) keeper = guided;
            else {
                // The passenger list is copied because stopRiding changes it during the loop.
                for (Entity passenger : List.copyOf(cart.getPassengers())) {
                    passenger.stopRiding();
                    if (passenger instanceof ServerPlayer player) returnToStation(player, origin);
                }
                cart.discard();
            }
        }
        if (keeper == null && clearSegment(level, station, station)) level.addFreshEntity(newCart(level, station));
        else if (keeper != null && !keeper.isVehicle()) {
            keeper.setLocked(false);
            keeper.setPos(station);
        }
    }

    /**
     * Runs at highest priority so the click is cancelled before other handlers act on it. Only
     * main-hand clicks by a server player inside the spawn level count, and only once the hub is
     * enhanced and has an origin.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void launch(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || event.getHand() != InteractionHand.MAIN_HAND
                || !player.level().dimension().equals(SpawnHubDimension.SPAWN_LEVEL)) return;
        WorldSpawnHubSavedData hub = WorldSpawnHubSavedData.get(player.server);
        if (!hub.enhancementComplete() || hub.origin() == null) return;
        SpawnRollerCoasterModel.TrackPoint button = SpawnRollerCoasterModel.launchButton();
        // The button sits at the origin plus the model's launch-button offset; a click on any
        // other block is left alone.
        if (!event.getPos().equals(hub.origin().offset(button.x(), button.y(), button.z()))) return;
        // The click is consumed even when launch is refused below, so pressing the button never
        // acts as a normal block use.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (RIDES.containsKey(player.server)) {
            player.displayClientMessage(Component.literal("The Gielinor Express is already touring. Please wait."), true);
            return;
        }
        if (!(player.getVehicle() instanceof CoasterMinecartEntity cart)) {
            player.displayClientMessage(Component.literal("Board the minecart, then press the launch button."), true);
            return;
        }
        Ride ride = new Ride(player, cart, hub.origin());
        RIDES.put(player.server, ride);
        // The return marker is written and all player data saved before the ride starts, so a
        // crash during the ride still returns the rider at the next login.
        player.getPersistentData().putLong(RETURN, hub.origin().asLong());
        player.server.getPlayerList().saveAll();
        // Locking the cart is what riding() and seatbelt test, so every rider restriction applies
        // from this point on.
        cart.setLocked(true);
        player.sendSystemMessage(Component.literal("Gielinor Express: hold tight! Four scenic town passages, "
                + "then the armor showcase. /spawn returns safely."));
        // No teleport happens here; the new ride has an empty path, so the next server tick calls
        // prepareNext.
        ride.announce("All aboard! Opening the first portal...");
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        Ride ride = RIDES.get(event.getServer());
        if (ride == null) return;
        try {
            ride.tick();
        } catch (RuntimeException failure) {
            AnotherScape.LOGGER.error("Gielinor Express interrupted; returning rider to the station", failure);
            ride.finish("The ride has stopped safely. Please try again.");
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void seatbelt(EntityMountEvent event) {
        if (event.getEntityBeingMounted() instanceof CoasterMinecartEntity cart
                && event.isDismounting() && cart.locked() && !cart.transferring()
                && event.getEntityMounting().isAlive() && !cart.isRemoved()
                && (!event.getLevel().isClientSide
                || (event.getEntityMounting() instanceof Player player && player.isLocalPlayer()))) {
            event.setCanceled(true);
        }
    }

    /**
     * Only a locked cart counts, so a player sitting in the unlocked station cart is not
     * restricted.
     */
    private static boolean riding(Entity entity) {
        return entity.getVehicle() instanceof CoasterMinecartEntity cart && cart.locked();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void damage(LivingIncomingDamageEvent event) {
        if (riding(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void travel(EntityTravelToDimensionEvent event) {
        if (riding(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void command(CommandEvent event) {
        ServerPlayer player = event.getParseResults().getContext().getSource().getPlayer();
        if (player == null || !riding(player)) return;
        event.setCanceled(true);
        if (event.getParseResults().getReader().getString().trim().equals("spawn")) {
            Ride ride = RIDES.get(player.server);
            if (ride != null) ride.finish("Returned safely to the station.");
        } else player.displayClientMessage(Component.literal("Enjoy the ride! /spawn returns safely to the station."), true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void useBlock(PlayerInteractEvent.RightClickBlock event) {
        if (riding(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void useItem(PlayerInteractEvent.RightClickItem event) {
        if (riding(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void useEntity(PlayerInteractEvent.EntityInteract event) {
        if (riding(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void useEntityAt(PlayerInteractEvent.EntityInteractSpecific event) {
        if (riding(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(AttackEntityEvent event) {
        if (riding(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void breakBlock(BlockEvent.BreakEvent event) {
        if (riding(event.getPlayer())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            Ride ride = RIDES.get(player.server);
            if (ride != null && ride.player == player) ride.finish(null);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && player.getPersistentData().contains(RETURN)) {
            returnToStation(player, BlockPos.of(player.getPersistentData().getLong(RETURN)));
        }
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        Ride ride = RIDES.get(event.getServer());
        if (ride != null) ride.finish(null);
    }

    private static Vec3 station(BlockPos origin) {
        // For an origin at (0, 64, 0) the station is (0.5, 70.0625, -29.5), centred on its block.
        return Vec3.atLowerCornerOf(origin).add(0.5, 6.0625, -29.5);
    }

    private static CoasterMinecartEntity newCart(ServerLevel level, Vec3 pos) {
        CoasterMinecartEntity cart = ModEntities.COASTER_MINECART.get().create(level);
        if (cart == null) throw new IllegalStateException("Coaster minecart type unavailable");
        cart.setPos(pos);
        cart.setCustomName(Component.literal("Gielinor Express"));
        cart.setCustomNameVisible(true);
        return cart;
    }

    /**
     * Checks the bounding box of both endpoint envelopes, so a diagonal move tests the whole
     * rectangle and not just the line. It fails outside build height or the world border, if any
     * covering chunk column is not loaded, or if any block collision or liquid lies inside. For
     * from (0, 70, 0) to (10, 72, 0) the box spans x -0.7 to 10.7, y 70 to 74.8 and z -0.7 to 0.7,
     * which covers chunks x -1 to 0 and z -1 to 0.
     */
    static boolean clearSegment(ServerLevel level, Vec3 from, Vec3 to) {
        AABB swept = envelope(from).minmax(envelope(to));
        if (swept.minY < level.getMinBuildHeight() || swept.maxY >= level.getMaxBuildHeight()
                || !level.getWorldBorder().isWithinBounds(swept)) return false;
        // Flooring before the shift keeps negative coordinates right: -0.7 floors to -1 and -1 >>
        // 4 is -1, chunk -1.
        for (int x = (int) Math.floor(swept.minX) >> 4; x <= (int) Math.floor(swept.maxX) >> 4; x++) {
            for (int z = (int) Math.floor(swept.minZ) >> 4; z <= (int) Math.floor(swept.maxZ) >> 4; z++) {
                if (!level.hasChunk(x, z)) return false;
            }
        }
        return !level.getBlockCollisions(null, swept).iterator().hasNext() && !level.containsAnyLiquid(swept);
    }

    private static AABB envelope(Vec3 point) {
        // The envelope is 1.4 blocks wide and deep, centred on the point, and reaches 2.8 blocks
        // up from it to cover the cart and a seated rider.
        return new AABB(point.x - 0.7, point.y, point.z - 0.7, point.x + 0.7, point.y + 2.8, point.z + 0.7);
    }

    /**
     * Marks the cart as transferring so seatbelt lets this dismount through, and sends the changed
     * entity data straight to the rider so their client gets it before stopRiding.
     */
    private static void release(CoasterMinecartEntity cart, ServerPlayer player) {
        cart.setTransferring(true);
        cart.setLocked(false);
        var dirty = cart.getEntityData().packDirty();
        if (dirty != null) player.connection.send(new ClientboundSetEntityDataPacket(cart.getId(), dirty));
        player.stopRiding();
    }

    /**
     * Does nothing if the hub level is missing, which leaves the marker in place so the next login
     * tries again.
     */
    private static void returnToStation(ServerPlayer player, BlockPos origin) {
        ServerLevel hub = player.server.getLevel(SpawnHubDimension.SPAWN_LEVEL);
        if (hub == null) return;
        if (player.getVehicle() instanceof CoasterMinecartEntity cart) release(cart, player);
        Vec3 destination = null;
        // Tries seven spots one block past the station, from x - 3 to x + 3. Each spot's chunk is
        // loaded first so clearSegment's chunk check can pass, and the block below must have a
        // collision shape so the player lands on something.
        for (int x = -3; x <= 3 && destination == null; x++) {
            Vec3 candidate = Vec3.atLowerCornerOf(origin).add(x + 0.5, 6.0, -28.5);
            hub.getChunk(BlockPos.containing(candidate));
            if (clearSegment(hub, candidate, candidate)
                    && !hub.getBlockState(BlockPos.containing(candidate).below())
                            .getCollisionShape(hub, BlockPos.containing(candidate).below()).isEmpty()) {
                destination = candidate;
            }
        }
        if (destination == null) {
            // Used without any clearance check when none of the seven spots qualify.
            destination = Vec3.atLowerCornerOf(origin).add(0.5, 1.0, 33.5);
        }
        player.teleportTo(hub, destination.x, destination.y, destination.z, player.getYRot(), 0.0f);
        player.setDeltaMovement(Vec3.ZERO);
        // Motion and fall distance are reset so the teleport does not end in fall damage.
        player.fallDistance = 0.0f;
        player.getPersistentData().remove(RETURN);
    }

    /**
     * A ride is a state machine. stop indexes TOUR for landmarks, and the value TOUR.size() means
     * the showcase. An empty path means the next tick prepares a scene, and tick is the index of
     * the current point in path.
     */
    static final class Ride {
        private final ServerPlayer player;
        private final BlockPos origin;
        private CoasterMinecartEntity cart;
        private int stop;
        private int tick;
        /**
         * Points in the current level, visited one per tick; each new path is set by beginPath.
         */
        private List<Vec3> path = List.of();
        /**
         * Route of the current landmark in world x and z with y at 0; streetFlight later adds
         * heights to it.
         */
        private List<Vec3> street = List.of();
        /** Scene chunks still to load, taken one per tick from the end of the list. */
        private final List<ChunkPos> pendingChunks = new ArrayList<>();
        /** Scene chunks held by a ticket for the current landmark. */
        private final List<ChunkPos> retainedChunks = new ArrayList<>();
        /**
         * Level that holds the retained tickets, needed to remove them; null when none are held.
         */
        private ServerLevel retainedLevel;
        /**
         * Counts down the dwell at a landmark's first point while the rider is kept seated.
         */
        private int arrivalTicks;
        /** Scene chunks are being loaded one per tick; the flight is computed once they are all loaded. */
        private boolean preparing;

        Ride(ServerPlayer player, CoasterMinecartEntity cart, BlockPos origin) {
            this.player = player;
            this.cart = cart;
            this.origin = origin.immutable();
        }

        void announce(String text) { player.displayClientMessage(Component.literal(text), true); }
        int landmarkIndex() { return stop; }

        /**
         * Removes each ticket with the same type, level and key it was added with. A second call
         * does nothing because the list is cleared and the level set to null.
         */
        void releaseSceneTickets() {
            if (retainedLevel != null) {
                for (var chunk : retainedChunks) retainedLevel.getChunkSource()
                        .removeRegionTicket(SCENE_TICKET, chunk, 0, this.player.getUUID());
            }
            retainedChunks.clear();
            retainedLevel = null;
        }

        void tick() {
            // Ends the ride if the cart is gone, the rider is dead or the rider is no longer in
            // this cart.
            if (cart.isRemoved() || !player.isAlive() || player.getVehicle() != cart) { finish("The ride has stopped safely."); return; }
            player.fallDistance = 0.0f;
            // One prepareNext call per tick; a landmark takes one tick per pending chunk plus one
            // more tick to plan and teleport.
            if (path.isEmpty()) { prepareNext(); return; }
            if (arrivalTicks > 0) {
                arrivalTicks--;
                cart.positionRider(player);
                return;
            }
            // Point 0 is where beginPath already placed the cart, so stepping starts at point 1.
            // With four tour stops, stops 0 to 3 are landmarks and 4 is the showcase, and reaching
            // 5 finishes the ride.
            if (++tick >= path.size()) { path = List.of(); tick = 0; if (++stop > SpawnRollerCoasterModel.TOUR.size()) finish("Thanks for riding the Gielinor Express!"); return; }
            Vec3 next = path.get(tick);
            // Clearance is checked again at each step because blocks may change after preflight.
            if (!clearSegment(player.serverLevel(), cart.position(), next)) {
                if (stop < SpawnRollerCoasterModel.TOUR.size()) {
                    // A blocked landmark skips ahead to the showcase; a blocked showcase ends the ride.
                    announce("Flight path blocked. Returning to the armor showcase...");
                    stop = SpawnRollerCoasterModel.TOUR.size();
                    path = List.of();
                    preparing = false;
                } else finish("The showcase path is blocked. Returned safely to the station.");
                return;
            }
            Vec3 delta = next.subtract(cart.position());
            // Yaw is atan2(dz, dx) in degrees and pitch is the negated climb angle; a step of (0,
            // 1, 1) gives a yaw of 90 and a pitch of -45.
            cart.setYRot((float) Math.toDegrees(Math.atan2(delta.z, delta.x)));
            cart.setXRot((float) -Math.toDegrees(Math.atan2(delta.y, delta.horizontalDistance())));
            cart.setPos(next);
            cart.positionRider(player);
            // Plays once every 40 steps and never on the showcase path.
            if (stop < SpawnRollerCoasterModel.TOUR.size() && tick % 40 == 0) {
                // Minecart sound during town passages, higher pitched on descents.
                player.playNotifySound(net.minecraft.sounds.SoundEvents.MINECART_RIDING,
                        net.minecraft.sounds.SoundSource.NEUTRAL, 0.35f, delta.y < 0.0 ? 1.5f : 0.8f);
            }
        }

        void prepareNext() {
            // Showcase branch: it releases landmark tickets, builds the points from galleryRide
            // offsets relative to the origin while loading each chunk, then preflights and
            // teleports. Facing point 24 assumes the gallery has at least 25 points; with fewer,
            // get throws and tick's handler ends the ride.
            if (stop == SpawnRollerCoasterModel.TOUR.size()) {
                releaseSceneTickets();
                ServerLevel target = player.server.getLevel(SpawnHubDimension.SPAWN_LEVEL);
                if (target == null) { finish("The station is unavailable."); return; }
                List<Vec3> gallery = new ArrayList<>();
                for (SpawnRollerCoasterModel.RidePoint point : SpawnRollerCoasterModel.galleryRide()) {
                    Vec3 pos = Vec3.atLowerCornerOf(origin).add(point.x(), point.y(), point.z());
                    target.getChunk(BlockPos.containing(pos));
                    gallery.add(pos);
                }
                if (!preflight(target, gallery)) { finish("The showcase path is blocked. Returned safely to the station."); return; }
                beginPath(target, gallery, "Armor showcase — enjoy the finale!", gallery.get(24).add(0, 1.2, 0));
                return;
            }
            ServerLevel target = player.server.getLevel(OsrsMapDimension.OSRS_LEVEL);
            SpawnRollerCoasterModel.TourStop landmark = SpawnRollerCoasterModel.TOUR.get(stop);
            OsrsMapData data = OsrsMapData.forServer(player.server);
            // Fails if the OSRS level is missing or if any waypoint has no tile on plane 0.
            if (target == null || landmark.waypoints().stream()
                    .anyMatch(point -> data.tileAt(0, point.osrsX(), point.osrsY()).isEmpty())) {
                AnotherScape.LOGGER.warn("Gielinor Express cannot load landmark {}", landmark.name());
                finish("The Gielinor tour could not load " + landmark.name() + ". Please try again.");
                return;
            }

            // Collect every chunk within SCENERY_RADIUS blocks of the street route.
            if (!preparing) {
                releaseSceneTickets();
                retainedLevel = target;
                pendingChunks.clear();
                // Each street unit spans three blocks, the z axis is flipped, and 1.5 centres the
                // point in its three-block cell; street point (3225, 3210) maps to x 10.5 and z
                // 25.5.
                street = SpawnRollerCoasterModel.streetPath(landmark).stream()
                        .map(point -> new Vec3((point.x() - 3222.0) * 3.0 + 1.5, 0.0,
                                (3218.0 - point.z()) * 3.0 + 1.5)).toList();
                // The linked set merges overlapping squares and keeps insertion order, and
                // removeLast takes from the end, so chunks around the final street points load
                // first.
                LinkedHashSet<ChunkPos> chunks = new LinkedHashSet<>();
                for (Vec3 point : street) {
                    int cx = (int) Math.floor(point.x);
                    int cz = (int) Math.floor(point.z);
                    for (int x = (cx - SCENERY_RADIUS) >> 4; x <= (cx + SCENERY_RADIUS) >> 4; x++) {
                        for (int z = (cz - SCENERY_RADIUS) >> 4; z <= (cz + SCENERY_RADIUS) >> 4; z++) {
                            chunks.add(new ChunkPos(x, z));
                        }
                    }
                }
                pendingChunks.addAll(chunks);
                preparing = true;
                announce("Opening portal to " + landmark.name() + "...");
            }
            // Load one scene chunk per tick: hold it with a ticket, then materialise
            // its terrain. The flight is computed only after all chunks are loaded.
            if (!pendingChunks.isEmpty()) {
                ChunkPos chunk = pendingChunks.removeLast();
                // The ticket is added before materialising so the chunk stays loaded. It is
                // recorded so releaseSceneTickets can drop it later.
                target.getChunkSource().addRegionTicket(SCENE_TICKET, chunk, 0, this.player.getUUID());
                retainedChunks.add(chunk);
                OsrsMapChunkMaterializer.ensureMaterializedChunk(target, chunk);
                return;
            }
            // Reached only on the tick after the last pending chunk was loaded.
            List<Vec3> tour = streetFlight(target, data);
            // Cleared so the next landmark collects a fresh set of chunks.
            preparing = false;
            if (tour.isEmpty() || !preflight(target, tour)) {
                AnotherScape.LOGGER.warn("Gielinor Express route rejected at {} (retainedChunks={})",
                        landmark.name(), retainedChunks.size());
                finish("The flight over " + landmark.name() + " is blocked. Returned safely to the station.");
                return;
            }
            // The look target is capped at the last point, so routes shorter than 25 points still
            // work.
            beginPath(target, tour, landmark.name() + " — enjoy the view!", tour.get(Math.min(24, tour.size() - 1)).add(0, 1.2, 0));
            // Set after beginPath because beginPath does not touch it; the showcase therefore
            // starts without a dwell.
            arrivalTicks = ARRIVAL_VIEW_TICKS;
            AnotherScape.LOGGER.info("Gielinor Express visiting {} at {} (flightY={}..{}, sceneChunks={})",
                    landmark.name(), cart.position(), tour.stream().mapToDouble(p -> p.y).min().orElseThrow(),
                    tour.stream().mapToDouble(p -> p.y).max().orElseThrow(), retainedChunks.size());
        }

        /** Builds the flight over the street route: for each point the lowest clear
            height above the ground, then smoothed. Returns an empty list if any point
            cannot be cleared. */
        private List<Vec3> streetFlight(ServerLevel level, OsrsMapData data) {
            // Highest rise tried above base; in steps of 0.25 that is 23 heights, from 0 to 5.5.
            final double maxBand = 5.5;
            double[] bands = new double[street.size()];
            for (int i = 0; i < street.size(); i++) {
                Vec3 point = street.get(i);
                int x = OsrsMapData.osrsX((int) Math.floor(point.x));
                int y = OsrsMapData.osrsY((int) Math.floor(point.z));
                double ground = data.surfaceY(0, x, y);
                // Base is ground plus 1.25 plus a sine bump that is 0 at both ends and 0.35 in the
                // middle; with five points, point 2 gets ground plus 1.6.
                double base = ground + 1.25 + 0.35 * Math.sin(Math.PI * i / (street.size() - 1));
                // Raise the flight in quarter-block steps until the segments to both
                // neighbouring points are clear.
                boolean found = false;
                for (double rise = 0.0; rise <= maxBand; rise += 0.25) {
                    double height = base + rise;
                    Vec3 here = new Vec3(point.x, height, point.z);
                    // Both neighbours are tested at the same height as this point, and at either
                    // end the missing neighbour is the point itself.
                    Vec3 before = street.get(Math.max(0, i - 1)).add(0, height, 0);
                    Vec3 after = street.get(Math.min(street.size() - 1, i + 1)).add(0, height, 0);
                    if (clearSegment(level, before, here) && clearSegment(level, here, after)) { bands[i] = height; found = true; break; }
                }
                if (!found) {
                    AnotherScape.LOGGER.warn(
                            "Gielinor Express street obstructed at OSRS {},{} (world={}, ground={})", x, y, point, ground);
                    return List.of();
                }
            }
            // Smooth the minimum heights into the flight profile.
            double[] heights = SpawnRollerCoasterModel.smoothHeights(bands);
            List<Vec3> result = new ArrayList<>();
            for (int i = 0; i < street.size(); i++) {
                result.add(street.get(i).add(0.0, heights[i], 0.0));
            }
            return result;
        }

        /**
         * Tests each point against the one before it; point 0 is tested against itself, which
         * checks its envelope alone.
         */
        boolean preflight(ServerLevel level, List<Vec3> points) {
            for (int i = 0; i < points.size(); i++) {
                if (!clearSegment(level, points.get(Math.max(0, i - 1)), points.get(i))) {
                    AnotherScape.LOGGER.warn("Gielinor Express clearance failed between {} and {}",
                            points.get(Math.max(0, i - 1)), points.get(i));
                    return false;
                }
            }
            return true;
        }

        /**
         * Keeps the rider's current yaw and sets a level pitch.
         */
        void beginPath(ServerLevel level, List<Vec3> points, String title) {
            beginPath(level, points, title, null);
        }

        /** @param lookAt optional point to face on arrival; {@code null} keeps the
            current yaw with a level pitch. */
        private void beginPath(ServerLevel level, List<Vec3> points, String title, Vec3 lookAt) {
            // Create and secure the destination cart before releasing the current one.
            Vec3 arrival = points.getFirst();
            // The new cart is created, locked and added before the old one is released, so a
            // failure here throws with the rider still seated.
            CoasterMinecartEntity next = newCart(level, arrival);
            next.setLocked(true);
            if (!level.addFreshEntity(next)) throw new IllegalStateException("Could not create destination cart");
            release(cart, player);
            cart.discard();
            cart = next;

            // Teleport the rider facing lookAt, measured from eye height.
            Vec3 view = lookAt == null ? null : lookAt.subtract(arrival.add(0, 1.8, 0));
            // Minecraft yaw is atan2(-x, z) in degrees: a view of (0, 0, 1) gives 0 and a view of
            // (1, 0, 0) gives -90; a target below the eye gives a positive pitch.
            float yaw = view == null ? player.getYRot() : (float) Math.toDegrees(Math.atan2(-view.x, view.z));
            float pitch = view == null ? 0.0f
                    : (float) Math.toDegrees(Math.atan2(-view.y, view.horizontalDistance()));
            // The rider arrives 0.35 above the point and is then seated.
            player.teleportTo(level, arrival.x, arrival.y + 0.35, arrival.z, yaw, pitch);
            // The teleport may not change the player's level, so that case is checked and thrown
            // to tick's handler.
            if (player.serverLevel() != level) throw new IllegalStateException("Portal travel was refused");
            // The forced mount succeeds even if normal mounting rules would refuse it.
            if (!player.startRiding(next, true)) throw new IllegalStateException("Could not secure rider after portal hop");
            next.positionRider(player);
            player.fallDistance = 0.0f;
            player.playNotifySound(SoundEvents.ENDERMAN_TELEPORT, SoundSource.NEUTRAL, 0.8f, 1.15f);
            level.sendParticles(ParticleTypes.PORTAL, arrival.x, arrival.y + 1.0, arrival.z,
                    45, 1.0, 1.0, 1.0, 0.12);
            announce(title);
            // Path and tick are set last, so stepping begins on the next tick.
            path = points;
            tick = 0;
        }

        /**
         * Removes the ride first, because maintainStation does nothing while a ride is registered.
         * Then it frees tickets, removes the cart, returns the rider, shows any message (null
         * means none) and restocks the station cart.
         */
        void finish(String message) {
            RIDES.remove(player.server);
            releaseSceneTickets();
            release(cart, player);
            cart.discard();
            returnToStation(player, origin);
            if (message != null) player.sendSystemMessage(Component.literal(message));
            ServerLevel hub = player.server.getLevel(SpawnHubDimension.SPAWN_LEVEL);
            if (hub != null) maintainStation(hub, origin);
        }
    }
}
