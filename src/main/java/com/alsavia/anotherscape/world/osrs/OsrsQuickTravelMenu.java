/*
 * Container menu that lists travel routes and lets a player pick one by button index. The server
 * builds it from a route list and an optional spirit-tree position. The client rebuilds the same
 * data from the buffer that OsrsQuickTravelNetwork writes when it opens the menu. A server-side
 * click hands the chosen route to OsrsQuickTravelNetwork.travel and closes the menu once travel
 * succeeds, and later clicks are refused. stillValid rechecks OsrsQuickTravelNetwork.canUse on the
 * server.
 */
package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.ModMenus;
import com.alsavia.anotherscape.world.osrs.OsrsQuickTravelCatalog.Route;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public final class OsrsQuickTravelMenu extends AbstractContainerMenu {
    /**
     * Caps how many routes the client reads from the buffer, so the count read from the network
     * never sizes the list beyond 64 entries.
     */
    private static final int MAX_DESTINATIONS = 64;
    private final List<Route> routes;
    /**
     * Non-null only for menus opened at a spirit tree; it switches canUse and travel to the
     * spirit-tree checks instead of the distance check.
     */
    private final BlockPos spiritTreeSource;
    /**
     * Set after the first successful travel so that a second click arriving before the close takes
     * effect does nothing.
     */
    private boolean completed;

    public OsrsQuickTravelMenu(int containerId, Inventory playerInventory, RegistryFriendlyByteBuf buffer) {
        super(ModMenus.OSRS_QUICK_TRAVEL.get(), containerId);
        this.routes = readRoutes(buffer);
        // Read after the routes to match the write order: a boolean flag, then the position only
        // when the flag is true.
        this.spiritTreeSource = buffer.readBoolean() ? buffer.readBlockPos() : null;
    }

    public OsrsQuickTravelMenu(int containerId, Inventory playerInventory, List<Route> routes) {
        this(containerId, playerInventory, routes, null);
    }

    public OsrsQuickTravelMenu(
            int containerId,
            Inventory playerInventory,
            List<Route> routes,
            BlockPos spiritTreeSource) {
        super(ModMenus.OSRS_QUICK_TRAVEL.get(), containerId);
        this.routes = List.copyOf(routes);
        this.spiritTreeSource = spiritTreeSource;
    }

    public List<Route> routes() {
        return routes;
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Rejects clicks after completion and any id outside the list, e.g. id 3 when there are
        // three routes (valid ids 0 to 2).
        if (completed || id < 0 || id >= routes.size()) {
            return false;
        }
        // On the client the click is acknowledged with true without travelling; only the server
        // performs the travel.
        if (player instanceof ServerPlayer serverPlayer) {
            if (!OsrsQuickTravelNetwork.travel(serverPlayer, routes, routes.get(id), spiritTreeSource)) {
                return false;
            }
            // Marked complete and closed only when travel returned true, so a failed travel (fare
            // not paid, out of range) leaves the menu open for another pick.
            completed = true;
            player.closeContainer();
        }
        return true;
    }

    @Override
    public boolean stillValid(Player player) {
        // The client side always counts as valid. On the server the menu stays open only while
        // canUse holds, for example while the player is within 18 blocks of some route source.
        return !(player instanceof ServerPlayer serverPlayer)
                || OsrsQuickTravelNetwork.canUse(serverPlayer, routes, spiritTreeSource);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // The menu adds no slots, so shift-click moving has nothing to move and returns the empty
        // stack.
        return ItemStack.EMPTY;
    }

    private static List<Route> readRoutes(RegistryFriendlyByteBuf buffer) {
        int count = Math.min(MAX_DESTINATIONS, buffer.readVarInt());
        List<Route> routes = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            // Field order and the string limits 80, 48 and 96 must match the writer in
            // OsrsQuickTravelNetwork's private interact, so a change on one side has to be
            // mirrored on the other.
            routes.add(new Route(
                    buffer.readInt(),
                    buffer.readInt(),
                    buffer.readUnsignedByte(),
                    buffer.readInt(),
                    buffer.readInt(),
                    buffer.readUnsignedByte(),
                    buffer.readUtf(80),
                    buffer.readUtf(48),
                    buffer.readUtf(96),
                    buffer.readVarInt()));
        }
        return List.copyOf(routes);
    }
}
