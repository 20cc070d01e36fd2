// Stand-in for Minecraft's net.minecraft.world.entity.Interaction: only what AnotherScape calls.
package net.minecraft.world.entity;

public class Interaction {
}
