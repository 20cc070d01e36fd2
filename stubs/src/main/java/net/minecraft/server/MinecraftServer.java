// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: only what AnotherScape calls.
package net.minecraft.server;

public class MinecraftServer {
}
