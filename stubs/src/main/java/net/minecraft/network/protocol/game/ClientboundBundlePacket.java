// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundBundlePacket: several packets sent as one.
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.Packet;

public class ClientboundBundlePacket implements Packet<ClientGamePacketListener> {
    private final List<Packet<? super ClientGamePacketListener>> packets = new ArrayList<>();
    public ClientboundBundlePacket(Iterable<Packet<? super ClientGamePacketListener>> packets) { packets.forEach(this.packets::add); }
    public Iterable<Packet<? super ClientGamePacketListener>> subPackets() { return packets; }
}
