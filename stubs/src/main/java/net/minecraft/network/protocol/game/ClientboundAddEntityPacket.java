// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundAddEntityPacket: only what AnotherScape calls.
package net.minecraft.network.protocol.game;

public class ClientboundAddEntityPacket {
}
