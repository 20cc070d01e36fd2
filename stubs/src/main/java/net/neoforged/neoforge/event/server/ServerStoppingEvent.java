// Stand-in for NeoForge's net.neoforged.neoforge.event.server.ServerStoppingEvent: only what AnotherScape calls.
package net.neoforged.neoforge.event.server;

public class ServerStoppingEvent {
}
