// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.SlabType: only what AnotherScape calls.
package net.minecraft.world.level.block.state.properties;

public class SlabType {
}
