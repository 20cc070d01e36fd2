// Stand-in for Minecraft's net.minecraft.world.level.block.state.StateDefinition: only what AnotherScape calls.
package net.minecraft.world.level.block.state;

public class StateDefinition {
}
