// Stand-in for Minecraft's net.minecraft.server.level.ServerBossEvent: only what AnotherScape calls.
package net.minecraft.server.level;

public class ServerBossEvent {
}
