// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: only what AnotherScape calls.
package net.minecraft.server.level;

public class ServerLevel {
}
