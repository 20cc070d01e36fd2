// Stand-in for NeoForge's net.neoforged.neoforge.event.level.ChunkEvent: only what AnotherScape calls.
package net.neoforged.neoforge.event.level;

public class ChunkEvent {
}
