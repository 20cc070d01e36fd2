// Stand-in for Minecraft's net.minecraft.nbt.ListTag: only what AnotherScape calls.
package net.minecraft.nbt;

public class ListTag {
}
