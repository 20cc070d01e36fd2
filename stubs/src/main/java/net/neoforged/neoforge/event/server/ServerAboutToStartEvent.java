// Stand-in for NeoForge's net.neoforged.neoforge.event.server.ServerAboutToStartEvent: only what AnotherScape calls.
package net.neoforged.neoforge.event.server;

public class ServerAboutToStartEvent {
}
