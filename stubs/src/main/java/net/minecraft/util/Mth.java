// Stand-in for Minecraft's net.minecraft.util.Mth: only what AnotherScape calls.
package net.minecraft.util;

public class Mth {
}
