// Stand-in for Minecraft's net.minecraft.server.level.ThreadedLevelLightEngine: only what AnotherScape calls.
package net.minecraft.server.level;

public class ThreadedLevelLightEngine {
}
