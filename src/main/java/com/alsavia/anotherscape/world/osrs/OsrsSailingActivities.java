/*
 * Places fishing shoals and salvage wrecks from SailingActivityCatalog into the OSRS dimension by
 * converting catalog tile coordinates to world blocks with world. Boat code asks shoalAt and
 * wreckAt for the nearest usable shoal or wreck within 21 blocks that the player's levels and gear
 * allow, and asks locate for a text hint toward the nearest shoal. On each server tick of that
 * level, tick spawns, moves or discards one SailingShoalEntity per shoal and records its UUID in
 * VISUALS, so later ticks reuse the same entity. Shoal positions depend on game time, so they move
 * along their catalog paths.
 */
package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.ModEntities;
import com.alsavia.anotherscape.entity.SailingActivityCatalog;
import com.alsavia.anotherscape.entity.SailingBoatEntity;
import com.alsavia.anotherscape.entity.SailingFacility;
import com.alsavia.anotherscape.entity.SailingPart;
import com.alsavia.anotherscape.entity.SailingShoalEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/** Native-map visuals and queries for fishing shoals and salvage sites. */
public final class OsrsSailingActivities {
    /**
     * Weak keys let unloaded levels drop out; the inner map ties a shoal id to the UUID of its
     * visual entity.
     */
    private static final Map<ServerLevel, Map<String, UUID>> VISUALS = new WeakHashMap<>();

    private OsrsSailingActivities() {
    }

    public static boolean enabled(Level level) {
        return level.dimension().equals(OsrsMapDimension.OSRS_LEVEL);
    }

    /**
     * Example: tile x = 3223, y = 3217 gives block x = 4.5 and z = 4.5; a higher y moves the
     * result north, toward smaller z.
     */
    public static Vec3 world(double x, double y, double height) {
        // Map tile coordinates to world blocks: three blocks per tile, centred in the tile.
        return new Vec3((x - 3222.0) * 3.0 + 1.5, height, (3218.0 - y) * 3.0 + 1.5);
    }

    /**
     * Returns the nearest shoal the player can fish within 21 blocks, comparing squared distances
     * with 441. It returns null outside the OSRS dimension or when nothing qualifies.
     */
    public static SailingActivityCatalog.Shoal shoalAt(SailingBoatEntity boat, int fishingLevel,
            int netTier) {
        if (!enabled(boat.level())) {
            return null;
        }
        SailingActivityCatalog.Shoal nearest = null;
        double best = 21.0 * 21.0;
        for (SailingActivityCatalog.Shoal shoal : SailingActivityCatalog.shoals()) {
            if (fishingLevel < shoal.fishingLevel() || netTier < shoal.minNetTier()) {
                continue;
            }
            SailingActivityCatalog.Point point = shoal.position(boat.level().getGameTime());
            double distance = world(point.x(), point.y(), 50.95).distanceToSqr(boat.position());
            if (distance < best) {
                best = distance;
                nearest = shoal;
            }
        }
        return nearest;
    }

    public record WreckMatch(SailingActivityCatalog.Wreck type, Vec3 position) {
    }

    /**
     * Passing null as the hook station lets any installed salvaging fitting count.
     */
    public static WreckMatch wreckAt(SailingBoatEntity boat, int sailingLevel) {
        return wreckAt(boat, sailingLevel, null);
    }

    /**
     * Distance is measured from the cannon mount of each qualifying salvaging hook, not from the
     * boat's centre. The closest combination of wreck point and hook within 21 blocks wins.
     */
    public static WreckMatch wreckAt(SailingBoatEntity boat, int sailingLevel,
            String hookStation) {
        if (!enabled(boat.level())) {
            return null;
        }
        WreckMatch nearest = null;
        double best = 21.0 * 21.0;
        for (SailingActivityCatalog.Wreck type : SailingActivityCatalog.wrecks()) {
            if (sailingLevel < type.level()) {
                continue;
            }
            for (SailingActivityCatalog.Group group : type.groups()) {
                for (int[] point : group.points()) {
                    Vec3 pos = world(point[0], point[1], 50.95);
                    // When a hook station is given, only that salvaging fitting counts.
                    for (Map.Entry<String, SailingPart> hook : boat.installedParts().entrySet()) {
                        if (hook.getValue().facility() != SailingFacility.SALVAGING
                                || sailingLevel < hook.getValue().sailing()
                                || (hookStation != null && !hookStation.equals(hook.getKey()))) {
                            continue;
                        }
                        // Drops the first eight characters of the part key and parses the rest as
                        // the mount slot number.
                        int slot = Integer.parseInt(hook.getKey().substring(8));
                        double distance = boat.cannonMountPosition(slot).distanceToSqr(pos);
                        if (distance < best) {
                            best = distance;
                            nearest = new WreckMatch(type, pos);
                        }
                    }
                }
            }
        }
        return nearest;
    }

    /**
     * Unlike shoalAt, this ignores level and net requirements and has no distance cap. Using the
     * boat's own Y makes the distance purely horizontal.
     */
    public static String locate(SailingBoatEntity boat) {
        if (!enabled(boat.level())) {
            return "Shoals are found in the OSRS world. You can still trawl for common fish here.";
        }
        SailingActivityCatalog.Shoal nearest = null;
        Vec3 target = null;
        double best = Double.MAX_VALUE;
        for (SailingActivityCatalog.Shoal shoal : SailingActivityCatalog.shoals()) {
            SailingActivityCatalog.Point point = shoal.position(boat.level().getGameTime());
            Vec3 at = world(point.x(), point.y(), boat.getY());
            double distance = at.distanceToSqr(boat.position());
            if (distance < best) {
                best = distance;
                nearest = shoal;
                target = at;
            }
        }
        if (nearest == null) {
            return "No shoals found.";
        }
        // Smaller z is north, so the result is always a diagonal such as northwest or southeast.
        String direction = (target.z < boat.getZ() ? "north" : "south")
                + (target.x < boat.getX() ? "west" : "east");
        // Three blocks per tile: a shoal 30 blocks away is reported as 10 tiles.
        return nearest.name() + ": " + Math.round(Math.sqrt(best) / 3.0)
                + " tiles " + direction + ". Fishing " + nearest.fishingLevel() + " required.";
    }

    @SubscribeEvent
    public static void tick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !enabled(level)) {
            return;
        }
        Map<String, UUID> visuals = VISUALS.computeIfAbsent(level, ignored -> new HashMap<>());
        for (SailingActivityCatalog.Shoal shoal : SailingActivityCatalog.shoals()) {
            SailingActivityCatalog.Point point = shoal.position(level.getGameTime());
            Vec3 at = world(point.x(), point.y(), 50.95);
            // A null result means no entity with the stored UUID is currently in the level.
            Entity entity = visuals.containsKey(shoal.id()) ? level.getEntity(visuals.get(shoal.id())) : null;
            BlockPos water = BlockPos.containing(at);
            // Only show a shoal over loaded water with a player within 128 blocks.
            boolean visible = level.hasChunkAt(water) && level.getFluidState(water).is(FluidTags.WATER)
                    && level.players().stream().anyMatch(p -> p.distanceToSqr(at) < 128.0 * 128.0);
            if (!visible) {
                if (entity != null) {
                    entity.discard();
                }
                // Forgetting the id means the next visible tick spawns a fresh entity.
                visuals.remove(shoal.id());
                continue;
            }
            // A new entity is created when the stored one is missing, removed or of another type.
            if (!(entity instanceof SailingShoalEntity) || entity.isRemoved()) {
                SailingShoalEntity created = ModEntities.SAILING_SHOAL.get().create(level);
                if (created == null) {
                    // If creation fails the shoal is skipped this tick and tried again on the
                    // next.
                    continue;
                }
                created.objectId(shoal.objectId());
                created.setCustomName(Component.literal(shoal.name()));
                created.setPos(at);
                level.addFreshEntity(created);
                visuals.put(shoal.id(), created.getUUID());
                entity = created;
            }
            // Moved every tick so the entity follows the shoal's time-based path.
            entity.setPos(at);
            // Every 10 ticks it sends 12 fishing particles spread 3 blocks sideways and 0.05
            // vertically, with zero speed.
            if (level.getGameTime() % 10 == 0) {
                level.sendParticles(ParticleTypes.FISHING, at.x, at.y, at.z, 12, 3, 0.05, 3, 0);
            }
        }
    }
}
