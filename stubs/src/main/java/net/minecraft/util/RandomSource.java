// Stand-in for Minecraft's net.minecraft.util.RandomSource: only what AnotherScape calls.
package net.minecraft.util;

public class RandomSource {
}
