// Stand-in for NeoForge's net.neoforged.neoforge.client.event.ViewportEvent: only what AnotherScape calls.
package net.neoforged.neoforge.client.event;

public class ViewportEvent {
}
