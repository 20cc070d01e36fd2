// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientChunkCache: the client's chunks, read from its level.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.chunk.LevelChunk;

public class ClientChunkCache {
    private final ClientLevel level;
    public ClientChunkCache(ClientLevel level) { this.level = level; }
    public LevelChunk getChunkNow(int x, int z) { return level.getChunk(x, z); }
}
