// Stand-in for NeoForge's net.neoforged.neoforge.event.RegisterCommandsEvent: only what AnotherScape calls.
package net.neoforged.neoforge.event;

public class RegisterCommandsEvent {
}
