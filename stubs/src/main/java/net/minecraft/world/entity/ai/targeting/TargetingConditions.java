// Stand-in for Minecraft's net.minecraft.world.entity.ai.targeting.TargetingConditions: only what AnotherScape calls.
package net.minecraft.world.entity.ai.targeting;

public class TargetingConditions {
}
