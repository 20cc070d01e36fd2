// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: the client's copy of a level; keeps the
// entities it is told to render. Sky values are neutral.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final List<Entity> renderedEntities = new ArrayList<>();
    public ClientLevel(ResourceKey<Level> dimension) { super(dimension, true); }
    public ClientLevel() { this(Level.OVERWORLD); }
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);
    public ClientChunkCache getChunkSource() { return chunkSource; }
    public Iterable<Entity> entitiesForRendering() { return renderedEntities; }
    public void addEntity(Entity entity) { renderedEntities.add(entity); }
    public void removeEntity(Entity entity) { renderedEntities.remove(entity); }
    public float getStarBrightness(float partialTick) { return 0.0F; }
}
