// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener: only what AnotherScape calls.
package net.minecraft.client.multiplayer;

public class ClientPacketListener {
}
