// Stand-in for Minecraft's net.minecraft.world.item.context.BlockPlaceContext: only what AnotherScape calls.
package net.minecraft.world.item.context;

public class BlockPlaceContext {
}
