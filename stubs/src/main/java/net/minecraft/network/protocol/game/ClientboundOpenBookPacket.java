// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundOpenBookPacket: only what AnotherScape calls.
package net.minecraft.network.protocol.game;

public class ClientboundOpenBookPacket {
}
