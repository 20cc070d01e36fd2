/*
 * Lets a player moor their piloted boat at a port buoy, keeps a record of that mooring on the
 * player, and shows it through a command. `useBuoy` runs the checks that can refuse a mooring,
 * finds a dock, then hands off to `disembark`. `disembark` dismounts, moors the boat, writes the
 * record and teleports the player ashore. The record lives in the player's persistent data under
 * one key, so each player keeps only their latest mooring. A clone handler carries the record over
 * when the player object is replaced, and `/boat` reads it back.
 */
package com.alsavia.anotherscape.entity;

import com.alsavia.anotherscape.world.osrs.OsrsDockLanding;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

@EventBusSubscriber(modid = "anotherscape")
public final class SailingMoorings {
    /**
     * Key in the player's persistent data holding the last mooring record.
     */
    public static final String DATA = "AnotherScapeBoatMooring";

    private SailingMoorings() {
    }

    /**
     * Returns true only when the boat was moored. All refusals return false, and only some of them
     * send the player a message.
     */
    public static boolean useBuoy(ServerPlayer player, BlockPos buoy) {
        if (!player.level().dimension().equals(OsrsMapDimension.OSRS_LEVEL)
                || player.isSpectator() || !player.isAlive()
                || player.distanceToSqr(buoy.getCenter()) > 16.0D * 16.0D) {
            return false;
        }
        if (!(player.getVehicle() instanceof SailingBoatEntity boat)
                || boat.getControllingPassenger() != player) {
            tell(player, "Sail your boat to the buoy to moor it. /boat shows your saved mooring.");
            return false;
        }
        // A boat with no owner can be moored by whoever is piloting it.
        if (boat.boatOwner() != null && !boat.boatOwner().equals(player.getUUID())) {
            tell(player, "Only this boat's owner can save its mooring.");
            return false;
        }
        Vec3 dock = OsrsDockLanding.find(player, buoy);
        if (dock == null) {
            tell(player, "There is no clear, dry dock nearby. Your boat has not been moored.");
            return false;
        }
        return disembark(player, boat, buoy, dock);
    }

    /**
     * Package-private so the steps can be called without going through buoy lookup. It must
     * dismount first, because a rider still attached would travel with the boat rather than the
     * teleport.
     */
    static boolean disembark(ServerPlayer player, SailingBoatEntity boat,
            BlockPos buoy, Vec3 dock) {
        player.stopRiding();
        if (player.isPassenger()) return false; // dismount failed; leave the boat as it is
        // The record is only written after mooring, so a failed dismount saves nothing.
        boat.moor(player);
        CompoundTag data = new CompoundTag();
        data.putUUID("Boat", boat.getUUID());
        data.putString("Dimension", boat.level().dimension().location().toString());
        data.putDouble("X", boat.getX()); data.putDouble("Y", boat.getY());
        data.putDouble("Z", boat.getZ()); data.putFloat("Yaw", boat.getYRot());
        // The buoy position is stored packed into one long by `asLong`.
        data.putString("Kind", boat.kind().id); data.putLong("Buoy", buoy.asLong());
        data.putDouble("DockX", dock.x); data.putDouble("DockY", dock.y);
        data.putDouble("DockZ", dock.z);
        // Replaces any earlier mooring record for this player.
        player.getPersistentData().put(DATA, data);
        player.teleportTo(player.serverLevel(), dock.x, dock.y, dock.z,
                player.getYRot(), 0F);
        // Velocity and fall distance are cleared so the player does not keep boat momentum or take
        // fall damage on arrival at the dock.
        player.setDeltaMovement(Vec3.ZERO);
        player.resetFallDistance();
        tell(player, "Boat moored and location saved. Use /boat to find it.");
        return true;
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        if (event.getOriginal().getPersistentData().contains(DATA)) {
            event.getEntity().getPersistentData().put(DATA,
                    event.getOriginal().getPersistentData().getCompound(DATA).copy());
        }
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        var boat = event.getDispatcher().register(Commands.literal("boat")
                .executes(c -> show(c.getSource().getPlayerOrException()))
                .then(Commands.literal("location")
                        .executes(c -> show(c.getSource().getPlayerOrException()))));
        event.getDispatcher().register(Commands.literal("boats")
                .executes(c -> show(c.getSource().getPlayerOrException()))
                .redirect(boat));
    }

    /**
     * Returns 1 when a mooring was shown and 0 when none is saved, as the command's result.
     */
    private static int show(ServerPlayer player) {
        CompoundTag data = player.getPersistentData().getCompound(DATA);
        if (!data.hasUUID("Boat")) {
            tell(player, "No saved mooring. Right-click a port buoy while piloting your boat to moor at its dock.");
            return 0;
        }
        // The saved boat coordinates are floored to a block, and world z becomes the OSRS y
        // coordinate.
        BlockPos at = BlockPos.containing(data.getDouble("X"), data.getDouble("Y"), data.getDouble("Z"));
        tell(player, "Last mooring: " + data.getString("Kind")
                + " at OSRS " + OsrsMapData.osrsX(at.getX())
                + ", " + OsrsMapData.osrsY(at.getZ())
                + " (world " + at.getX() + ", " + at.getY() + ", " + at.getZ() + ").");
        return 1;
    }

    private static void tell(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal(message));
    }
}
