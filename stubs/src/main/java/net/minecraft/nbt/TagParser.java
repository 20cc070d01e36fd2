// Stand-in for Minecraft's net.minecraft.nbt.TagParser: only what AnotherScape calls.
package net.minecraft.nbt;

public class TagParser {
}
