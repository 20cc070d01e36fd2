// Stand-in for Minecraft's net.minecraft.world.level.entity.EntityTypeTest: only what AnotherScape calls.
package net.minecraft.world.level.entity;

public class EntityTypeTest {
}
