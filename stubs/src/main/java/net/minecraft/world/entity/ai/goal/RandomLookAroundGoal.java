// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.RandomLookAroundGoal: only what AnotherScape calls.
package net.minecraft.world.entity.ai.goal;

public class RandomLookAroundGoal {
}
