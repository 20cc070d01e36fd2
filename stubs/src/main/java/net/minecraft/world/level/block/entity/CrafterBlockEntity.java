// Stand-in for Minecraft's net.minecraft.world.level.block.entity.CrafterBlockEntity: only what AnotherScape calls.
package net.minecraft.world.level.block.entity;

public class CrafterBlockEntity {
}
