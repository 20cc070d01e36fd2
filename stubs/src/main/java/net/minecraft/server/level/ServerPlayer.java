// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: only what AnotherScape calls.
package net.minecraft.server.level;

public class ServerPlayer {
}
