// Stand-in for NeoForge's net.neoforged.neoforge.event.tick.PlayerTickEvent: only what AnotherScape calls.
package net.neoforged.neoforge.event.tick;

public class PlayerTickEvent {
}
