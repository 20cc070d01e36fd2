// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.AttachFace: only what AnotherScape calls.
package net.minecraft.world.level.block.state.properties;

public class AttachFace {
}
