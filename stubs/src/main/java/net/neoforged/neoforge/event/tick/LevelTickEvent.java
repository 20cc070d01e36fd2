// Stand-in for NeoForge's net.neoforged.neoforge.event.tick.LevelTickEvent: only what AnotherScape calls.
package net.neoforged.neoforge.event.tick;

public class LevelTickEvent {
}
