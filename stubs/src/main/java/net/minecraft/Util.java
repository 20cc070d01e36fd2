// Stand-in for Minecraft's net.minecraft.Util: only what AnotherScape calls.
package net.minecraft;

public class Util {
}
