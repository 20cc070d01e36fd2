// Stand-in for Minecraft's net.minecraft.server.level.WorldGenRegion: only what AnotherScape calls.
package net.minecraft.server.level;

public class WorldGenRegion {
}
