// Stand-in for Minecraft's net.minecraft.server.ServerScoreboard: the server's scoreboard (storage lives in Scoreboard).
package net.minecraft.server;

import net.minecraft.world.scores.Scoreboard;

public class ServerScoreboard extends Scoreboard {
}
