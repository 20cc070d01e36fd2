// Stand-in for NeoForge's net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent: only what AnotherScape calls.
package net.neoforged.neoforge.network.event;

public class RegisterPayloadHandlersEvent {
}
