// Stand-in for Minecraft's net.minecraft.world.entity.Pose: only what AnotherScape calls.
package net.minecraft.world.entity;

public class Pose {
}
