// Stand-in for NeoForge's net.neoforged.neoforge.network.PacketDistributor: hands payloads to the receiving players' connections (an entity's: the players tracking it), or to the client's connection to the server.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class PacketDistributor {
    private PacketDistributor() {}
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) return;
        connection.send(payload);
        for (CustomPacketPayload other : payloads) connection.send(other);
    }
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        if (player.connection == null) return;
        player.connection.send(payload);
        for (CustomPacketPayload other : payloads) player.connection.send(other);
    }
    /**
     * Each extra payload goes out as its own packet here, unlike NeoForge, which bundles several
     * payloads into one bundle packet.
     */
    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        level.getChunkSource().broadcast(entity, new ClientboundCustomPayloadPacket(payload));
        for (CustomPacketPayload other : payloads) level.getChunkSource().broadcast(entity, new ClientboundCustomPayloadPacket(other));
    }
    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        level.getChunkSource().broadcastAndSend(entity, new ClientboundCustomPayloadPacket(payload));
        for (CustomPacketPayload other : payloads) level.getChunkSource().broadcastAndSend(entity, new ClientboundCustomPayloadPacket(other));
    }
}
