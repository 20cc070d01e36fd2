// Stand-in for Minecraft's net.minecraft.network.protocol.PacketFlow: only what AnotherScape calls.
package net.minecraft.network.protocol;

public class PacketFlow {
}
