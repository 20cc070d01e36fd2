// Stand-in for Minecraft's net.minecraft.gametest.framework.GameTestServer: only what AnotherScape calls.
package net.minecraft.gametest.framework;

public class GameTestServer {
}
