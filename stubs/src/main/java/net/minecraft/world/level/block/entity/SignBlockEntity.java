// Stand-in for Minecraft's net.minecraft.world.level.block.entity.SignBlockEntity: only what AnotherScape calls.
package net.minecraft.world.level.block.entity;

public class SignBlockEntity {
}
