// Stand-in for NeoForge's net.neoforged.neoforge.event.tick.ServerTickEvent: only what AnotherScape calls.
package net.neoforged.neoforge.event.tick;

public class ServerTickEvent {
}
