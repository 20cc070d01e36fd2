// Stand-in for Minecraft's net.minecraft.world.scores.ScoreAccess: only what AnotherScape calls.
package net.minecraft.world.scores;

public class ScoreAccess {
}
