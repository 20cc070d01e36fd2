/*
 * Marks out a rectangular area in OSRS coordinates and keeps a fixed set of impling NPCs alive
 * inside it. A server tick handler runs every 100 ticks, but only while some player in the OSRS
 * dimension stands inside the area. It collects the tagged NPCs in the area by slot number and
 * spawns an NPC for each slot that has none. The class also exposes a pair of mirrored routes, and
 * a wheat check that needs both a listed object id and an anchor tile inside the area.
 */
package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.entity.OsrsNpcEntity;

import java.util.HashMap;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class PuroPuro {
    /**
     * Inclusive OSRS tile bounds, since containsOsrs accepts both edges, so the area spans 62
     * tiles on each axis (2622 − 2561 + 1 and 4350 − 4289 + 1).
     */
    public static final int MIN_X = 2561;
    public static final int MAX_X = 2622;
    public static final int MIN_Y = 4289;
    public static final int MAX_Y = 4350;

    private static final int PLANE = 0;
    /**
     * At the standard 20 server ticks per second, refills happen every five seconds.
     */
    private static final int RESPAWN_INTERVAL_TICKS = 100;
    /**
     * Radius passed to restrictTo around each NPC's home block.
     */
    private static final int ROAMING_RADIUS = 15;
    /**
     * Persistent-data key that holds a spawned NPC's index into IMPLING_SPAWNS. Its presence marks
     * the NPC as managed here, and its value tells the tick handler which slot is filled.
     */
    private static final String SPAWN_SLOT_TAG = "AnotherScapePuroImplingSlot";

    /**
     * The two routes mirror each other, linking the same two plane-0 points in both directions;
     * the second point, 2592,4319, lies inside the area.
     */
    private static final List<Route> ROUTES = List.of(
        new Route(2427, 4446, PLANE, 2592, 4319, PLANE),
        new Route(2592, 4319, PLANE, 2427, 4446, PLANE));

    private static final List<Integer> MAGICAL_WHEAT_IDS = List.of(
        25016, 25017, 25018, 25019, 25020, 25024, 25025, 25026, 25029);

    /**
     * Slot numbers are the list indices of these 25 entries, so reordering or inserting entries
     * changes which spawn an existing NPC's stored tag refers to.
     */
    private static final List<ImplingSpawn> IMPLING_SPAWNS = List.of(
        new ImplingSpawn("baby_impling", 2572, 4300), new ImplingSpawn("baby_impling", 2586, 4297),
        new ImplingSpawn("baby_impling", 2604, 4302), new ImplingSpawn("baby_impling", 2613, 4312),
        new ImplingSpawn("young_impling", 2570, 4318), new ImplingSpawn("young_impling", 2580, 4308),
        new ImplingSpawn("young_impling", 2602, 4315), new ImplingSpawn("young_impling", 2612, 4334),
        new ImplingSpawn("gourmet_impling", 2571, 4335), new ImplingSpawn("gourmet_impling", 2593, 4305),
        new ImplingSpawn("gourmet_impling", 2604, 4340), new ImplingSpawn("earth_impling", 2580, 4341),
        new ImplingSpawn("earth_impling", 2593, 4331), new ImplingSpawn("earth_impling", 2611, 4299),
        new ImplingSpawn("essence_impling", 2572, 4327), new ImplingSpawn("essence_impling", 2588, 4342),
        new ImplingSpawn("essence_impling", 2607, 4325), new ImplingSpawn("eclectic_impling", 2581, 4322),
        new ImplingSpawn("eclectic_impling", 2601, 4298), new ImplingSpawn("nature_impling", 2588, 4316),
        new ImplingSpawn("nature_impling", 2604, 4333), new ImplingSpawn("magpie_impling", 2579, 4298),
        new ImplingSpawn("ninja_impling", 2611, 4322), new ImplingSpawn("dragon_impling", 2593, 4341),
        new ImplingSpawn("lucky_impling", 2593, 4321));

    private PuroPuro() { }

    public static List<Route> routes() { return ROUTES; }

    public static boolean containsOsrs(int osrsX, int osrsY) {
        return osrsX >= MIN_X && osrsX <= MAX_X && osrsY >= MIN_Y && osrsY <= MAX_Y;
    }

    /**
     * Both conditions must hold: a listed wheat id anchored outside the area returns false.
     */
    public static boolean isMagicalWheat(int objectId, int anchorOsrsX, int anchorOsrsY) {
        return containsOsrs(anchorOsrsX, anchorOsrsY)
            && isMagicalWheatObject(objectId);
    }

    public static boolean isMagicalWheatObject(int objectId) {
        return MAGICAL_WHEAT_IDS.contains(objectId);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Cheap modulo gate first: at tick count 250 the remainder is 50 and the handler returns,
        // at 300 it goes on.
        if (event.getServer().getTickCount() % RESPAWN_INTERVAL_TICKS != 0) return;
        ServerLevel level = event.getServer().getLevel(OsrsMapDimension.OSRS_LEVEL);
        // Returns when the dimension is not loaded or nobody is inside, so slots are refilled only
        // while the area is occupied.
        if (level == null || level.players().stream().noneMatch(PuroPuro::isInside)) return;

        // OSRS Y maps to descending Minecraft Z, so the Z bounds come from the opposite Y edges.
        int minBlockX = OsrsMapData.minecraftX(MIN_X);
        // The +1 on each maximum extends the box to the next tile's mapped coordinate, so the last
        // tile column and row fall inside it.
        int maxBlockX = OsrsMapData.minecraftX(MAX_X + 1);
        int minBlockZ = OsrsMapData.minecraftZ(MAX_Y + 1);
        int maxBlockZ = OsrsMapData.minecraftZ(MIN_Y);
        // The box covers the full build height, so managed NPCs are found at any altitude.
        AABB arena = new AABB(minBlockX, level.getMinBuildHeight(), minBlockZ,
            maxBlockX, level.getMaxBuildHeight(), maxBlockZ);
        // Maps each slot to the first NPC found for it. putIfAbsent keeps that first NPC when
        // several share a slot, and the extra ones are left as they are.
        var existing = new HashMap<Integer, OsrsNpcEntity>();
        for (OsrsNpcEntity npc : level.getEntitiesOfClass(OsrsNpcEntity.class, arena,
                candidate -> candidate.getPersistentData().contains(SPAWN_SLOT_TAG))) {
            existing.putIfAbsent(npc.getPersistentData().getInt(SPAWN_SLOT_TAG), npc);
        }
        // Any slot with no entry gets a spawn, including slots whose NPC has died, been removed,
        // or moved outside the box.
        for (int slot = 0; slot < IMPLING_SPAWNS.size(); slot++) {
            if (!existing.containsKey(slot)) spawn(level, slot, IMPLING_SPAWNS.get(slot));
        }
    }

    /**
     * Converts the player's block X and Z back to OSRS coordinates, and checks the dimension as
     * well, because the same coordinates in another level would also pass.
     */
    private static boolean isInside(ServerPlayer player) {
        return player.serverLevel().dimension().equals(OsrsMapDimension.OSRS_LEVEL)
            && containsOsrs(OsrsMapData.osrsX(player.getBlockX()), OsrsMapData.osrsY(player.getBlockZ()));
    }

    /**
     * Gives up silently at each failed step: the chunk is not loaded, the id is not registered,
     * the created entity is not an OsrsNpcEntity, or no spawn position is found. A skipped slot
     * stays empty and is tried again on the next 100-tick pass.
     */
    private static void spawn(ServerLevel level, int slot, ImplingSpawn placement) {
        int minecraftX = OsrsMapData.minecraftCenterX(placement.x());
        int minecraftZ = OsrsMapData.minecraftCenterZ(placement.y());
        BlockPos candidate = new BlockPos(minecraftX, level.getMinBuildHeight(), minecraftZ);
        if (!level.hasChunkAt(candidate)) return;
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(
            "anotherscape", placement.entityId());
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
        if (type == null) return;
        var created = type.create(level);
        if (!(created instanceof OsrsNpcEntity npc)) return;
        BlockPos home = OsrsMapTraversal.tryPrepareNpcSpawn(
            level, placement.x(), placement.y(), PLANE).orElse(null);
        if (home == null) {
            // The created NPC was never added to the level, so it is discarded here rather than
            // left behind.
            npc.discard(); return;
        }
        // Centres the NPC on its home block and gives it a random facing from 0 to 360 degrees.
        npc.moveTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5,
            level.getRandom().nextFloat() * 360.0F, 0.0F);
        npc.finalizeSpawn(level, level.getCurrentDifficultyAt(home),
            MobSpawnType.STRUCTURE, null);
        // The slot tag is written before addFreshEntity, so the next scan sees this slot as
        // filled.
        npc.getPersistentData().putInt(SPAWN_SLOT_TAG, slot);
        npc.setOsrsMapPlacement(true);
        // Stops the NPC from despawning naturally, which would empty its slot again.
        npc.setPersistenceRequired();
        npc.restrictTo(home, ROAMING_RADIUS);
        level.addFreshEntity(npc);
    }

    public record Route(int sourceX, int sourceY, int sourcePlane,
                        int destinationX, int destinationY, int destinationPlane) { }

    private record ImplingSpawn(String entityId, int x, int y) { }
}
