// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.Property: only what AnotherScape calls.
package net.minecraft.world.level.block.state.properties;

public class Property<A> {
}
