// Stand-in for NeoForge's net.neoforged.neoforge.event.PlayLevelSoundEvent: a sound about to play in a level.
package net.neoforged.neoforge.event;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class PlayLevelSoundEvent extends Event implements ICancellableEvent {
    private final Level level;
    private final Holder<SoundEvent> sound;
    /**
     * The source is ignored here, and AtPosition also drops the position; NeoForge keeps both,
     * readable through getSource and getPosition.
     */
    protected PlayLevelSoundEvent(Level level, Holder<SoundEvent> sound, SoundSource source) { this.level = level; this.sound = sound; }
    public Level getLevel() { return level; }
    public Holder<SoundEvent> getSound() { return sound; }
    public static class AtPosition extends PlayLevelSoundEvent {
        public AtPosition(Level level, Vec3 position, Holder<SoundEvent> sound, SoundSource source) { super(level, sound, source); }
    }
}
