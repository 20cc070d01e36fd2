// Stand-in for Minecraft's net.minecraft.network.PacketListener: only what AnotherScape calls.
package net.minecraft.network;

public class PacketListener {
}
