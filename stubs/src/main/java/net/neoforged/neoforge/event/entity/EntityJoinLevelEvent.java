// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.EntityJoinLevelEvent: an entity being added to a level; cancelling keeps it out.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class EntityJoinLevelEvent extends Event implements ICancellableEvent {
    private final Entity entity;
    private final Level level;
    private final boolean loadedFromDisk;
    public EntityJoinLevelEvent(Entity entity, Level level, boolean loadedFromDisk) { this.entity = entity; this.level = level; this.loadedFromDisk = loadedFromDisk; }
    public EntityJoinLevelEvent(Entity entity, Level level) { this(entity, level, false); }
    public Entity getEntity() { return entity; }
    public Level getLevel() { return level; }
    public boolean loadedFromDisk() { return loadedFromDisk; }
}
