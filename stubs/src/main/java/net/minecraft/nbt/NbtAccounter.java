// Stand-in for Minecraft's net.minecraft.nbt.NbtAccounter: only what AnotherScape calls.
package net.minecraft.nbt;

public class NbtAccounter {
}
