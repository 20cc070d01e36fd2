// Stand-in for Minecraft's net.minecraft.core.QuartPos: only what AnotherScape calls.
package net.minecraft.core;

public class QuartPos {
}
