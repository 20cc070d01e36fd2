// Stand-in for Minecraft's net.minecraft.nbt.StringTag: only what AnotherScape calls.
package net.minecraft.nbt;

public class StringTag {
}
