// Stand-in for Minecraft's net.minecraft.nbt.Tag: only what AnotherScape calls.
package net.minecraft.nbt;

public class Tag {
}
