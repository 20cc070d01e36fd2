// Stand-in for Minecraft's net.minecraft.world.entity.RelativeMovement: only what AnotherScape calls.
package net.minecraft.world.entity;

public class RelativeMovement {
}
