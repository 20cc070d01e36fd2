// Stand-in for Minecraft's net.minecraft.world.scores.criteria.ObjectiveCriteria: only what AnotherScape calls.
package net.minecraft.world.scores.criteria;

public class ObjectiveCriteria {
}
