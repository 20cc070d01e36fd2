// Stand-in for Minecraft's net.minecraft.server.level.ServerChunkCache: a server level's chunks and tickets (chunks come from the level; nothing generates), and packets to an entity's trackers.
package net.minecraft.server.level;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;

public class ServerChunkCache {
    public final ServerLevel level;
    public final ChunkMap chunkMap;
    private final ThreadedLevelLightEngine lightEngine = new ThreadedLevelLightEngine();
    private final Set<String> tickets = new HashSet<>();
    public ServerChunkCache(ServerLevel level) { this.level = level; this.chunkMap = new ChunkMap(level); }
    public LevelChunk getChunkNow(int x, int z) { return level.getChunk(x, z); }
    public LevelChunk getChunk(int x, int z, boolean load) { return level.getChunk(x, z); }
    public boolean hasChunk(int x, int z) { return true; }
    public ChunkGenerator getGenerator() { return null; }
    public ChunkGeneratorStructureState getGeneratorState() { return null; }
    public RandomState randomState() { return null; }
    public ThreadedLevelLightEngine getLightEngine() { return lightEngine; }
    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) { tickets.add(type + "|" + pos + "|" + distance + "|" + value); }
    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) { tickets.remove(type + "|" + pos + "|" + distance + "|" + value); }
    public void blockChanged(net.minecraft.core.BlockPos pos) {}
    // A packet about an entity goes to the players tracking it (and, sent too, to the entity itself when it is a player).
    public void broadcast(net.minecraft.world.entity.Entity entity, net.minecraft.network.protocol.Packet<?> packet) { chunkMap.broadcast(entity, packet); }
    public void broadcastAndSend(net.minecraft.world.entity.Entity entity, net.minecraft.network.protocol.Packet<?> packet) {
        broadcast(entity, packet);
        if (entity instanceof ServerPlayer player && player.connection != null) player.connection.send(packet);
    }
}
