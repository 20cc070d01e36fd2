// Stand-in for Minecraft's net.minecraft.world.entity.EntityType: only what AnotherScape calls.
package net.minecraft.world.entity;

public class EntityType<A> {
}
