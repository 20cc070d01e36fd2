// Stand-in for Minecraft's net.minecraft.world.entity.OwnableEntity: only what AnotherScape calls.
package net.minecraft.world.entity;

public class OwnableEntity {
}
