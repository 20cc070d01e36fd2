// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.PanicGoal: only what AnotherScape calls.
package net.minecraft.world.entity.ai.goal;

public class PanicGoal {
}
