// Stand-in for Minecraft's net.minecraft.world.entity.item.FallingBlockEntity: only what AnotherScape calls.
package net.minecraft.world.entity.item;

public class FallingBlockEntity {
}
