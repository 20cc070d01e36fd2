// Stand-in for NeoForge's net.neoforged.neoforge.event.CommandEvent: only what AnotherScape calls.
package net.neoforged.neoforge.event;

public class CommandEvent {
}
