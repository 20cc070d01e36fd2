// Stand-in for Minecraft's net.minecraft.gametest.framework.GameTestServer: the server kind that runs game tests headless.
package net.minecraft.gametest.framework;

import net.minecraft.server.MinecraftServer;

public class GameTestServer extends MinecraftServer {
}
