// Stand-in for Minecraft's net.minecraft.server.ServerScoreboard: only what AnotherScape calls.
package net.minecraft.server;

public class ServerScoreboard {
}
