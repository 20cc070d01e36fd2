// Stand-in for NeoForge's net.neoforged.neoforge.client.event.SelectMusicEvent: picks the music to play next.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.Music;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class SelectMusicEvent extends Event implements ICancellableEvent {
    /**
     * No getter here, unlike NeoForge's getOriginalMusic.
     */
    private final Music originalMusic;
    private final SoundInstance playingMusic;
    private Music music;
    public SelectMusicEvent(Music music, SoundInstance playingMusic) { this.originalMusic = this.music = music; this.playingMusic = playingMusic; }
    public SoundInstance getPlayingMusic() { return playingMusic; }
    public Music getMusic() { return music; }
    public void setMusic(Music music) { this.music = music; }
}
