// Stand-in for Minecraft's net.minecraft.core.SectionPos: only what AnotherScape calls.
package net.minecraft.core;

public class SectionPos {
}
