// Stand-in for Minecraft's net.minecraft.network.Connection: a network connection (a netty handler) that counts packets; nothing is sent.
package net.minecraft.network;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.util.Mth;

public class Connection extends SimpleChannelInboundHandler<Packet<?>> {
    private final PacketFlow receiving;
    private int receivedPackets;
    private int sentPackets;
    private float averageReceivedPackets;
    private float averageSentPackets;
    private int tickCount;
    private boolean connected = true;
    private Component disconnectedReason;
    public Connection(PacketFlow receiving) { this.receiving = receiving; }
    @Override protected void channelRead0(ChannelHandlerContext context, Packet<?> packet) { receivedPackets++; }
    public void setListenerForServerboundHandshake(PacketListener listener) {}
    public void send(Packet<?> packet) { send(packet, null); }
    /**
     * send only counts the packet and runs onSuccess at once, while Minecraft's Connection writes
     * it to the netty channel and reports the result later.
     */
    public void send(Packet<?> packet, PacketSendListener listener) { sentPackets++; if (listener != null) listener.onSuccess(); }
    public void send(Packet<?> packet, PacketSendListener listener, boolean flush) { send(packet, listener); }
    public void tick() { if (tickCount++ % 20 == 0) tickSecond(); }
    protected void tickSecond() {
        averageSentPackets = Mth.lerp(0.75F, (float) sentPackets, averageSentPackets);
        averageReceivedPackets = Mth.lerp(0.75F, (float) receivedPackets, averageReceivedPackets);
        sentPackets = 0;
        receivedPackets = 0;
    }
    public float getAverageReceivedPackets() { return averageReceivedPackets; }
    public float getAverageSentPackets() { return averageSentPackets; }
    public void disconnect(Component reason) { connected = false; disconnectedReason = reason; }
    public void setReadOnly() {}
}
