// Stand-in for Minecraft's net.minecraft.world.level.block.entity.SignText: only what AnotherScape calls.
package net.minecraft.world.level.block.entity;

public class SignText {
}
