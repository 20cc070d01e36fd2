// Stand-in for Minecraft's net.minecraft.network.protocol.PacketFlow: which way packets travel.
package net.minecraft.network.protocol;

public enum PacketFlow {
    SERVERBOUND, CLIENTBOUND;
    public PacketFlow getOpposite() { return this == CLIENTBOUND ? SERVERBOUND : CLIENTBOUND; }
}
