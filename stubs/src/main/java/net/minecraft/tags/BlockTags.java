// Stand-in for Minecraft's net.minecraft.tags.BlockTags: only what AnotherScape calls.
package net.minecraft.tags;

public class BlockTags {
}
