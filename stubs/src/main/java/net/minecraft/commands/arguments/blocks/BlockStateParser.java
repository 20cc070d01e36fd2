// Stand-in for Minecraft's net.minecraft.commands.arguments.blocks.BlockStateParser: only what AnotherScape calls.
package net.minecraft.commands.arguments.blocks;

public class BlockStateParser {
}
