// Stand-in for Minecraft's net.minecraft.client.multiplayer.PlayerInfo: only what AnotherScape calls.
package net.minecraft.client.multiplayer;

public class PlayerInfo {
}
