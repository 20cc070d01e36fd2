// Stand-in for NeoForge's net.neoforged.neoforge.event.level.LevelEvent: events about a whole level.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.LevelAccessor;
import net.neoforged.bus.api.Event;

public abstract class LevelEvent extends Event {
    private final LevelAccessor level;
    protected LevelEvent(LevelAccessor level) { this.level = level; }
    public LevelAccessor getLevel() { return level; }
    public static class Unload extends LevelEvent {
        public Unload(LevelAccessor level) { super(level); }
    }
}
