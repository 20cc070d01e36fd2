// Stand-in for Minecraft's net.minecraft.server.level.ChunkMap: which players see which chunks (by plain view distance), and which players track each entity (NeoForge's StartTracking and StopTracking).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ChunkMap {
    private final ServerLevel level;
    private int viewDistance = 10;
    private final Map<Entity, Set<ServerPlayer>> seenBy = new HashMap<>();
    public ChunkMap(ServerLevel level) { this.level = level; }
    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean onlyOnWatchDistanceEdge) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : level.players()) {
            ChunkPos at = p.chunkPosition();
            int d = Math.max(Math.abs(at.x - pos.x), Math.abs(at.z - pos.z));
            if (onlyOnWatchDistanceEdge ? d == viewDistance : d <= viewDistance) out.add(p);
        }
        return out;
    }
    // Each tick a player starts tracking each other entity within its type's tracking range (in chunks, at most the view distance),
    // measured across the ground, and stops when the entity is out of it.
    void tick() {
        List<ServerPlayer> players = level.players();
        for (Entity entity : level.getAllEntities()) {
            double range = Math.min(entity.getType().clientTrackingRange(), viewDistance) * 16.0;
            Set<ServerPlayer> trackers = seenBy.computeIfAbsent(entity, e -> new HashSet<>());
            for (ServerPlayer player : players) {
                if (player == entity) continue;
                double dx = player.getX() - entity.getX(), dz = player.getZ() - entity.getZ();
                if (dx * dx + dz * dz <= range * range) {
                    if (trackers.add(player)) NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, entity));
                } else if (trackers.remove(player)) NeoForge.EVENT_BUS.post(new PlayerEvent.StopTracking(player, entity));
            }
        }
    }
    void broadcast(Entity entity, net.minecraft.network.protocol.Packet<?> packet) {
        for (ServerPlayer player : seenBy.getOrDefault(entity, Set.of())) if (player.connection != null) player.connection.send(packet);
    }
    // An entity leaving the level is no longer tracked; a player leaving it tracks nothing.
    void removeEntity(Entity entity) {
        if (entity instanceof ServerPlayer player) {
            for (Map.Entry<Entity, Set<ServerPlayer>> tracked : new ArrayList<>(seenBy.entrySet())) {
                if (tracked.getValue().remove(player)) NeoForge.EVENT_BUS.post(new PlayerEvent.StopTracking(player, tracked.getKey()));
            }
        }
        Set<ServerPlayer> trackers = seenBy.remove(entity);
        if (trackers != null) for (ServerPlayer player : trackers) NeoForge.EVENT_BUS.post(new PlayerEvent.StopTracking(player, entity));
    }
}
