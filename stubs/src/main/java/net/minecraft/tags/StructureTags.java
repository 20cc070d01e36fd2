// Stand-in for Minecraft's net.minecraft.tags.StructureTags: only what AnotherScape calls.
package net.minecraft.tags;

public class StructureTags {
}
