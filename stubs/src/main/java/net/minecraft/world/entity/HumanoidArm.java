// Stand-in for Minecraft's net.minecraft.world.entity.HumanoidArm: only what AnotherScape calls.
package net.minecraft.world.entity;

public class HumanoidArm {
}
