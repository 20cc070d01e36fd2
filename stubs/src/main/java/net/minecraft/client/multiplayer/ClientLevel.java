// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: the client's copy of a level; keeps the
// entities it is told to render and the registries it was given. Sky values are neutral.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final List<Entity> renderedEntities = new ArrayList<>();
    private final RegistryAccess registryAccess;
    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess) { super(dimension, true); this.registryAccess = registryAccess; }
    public ClientLevel(ResourceKey<Level> dimension) { this(dimension, null); }
    public ClientLevel() { this(Level.OVERWORLD); }
    @Override public RegistryAccess registryAccess() { return registryAccess; }
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);
    public ClientChunkCache getChunkSource() { return chunkSource; }
    public Iterable<Entity> entitiesForRendering() { return renderedEntities; }
    public void addEntity(Entity entity) { renderedEntities.add(entity); }
    public void removeEntity(Entity entity) { renderedEntities.remove(entity); }
    public float getStarBrightness(float partialTick) { return 0.0F; }
}
