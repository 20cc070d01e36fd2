// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.ChestType: only what AnotherScape calls.
package net.minecraft.world.level.block.state.properties;

public class ChestType {
}
