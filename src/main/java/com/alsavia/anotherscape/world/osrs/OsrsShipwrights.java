/*
 * Every 100 ticks while sailing is enabled, makes sure each sailing port with a ledger has exactly
 * one shipwright NPC standing near it. maintain finds existing shipwrights through the port id
 * stored under PORT_TAG and discards duplicates. It spawns a missing one only when the ledger's
 * chunk is loaded with its entities and recorded in OsrsMapChunkSavedData, and the chunks around
 * it are loaded too. homesLoaded guards the area that findHome searches, and findHome picks a dry
 * standing spot by a ring search around the ledger.
 */
package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.entity.SailingPortTaskCatalog;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.DismountHelper;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/** Keeps one stationary shipwright near each sailing port's ledger. */
@EventBusSubscriber(modid = "anotherscape")
public final class OsrsShipwrights {
    private static final String PORT_TAG = "AnotherscapeShipwrightPort";

    private OsrsShipwrights() {
    }

    @SubscribeEvent
    public static void tick(LevelTickEvent.Post event) {
        if (event.getLevel() instanceof ServerLevel level
                && level.getGameTime() % 100L == 0L
                && OsrsSailingActivities.enabled(level)) maintain(level);
    }

    /**
     * Public and re-checks the enabled flag itself, so a call from outside the tick handler is
     * gated as well.
     */
    public static void maintain(ServerLevel level) {
        if (!OsrsSailingActivities.enabled(level)) return;
        // Alive NPCs carrying PORT_TAG, gathered once and shared by every port in this pass.
        ArrayList<OsrsNpcEntity> loaded = new ArrayList<>();
        for (Entity entity : level.getAllEntities())
            if (entity instanceof OsrsNpcEntity npc && npc.isAlive()
                    && npc.getPersistentData().contains(PORT_TAG)) loaded.add(npc);
        for (var port : SailingPortTaskCatalog.ports()) {
            if (port.ledger() == null) continue;
            BlockPos ledger = BlockPos.containing(OsrsSailingActivities.world(
                    port.ledger()[0], port.ledger()[1], 51D));
            ChunkPos chunk = new ChunkPos(ledger);
            // Skips ports whose ledger chunk is not loaded, has no entities loaded yet, or is not
            // in OsrsMapChunkSavedData. Requiring entities to be loaded keeps a shipwright that
            // exists but is not yet loaded from being treated as missing.
            if (!level.hasChunk(chunk.x, chunk.z)
                    || !level.areEntitiesLoaded(chunk.toLong())
                    || !OsrsMapChunkSavedData.get(level.getServer()).contains(chunk)) continue;
            List<OsrsNpcEntity> residents = loaded.stream().filter(npc ->
                    port.id().equals(npc.getPersistentData().getString(PORT_TAG))).toList();
            if (!residents.isEmpty()) {
                // Keeps the first match and discards the rest; the port needs nothing else this
                // pass.
                for (int i = 1; i < residents.size(); i++) residents.get(i).discard();
                continue;
            }
            if (!homesLoaded(level, ledger)) continue;
            // The new sailor is added only after findHome succeeds; otherwise it is dropped
            // without being added, and the port is retried on the next pass.
            OsrsNpcEntity shipwright = (OsrsNpcEntity) OsrsGeneratedContent.SAILOR_3936.get().create(level);
            if (shipwright == null) continue;
            var home = findHome(level, ledger, shipwright);
            if (home == null) continue;
            shipwright.setPos(home);
            shipwright.setCustomName(Component.literal("Shipwright"));
            shipwright.setCustomNameVisible(true);
            shipwright.setPersistenceRequired();
            // Stationary, invulnerable station NPC.
            shipwright.setNoAi(true);
            shipwright.setInvulnerable(true);
            shipwright.setCanPickUpLoot(false);
            shipwright.getPersistentData().putString(PORT_TAG, port.id());
            // Appending keeps the list current for the rest of this pass.
            if (level.addFreshEntity(shipwright)) loaded.add(shipwright);
        }
    }

    /** Whether every chunk within nine blocks of the ledger has its entities loaded. */
    private static boolean homesLoaded(ServerLevel level, BlockPos ledger) {
        // Covers chunks spanning the ledger ±9 blocks, the farthest findHome looks; for example, a
        // ledger at x 5 covers x -4 to 14, which is chunk columns -1 and 0.
        ChunkPos first = new ChunkPos(ledger.offset(-9, 0, -9));
        ChunkPos last = new ChunkPos(ledger.offset(9, 0, 9));
        for (int x = first.x; x <= last.x; x++) for (int z = first.z; z <= last.z; z++)
            if (!level.hasChunk(x, z)
                    || !level.areEntitiesLoaded(ChunkPos.asLong(x, z))) return false;
        return true;
    }

    /** Searches outward rings around the ledger for a dry, unobstructed standing spot. */
    private static Vec3 findHome(ServerLevel level, BlockPos ledger,
            OsrsNpcEntity shipwright) {
        OsrsMapData data = OsrsMapData.forServer(level.getServer());
        // Rings at radius 3, 6 and 9 on a 3-block grid; only cells on each ring's edge are tried,
        // giving 8, 16 and 24 cells, nearest ring first.
        for (int radius = 3; radius <= 9; radius += 3)
            for (int dx = -radius; dx <= radius; dx += 3)
                for (int dz = -radius; dz <= radius; dz += 3) {
                    if (Math.abs(dx) != radius && Math.abs(dz) != radius) continue;
                    BlockPos position = ledger.offset(dx, 0, dz);
                    ChunkPos chunk = new ChunkPos(position);
                    if (!level.hasChunk(chunk.x, chunk.z)
                            || !level.areEntitiesLoaded(chunk.toLong())
                            || !OsrsMapChunkSavedData.get(level.getServer())
                                    .contains(chunk)) continue;
                    // Without a collision height, fall back to the default deck level.
                    double floor = OsrsMapChunkMaterializer
                            .reconstructedCollisionTopAtBlock(data, 0,
                                    position.getX(), position.getZ());
                    // Heights run from 12 above to 4 below that top (17 tries), topmost first.
                    int top = Double.isFinite(floor) ? (int) Math.ceil(floor) : 51;
                    for (int y = top + 12; y >= top - 4; y--) {
                        Vec3 home = DismountHelper.findSafeDismountLocation(
                                shipwright.getType(), level,
                                new BlockPos(position.getX(), y, position.getZ()), true);
                        if (home != null) {
                            // setPos is needed so the bounding box reflects the candidate; the box
                            // is shrunk by 0.001 so merely touching neighbouring blocks does not
                            // count as a collision.
                            shipwright.setPos(home);
                            AABB body = shipwright.getBoundingBox().deflate(1.0E-3);
                            if (!level.containsAnyLiquid(body)
                                    && level.noCollision(shipwright, body)) return home;
                        }
                    }
                }
        return null;
    }
}
