// Stand-in for Minecraft's net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity: only what AnotherScape calls.
package net.minecraft.world.level.block.entity;

public class RandomizableContainerBlockEntity {
}
