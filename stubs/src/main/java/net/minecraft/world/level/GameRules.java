// Stand-in for Minecraft's net.minecraft.world.level.GameRules: only what AnotherScape calls.
package net.minecraft.world.level;

public class GameRules {
}
