// Stand-in for NeoForge's net.neoforged.neoforge.event.EventHooks: only what AnotherScape calls.
package net.neoforged.neoforge.event;

public class EventHooks {
}
