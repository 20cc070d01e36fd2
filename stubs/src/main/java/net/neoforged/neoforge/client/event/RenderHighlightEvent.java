// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RenderHighlightEvent: only what AnotherScape calls.
package net.neoforged.neoforge.client.event;

public class RenderHighlightEvent {
}
