// Stand-in for Minecraft's net.minecraft.world.entity.EntityDimensions: only what AnotherScape calls.
package net.minecraft.world.entity;

public class EntityDimensions {
}
