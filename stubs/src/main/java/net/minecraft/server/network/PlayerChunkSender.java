// Stand-in for Minecraft's net.minecraft.server.network.PlayerChunkSender: the chunks waiting to be sent to a player (none are sent).
package net.minecraft.server.network;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

public class PlayerChunkSender {
    private final Set<Long> pending = new HashSet<>();
    public void markChunkPendingToSend(ChunkPos pos) { pending.add(pos.toLong()); }
    public void dropChunk(ServerPlayer player, ChunkPos pos) { pending.remove(pos.toLong()); }
    public boolean isPending(long pos) { return pending.contains(pos); }
}
