// Stand-in for Minecraft's net.minecraft.world.level.GameType: only what AnotherScape calls.
package net.minecraft.world.level;

public class GameType {
}
