/*
 * Every 100 ticks on a server level, keeps the sailing-task creatures from SailingPortTaskCatalog
 * and the map's aquatic surface spawns present near players. tick indexes live placed NPCs by
 * placement key, then for each habitat near a player it either moves an existing aquatic resident
 * underwater once or creates a missing creature. placeUnderwater does the randomised spot search
 * for both paths, and UNDERWATER_HOME_TAG in persistent data records which creatures already have
 * an underwater home.
 */
package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.entity.AquaticSpawnPlacement;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.entity.SailingPortTaskCatalog;

import java.util.HashMap;
import java.util.LinkedHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/** Keeps the authored sailing-task creatures spawned near players. */
public final class OsrsSailingBountySpawns {
    private static final String UNDERWATER_HOME_TAG = "SailingUnderwaterHomeV1";

    private OsrsSailingBountySpawns() {}

    @SubscribeEvent
    public static void tick(LevelTickEvent.Post event) {
        // Also skips levels with no players, since spawning only ever happens within 80 blocks of
        // one.
        if (!(event.getLevel() instanceof ServerLevel level)
                || !OsrsSailingActivities.enabled(level)
                || level.getGameTime() % 100L != 0L
                || level.players().isEmpty()) return;

        // If two entities share a key, the first one met is kept; blank keys are never indexed.
        HashMap<String, OsrsNpcEntity> residents = new HashMap<>();
        for (Entity entity : level.getAllEntities())
            if (entity instanceof OsrsNpcEntity npc && !npc.isRemoved()
                    && !npc.osrsMapPlacementKey().isBlank())
                residents.putIfAbsent(npc.osrsMapPlacementKey(), npc);
        // The set drops map spawns equal to catalog ones, so no habitat is handled twice.
        LinkedHashSet<SailingPortTaskCatalog.Spawn> habitats = new LinkedHashSet<>(
                SailingPortTaskCatalog.spawns());
        habitats.addAll(OsrsMapNpcPlacements.forServer(level.getServer())
                .aquaticSurfaceSpawns(OsrsMapData.forServer(level.getServer())));
        for (SailingPortTaskCatalog.Spawn spawn : habitats) {
            Vec3 at = OsrsSailingActivities.world(spawn.x(), spawn.y(), 50.25D);
            BlockPos pos = BlockPos.containing(at);
            // A squared distance below 6400 means within 80 blocks; the area 32 blocks either side
            // along x and z must also be loaded.
            if (level.players().stream().noneMatch(player -> player.distanceToSqr(at) < 80D * 80D)
                    || !level.hasChunksAt(pos.offset(-32, 0, -32), pos.offset(32, 0, 32)))
                continue;
            // Must match the key passed to bindToOsrsMapPlacement so later passes find the
            // resident; for example, entity crab at 120, 340 gives "crab:120:340:0".
            String key = spawn.entity() + ":" + spawn.x() + ":" + spawn.y()
                    + ":0";
            ResourceLocation type = ResourceLocation.fromNamespaceAndPath(
                    "anotherscape", spawn.entity());
            OsrsNpcEntity resident = residents.get(key);
            if (resident != null) {
                // A failed move leaves the resident untagged, so it is retried on a later pass.
                if (resident.isAquaticCreature() && !resident.isDeadOrDying()
                        && resident.getTarget() == null
                        && !resident.getPersistentData()
                                .getBoolean(UNDERWATER_HOME_TAG)
                        && placeUnderwater(level, resident, at)) {
                    resident.bindToOsrsMapPlacement(key, resident.getX(),
                            resident.getY(), resident.getZ(), 0F, 6, type);
                    resident.getPersistentData().putBoolean(UNDERWATER_HOME_TAG,
                            true);
                }
                continue;
            }
            Entity created = BuiltInRegistries.ENTITY_TYPE.getOptional(type)
                    .map(t -> t.create(level))
                    .orElse(null);
            if (!(created instanceof OsrsNpcEntity npc)) continue;
            // Non-aquatic creatures spawn exactly at the anchor and only if that block holds
            // water; otherwise the entity is discarded before it is added to the level.
            if (npc.isAquaticCreature()) {
                if (!placeUnderwater(level, npc, at)) {
                    npc.discard();
                    continue;
                }
                npc.getPersistentData().putBoolean(UNDERWATER_HOME_TAG, true);
            } else if (level.getFluidState(pos).is(FluidTags.WATER)) {
                npc.moveTo(at.x, at.y, at.z, 0F, 0F);
            } else {
                npc.discard();
                continue;
            }
            npc.finalizeSpawn(level, level.getCurrentDifficultyAt(pos),
                    MobSpawnType.STRUCTURE, null);
            npc.bindToOsrsMapPlacement(key, npc.getX(), npc.getY(), npc.getZ(),
                    0F, 6, type);
            npc.setRespawnDelayTicks(200);
            if (level.addFreshEntity(npc)) residents.put(key, npc);
        }
    }

    /**
     * Tries nine spots: first the anchor itself, then random angles at a radius of 4 to 16 blocks
     * (4 plus nextInt(13)). Each candidate is centred on the block that AquaticSpawnPlacement.find
     * returns, and it is kept only if the box is collision-free and unobstructed. Failed tries
     * move the NPC, so its original position and rotation are restored before returning false.
     */
    private static boolean placeUnderwater(ServerLevel level,
            OsrsNpcEntity npc, Vec3 anchor) {
        Vec3 previous = npc.position();
        float yaw = npc.getYRot();
        float pitch = npc.getXRot();
        for (int i = 0; i < 9; i++) {
            double angle = level.random.nextDouble() * Math.PI * 2.0D;
            int radius = i == 0 ? 0 : 4 + level.random.nextInt(13);
            int x = (int) Math.floor(anchor.x + Math.cos(angle) * radius);
            int z = (int) Math.floor(anchor.z + Math.sin(angle) * radius);
            BlockPos target = AquaticSpawnPlacement.find(level, npc, x, z,
                    level.random);
            if (target == null) continue;
            npc.moveTo(target.getX() + 0.5D, target.getY(),
                    target.getZ() + 0.5D, yaw, pitch);
            if (level.noCollision(npc) && level.isUnobstructed(npc, Shapes.create(npc.getMovementBoundingBox()))) {
                npc.getNavigation().stop();
                npc.setDeltaMovement(Vec3.ZERO);
                return true;
            }
        }
        npc.moveTo(previous.x, previous.y, previous.z, yaw, pitch);
        return false;
    }
}
