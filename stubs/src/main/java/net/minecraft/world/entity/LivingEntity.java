// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity: only what AnotherScape calls.
package net.minecraft.world.entity;

public class LivingEntity {
}
