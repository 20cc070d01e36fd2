// Stand-in for Minecraft's net.minecraft.world.entity.MoverType: only what AnotherScape calls.
package net.minecraft.world.entity;

public class MoverType {
}
