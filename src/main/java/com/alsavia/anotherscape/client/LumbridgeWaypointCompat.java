/*
 * Keeps two groups of Xaero minimap waypoints in step with the player's position while they are in
 * the OSRS map dimension. Every 20 player ticks the tick handler first syncs the training goal
 * waypoint, whatever the dimension or loaded mods. If the player is in that dimension and the
 * minimap mod is loaded, it then rebuilds a landmark group from the nearest sharestone waypoints
 * and a point group from nearby OSRS map cache objects. All minimap calls sit in a nested class
 * that is reached only after the loaded-mod check, and the map data it reads is loaded once and
 * cached in a static field.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import xaero.common.minimap.waypoints.Waypoint;
import xaero.hud.minimap.BuiltInHudModules;
import xaero.hud.minimap.module.MinimapSession;
import xaero.hud.minimap.waypoint.WaypointColor;
import xaero.hud.minimap.waypoint.WaypointPurpose;
import xaero.hud.minimap.waypoint.thirdparty.ThirdPartyWaypointManager;
import xaero.hud.minimap.waypoint.thirdparty.ThirdPartyWaypoints;
import xaero.hud.minimap.world.MinimapWorld;

@EventBusSubscriber(modid = "anotherscape", value = Dist.CLIENT)
public final class LumbridgeWaypointCompat {
    /**
     * At the standard 20 ticks per second this is one refresh per second.
     */
    private static final int REFRESH_INTERVAL_TICKS = 20;

    private LumbridgeWaypointCompat() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // The training goal sync runs ahead of the dimension and mod checks, so it happens every
        // 20 player ticks in any dimension.
        if (minecraft.player != null && minecraft.player.tickCount % 20 == 0) {
            TrainingGoalClient.syncWaypoint();
        }
        // Each condition must hold for a refresh: a level and player exist, the player is in the
        // OSRS dimension, the minimap mod is loaded and the player's tick count falls on the
        // interval.
        if (minecraft.level == null || minecraft.player == null
                || !minecraft.level.dimension().equals(OsrsMapDimension.OSRS_LEVEL)
                || !ModList.get().isLoaded("xaerominimap") || minecraft.player.tickCount % REFRESH_INTERVAL_TICKS != 0) {
            return;
        }
        XaeroBridge.syncNearbyWaypoints(minecraft.player);
    }

    /**
     * Of the three origins, the sharestone group is only read, while the landmark and OSRS point
     * groups are cleared and written here each refresh.
     */
    private static final class XaeroBridge {
        private static final ResourceLocation SHARESTONE_ORIGIN = ResourceLocation.fromNamespaceAndPath("waystones", "green_sharestone");
        private static final ResourceLocation GIELINOR_ORIGIN = ResourceLocation.fromNamespaceAndPath("anotherscape", "gielinor_landmarks");
        private static final ResourceLocation OSRS_POINTS_ORIGIN = ResourceLocation.fromNamespaceAndPath("anotherscape", "osrs_map_points");
        private static final int MAX_LANDMARKS = 8;
        private static final double LANDMARK_RADIUS = 1_100.0D;
        /**
         * Distances are compared squared to avoid a square root; 1,100 squared is 1,210,000.
         */
        private static final double LANDMARK_RADIUS_SQUARED = LANDMARK_RADIUS * LANDMARK_RADIUS;
        private static final double OSRS_POINT_RADIUS = 1_100.0D;
        private static final double OSRS_POINT_RADIUS_SQUARED = OSRS_POINT_RADIUS * OSRS_POINT_RADIUS;
        private static final int MAX_OSRS_POINTS = 48;
        /**
         * Loaded on first use in syncCachePoints and kept for the rest of the client's run.
         */
        private static OsrsMapData mapData;

        /**
         * Returns quietly if the minimap has no session or current world yet, so early ticks after
         * joining do nothing.
         */
        private static void syncNearbyWaypoints(Player player) {
            MinimapSession session = BuiltInHudModules.MINIMAP.getCurrentSession();
            if (session == null) {
                return;
            }
            MinimapWorld currentWorld = session.getWorldManager().getCurrentWorld();
            if (currentWorld == null) {
                return;
            }
            ThirdPartyWaypointManager manager = currentWorld.getContainer().getThirdPartyWaypointManager();
            ThirdPartyWaypoints landmarkGroup = manager.get(GIELINOR_ORIGIN);
            ThirdPartyWaypoints osrsPoints = manager.get(OSRS_POINTS_ORIGIN);
            // Both owned groups are emptied before resyncing, so entries that have left the radius
            // do not linger.
            clearWaypoints(landmarkGroup);
            clearWaypoints(osrsPoints);
            syncLandmarks(player, manager.get(SHARESTONE_ORIGIN), landmarkGroup);
            syncCachePoints(player, osrsPoints);
        }

        /**
         * Measures horizontal distance only (Y is ignored), keeps sources within 1,100 blocks,
         * sorts nearest first and copies at most 8 into the landmark group.
         */
        private static void syncLandmarks(Player player, ThirdPartyWaypoints source, ThirdPartyWaypoints group) {
            List<String> sourceIds = new ArrayList<>();
            source.getIds().forEach(sourceIds::add);
            List<WaypointDistance> nearby = new ArrayList<>();
            for (String id : sourceIds) {
                Waypoint waypoint = source.get(id);
                if (waypoint == null) {
                    continue;
                }
                double dx = waypoint.getX() - player.getX();
                double dz = waypoint.getZ() - player.getZ();
                // For example, dx 600 and dz 800 give 1,000,000, which is within 1,210,000, so the
                // waypoint is kept.
                double distanceSquared = (dx * dx) + (dz * dz);
                if (distanceSquared <= LANDMARK_RADIUS_SQUARED) {
                    nearby.add(new WaypointDistance(waypoint, distanceSquared));
                }
            }
            nearby.sort(Comparator.comparingDouble(WaypointDistance::distanceSquared));
            // The Math.min bound lets fewer than 8 matches pass without an index error.
            for (WaypointDistance entry : nearby.subList(0, Math.min(nearby.size(), MAX_LANDMARKS))) {
                syncWaypoint(group, landmarkId(entry.waypoint()), entry.waypoint());
            }
        }

        private static void clearWaypoints(ThirdPartyWaypoints group) {
            // Ids are copied into a separate list first, so removals are not made while walking
            // the group's own id view.
            List<String> ids = new ArrayList<>();
            group.getIds().forEach(ids::add);
            ids.forEach(group::remove);
        }

        /**
         * Converts the player's block position to an OSRS tile, finds its 64-tile region and scans
         * that region plus its eight neighbours. Each location is kept if its tile centre is
         * within 1,100 blocks and its object name passes isMapPoint. The nearest 48 are then
         * written.
         */
        private static void syncCachePoints(Player player, ThirdPartyWaypoints group) {
            if (mapData == null) {
                mapData = OsrsMapData.forResources(Minecraft.getInstance().getResourceManager());
            }
            // Flooring before the int cast makes negative positions round down, so -0.5 becomes -1
            // rather than 0.
            int centerX = OsrsMapData.osrsX((int) Math.floor(player.getX()));
            int centerY = OsrsMapData.osrsY((int) Math.floor(player.getZ()));
            // floorDiv keeps negative tiles in the right region: tile -1 maps to region -1, where
            // plain division gives 0; tile 3222 maps to region 50.
            int regionX = Math.floorDiv(centerX, 64);
            int regionY = Math.floorDiv(centerY, 64);
            List<OsrsPointDistance> collected = new ArrayList<>();
            for (int rx = regionX - 1; rx <= regionX + 1; rx++) {
                for (int ry = regionY - 1; ry <= regionY + 1; ry++) {
                    mapData.region(rx, ry).ifPresent(region -> {
                        for (OsrsMapData.MapLocation location : region.locations()) {
                            // Absolute tile is region index times 64 plus the local offset, for
                            // example region 50 with local 22 gives tile 3222.
                            int tileX = region.regionX() * 64 + location.localX();
                            int tileY = region.regionY() * 64 + location.localY();
                            double x = OsrsMapData.minecraftCenterX(tileX);
                            double z = OsrsMapData.minecraftCenterZ(tileY);
                            double dx = x - player.getX();
                            double dz = z - player.getZ();
                            double distanceSquared = (dx * dx) + (dz * dz);
                            if (distanceSquared > OSRS_POINT_RADIUS_SQUARED) {
                                continue;
                            }
                            OsrsMapData.ObjectProfile object = mapData.object(location.objectId());
                            // Locations whose object id has no profile are skipped along with
                            // names that are not map points.
                            if (object == null || !isMapPoint(object.name())) {
                                continue;
                            }
                            collected.add(new OsrsPointDistance(location.objectId(), tileX, tileY, location.plane(), object.name(), distanceSquared));
                        }
                    });
                }
            }
            List<OsrsPointDistance> nearby = collected;
            nearby.sort(Comparator.comparingDouble(OsrsPointDistance::distanceSquared));
            // subList returns a view of the first 48 nearest points; shorter lists are used whole.
            if (nearby.size() > MAX_OSRS_POINTS) {
                nearby = nearby.subList(0, MAX_OSRS_POINTS);
            }
            Set<String> desiredIds = new HashSet<>();
            for (OsrsPointDistance point : nearby) {
                // The id depends only on object id and tile, so the same object keeps the same id
                // across refreshes. The plane is not part of it, so matching objects on one tile
                // on different planes share one entry.
                String id = point.objectId() + "_" + point.tileX() + "_" + point.tileY();
                desiredIds.add(id);
                int x = OsrsMapData.minecraftCenterX(point.tileX());
                int z = OsrsMapData.minecraftCenterZ(point.tileY());
                // Plane 2 and above are placed at Y -32, and lower planes at Y 50.
                int y = point.plane() >= 2 ? -32 : 50;
                String symbol = pointSymbol(point.name());
                Waypoint existing = group.get(id);
                // Colour is not compared because pointColor derives it from the name alone, so an
                // equal name implies an equal colour.
                if (existing == null || existing.getX() != x || existing.getY() != y || existing.getZ() != z
                        || !Objects.equals(existing.getName(), point.name())
                        || !Objects.equals(existing.getSymbol(), symbol)) {
                    group.add(id, new Waypoint(x, y, z, point.name(), symbol, pointColor(point.name()), WaypointPurpose.NORMAL));
                }
            }
            // Any id in the group that was not produced this pass is removed, leaving exactly the
            // desired set.
            List<String> existingIds = new ArrayList<>();
            group.getIds().forEach(existingIds::add);
            for (String id : existingIds) {
                if (!desiredIds.contains(id)) {
                    group.remove(id);
                }
            }
        }

        /**
         * Case-insensitive substring test, so any name containing one of these words anywhere
         * qualifies, for example "Bank booth" or "Wooden ladder".
         */
        private static boolean isMapPoint(String name) {
            String n = name.toLowerCase(Locale.ROOT);
            return n.contains("bank") || n.contains("altar") || n.contains("furnace") || n.contains("anvil")
                    || n.contains("range") || n.contains("fishing spot") || n.contains("fairy ring")
                    || n.contains("spirit tree") || n.contains("obelisk") || n.contains("mine entrance")
                    || n.contains("cave entrance") || n.contains("dungeon entrance") || n.contains("boat")
                    || n.contains("ship") || n.contains("ladder") || n.contains("staircase");
        }

        /**
         * The first matching check wins, so "Fishing boat" gets "F" rather than "~". Names with
         * none of these words, such as "Ladder" or "Fairy ring", get "T".
         */
        private static String pointSymbol(String name) {
            String n = name.toLowerCase(Locale.ROOT);
            if (n.contains("bank")) {
                return "B";
            }
            if (n.contains("altar")) {
                return "A";
            }
            if (n.contains("fishing")) {
                return "F";
            }
            if (n.contains("furnace") || n.contains("anvil") || n.contains("range")) {
                return "S";
            }
            if (n.contains("boat") || n.contains("ship")) {
                return "~";
            }
            if (n.contains("mine") || n.contains("cave") || n.contains("dungeon")) {
                return "D";
            }
            return "T";
        }

        /**
         * Checks run in order: bank is gold, altar or fishing is aqua, cave, dungeon or mine is
         * red, and anything else, such as "Furnace", is lime.
         */
        private static WaypointColor pointColor(String name) {
            String n = name.toLowerCase(Locale.ROOT);
            if (n.contains("bank")) {
                return WaypointColor.GOLD;
            }
            if (n.contains("altar") || n.contains("fishing")) {
                return WaypointColor.AQUA;
            }
            if (n.contains("cave") || n.contains("dungeon") || n.contains("mine")) {
                return WaypointColor.RED;
            }
            return WaypointColor.LIME;
        }

        /**
         * Copies position and name from the source and adds a symbol and colour derived from the
         * name. The group is rewritten only when any of these differ from the stored entry.
         */
        private static void syncWaypoint(ThirdPartyWaypoints group, String id, Waypoint source) {
            WaypointColor color = landmarkColor(source.getName());
            String symbol = landmarkSymbol(source.getName());
            Waypoint existing = group.get(id);
            if (existing != null && existing.getX() == source.getX() && existing.getY() == source.getY()
                    && existing.getZ() == source.getZ() && Objects.equals(existing.getName(), source.getName())
                    && Objects.equals(existing.getSymbol(), symbol) && existing.getWaypointColor() == color) {
                return;
            }
            group.add(id, new Waypoint(source.getX(), source.getY(), source.getZ(), source.getName(), symbol, color, WaypointPurpose.NORMAL));
        }

        private static String landmarkId(Waypoint waypoint) {
            // The key uses X and Z only, so two source waypoints at the same X and Z but different
            // Y map to one landmark.
            return "hub_" + waypoint.getX() + "_" + waypoint.getZ();
        }

        /**
         * Builds up to two uppercase initials from runs of ASCII letters and digits, for example
         * "Lumbridge Castle" gives "LC" and "Varrock" gives "V". Null or blank names give "?".
         */
        private static String landmarkSymbol(String name) {
            if (name == null || name.isBlank()) {
                return "?";
            }
            StringBuilder symbol = new StringBuilder(2);
            for (String word : name.split("[^A-Za-z0-9]+")) {
                // Only the first two words contribute, so "Port Sarim Docks" gives "PS".
                if (!word.isEmpty() && symbol.length() < 2) {
                    symbol.append(Character.toUpperCase(word.charAt(0)));
                }
            }
            // When the name has no ASCII letter or digit, the first character uppercased is used
            // instead, so "***" gives "*".
            return symbol.isEmpty() ? name.substring(0, 1).toUpperCase(Locale.ROOT) : symbol.toString();
        }

        /**
         * The first matching group wins, and a null name falls through to lime. "port " includes
         * the trailing space, so "Port Sarim" is aqua but "Portal" is not.
         */
        private static WaypointColor landmarkColor(String name) {
            String normalized = name == null ? "" : name.toLowerCase(Locale.ROOT);
            if (normalized.contains("god wars") || normalized.contains("barrows") || normalized.contains("darkmeyer")
                    || normalized.contains("ferox") || normalized.contains("wintertodt")) {
                return WaypointColor.RED;
            }
            if (normalized.contains("port ") || normalized.contains("island") || normalized.contains("isle")
                    || normalized.contains("musa point") || normalized.contains("brimhaven")
                    || normalized.contains("catherby")) {
                return WaypointColor.AQUA;
            }
            if (normalized.contains("guild") || normalized.contains("castle") || normalized.contains("grand exchange")) {
                return WaypointColor.GOLD;
            }
            return WaypointColor.LIME;
        }

        /**
         * Pairs a source waypoint with its squared distance so candidates can be sorted before the
         * cap of 8.
         */
        private record WaypointDistance(Waypoint waypoint, double distanceSquared) {
        }

        /**
         * Holds the fields needed to build an OSRS point waypoint, plus the squared distance used
         * for sorting before the cap of 48.
         */
        private record OsrsPointDistance(int objectId, int tileX, int tileY, int plane, String name, double distanceSquared) {
        }
    }
}
