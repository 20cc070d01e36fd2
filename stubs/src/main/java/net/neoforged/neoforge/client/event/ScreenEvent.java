// Stand-in for NeoForge's net.neoforged.neoforge.client.event.ScreenEvent: only what AnotherScape calls.
package net.neoforged.neoforge.client.event;

public class ScreenEvent {
}
