// Stand-in for Minecraft's net.minecraft.gametest.framework.GameTestAssertException: only what AnotherScape calls.
package net.minecraft.gametest.framework;

public class GameTestAssertException {
}
