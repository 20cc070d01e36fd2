// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer: only what AnotherScape calls.
package net.minecraft.client.player;

public class LocalPlayer {
}
