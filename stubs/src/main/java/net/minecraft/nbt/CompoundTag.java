// Stand-in for Minecraft's net.minecraft.nbt.CompoundTag: only what AnotherScape calls.
package net.minecraft.nbt;

public class CompoundTag {
}
