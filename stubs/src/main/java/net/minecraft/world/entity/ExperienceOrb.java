// Stand-in for Minecraft's net.minecraft.world.entity.ExperienceOrb: only what AnotherScape calls.
package net.minecraft.world.entity;

public class ExperienceOrb {
}
