// Stand-in for Minecraft's net.minecraft.world.entity.Entity: only what AnotherScape calls.
package net.minecraft.world.entity;

public class Entity {
}
