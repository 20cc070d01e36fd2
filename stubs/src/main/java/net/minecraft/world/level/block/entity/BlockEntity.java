// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntity: only what AnotherScape calls.
package net.minecraft.world.level.block.entity;

public class BlockEntity {
}
