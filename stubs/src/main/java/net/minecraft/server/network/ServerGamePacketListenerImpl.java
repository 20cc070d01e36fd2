// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl: only what AnotherScape calls.
package net.minecraft.server.network;

public class ServerGamePacketListenerImpl {
}
