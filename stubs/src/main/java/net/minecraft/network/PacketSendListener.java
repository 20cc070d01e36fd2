// Stand-in for Minecraft's net.minecraft.network.PacketSendListener: only what AnotherScape calls.
package net.minecraft.network;

public class PacketSendListener {
}
