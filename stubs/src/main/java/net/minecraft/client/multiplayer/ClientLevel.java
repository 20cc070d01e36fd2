// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: the client's copy of a level; holds the
// entities it is told of (the local player and those the server has near it) and the registries it was given.
// Sky values are neutral.
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final RegistryAccess registryAccess;
    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess) { super(dimension, true); this.registryAccess = registryAccess; }
    public ClientLevel(ResourceKey<Level> dimension) { this(dimension, null); }
    public ClientLevel() { this(Level.OVERWORLD); }
    @Override public RegistryAccess registryAccess() { return registryAccess; }
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);
    public ClientChunkCache getChunkSource() { return chunkSource; }
    public Iterable<Entity> entitiesForRendering() { return getAllEntities(); }
    public void addEntity(Entity entity) { addFreshEntity(entity); }
    public void removeEntity(Entity entity) { forgetEntity(entity); }
    public float getStarBrightness(float partialTick) { return 0.0F; }
}
