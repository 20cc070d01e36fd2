// Stand-in for NeoForge's net.neoforged.neoforge.event.level.BlockEvent: only what AnotherScape calls.
package net.neoforged.neoforge.event.level;

public class BlockEvent {
}
