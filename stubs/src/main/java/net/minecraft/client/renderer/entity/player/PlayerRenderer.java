// Stand-in for Minecraft's net.minecraft.client.renderer.entity.player.PlayerRenderer: only what AnotherScape calls.
package net.minecraft.client.renderer.entity.player;

public class PlayerRenderer {
}
