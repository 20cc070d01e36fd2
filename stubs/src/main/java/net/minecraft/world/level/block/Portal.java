// Stand-in for Minecraft's net.minecraft.world.level.block.Portal: only what AnotherScape calls.
package net.minecraft.world.level.block;

public interface Portal {
}
