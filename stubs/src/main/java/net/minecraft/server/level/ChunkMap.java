// Stand-in for Minecraft's net.minecraft.server.level.ChunkMap: which players see which chunks (by plain view distance).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.ChunkPos;

public class ChunkMap {
    private final ServerLevel level;
    private int viewDistance = 10;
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
}
