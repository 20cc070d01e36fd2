// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayerGameMode: only what AnotherScape calls.
package net.minecraft.server.level;

public class ServerPlayerGameMode {
}
