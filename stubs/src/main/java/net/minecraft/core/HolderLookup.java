// Stand-in for Minecraft's net.minecraft.core.HolderLookup: only what AnotherScape calls.
package net.minecraft.core;

public class HolderLookup {
}
