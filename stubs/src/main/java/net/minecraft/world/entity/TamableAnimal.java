// Stand-in for Minecraft's net.minecraft.world.entity.TamableAnimal: only what AnotherScape calls.
package net.minecraft.world.entity;

public class TamableAnimal {
}
