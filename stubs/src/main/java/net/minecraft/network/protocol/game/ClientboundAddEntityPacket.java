// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundAddEntityPacket: tells the client an entity appeared.
package net.minecraft.network.protocol.game;

import java.util.UUID;
import net.minecraft.network.protocol.Packet;

public class ClientboundAddEntityPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final UUID uuid;
    private final double x, y, z;
    /**
     * Holds only id, UUID and position; Minecraft's packet also carries the entity type,
     * rotations, velocity and data.
     */
    public ClientboundAddEntityPacket(int id, UUID uuid, double x, double y, double z) { this.id = id; this.uuid = uuid; this.x = x; this.y = y; this.z = z; }
    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
}
