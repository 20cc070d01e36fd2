// Stand-in for Minecraft's net.minecraft.client.player.AbstractClientPlayer: only what AnotherScape calls.
package net.minecraft.client.player;

public class AbstractClientPlayer {
}
