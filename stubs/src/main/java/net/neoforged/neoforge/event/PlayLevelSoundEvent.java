// Stand-in for NeoForge's net.neoforged.neoforge.event.PlayLevelSoundEvent: only what AnotherScape calls.
package net.neoforged.neoforge.event;

public class PlayLevelSoundEvent {
}
