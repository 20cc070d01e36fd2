// Stand-in for Minecraft's net.minecraft.core.GlobalPos: only what AnotherScape calls.
package net.minecraft.core;

public class GlobalPos {
}
