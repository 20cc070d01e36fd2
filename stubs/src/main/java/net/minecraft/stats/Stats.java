// Stand-in for Minecraft's net.minecraft.stats.Stats: only what AnotherScape calls.
package net.minecraft.stats;

public class Stats {
}
