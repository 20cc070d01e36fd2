// Stand-in for Minecraft's net.minecraft.nbt.NbtIo: only what AnotherScape calls.
package net.minecraft.nbt;

public class NbtIo {
}
