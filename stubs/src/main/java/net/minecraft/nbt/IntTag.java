// Stand-in for Minecraft's net.minecraft.nbt.IntTag: only what AnotherScape calls.
package net.minecraft.nbt;

public class IntTag {
}
