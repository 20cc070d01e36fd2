/*
 * Lets a player summon one of their own boats with a teleport focus to water near them. The
 * commands open a menu. request validates the saved entry, adds a chunk ticket at the boat's last
 * known position, and records a Pending call keyed by the player. Each server tick then waits
 * until the boat and the entities in the surrounding chunks have loaded, or gives up. After that
 * it calls recall and removes the ticket. recall finds a landing spot with findWater and moves the
 * mounted cannons before the boat. It re-mounts them on the moved boat, or puts them back if a
 * move fails.
 */
package com.alsavia.anotherscape.entity;

import com.alsavia.anotherscape.magic.TeleportBlockData;
import com.alsavia.anotherscape.skill.SkillProgress;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Chunk-loads a chosen boat before warping it to a nearby mooring. */
@EventBusSubscriber(modid = "anotherscape")
public final class BoatCall {
    /**
     * The 120-tick ticket lifespan outlasts the 100-tick timeout in tick.
     */
    private static final TicketType<UUID> TICKET = TicketType.create(
            "anotherscape_boat_call", UUID::compareTo, 120);
    /**
     * Keyed by the caster's UUID, so each player has at most one call in progress.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();

    /**
     * started is the overworld game time when the call was made, and chunk is where the ticket was
     * added.
     */
    private record Pending(
            UUID boat,
            ServerPlayer caster,
            ServerLevel source,
            ChunkPos chunk,
            long started) {
    }

    private BoatCall() {}

    public static boolean open(ServerPlayer player) {
        if (!allowed(player)) return false;
        BoatCallMenu.open(player);
        return true;
    }

    private static boolean allowed(ServerPlayer player) {
        return player.isAlive() && !player.isRemoved() && !player.hasDisconnected()
                && !player.isSpectator() && TeleportBlockData.allowTeleport(player);
    }

    static void tell(ServerPlayer player, String message) {
        player.displayClientMessage(Component.literal(message), false);
    }

    /**
     * The saved entry supplies the boat's last known dimension and position. If the boat is
     * already loaded in some level, it is tracked again so the entry is re-read with its current
     * position, and source switches to that level. A null entry after that re-read is reported as
     * a missing teleport focus.
     */
    public static boolean request(ServerPlayer player, UUID id) {
        if (!allowed(player)) return false;
        if (PENDING.containsKey(player.getUUID())) {
            tell(player, "A boat call is already in progress.");
            return false;
        }
        BoatCallSavedData.Entry entry = BoatCallSavedData.get(player.server).find(id);
        if (entry == null || !entry.owner().equals(player.getUUID())) {
            tell(player, "This boat is no longer available to call.");
            return false;
        }
        ServerLevel source = player.server.getLevel(
                ResourceKey.create(Registries.DIMENSION,
                        entry.dimension()));
        if (source == null) {
            tell(player, "That boat's world is unavailable.");
            return false;
        }
        for (ServerLevel level : player.server.getAllLevels()) {
            if (level.getEntity(id) instanceof SailingBoatEntity loaded) {
                BoatCallSavedData.track(loaded);
                source = level;
                entry = BoatCallSavedData.get(player.server).find(id);
                break;
            }
        }
        if (entry == null) {
            tell(player, "This boat needs an installed teleport focus.");
            return false;
        }
        ChunkPos chunk = new ChunkPos(BlockPos.containing(entry.position()));
        // The ticket has radius 2 and uses the player's UUID as its value. tick removes it with
        // the same key, chunk and radius.
        source.getChunkSource().addRegionTicket(TICKET, chunk, 2, player.getUUID());
        PENDING.put(player.getUUID(), new Pending(
                id, player, source, chunk, player.server.overworld().getGameTime()));
        tell(player, "Locating " + entry.name() + "...");
        return true;
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        var iterator = PENDING.entrySet().iterator();
        while (iterator.hasNext()) {
            var call = iterator.next();
            Pending pending = call.getValue();
            ServerPlayer player = pending.caster();
            boolean active = player.isAlive() && !player.isRemoved()
                    && !player.hasDisconnected();
            long age = event.getServer().overworld().getGameTime() - pending.started();
            Entity found = pending.source().getEntity(pending.boat());
            boolean ready = found != null && age >= 5L
                    && surroundingEntitiesLoaded(pending);
            if (!active || ready || age >= 100L) {
                iterator.remove();
                try {
                    if (active) {
                        if (ready && found instanceof SailingBoatEntity boat) {
                            recall(player, boat);
                        } else {
                            tell(player, "The boat could not be loaded. It has not been "
                                    + "replaced or moved; try again.");
                        }
                    }
                } finally {
                    pending.source().getChunkSource().removeRegionTicket(
                            TICKET, pending.chunk(), 2, call.getKey());
                }
            }
        }
    }

    /**
     * Checks that entities are loaded in all nine chunks around the ticket chunk, so mounted
     * cannons near the hull exist before recall searches for them.
     */
    private static boolean surroundingEntitiesLoaded(Pending pending) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (!pending.source().areEntitiesLoaded(ChunkPos.asLong(
                        pending.chunk().x + dx, pending.chunk().z + dz))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Runs the checks on the player again, because they may have changed while the chunks loaded.
     */
    static boolean recall(ServerPlayer player, SailingBoatEntity boat) {
        if (!allowed(player)) return false;
        if (!boat.isAlive() || !player.getUUID().equals(boat.boatOwner())
                || !boat.has(SailingFacility.TELEPORT)) {
            tell(player, "Only your own boats with an installed teleport focus can be called.");
            return false;
        }
        if (boat.isVehicle() || boat.isPassenger()) {
            tell(player, "Everyone must leave the boat before it can be called.");
            return false;
        }
        var landing = findWater(player.serverLevel(), player.position(), boat);
        if (landing == null) {
            tell(player, "No clear water large enough for this boat within 24 blocks. "
                    + "Move closer to open water.");
            return false;
        }

        // The yaw is read before the move, because the boat is replaced by the entity that
        // changeDimension returns.
        ServerLevel source = (ServerLevel) boat.level();
        float yaw = boat.getYRot();
        // Only cannons within 3 blocks of the hull that report being mounted on this boat travel
        // with it.
        List<DwarfMulticannonEntity> cannons = source.getEntitiesOfClass(DwarfMulticannonEntity.class,
                        boat.getBoundingBox().inflate(3.0D), c -> c.isMountedTo(boat));
        ArrayList<DwarfMulticannonEntity> transferred = new ArrayList<>();
        // If any cannon fails to move, the ones already moved are sent back and the boat stays
        // where it is.
        for (DwarfMulticannonEntity cannon : cannons) {
            Entity moved = cannon.changeDimension(transition(
                    player.serverLevel(), landing, cannon.getYRot()));
            if (moved instanceof DwarfMulticannonEntity result) {
                transferred.add(result);
            } else {
                restoreCannons(transferred, source, boat);
                tell(player, "Boat call was cancelled while moving a mounted cannon.");
                return false;
            }
        }

        // After the move the code uses the entity that changeDimension returns for mooring,
        // re-mounting, tracking and the message.
        Entity moved = boat.changeDimension(transition(player.serverLevel(), landing, yaw));
        if (moved instanceof SailingBoatEntity result) {
            result.moor(player);
            for (DwarfMulticannonEntity cannon : transferred) {
                cannon.mountOn(result, cannon.mountSlot());
            }
            SailingPortTasks.voyage(player, result);
            BoatCallSavedData.track(result);
            SkillProgress.addExperience(player, "magic", 5L);
            tell(player, "Boat called to " + result.blockPosition().toShortString()
                    + ". Board it to take the helm.");
            return true;
        }

        // The boat did not move, so the cannons already at the landing go back onto it.
        restoreCannons(transferred, source, boat);
        tell(player, "Boat call was cancelled. Your boat remains at its mooring.");
        return false;
    }

    /**
     * The entity arrives with zero velocity and pitch 0, and no action runs after arrival.
     */
    private static DimensionTransition transition(ServerLevel level, Vec3 at, float yaw) {
        return new DimensionTransition(level, at, Vec3.ZERO, yaw, 0f,
                DimensionTransition.DO_NOTHING);
    }

    /**
     * Each cannon returns to the mount position of its slot on the original boat and is
     * re-mounted. A cannon whose move fails is not re-mounted.
     */
    private static void restoreCannons(
            Iterable<DwarfMulticannonEntity> cannons,
            ServerLevel source,
            SailingBoatEntity boat) {
        for (DwarfMulticannonEntity cannon : cannons) {
            Entity restored = cannon.changeDimension(transition(
                    source, boat.cannonMountPosition(cannon.mountSlot()),
                    cannon.getYRot()));
            if (restored instanceof DwarfMulticannonEntity result) {
                result.mountOn(boat, result.mountSlot());
            }
        }
    }

    static Vec3 findWater(ServerLevel level, Vec3 caller, SailingBoatEntity boat) {
        return findWater(level, caller, boat, 24);
    }

    /**
     * Candidates lie on a 2-block grid inside a circle. For radius 24 that is up to 25 offsets per
     * axis, filtered by x²+z² <= 576, then sorted nearest first. Each column is scanned from 4
     * above to 24 below the caller for the first water block with no fluid above it. The hull is
     * placed at that block's centre, at the floating height for the boat's deck height. The first
     * spot whose clearance box and whole hull footprint pass is returned, or null if none does.
     */
    static Vec3 findWater(
            ServerLevel level, Vec3 caller, SailingBoatEntity boat, int radius) {
        ArrayList<BlockPos> candidates = new ArrayList<>();
        BlockPos center = BlockPos.containing(caller);
        for (int x = -radius; x <= radius; x += 2) {
            for (int z = -radius; z <= radius; z += 2) {
                if (x * x + z * z <= radius * radius) {
                    candidates.add(center.offset(x, 0, z));
                }
            }
        }
        candidates.sort(Comparator.comparingDouble(p -> p.distToCenterSqr(caller)));
        for (BlockPos candidate : candidates) {
            if (!level.hasChunkAt(candidate)) continue;
            // The upper limit is max build height - 2 so water.above() stays inside the world.
            for (int y = Math.min(level.getMaxBuildHeight() - 2, center.getY() + 4);
                    y >= Math.max(level.getMinBuildHeight(), center.getY() - 24);
                    y--) {
                BlockPos water = new BlockPos(candidate.getX(), y, candidate.getZ());
                if (!level.getFluidState(water).is(FluidTags.WATER)
                        || !level.getFluidState(water.above()).isEmpty()) continue;
                // The surface is the block y plus the fluid's own height in that block.
                double surface = y + level.getFluidState(water).getHeight(level, water);
                Vec3 at = new Vec3(water.getX() + 0.5D,
                        BoatBuoyancyRules.floatingY(
                                surface, boat.kind().deckHeight),
                        water.getZ() + 0.5D);
                AABB hull = boat.getBoundingBox().move(at.subtract(boat.position()));
                // The clearance box is 0.3 wider than the hull on each side and reaches 12 blocks
                // above the hull bottom. It must be loaded, inside the border, and free of
                // collisions.
                AABB clearance = new AABB(hull.minX - 0.3D, hull.minY, hull.minZ - 0.3D,
                        hull.maxX + 0.3D, hull.minY + 12.0D, hull.maxZ + 0.3D);
                if (!level.hasChunksAt(BlockPos.containing(clearance.minX, clearance.minY,
                        clearance.minZ), BlockPos.containing(clearance.maxX, clearance.maxY,
                        clearance.maxZ))
                        || !level.getWorldBorder().isWithinBounds(clearance)
                        || !level.noCollision(boat, clearance)) continue;
                boolean wet = true;
                // Every block column under the hull must have water at y with no fluid above. The
                // inner break and the outer loop's wet test stop the loops at the first failure.
                for (int x = (int) Math.floor(hull.minX);
                        x <= Math.floor(hull.maxX) && wet; x++) {
                    for (int z = (int) Math.floor(hull.minZ); z <= Math.floor(hull.maxZ); z++) {
                        BlockPos sample = new BlockPos(x, y, z);
                        if (!level.getFluidState(sample).is(FluidTags.WATER)
                                || !level.getFluidState(sample.above()).isEmpty()) {
                            wet = false;
                            break;
                        }
                    }
                }
                if (wet) return at;
            }
        }
        return null;
    }

    /**
     * Both /boatcall and /boat call open the menu. They return 1 when it opened and 0 when the
     * player failed the checks.
     */
    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("boatcall")
                .executes(c -> open(c.getSource().getPlayerOrException()) ? 1 : 0));
        event.getDispatcher().register(Commands.literal("boat")
                .then(Commands.literal("call")
                        .executes(c -> open(c.getSource().getPlayerOrException()) ? 1 : 0)));
    }

    /**
     * PENDING is static, so calls left when the server stops would otherwise hold player and level
     * references into the next server start in the same process.
     */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        PENDING.clear();
    }
}
