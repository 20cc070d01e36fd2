// Stand-in for Minecraft's net.minecraft.nbt.FloatTag: only what AnotherScape calls.
package net.minecraft.nbt;

public class FloatTag {
}
