// Stand-in for Minecraft's net.minecraft.server.network.PlayerChunkSender: sends a player its chunks (none are marked or sent).
package net.minecraft.server.network;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

public class PlayerChunkSender {
    private final Set<Long> pending = new HashSet<>();
    public void dropChunk(ServerPlayer player, ChunkPos pos) { pending.remove(pos.toLong()); }
}
