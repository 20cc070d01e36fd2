/*
 * Finds the travel routes that apply when a player in the OSRS dimension interacts with a mob that
 * is not an OsrsNpcEntity, bumps a boat into a maritime structure, uses a dock, steps on a trigger
 * tile, or uses a spirit tree. Candidate routes come from OsrsQuickTravelCatalog and are narrowed
 * by whichever plane's surface height is closest, or by matching intermap links from OsrsMapData.
 * The private interact(player, routes, spiritTree) is the shared end point: a single free route
 * travels at once, and otherwise OsrsQuickTravelMenu opens with the routes serialized for the
 * client. travel rechecks teleport blocks, range and route membership, and travelWithFare takes
 * the fare before departure and refunds it if departure does not happen.
 */
package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.economy.CoinPouchData;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.magic.TeleportBlockData;
import com.alsavia.anotherscape.poh.PlayerOwnedHouseSystem;
import com.alsavia.anotherscape.world.SpawnHubTravel;
import com.alsavia.anotherscape.world.osrs.OsrsQuickTravelCatalog.Route;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Registered on the event bus so that onResidentInteract receives entity interaction events.
 */
@EventBusSubscriber(modid = "anotherscape")
public final class OsrsQuickTravelNetwork {
    /**
     * Compared with the squared horizontal distance in canUse, so a player is in range within 18
     * blocks of a route source.
     */
    private static final double USE_DISTANCE_SQUARED = 18.0D * 18.0D;

    private OsrsQuickTravelNetwork() {
    }

    @SubscribeEvent
    public static void onResidentInteract(PlayerInteractEvent.EntityInteract event) {
        // Only mobs are handled here; OsrsNpcEntity mobs and all non-mob entities are ignored.
        if (!(event.getTarget() instanceof Mob mob) || mob instanceof OsrsNpcEntity) {
            return;
        }
        InteractionResult result = interact(event.getTarget(), event.getEntity());
        // The event is cancelled only when the result consumes the action: SUCCESS on the client
        // for a known actor, or CONSUME on the server when routes were acted on.
        if (result.consumesAction()) {
            event.setCancellationResult(result);
            event.setCanceled(true);
        }
    }

    public static boolean interactBoatCollision(ServerPlayer player, BlockPos boatPosition) {
        if (!player.serverLevel().dimension().equals(OsrsMapDimension.OSRS_LEVEL)) {
            return false;
        }
        List<Route> routes = routesAtBestPlane(player, boatPosition);
        // Boat collisions only offer routes when the first route at the best-matching plane is
        // maritime.
        if (routes.isEmpty() || !routes.getFirst().isMaritime()) {
            return false;
        }
        OsrsMapData mapData = OsrsMapData.forServer(player.server);
        int plane = routes.getFirst().sourcePlane();
        int protocolX = OsrsMapData.osrsX(boatPosition.getX());
        int protocolY = OsrsMapData.osrsY(boatPosition.getZ());
        // Rejects boats more than 12 blocks above or below the plane's surface height plus one, so
        // a boat on another level does not pick up this plane's routes.
        if (Math.abs((mapData.surfaceY(plane, protocolX, protocolY) + 1) - boatPosition.getY()) > 12) {
            return false;
        }
        // Scans every 64-tile region within 16 tiles of the boat; e.g. protocolX 130 covers
        // regions floorDiv(114, 64) = 1 through floorDiv(146, 64) = 2.
        for (int regionX = Math.floorDiv(protocolX - 16, 64);
                regionX <= Math.floorDiv(protocolX + 16, 64); regionX++) {
            for (int regionY = Math.floorDiv(protocolY - 16, 64);
                    regionY <= Math.floorDiv(protocolY + 16, 64); regionY++) {
                OsrsMapData.RegionData region = mapData.region(regionX, regionY).orElse(null);
                if (region == null) {
                    continue;
                }
                for (OsrsMapData.MapLocation location : region.locations()) {
                    OsrsMapData.ObjectProfile object = mapData.object(location.objectId());
                    if (location.plane() != plane || !MaritimeStructureClassifier.isMaritimeStructure(
                            location.objectId(), object.name())) {
                        continue;
                    }
                    int baseX = regionX * 64 + location.localX();
                    int baseY = regionY * 64 + location.localY();
                    // An odd orientation swaps the object's X and Y sizes, and any size below 1 is
                    // treated as one tile.
                    boolean rotated = (location.orientation() & 1) != 0;
                    int spanX = Math.max(1, rotated ? object.sizeY() : object.sizeX());
                    int spanY = Math.max(1, rotated ? object.sizeX() : object.sizeY());
                    // The boat tile must lie inside the object's footprint, which includes the
                    // base tile and excludes base plus span.
                    if (protocolX >= baseX && protocolX < baseX + spanX
                            && protocolY >= baseY && protocolY < baseY + spanY) {
                        return interact(player, routes);
                    }
                }
            }
        }
        return false;
    }

    public static boolean interact(ServerPlayer player, BlockPos dockPosition, int plane) {
        OsrsMapData mapData = OsrsMapData.forServer(player.server);
        int protocolX = OsrsMapData.osrsX(dockPosition.getX());
        int protocolY = OsrsMapData.osrsY(dockPosition.getZ());
        return interact(player, routesAtTraversal(mapData, plane, protocolX, protocolY));
    }

    static List<Route> routesAtTraversal(OsrsMapData mapData, int plane, int protocolX, int protocolY) {
        // Each distinct source plane among the nearby links (range argument 3) is searched once in
        // the catalog. Only routes whose source X, Y and plane exactly match one of those links
        // are kept.
        List<OsrsMapData.IntermapLink> links = mapData.intermapLinksNear(plane, protocolX, protocolY, 3);
        return links.stream().map(OsrsMapData.IntermapLink::sourcePlane).distinct()
                .flatMap(sourcePlane -> OsrsQuickTravelCatalog.routesNear(
                        sourcePlane, protocolX, protocolY).stream())
                .filter(route -> links.stream().anyMatch(link -> link.sourceX() == route.sourceX()
                        && link.sourceY() == route.sourceY() && link.sourcePlane() == route.sourcePlane()))
                .toList();
    }

    public static boolean interactPlayerOwnedHouseSpiritTree(ServerPlayer player, BlockPos spiritTreePosition) {
        List<Route> routes = OsrsQuickTravelCatalog.playerOwnedHouseSpiritTreeRoutes();
        // The position is passed on so that canUse and travel take the spirit-tree branch rather
        // than the distance check.
        if (!PlayerOwnedHouseSystem.canUseSpiritTree(player, spiritTreePosition)) {
            return false;
        }
        return interact(player, routes, spiritTreePosition);
    }

    public static boolean interactSpawnHubSpiritTree(ServerPlayer player, BlockPos spiritTreePosition) {
        if (!SpawnHubTravel.canUseSpiritTree(player, spiritTreePosition)) {
            return false;
        }
        // The spawn hub tree offers the same route list as the house spirit tree; only the
        // permission check differs.
        return interact(
                player, OsrsQuickTravelCatalog.playerOwnedHouseSpiritTreeRoutes(), spiritTreePosition);
    }

    public static boolean interact(ServerPlayer player, BlockPos resourcePosition) {
        return interact(player, routesAtBestPlane(player, resourcePosition));
    }

    public static InteractionResult interact(Entity source, Player player) {
        if (!source.level().dimension().equals(OsrsMapDimension.OSRS_LEVEL)) {
            return InteractionResult.PASS;
        }
        String actorName = source.getName().getString();
        BlockPos resourcePosition = source.blockPosition();
        boolean known = false;
        // Runs on both sides, and only checks whether this actor name has routes near the tile on
        // any of planes 0 to 3. The client can therefore answer SUCCESS without choosing routes.
        for (int plane = 0; plane < 4 && !known; plane++) {
            known = !OsrsQuickTravelCatalog.routesNearActor(plane,
                    OsrsMapData.osrsX(resourcePosition.getX()), OsrsMapData.osrsY(resourcePosition.getZ()),
                    actorName).isEmpty();
        }
        if (!known) {
            return InteractionResult.PASS;
        }
        if (source.level().isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.PASS;
        }
        // The server then picks the plane whose first route's surface height is closest,
        // restricted to routes for this actor.
        List<Route> routes = routesAtBestPlane(serverPlayer, resourcePosition, actorName);
        return interact(serverPlayer, routes) ? InteractionResult.CONSUME : InteractionResult.PASS;
    }

    static boolean enterTrigger(ServerPlayer player, BlockPos position, int plane) {
        List<Route> routes = routesAtTraversal(
                OsrsMapData.forServer(player.server), plane,
                OsrsMapData.osrsX(position.getX()), OsrsMapData.osrsY(position.getZ()));
        if (routes.isEmpty()) {
            return false;
        }
        // Unlike the menu path, a paid or multi-route tile opens nothing here, yet it still
        // returns true because routes exist. The result of travel is not checked.
        if (routes.size() == 1 && routes.getFirst().fareGp() == 0) {
            travel(player, routes, routes.getFirst());
        }
        return true;
    }

    public static boolean travel(ServerPlayer player, List<Route> sourceRoutes, Route destination) {
        return travel(player, sourceRoutes, destination, null);
    }

    public static boolean travel(
            ServerPlayer player,
            List<Route> sourceRoutes,
            Route destination,
            BlockPos spiritTreePosition) {
        // All checks run again here because menu clicks arrive after the menu was opened. contains
        // relies on Route.equals, so the destination must be one of the offered routes.
        if (!TeleportBlockData.allowTeleport(player) || !canUse(player, sourceRoutes, spiritTreePosition)
                || !sourceRoutes.contains(destination)) {
            return false;
        }
        // House entrances skip both the fare and the map teleport, and succeed when
        // PlayerOwnedHouseSystem.enter returns a positive value.
        if (destination.entersPlayerOwnedHouse() || destination.entersPlayerOwnedHouseViaSpiritTree()) {
            return PlayerOwnedHouseSystem.enter(player) > 0;
        }
        return travelWithFare(player, destination,
                () -> OsrsMapTraversal.teleportToTravelDestination(player,
                        destination.destinationX(), destination.destinationY(), destination.destinationPlane(),
                        destination.destinationLabel(), destination.mode()));
    }

    static boolean travelWithFare(
            ServerPlayer player,
            Route destination,
            BooleanSupplier departOnce) {
        int fare = destination.fareGp();
        // If spendCarried fails, the player is told the fare and the amount carried, and the
        // method stops before any departure.
        if (fare > 0 && !CoinPouchData.spendCarried(player, fare)) {
            player.sendSystemMessage(Component.literal("Travel to " + destination.destinationLabel()
                    + " costs " + destination.fareLabel() + ". You have "
                    + CoinPouchData.carried(player) + " GP in your coin pouch.")
                    .withStyle(ChatFormatting.RED));
            return false;
        }

        // departed starts false so the finally block refunds the fare when departOnce returns
        // false or throws. For example, a 30 GP fare is spent, the teleport fails, and 30 GP is
        // added back.
        boolean departed = false;
        try {
            departed = departOnce.getAsBoolean();
            if (departed && fare > 0) {
                player.sendSystemMessage(Component.literal("Paid " + destination.fareLabel()
                        + " for passage to " + destination.destinationLabel() + ".")
                        .withStyle(ChatFormatting.GOLD));
            }
            return departed;
        } finally {
            if (!departed && fare > 0) {
                CoinPouchData.addCarried(player, fare);
            }
        }
    }

    public static boolean canUse(ServerPlayer player, List<Route> routes) {
        return canUse(player, routes, null);
    }

    public static boolean canUse(ServerPlayer player, List<Route> routes, BlockPos spiritTreePosition) {
        // The spirit-tree branch ignores dimension and distance. The list must be non-empty, every
        // route must start at a house spirit tree, and either the house check or the spawn hub
        // check must accept the tree position.
        if (spiritTreePosition != null) {
            return !routes.isEmpty()
                    && routes.stream().allMatch(Route::startsAtPlayerOwnedHouseSpiritTree)
                    && (PlayerOwnedHouseSystem.canUseSpiritTree(player, spiritTreePosition)
                    || SpawnHubTravel.canUseSpiritTree(player, spiritTreePosition));
        }
        if (routes.isEmpty() || !player.serverLevel().dimension().equals(OsrsMapDimension.OSRS_LEVEL)) {
            return false;
        }
        for (Route route : routes) {
            // Adds half a block to measure from the middle of the source block. Only X and Z are
            // compared, so height difference is ignored.
            double centerX = OsrsMapData.minecraftCenterX(route.sourceX()) + 0.5D;
            double centerZ = OsrsMapData.minecraftCenterZ(route.sourceY()) + 0.5D;
            double deltaX = player.getX() - centerX;
            double deltaZ = player.getZ() - centerZ;
            if (deltaX * deltaX + deltaZ * deltaZ <= USE_DISTANCE_SQUARED) {
                return true;
            }
        }
        return false;
    }

    private static boolean interact(ServerPlayer player, List<Route> routes) {
        return interact(player, routes, null);
    }

    private static boolean interact(
            ServerPlayer player,
            List<Route> routes,
            BlockPos spiritTreePosition) {
        if (routes.isEmpty()) {
            return false;
        }
        // A single free route travels at once, and the method returns true whatever travel
        // returns, because the interaction was handled.
        if (routes.size() == 1 && routes.getFirst().fareGp() == 0) {
            travel(player, routes, routes.getFirst(), spiritTreePosition);
            return true;
        }
        // The menu title is the first route's mode text.
        String mode = routes.getFirst().mode();
        player.openMenu(new SimpleMenuProvider((containerId, playerInventory, menuPlayer) ->
                new OsrsQuickTravelMenu(containerId, playerInventory, routes, spiritTreePosition),
                Component.literal(mode)), buffer -> {
                    // The write order must match OsrsQuickTravelMenu's buffer constructor and
                    // readRoutes, including the string limits and the trailing optional
                    // spirit-tree position.
                    buffer.writeVarInt(routes.size());
                    for (Route route : routes) {
                        buffer.writeInt(route.sourceX());
                        buffer.writeInt(route.sourceY());
                        buffer.writeByte(route.sourcePlane());
                        buffer.writeInt(route.destinationX());
                        buffer.writeInt(route.destinationY());
                        buffer.writeByte(route.destinationPlane());
                        buffer.writeUtf(route.destinationLabel(), 80);
                        buffer.writeUtf(route.mode(), 48);
                        buffer.writeUtf(route.sourceDescription(), 96);
                        buffer.writeVarInt(route.fareGp());
                    }
                    buffer.writeBoolean(spiritTreePosition != null);
                    if (spiritTreePosition != null) {
                        buffer.writeBlockPos(spiritTreePosition);
                    }
                });
        return true;
    }

    private static List<Route> routesAtBestPlane(ServerPlayer player, BlockPos resourcePosition) {
        return routesAtBestPlane(player, resourcePosition, null);
    }

    private static List<Route> routesAtBestPlane(
            ServerPlayer player,
            BlockPos resourcePosition,
            String actorName) {
        int protocolX = OsrsMapData.osrsX(resourcePosition.getX());
        int protocolY = OsrsMapData.osrsY(resourcePosition.getZ());
        ServerLevel level = player.serverLevel();
        OsrsMapData mapData = OsrsMapData.forServer(level.getServer());
        // Chooses, among planes 0 to 3 that have nearby routes, the one whose first route's
        // surface plus one is closest to the block's Y. Ties keep the lower plane because only a
        // strictly smaller delta replaces the best. With block Y 70, surface 64 on plane 0 gives
        // delta 5 and surface 68 on plane 1 gives delta 1, so plane 1 wins. The result is an empty
        // list when no plane has routes.
        List<Route> best = List.of();
        int bestHeightDelta = Integer.MAX_VALUE;
        for (int plane = 0; plane < 4; plane++) {
            List<Route> routes = actorName == null
                    ? OsrsQuickTravelCatalog.routesNear(plane, protocolX, protocolY)
                    : OsrsQuickTravelCatalog.routesNearActor(plane, protocolX, protocolY, actorName);
            if (routes.isEmpty()) {
                continue;
            }
            Route route = routes.getFirst();
            int surfaceY = mapData.surfaceY(plane, route.sourceX(), route.sourceY()) + 1;
            int heightDelta = Math.abs(surfaceY - resourcePosition.getY());
            if (heightDelta < bestHeightDelta) {
                best = routes;
                bestHeightDelta = heightDelta;
            }
        }
        return best;
    }
}
