// Stand-in for Minecraft's net.minecraft.nbt.NbtUtils: only what AnotherScape calls.
package net.minecraft.nbt;

public class NbtUtils {
}
