// Stand-in for Minecraft's net.minecraft.network.RateKickingConnection: a connection that disconnects above a packet rate.
package net.minecraft.network;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundDisconnectPacket;

public class RateKickingConnection extends Connection {
    private final int rateLimitPacketsPerSecond;
    public RateKickingConnection(int rateLimitPacketsPerSecond) { super(PacketFlow.SERVERBOUND); this.rateLimitPacketsPerSecond = rateLimitPacketsPerSecond; }
    @Override protected void tickSecond() {
        super.tickSecond();
        if (getAverageReceivedPackets() > rateLimitPacketsPerSecond) {
            Component reason = Component.translatable("disconnect.exceeded_packet_rate");
            // With this stub's send the disconnect runs at once, before setReadOnly.
            send(new ClientboundDisconnectPacket(reason), PacketSendListener.thenRun(() -> disconnect(reason)));
            setReadOnly();
        }
    }
}
