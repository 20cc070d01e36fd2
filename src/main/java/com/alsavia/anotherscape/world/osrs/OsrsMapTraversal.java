/*
 * Moves players around the reconstructed OSRS map dimension and finds blocks where they can safely
 * stand. When a player touches a link block, enterIntermapLink merges consecutive ticks of contact
 * into one event. The event then goes to quick travel; if quick travel does not take it,
 * useIntermapLink tries CoX passages, then CoX floor transitions, then the cached intermap links.
 * Before searching a destination, each path materialises the chunks around it with prepareArrival,
 * and every move made here ends in teleport. The only mutable state is two game-tick values in
 * each player's persistent data: the last contact tick and the tick when the cooldown ends.
 * Landing searches use hasRoom to check collision and isIntermapTrigger to skip link blocks; the
 * raid-room, NPC-spawn, room-centre and object-origin helpers reuse the same chunk preparation and
 * searches.
 */
package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.arena.CoxRaidFlow;
import com.alsavia.anotherscape.block.OsrsMapTraversalBlock;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;

public final class OsrsMapTraversal {
    /**
     * Both tags hold absolute game ticks in the player's persistent NBT. CompoundTag.getLong
     * returns 0 for a missing tag, so a player who has never travelled is treated as out of
     * cooldown.
     */
    private static final String COOLDOWN_TAG = "anotherscapeOsrsMapTraversalCooldown";
    private static final String LAST_CONTACT_TAG = "anotherscapeOsrsMapTraversalLastContact";
    /**
     * Sets both the half-width of the chunk area that prepareArrival materialises and the largest
     * ring the landing searches try. Because of this, findLocalArrival and
     * findPreparedInstancedRoom only read blocks inside chunks that were prepared.
     */
    private static final int SAFE_ARRIVAL_RADIUS_BLOCKS = 36;
    /**
     * In the column scans this allows feet from one to seven blocks above the reconstructed floor.
     * The instanced-room search instead tries six below through six above its target.
     */
    private static final int SAFE_ARRIVAL_VERTICAL_TOLERANCE = 6;
    private static final long COOLDOWN_TICKS = 40L; // 2 seconds

    // Tile radius for finding a recorded link near the entrance when none is on the exact tile.
    static final int INTERMAP_GATEWAY_SEARCH_RADIUS_TILES = 3;

    private static final int[][] CARDINAL_OFFSETS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    /**
     * Tries the same height first, then one block up, then one down, so level ground wins over a
     * step when a column allows more than one.
     */
    private static final int[] WALKABLE_HEIGHT_OFFSETS = {0, 1, -1};

    /**
     * The order of this list matters: travelFixedCoxLink uses a link's index plus one as the raid
     * stage it lands in. The final entry has no following stage and goes to the floor-three end
     * section.
     */
    private static final List<FixedCoxLink> FIXED_COX_LINKS = List.of(
            new FixedCoxLink(3310, 5306, 1, 3341, 5349, 2, "Jewelled Crabs"),
            new FixedCoxLink(3340, 5368, 2, 3275, 5226, 0, "top-floor Scavengers"),
            new FixedCoxLink(3279, 5217, 0, 3317, 5349, 0, "Ice Demon"),
            new FixedCoxLink(3310, 5370, 0, 3312, 5253, 0, "Lizardman Shamans"),
            new FixedCoxLink(3312, 5277, 0, 3273, 5449, 0, "top-floor resource room"),
            new FixedCoxLink(3286, 5449, 0, 3314, 5317, 0, "Vanguards"),
            new FixedCoxLink(3312, 5341, 0, 3311, 5383, 0, "Thieving room"),
            new FixedCoxLink(3318, 5400, 0, 3339, 5226, 0, "middle-floor Scavengers"),
            new FixedCoxLink(3358, 5232, 0, 3344, 5285, 2, "Vespula"),
            new FixedCoxLink(3343, 5309, 2, 3312, 5442, 1, "middle-floor resource room"),
            new FixedCoxLink(3311, 5469, 1, 3312, 5349, 1, "Tightrope room"),
            new FixedCoxLink(3309, 5370, 1, 3315, 5255, 2, "Guardians"),
            new FixedCoxLink(3310, 5274, 2, 3312, 5285, 0, "Vasa Nistirio"),
            new FixedCoxLink(3311, 5308, 0, 3279, 5217, 1, "lower-floor Scavengers"),
            new FixedCoxLink(3265, 5234, 1, 3354, 5266, 1, "Skeletal Mystics"),
            new FixedCoxLink(3346, 5249, 1, 3309, 5317, 1, "Muttadiles"),
            new FixedCoxLink(3308, 5337, 1, 3308, 5444, 0, "lower-floor resource room"),
            new FixedCoxLink(3310, 5469, 0, 3310, 5162, 0, "Floor 3 end")
    );

    private OsrsMapTraversal() {
    }

    /**
     * Coalesces continuous contact with a link into one event, then lets quick-travel handle the
     * trigger; ordinary links are used when quick-travel does not take it.
     */
    public static void enterIntermapLink(ServerPlayer player, BlockPos source, int sourcePlane) {
        // A repeated tick of the same contact, or contact during cooldown, stops here, so standing
        // on a link fires it at most once.
        if (!beginIntermapContact(player.getPersistentData(), player.level().getGameTime())) {
            return;
        }
        // A false result means quick travel did not take this trigger, and the ordinary link path
        // runs instead.
        if (!OsrsQuickTravelNetwork.enterTrigger(player, source, sourcePlane)) {
            useIntermapLink(player, source, sourcePlane);
        }
    }

    /** Returns true only for the first contact in a continuous traversal episode outside cooldown. */
    static boolean beginIntermapContact(CompoundTag tag, long now) {
        // Worked example: with contact recorded at tick 100, a call at tick 101 is continued
        // contact and is rejected. The player must be off the block for at least one full tick,
        // with the next contact at 102 or later, before a new leg starts.
        boolean continuedContact = tag.contains(LAST_CONTACT_TAG)
                && isContinuousContact(tag.getLong(LAST_CONTACT_TAG), now);
        // The tick is stored even when the call is rejected. This keeps extending the episode
        // while the player stays on the block, so the link cannot refire merely because the
        // cooldown has ended.
        tag.putLong(LAST_CONTACT_TAG, now);
        // The cooldown tag holds the first tick at which travel is allowed again, so a cooldown
        // ending exactly at now passes.
        return !continuedContact && tag.getLong(COOLDOWN_TAG) <= now;
    }

    /** Call only after an actual server-side arrival has been selected. */
    static void recordArrival(CompoundTag tag, long now) {
        // Setting last contact to the arrival tick means a link block at the landing spot counts
        // as continued contact on the next tick and does not bounce the player straight back.
        // Example: arriving at tick 1000 sets the cooldown to 1040, and contact at 1001 is treated
        // as continuous.
        tag.putLong(LAST_CONTACT_TAG, now);
        tag.putLong(COOLDOWN_TAG, now + COOLDOWN_TICKS);
    }

    /** Contact on the same or the previous tick is continuous. Longer gaps start a new leg. */
    static boolean isContinuousContact(long previousTick, long now) {
        // Example with previousTick 100: now 100 or 101 returns true and now 102 returns false. A
        // previous tick later than now also returns false.
        return previousTick >= now - 1L && previousTick <= now;
    }

    public static void useIntermapLink(ServerPlayer player, BlockPos source, int sourcePlane) {
        // Only the OSRS map level and group raid worlds handle links; any other level ignores the
        // call.
        if (!(player.level() instanceof ServerLevel level)
                || (!level.dimension().equals(OsrsMapDimension.OSRS_LEVEL)
                && !OsrsMapDimension.isGroupRaidWorld(level.dimension()))) {
            return;
        }
        long gameTime = level.getGameTime();
        // This public entry point can be reached without beginIntermapContact, so it checks the
        // cooldown again itself.
        if (player.getPersistentData().getLong(COOLDOWN_TAG) > gameTime) {
            return;
        }
        // The order of precedence is raid passages, then CoX floor transitions, then cached links;
        // the first one that handles the source ends the call.
        if (CoxRaidFlow.usePassage(player, source, sourcePlane)) {
            return;
        }
        if (useCoxFloorTransition(player, source, sourcePlane)) {
            return;
        }

        // Block X maps to OSRS X and block Z maps to OSRS Y; the plane is passed separately by the
        // caller.
        int sourceX = OsrsMapData.osrsX(source.getX());
        int sourceY = OsrsMapData.osrsY(source.getZ());
        OsrsMapData data = OsrsMapData.forServer(level.getServer());
        List<OsrsMapData.IntermapLink> links = data.intermapLinksAt(sourcePlane, sourceX, sourceY);
        // Checks the exact tile first. Only when that tile has no links does it search up to three
        // tiles around the entrance.
        if (links.isEmpty()) {
            links = data.intermapLinksNear(sourcePlane, sourceX, sourceY,
                    INTERMAP_GATEWAY_SEARCH_RADIUS_TILES);
        }
        if (links.isEmpty()) {
            player.sendSystemMessage(Component.literal(
                    "This OSRS entrance has no cache destination."), true);
            return;
        }

        // When several links match, only the first one the data returns is used.
        OsrsMapData.IntermapLink link = links.getFirst();
        if (TutorialIslandQuest.rejectReturn(player, link.destinationX(), link.destinationY())) {
            return;
        }
        int targetX = OsrsMapData.minecraftCenterX(link.destinationX());
        int targetZ = OsrsMapData.minecraftCenterZ(link.destinationY());
        // The arrival chunks are materialised before searching, because findLocalArrival reads
        // block states and collision shapes in them.
        prepareArrival(level, targetX, targetZ);
        BlockPos arrival = findLocalArrival(level, data, link.destinationPlane(), targetX, targetZ, 0);
        // A null means no standable block within 36 blocks of the tile centre. No cooldown is
        // written on this path, so the player can try again on the next contact.
        if (arrival == null) {
            player.sendSystemMessage(Component.literal(
                    "This passage has no safe landing. You remain at the entrance."), true);
            return;
        }
        // The cooldown is written before the move; teleport writes the same value again through
        // recordArrival.
        player.getPersistentData().putLong(COOLDOWN_TAG, gameTime + COOLDOWN_TICKS);
        teleport(player, level, arrival);
    }

    public static List<FixedCoxLink> fixedCoxLinks() {
        // Returns the list built with List.of, which cannot be modified.
        return FIXED_COX_LINKS;
    }

    /**
     * Teleports to the destination of a fixed CoX link, placed in the raid room of the following
     * stage; the last link lands in the floor three end section.
     */
    public static void travelFixedCoxLink(ServerPlayer player, FixedCoxLink link) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        // indexOf compares records by value. A link not in the list gives -1 here, so stage 0 is
        // used.
        int nextStage = FIXED_COX_LINKS.indexOf(link) + 1;
        // Worked example: the first entry has index 0 and maps to stage 1. The last entry has
        // index 17, so nextStage is 18, which equals the list size and selects the floor-three end
        // room.
        BlockPos arrival = nextStage == FIXED_COX_LINKS.size()
                ? prepareCoxSectionCoordinate(level, CoxRaidLayout.floorThreeEnd(),
                link.destinationX(), link.destinationY(), link.destinationPlane())
                : prepareCoxCoordinate(level, nextStage, link.destinationX(), link.destinationY(), link.destinationPlane());
        teleport(player, level, arrival);
        player.displayClientMessage(Component.literal("CoX: " + link.destinationLabel())
                .withStyle(ChatFormatting.DARK_GREEN), true);
    }

    private static boolean useCoxFloorTransition(ServerPlayer player, BlockPos source, int sourcePlane) {
        CoxRaidLayout.FloorTransition transition = CoxRaidLayout.floorTransitionAt(source, sourcePlane);
        // A null transition means the source is not a floor transition, and the caller goes on to
        // its other handlers.
        if (transition == null) {
            return false;
        }
        // An Olm portal handled at this transition takes precedence over the normal floor move.
        if (CoxRaidFlow.useOlmPortal(player, transition)) {
            return true;
        }
        ServerLevel level = player.serverLevel();
        long gameTime = level.getGameTime();
        // Returns true during cooldown, so useIntermapLink stops here instead of falling through
        // to the cached-link lookup for the same block.
        if (player.getPersistentData().getLong(COOLDOWN_TAG) > gameTime) {
            return true;
        }
        player.getPersistentData().putLong(COOLDOWN_TAG, gameTime + COOLDOWN_TICKS);
        travelCoxFloorTransition(player, transition);
        return true;
    }

    public static void travelCoxFloorTransition(ServerPlayer player, CoxRaidLayout.FloorTransition transition) {
        ServerLevel level = player.serverLevel();
        // prepareInstancedCoordinate throws if the destination lies outside the destination room,
        // and the exception passes straight through this method.
        BlockPos arrival = prepareCoxSectionCoordinate(level, transition.destinationRoom(),
                transition.destinationX(), transition.destinationY(), transition.destinationPlane());
        teleport(player, level, arrival);
        player.displayClientMessage(Component.literal("CoX: " + transition.destinationLabel())
                .withStyle(ChatFormatting.DARK_GREEN), true);
    }

    public static boolean teleportToCoordinate(ServerPlayer player, int osrsX, int osrsY, int plane, String label) {
        return teleportToCoordinate(player, osrsX, osrsY, plane, label, "OSRS teleport");
    }

    public static boolean teleportToCoordinate(ServerPlayer player, int osrsX, int osrsY, int plane, String label,
                                               String sourceLabel) {
        // With both flags false, the arrival comes from prepareCoordinate, which falls back to the
        // dimension endpoint.
        return teleportToCoordinate(player, osrsX, osrsY, plane, label, sourceLabel, false, false);
    }

    /** Orb travel prefers a Sharestone arrival; otherwise it lands at the prepared coordinate. */
    public static boolean teleportToOrbDestination(ServerPlayer player, int osrsX, int osrsY, int plane,
                                                   String label, String sourceLabel) {
        return teleportToCoordinate(player, osrsX, osrsY, plane, label, sourceLabel, false, true);
    }

    /** Requires a safe landing near the destination and fails without teleporting otherwise. */
    public static boolean teleportToTravelDestination(ServerPlayer player, int osrsX, int osrsY, int plane,
                                                      String label, String sourceLabel) {
        return teleportToCoordinate(player, osrsX, osrsY, plane, label, sourceLabel, true, false);
    }

    private static boolean teleportToCoordinate(ServerPlayer player, int osrsX, int osrsY, int plane, String label,
                                                String sourceLabel, boolean requireLocalArrival,
                                                boolean preferSharestone) {
        // Tutorial Island rules are checked before anything else, so a rejected destination
        // produces no other message.
        if (TutorialIslandQuest.rejectReturn(player, osrsX, osrsY)) {
            return false;
        }
        ServerLevel level = player.server.getLevel(OsrsMapDimension.OSRS_LEVEL);
        if (level == null) {
            player.sendSystemMessage(Component.literal("The Emerald OSRS dimension is unavailable.")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        OsrsMapData data = OsrsMapData.forServer(level.getServer());
        // The destination must have a cached map tile on this plane; without one no chunks are
        // prepared and the player stays put.
        if (data.tileAt(plane, osrsX, osrsY).isEmpty()) {
            player.sendSystemMessage(Component.literal("The cache has no map tile for " + label
                    + " at " + osrsX + "," + osrsY + ".").withStyle(ChatFormatting.RED));
            return false;
        }
        BlockPos arrival;
        // There are three modes: a strict local landing, a Sharestone-first orb arrival, or a
        // plain prepared coordinate with the endpoint fallback.
        if (requireLocalArrival) {
            int targetX = OsrsMapData.minecraftCenterX(osrsX);
            int targetZ = OsrsMapData.minecraftCenterZ(osrsY);
            prepareArrival(level, targetX, targetZ);
            arrival = findLocalArrival(level, data, plane, targetX, targetZ, 0);
            // Returning false with no teleport lets a paying caller skip the charge, which is what
            // the message tells the player.
            if (arrival == null) {
                player.sendSystemMessage(Component.literal("There is no safe landing at " + label
                        + ". Your fare has not been charged.").withStyle(ChatFormatting.RED));
                return false;
            }
        } else if (preferSharestone) {
            // The lambda runs only when no Sharestone arrival is found.
            arrival = OsrsSharestoneNetwork.findOrbArrival(level, osrsX, osrsY, plane)
                    .orElseGet(() -> prepareCoordinate(level, osrsX, osrsY, plane));
        } else {
            arrival = prepareCoordinate(level, osrsX, osrsY, plane);
        }
        teleport(player, level, arrival);
        player.sendSystemMessage(Component.literal(sourceLabel + ": " + label
                + " (OSRS " + osrsX + ", " + osrsY + ", plane " + plane + ")")
                .withStyle(ChatFormatting.GREEN));
        return true;
    }

    public static BlockPos prepareCoordinate(ServerLevel level, int osrsX, int osrsY, int plane) {
        // If no local landing exists, the player lands two blocks from the dimension endpoint in
        // the portal's facing direction.
        return tryPrepareCoordinate(level, osrsX, osrsY, plane)
                .orElseGet(() -> OsrsMapDimension.ensureEndpoint(level).relative(OsrsMapDimension.PORTAL_FACING, 2));
    }

    /** Prepares nearby chunks, then only accepts a safe landing near the destination. */
    public static Optional<BlockPos> tryPrepareCoordinate(ServerLevel level, int osrsX, int osrsY, int plane) {
        OsrsMapData data = OsrsMapData.forServer(level.getServer());
        int targetX = OsrsMapData.minecraftCenterX(osrsX);
        int targetZ = OsrsMapData.minecraftCenterZ(osrsY);
        prepareArrival(level, targetX, targetZ);
        return Optional.ofNullable(findLocalArrival(level, data, plane, targetX, targetZ, 0));
    }

    /** Teleports only when a safe landing lies within three blocks of the exit coordinate. */
    public static boolean travelThroughBossExit(ServerPlayer player, int osrsX, int osrsY, int plane) {
        ServerLevel level = player.serverLevel();
        OsrsMapData data = OsrsMapData.forServer(level.getServer());
        int x = OsrsMapData.minecraftCenterX(osrsX);
        int z = OsrsMapData.minecraftCenterZ(osrsY);
        prepareArrival(level, x, z);
        BlockPos target = findLocalArrival(level, data, plane, x, z, 0);
        // findLocalArrival can return a block up to 36 blocks away, so this narrows the result to
        // a 7x7 square around the exit. Example: an exit centred at x 100 with a landing at x 104
        // is rejected.
        if (target == null
                || Math.abs(target.getX() - x) > 3
                || Math.abs(target.getZ() - z) > 3) {
            player.displayClientMessage(Component.literal(
                    "There is no safe landing outside this entrance."), true);
            return false;
        }
        teleport(player, level, target);
        return true;
    }

    public static BlockPos prepareNpcSpawn(ServerLevel level, int osrsX, int osrsY, int plane) {
        return tryPrepareNpcSpawn(level, osrsX, osrsY, plane)
                .orElseGet(() -> OsrsMapDimension.ensureEndpoint(level).relative(OsrsMapDimension.PORTAL_FACING, 2));
    }

    /** Prefers a walkable feet-position on the NPC's own column, else a nearby safe landing. */
    public static Optional<BlockPos> tryPrepareNpcSpawn(ServerLevel level, int osrsX, int osrsY, int plane) {
        OsrsMapData data = OsrsMapData.forServer(level.getServer());
        int targetX = OsrsMapData.minecraftCenterX(osrsX);
        int targetZ = OsrsMapData.minecraftCenterZ(osrsY);
        prepareArrival(level, targetX, targetZ);
        // Integer.MIN_VALUE is the value for a column with no reconstructed surface; the column
        // scan is skipped in that case.
        int reconstructedFloor = OsrsMapChunkMaterializer.reconstructedSurfaceYAtBlock(
                data, plane, targetX, targetZ);
        if (reconstructedFloor != Integer.MIN_VALUE) {
            // Only the NPC's own column is scanned, from floor+1 to floor+7. Unlike
            // findLocalArrival, this scan does not skip link blocks.
            for (int vertical = 0; vertical <= SAFE_ARRIVAL_VERTICAL_TOLERANCE; vertical++) {
                BlockPos feet = new BlockPos(targetX, reconstructedFloor + 1 + vertical, targetZ);
                if (hasRoom(level, feet)) {
                    return Optional.of(feet);
                }
            }
        }
        // Falls back to the ring search around the same centre, which may return a block up to 36
        // blocks away.
        return Optional.ofNullable(
                findLocalArrival(level, data, plane, targetX, targetZ, 0));
    }

    /**
     * Picks the connected floor cell farthest from the floor's boundary, breaking ties by closeness
     * to the floor centroid and then to the target.
     */
    public static BlockPos prepareRoomCenter(ServerLevel level, int osrsX, int osrsY, int plane,
                                             int radiusTiles) {
        OsrsMapData data = OsrsMapData.forServer(level.getServer());
        int targetX = OsrsMapData.minecraftCenterX(osrsX);
        int targetZ = OsrsMapData.minecraftCenterZ(osrsY);
        prepareArrival(level, targetX, targetZ);
        // The seed can be the block beside the dimension endpoint when no local landing exists;
        // the flood fill then works from that block.
        BlockPos seed = findArrival(level, data, plane, osrsX, osrsY, targetX, targetZ);
        // The flood-fill half-width is radiusTiles times three, but never less than 9: radiusTiles
        // 2 gives 9, and radiusTiles 5 gives 15.
        int radius = Math.max(9, radiusTiles * 3);
        Set<BlockPos> floor =
                connectedWalkableFloor(level, data, plane, seed, targetX, targetZ, radius);
        // When fewer than 9 cells are reachable, the seed landing is returned as found, with no
        // centring.
        if (floor.size() < 9) {
            return seed;
        }
        double centroidX = floor.stream().mapToInt(Vec3i::getX).average().orElse(seed.getX());
        double centroidZ = floor.stream().mapToInt(Vec3i::getZ).average().orElse(seed.getZ());
        Map<BlockPos, Integer> boundaryDistance = distanceFromBoundary(floor);
        // max selects the greatest boundary distance. The two distances are negated, so on ties
        // the cell closest to the centroid wins, then the cell closest to the target.
        return floor.stream().max(Comparator
                .comparingInt((BlockPos pos) -> boundaryDistance.getOrDefault(pos, 0))
                .thenComparingDouble(pos -> -horizontalDistanceSqr(pos, centroidX, centroidZ))
                .thenComparingDouble(pos -> -horizontalDistanceSqr(pos, targetX, targetZ))).orElse(seed);
    }

    private static Set<BlockPos> connectedWalkableFloor(BlockGetter level, OsrsMapData data, int plane,
                                                        BlockPos seed, int targetX, int targetZ,
                                                        int radius) {
        Set<BlockPos> visited = new HashSet<>();
        ArrayDeque<BlockPos> pending = new ArrayDeque<>();
        // The seed is added without a walkability check, so it is always part of the result.
        visited.add(seed);
        pending.add(seed);
        while (!pending.isEmpty()) {
            BlockPos current = pending.removeFirst();
            for (int[] offset : CARDINAL_OFFSETS) {
                int x = current.getX() + offset[0];
                int z = current.getZ() + offset[1];
                // The bound is a square measured from the target rather than from the seed, so a
                // seed near its edge reaches less floor on that side.
                if (Math.abs(x - targetX) > radius || Math.abs(z - targetZ) > radius) {
                    continue;
                }
                BlockPos next = walkableAt(level, data, plane, x, z, current.getY());
                // HashSet.add returns false for a position already seen, so each position is
                // queued at most once and the loop ends.
                if (next != null && visited.add(next)) {
                    pending.addLast(next);
                }
            }
        }
        return visited;
    }

    private static BlockPos walkableAt(BlockGetter level, OsrsMapData data, int plane,
                                       int x, int z, int nearY) {
        int floorY = OsrsMapChunkMaterializer.reconstructedSurfaceYAtBlock(data, plane, x, z);
        if (floorY == Integer.MIN_VALUE) {
            return null;
        }
        for (int step : WALKABLE_HEIGHT_OFFSETS) {
            BlockPos feet = new BlockPos(x, nearY + step, z);
            // The feet must be above the reconstructed surface of this column, which stops a
            // height step from placing them inside the floor.
            if (feet.getY() >= floorY + 1 && hasRoom(level, feet)) {
                return feet;
            }
        }
        return null;
    }

    private static Map<BlockPos, Integer> distanceFromBoundary(Set<BlockPos> floor) {
        Map<Long, BlockPos> byColumn = new HashMap<>();
        // If the flood fill found a column at two heights, only the last one put survives here.
        // The other cell gets no distance and counts as 0 in prepareRoomCenter.
        floor.forEach(pos -> byColumn.put(horizontalKey(pos.getX(), pos.getZ()), pos));
        Map<BlockPos, Integer> distance = new HashMap<>();
        ArrayDeque<BlockPos> pending = new ArrayDeque<>();
        for (BlockPos pos : floor) {
            // All boundary cells start at distance 0, and the breadth-first pass spreads inward
            // from them together.
            if (isFloorBoundary(byColumn, pos)) {
                distance.put(pos, 0);
                pending.addLast(pos);
            }
        }
        while (!pending.isEmpty()) {
            BlockPos current = pending.removeFirst();
            // Each cell gets the number of steps to its nearest boundary. Example: in a flat 5x5
            // floor the outer ring is 0, the next ring is 1, and the centre cell is 2.
            int nextDistance = distance.get(current) + 1;
            for (int[] offset : CARDINAL_OFFSETS) {
                BlockPos actual = byColumn.get(horizontalKey(
                        current.getX() + offset[0], current.getZ() + offset[1]));
                // The two-block height limit matches isFloorBoundary, so a step counted as a wall
                // there also blocks the spread here.
                if (actual != null
                        && Math.abs(actual.getY() - current.getY()) <= 2
                        && !distance.containsKey(actual)) {
                    distance.put(actual, nextDistance);
                    pending.addLast(actual);
                }
            }
        }
        return distance;
    }

    private static boolean isFloorBoundary(Map<Long, BlockPos> floor, BlockPos pos) {
        for (int[] offset : CARDINAL_OFFSETS) {
            BlockPos neighbor = floor.get(horizontalKey(
                    pos.getX() + offset[0], pos.getZ() + offset[1]));
            // A missing neighbour column, or a height jump of more than two blocks, makes this
            // cell an edge.
            if (neighbor == null || Math.abs(neighbor.getY() - pos.getY()) > 2) {
                return true;
            }
        }
        return false;
    }

    private static long horizontalKey(int x, int z) {
        // x fills the high 32 bits and z the low 32. The mask stops a negative z from
        // sign-extending over x; for example, x 1 and z -1 give 0x00000001FFFFFFFF.
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    private static double horizontalDistanceSqr(BlockPos pos, double x, double z) {
        double dx = pos.getX() - x;
        double dz = pos.getZ() - z;
        return dx * dx + dz * dz;
    }

    /** Maps a coordinate into the raid room of the given stage. */
    public static BlockPos prepareCoxCoordinate(ServerLevel level, int stage, int osrsX, int osrsY, int plane) {
        // The stage number selects the room, and mapping then follows the same room-based path as
        // named sections.
        CoxRaidLayout.Room room = CoxRaidLayout.room(stage);
        return prepareCoxSectionCoordinate(level, room, osrsX, osrsY, plane);
    }

    /** Maps a coordinate into the given raid room, labelled with the room's name. */
    public static BlockPos prepareCoxSectionCoordinate(ServerLevel level, CoxRaidLayout.Room room,
                                                       int osrsX, int osrsY, int plane) {
        return prepareInstancedCoordinate(level, room, osrsX, osrsY, plane, room.name());
    }

    /**
     * Resolves a source coordinate inside the room to a collision-valid feet-position in the
     * instanced room; coordinates outside the room are rejected.
     */
    public static BlockPos prepareInstancedCoordinate(ServerLevel level, CoxRaidLayout.Room room, int osrsX,
                                                      int osrsY, int plane, String label) {
        OsrsMapData data = OsrsMapData.forServer(level.getServer());
        // The plane must equal the room's source plane and the tile must lie inside the room's
        // source area; otherwise the method throws.
        if (room.sourcePlane() == plane && room.containsSource(osrsX, osrsY, 0)) {
            // above() moves from the floor tile centre up to the feet position.
            BlockPos target = CoxRaidLayout.targetTileCenter(room, osrsX, osrsY, plane, data).above();
            return findPreparedInstancedRoom(level, room, target,
                    label + " at " + osrsX + "," + osrsY + "," + plane);
        }
        throw new IllegalArgumentException("Instanced section " + room.name()
                + " cannot map " + osrsX + "," + osrsY + "," + plane);
    }

    public static BlockPos prepareCoxEntryCoordinate(ServerLevel level, int osrsX, int osrsY, int plane) {
        OsrsMapData data = OsrsMapData.forServer(level.getServer());
        CoxRaidLayout.Room lobby = CoxRaidLayout.entryLobby();
        // Unlike prepareInstancedCoordinate, this path does not check that the coordinate lies in
        // the lobby before mapping it.
        BlockPos target = CoxRaidLayout.targetTileCenter(lobby, osrsX, osrsY, plane, data).above();
        return findPreparedInstancedRoom(level, lobby, target,
                "Lobby A at " + osrsX + "," + osrsY + "," + plane);
    }

    private static BlockPos findPreparedInstancedRoom(ServerLevel level, CoxRaidLayout.Room room, BlockPos target,
                                                      String label) {
        prepareArrival(level, target.getX(), target.getZ());
        // The exact target is used when it lies inside the room and has room to stand.
        if (room.containsTarget(target) && hasRoom(level, target)) {
            return target;
        }
        // Search outward ring by ring around the target, staying inside the room.
        for (int distance = 1; distance <= SAFE_ARRIVAL_RADIUS_BLOCKS; distance++) {
            for (int dx = -distance; dx <= distance; dx++) {
                for (int dz = -distance; dz <= distance; dz++) {
                    // Keeps only the cells on the square ring at this distance; distance 1 gives
                    // the 8 cells around the target.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != distance) {
                        continue;
                    }
                    // Heights are tried from six below upward, so within one column the lowest
                    // standable block wins.
                    for (int dy = -SAFE_ARRIVAL_VERTICAL_TOLERANCE; dy <= SAFE_ARRIVAL_VERTICAL_TOLERANCE; dy++) {
                        BlockPos candidate = target.offset(dx, dy, dz);
                        if (room.containsTarget(candidate) && hasRoom(level, candidate)) {
                            return candidate;
                        }
                    }
                }
            }
        }
        // When nothing fits, this throws instead of returning a fallback, and the exception
        // reaches callers such as travelFixedCoxLink.
        throw new IllegalStateException("No safe assembled cache-room arrival for " + label);
    }

    /**
     * Computes an object origin from the source map, prepares the target tile's chunks, and
     * translates the origin into the stage's raid room.
     */
    public static Vec3 prepareCoxObjectOrigin(ServerLevel level, int stage, int osrsX, int osrsY, int plane,
                                              int sourceSizeX, int sourceSizeY, int orientation) {
        OsrsMapData data = OsrsMapData.forServer(level.getServer());
        // Only the low two bits of the orientation are used. Odd rotations swap the footprint's
        // width and depth, and any size below one counts as one.
        int rotation = orientation & 3;
        int width = Math.max(1, (rotation & 1) == 0 ? sourceSizeX : sourceSizeY);
        int depth = Math.max(1, (rotation & 1) == 0 ? sourceSizeY : sourceSizeX);
        // Worked example: width 2 puts the origin 3.0 blocks past the tile's X edge. For Z, depth
        // 1 adds 1.5, and depth 3 gives 1.5 minus 3.0, which is -1.5.
        Vec3 source = new Vec3(
                OsrsMapData.minecraftX(osrsX) + (width * 3) / 2.0,
                OsrsMapChunkMaterializer.reconstructedObjectBaseY(
                        data, plane, osrsX, osrsY, width, depth),
                OsrsMapData.minecraftZ(osrsY) + 1.5 - (depth - 1) * 3 / 2.0);
        // The chunks prepared are the ones around the mapped tile in the raid room, while the
        // origin is computed on the source map and translated afterwards.
        BlockPos targetTile = CoxRaidLayout.targetTileCenter(stage, osrsX, osrsY, plane, data);
        prepareArrival(level, targetTile.getX(), targetTile.getZ());
        return CoxRaidLayout.translate(stage, source, data);
    }

    public static Vec3 prepareObjectOrigin(ServerLevel level, int osrsX, int osrsY, int plane,
                                           int sourceSizeX, int sourceSizeY, int orientation) {
        int targetX = OsrsMapData.minecraftCenterX(osrsX);
        int targetZ = OsrsMapData.minecraftCenterZ(osrsY);
        prepareArrival(level, targetX, targetZ);
        int rotation = orientation & 3;
        int width = Math.max(1, (rotation & 1) == 0 ? sourceSizeX : sourceSizeY);
        int depth = Math.max(1, (rotation & 1) == 0 ? sourceSizeY : sourceSizeX);
        // Uses the same formulas as prepareCoxObjectOrigin, but without translating into a raid
        // room.
        double originX = OsrsMapData.minecraftX(osrsX) + (width * 3) / 2.0;
        double originY = OsrsMapChunkMaterializer.reconstructedObjectBaseY(
                OsrsMapData.forServer(level.getServer()), plane, osrsX, osrsY, width, depth);
        double originZ = OsrsMapData.minecraftZ(osrsY) + 1.5 - (depth - 1) * 3 / 2.0;
        return new Vec3(originX, originY, originZ);
    }

    /** Finds an arrival at least the given distance from the coordinate. */
    public static BlockPos prepareNearbyCoordinate(ServerLevel level, int osrsX, int osrsY, int plane,
                                                   int minimumDistanceBlocks) {
        OsrsMapData data = OsrsMapData.forServer(level.getServer());
        int targetX = OsrsMapData.minecraftCenterX(osrsX);
        int targetZ = OsrsMapData.minecraftCenterZ(osrsY);
        prepareArrival(level, targetX, targetZ);
        // A negative minimum counts as 0, and a failed search falls back to the block beside the
        // dimension endpoint.
        return findArrival(level, data, plane, osrsX, osrsY, targetX, targetZ,
                Math.max(0, minimumDistanceBlocks));
    }

    /** Snaps an anchor to a nearby safe arrival; without one the anchor is returned unchanged. */
    public static BlockPos prepareNearbyPosition(ServerLevel level, BlockPos anchor, int plane,
                                                 int minimumDistanceBlocks) {
        return tryPrepareNearbyPosition(level, anchor, plane, minimumDistanceBlocks).orElse(anchor);
    }

    public static Optional<BlockPos> tryPrepareNearbyPosition(ServerLevel level, BlockPos anchor,
                                                              int plane, int minimumDistanceBlocks) {
        OsrsMapData data = OsrsMapData.forServer(level.getServer());
        prepareArrival(level, anchor.getX(), anchor.getZ());
        return Optional.ofNullable(findNearbyArenaArrival(level, data, plane, anchor,
                minimumDistanceBlocks));
    }

    /** Nearest floor cell connected to the anchor that keeps the given clearance and is no trigger. */
    static BlockPos findNearbyArenaArrival(BlockGetter level, OsrsMapData data, int plane,
                                           BlockPos anchor, int minimumDistanceBlocks) {
        // If the anchor itself has no room, the result is null, even when standable blocks lie
        // next to it.
        if (!hasRoom(level, anchor)) {
            return null;
        }
        int clearance = Math.max(0, minimumDistanceBlocks);
        // Flood-fills up to 36 blocks from the anchor, so only floor reachable on foot from the
        // anchor is considered.
        return connectedWalkableFloor(level, data, plane, anchor,
                anchor.getX(), anchor.getZ(), SAFE_ARRIVAL_RADIUS_BLOCKS).stream()
                .filter(feet -> Math.max(Math.abs(feet.getX() - anchor.getX()),
                        Math.abs(feet.getZ() - anchor.getZ())) >= clearance)
                .filter(feet -> !isIntermapTrigger(level, feet))
                .min(Comparator
                        .comparingDouble((BlockPos feet) -> horizontalDistanceSqr(
                                feet, anchor.getX(), anchor.getZ()))
                        .thenComparingInt(feet -> Math.abs(feet.getY() - anchor.getY()))
                        .thenComparingInt(Vec3i::getX)
                        .thenComparingInt(Vec3i::getZ))
                .orElse(null);
    }

    private static void teleport(ServerPlayer player, ServerLevel level, BlockPos arrival) {
        // Dismounts first so that the player moves alone.
        player.stopRiding();
        // Adding 0.5 centres the player on the block; the facing direction is kept.
        player.teleportTo(level, arrival.getX() + 0.5, arrival.getY(), arrival.getZ() + 0.5,
                player.getYRot(), player.getXRot());
        player.setDeltaMovement(Vec3.ZERO);
        // Zeroing velocity and fall distance stops movement or a fall from before the teleport
        // from carrying over into the landing.
        player.fallDistance = 0.0F;
        // Records the arrival with the same tick used for the move, which starts the cooldown and
        // the continued-contact guard described in recordArrival.
        recordArrival(player.getPersistentData(), level.getGameTime());
        // A null player argument means the sound is sent to every nearby listener, including the
        // traveller.
        level.playSound(null, arrival, SoundEvents.PORTAL_TRAVEL, SoundSource.PLAYERS, 0.45F, 1.15F);
    }

    private static void prepareArrival(ServerLevel level, int targetX, int targetZ) {
        // Covers every chunk within 36 blocks of the target. Example: target X 100 spans blocks 64
        // to 136, which is chunks 4 to 8. Target X -10 spans -46 to 26, which is chunks -3 to 1,
        // because floorDiv rounds down for negative values.
        int minimumChunkX = Math.floorDiv(targetX - SAFE_ARRIVAL_RADIUS_BLOCKS, 16);
        int maximumChunkX = Math.floorDiv(targetX + SAFE_ARRIVAL_RADIUS_BLOCKS, 16);
        int minimumChunkZ = Math.floorDiv(targetZ - SAFE_ARRIVAL_RADIUS_BLOCKS, 16);
        int maximumChunkZ = Math.floorDiv(targetZ + SAFE_ARRIVAL_RADIUS_BLOCKS, 16);
        for (int chunkX = minimumChunkX; chunkX <= maximumChunkX; chunkX++) {
            for (int chunkZ = minimumChunkZ; chunkZ <= maximumChunkZ; chunkZ++) {
                OsrsMapChunkMaterializer.ensureTraversalChunk(level, new ChunkPos(chunkX, chunkZ));
            }
        }
    }

    private static BlockPos findArrival(ServerLevel level, OsrsMapData data,
                                        OsrsMapData.IntermapLink link, int targetX, int targetZ) {
        return findArrival(level, data, link.destinationPlane(), link.destinationX(),
                link.destinationY(), targetX, targetZ);
    }

    private static BlockPos findArrival(ServerLevel level, OsrsMapData data, int destinationPlane,
                                        int destinationX, int destinationY, int targetX, int targetZ) {
        return findArrival(level, data, destinationPlane, destinationX, destinationY,
                targetX, targetZ, 0);
    }

    private static BlockPos findArrival(ServerLevel level, OsrsMapData data, int destinationPlane,
                                        int destinationX, int destinationY, int targetX, int targetZ,
                                        int minimumDistanceBlocks) {
        BlockPos local = findLocalArrival(level, data, destinationPlane, targetX, targetZ,
                minimumDistanceBlocks);
        if (local != null) return local;
        // Fall back to beside the dimension's endpoint.
        return OsrsMapDimension.ensureEndpoint(level).relative(OsrsMapDimension.PORTAL_FACING, 2);
    }

    static BlockPos findLocalArrival(BlockGetter level, OsrsMapData data, int destinationPlane,
                                     int targetX, int targetZ, int minimumDistanceBlocks) {
        // The Tempoross dock landing has its own search.
        if (destinationPlane == 0
                && targetX == OsrsMapData.minecraftCenterX(3137)
                && targetZ == OsrsMapData.minecraftCenterZ(2840)) {
            return findTemporossDockArrival(level, data, targetX, targetZ, minimumDistanceBlocks);
        }
        // Search outward ring by ring from the target, within a finite bound.
        int radius = Math.max(1, SAFE_ARRIVAL_RADIUS_BLOCKS);
        int arrivalPlane = data.arrivalPlane(destinationPlane,
                OsrsMapData.osrsX(targetX), OsrsMapData.osrsY(targetZ));
        // The search starts at the minimum distance, capped at the radius. A minimum of 50
        // therefore checks only the 36-block ring, and a minimum of 0 starts with the target block
        // itself.
        for (int distance = Math.min(minimumDistanceBlocks, radius); distance <= radius; distance++) {
            for (int dx = -distance; dx <= distance; dx++) {
                for (int dz = -distance; dz <= distance; dz++) {
                    // Within a ring, candidates are visited with dx ascending, then dz ascending,
                    // and the first match wins.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != distance) continue;
                    int x = targetX + dx;
                    int z = targetZ + dz;
                    // The candidate's plane is never lower than the target's arrival plane, so a
                    // candidate tile cannot drop the search to a lower floor.
                    int candidatePlane = Math.max(arrivalPlane,
                            data.arrivalPlane(destinationPlane,
                                    OsrsMapData.osrsX(x), OsrsMapData.osrsY(z)));
                    int reconstructedFloor = OsrsMapChunkMaterializer.reconstructedSurfaceYAtBlock(
                            data, candidatePlane, x, z);
                    if (reconstructedFloor == Integer.MIN_VALUE) continue;
                    // The scan runs upward from directly above the reconstructed floor, so the
                    // lowest free height in a column is chosen.
                    for (int vertical = 0; vertical <= SAFE_ARRIVAL_VERTICAL_TOLERANCE; vertical++) {
                        BlockPos feet = new BlockPos(x, reconstructedFloor + 1 + vertical, z);
                        // Link blocks are excluded so the player does not land on a trigger.
                        if (hasRoom(level, feet) && !isIntermapTrigger(level, feet)) {
                            return feet;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Picks the deck cell nearest the target that lies outside the Tempoross lobby and entrance,
     * preferring higher cells on ties.
     */
    private static BlockPos findTemporossDockArrival(BlockGetter level, OsrsMapData data, int targetX,
                                                     int targetZ, int minimumDistanceBlocks) {
        BlockPos center = new BlockPos(targetX, 0, targetZ);
        // Considers deck floors within 6 of the dock centre; above() turns each floor block into
        // the feet position on top of it.
        return OsrsDockLanding.deckFloors(data, center, 6).stream()
                .map(BlockPos::above)
                .filter(feet -> Math.max(Math.abs(feet.getX() - targetX), Math.abs(feet.getZ() - targetZ))
                    >= minimumDistanceBlocks)
                .filter(feet -> !TemporossArena.containsLobbyMinecraftBlock(feet.getX(), feet.getZ())
                    && !TemporossEntrance.containsMinecraftBlock(feet.getX(), feet.getZ()))
                .filter(feet -> hasRoom(level, feet) && !isIntermapTrigger(level, feet))
                .min(Comparator
                        .<BlockPos>comparingDouble(feet -> {
                            double dx = feet.getX() - targetX;
                            double dz = feet.getZ() - targetZ;
                            return dx * dx + dz * dz;
                        })
                        .thenComparing(Comparator.comparingInt(BlockPos::getY).reversed())
                        .thenComparingInt(BlockPos::getX)
                        .thenComparingInt(BlockPos::getZ))
                .orElse(null);
    }

    static boolean hasRoom(BlockGetter level, BlockPos feet) {
        BlockState floor = level.getBlockState(feet.below());
        // The floor's collision shape must reach a thin vertical post at the block's centre.
        // Partial blocks whose shape misses the centre do not count as floor.
        return Shapes.joinIsNotEmpty(
                floor.getCollisionShape(level, feet.below()),
                Shapes.box(0.49D, 0.0D, 0.49D, 0.51D, 1.0D, 0.51D),
                BooleanOp.AND)
                && level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
                && level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty()
                && level.getFluidState(feet).isEmpty()
                && level.getFluidState(feet.above()).isEmpty();
    }

    static boolean isIntermapTrigger(BlockGetter level, BlockPos feet) {
        // Checks both cells the player occupies, so a trigger at head height also counts.
        for (BlockPos cell : List.of(feet, feet.above())) {
            BlockState state = level.getBlockState(cell);
            // Only traversal blocks whose LINK property is true count as triggers.
            if (state.is((Block) ModBlocks.OSRS_MAP_TRAVERSAL.get())
                    && state.getValue(OsrsMapTraversalBlock.LINK)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Source and destination are OSRS tile X and Y plus plane, and the label is shown when the
     * player arrives.
     */
    public record FixedCoxLink(int sourceX, int sourceY, int sourcePlane,
                               int destinationX, int destinationY, int destinationPlane,
                               String destinationLabel) {
    }
}
