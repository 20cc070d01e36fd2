// Stand-in for Minecraft's net.minecraft.network.protocol.common.ClientboundDisconnectPacket: only what AnotherScape calls.
package net.minecraft.network.protocol.common;

public class ClientboundDisconnectPacket {
}
