// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterGuiLayersEvent: only what AnotherScape calls.
package net.neoforged.neoforge.client.event;

public class RegisterGuiLayersEvent {
}
