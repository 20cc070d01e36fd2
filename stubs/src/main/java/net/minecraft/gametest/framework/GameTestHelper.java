// Stand-in for Minecraft's net.minecraft.gametest.framework.GameTestHelper: only what AnotherScape calls.
package net.minecraft.gametest.framework;

public class GameTestHelper {
}
