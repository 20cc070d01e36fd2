// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.DoorHingeSide: only what AnotherScape calls.
package net.minecraft.world.level.block.state.properties;

public class DoorHingeSide {
}
