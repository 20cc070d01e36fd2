// Stand-in for Minecraft's net.minecraft.server.players.PlayerList: only what AnotherScape calls.
package net.minecraft.server.players;

public class PlayerList {
}
