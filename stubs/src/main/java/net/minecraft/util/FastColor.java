// Stand-in for Minecraft's net.minecraft.util.FastColor: only what AnotherScape calls.
package net.minecraft.util;

public class FastColor {
}
