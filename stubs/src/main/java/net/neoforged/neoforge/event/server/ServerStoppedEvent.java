// Stand-in for NeoForge's net.neoforged.neoforge.event.server.ServerStoppedEvent: only what AnotherScape calls.
package net.neoforged.neoforge.event.server;

public class ServerStoppedEvent {
}
