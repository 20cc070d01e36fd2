// Stand-in for Minecraft's net.minecraft.client.resources.PlayerSkin: only what AnotherScape calls.
package net.minecraft.client.resources;

public class PlayerSkin {
}
