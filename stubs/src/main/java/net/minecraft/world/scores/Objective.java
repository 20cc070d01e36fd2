// Stand-in for Minecraft's net.minecraft.world.scores.Objective: only what AnotherScape calls.
package net.minecraft.world.scores;

public class Objective {
}
