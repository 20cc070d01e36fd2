// Stand-in for Minecraft's net.minecraft.stats.Stat: only what AnotherScape calls.
package net.minecraft.stats;

public class Stat<A> {
}
