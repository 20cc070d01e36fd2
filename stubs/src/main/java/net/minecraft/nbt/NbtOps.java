// Stand-in for Minecraft's net.minecraft.nbt.NbtOps: only what AnotherScape calls.
package net.minecraft.nbt;

public class NbtOps {
}
