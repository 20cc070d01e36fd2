/*
 * Tells the client which protection prayer id applies to a given player. It has the same wire
 * layout, validation and dispatch as ProtectionPrayerFeedbackPayload, but its own channel id.
 * handle passes the decoded packet to PrayerClient.acceptProtection through the context's work
 * queue.
 */
package com.alsavia.anotherscape.prayer;

import com.alsavia.anotherscape.client.PrayerClient;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Tells the client which protection prayer state applies to a player.
 */
public record ProtectionPrayerStatePayload(UUID playerId, String prayerId) implements CustomPacketPayload {
    private static final int MAX_ID_LENGTH = 32;

    public static final Type<ProtectionPrayerStatePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("anotherscape", "protection_prayer_state")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, ProtectionPrayerStatePayload> STREAM_CODEC =
            StreamCodec.of((buffer, packet) -> {
                buffer.writeUUID(packet.playerId());
                buffer.writeUtf(packet.prayerId(), MAX_ID_LENGTH);
            }, buffer -> new ProtectionPrayerStatePayload(buffer.readUUID(), buffer.readUtf(MAX_ID_LENGTH)));

    public ProtectionPrayerStatePayload {
        // A null UUID is refused and a null prayer id is stored as an empty string, so a built or
        // decoded payload never holds null.
        playerId = Objects.requireNonNull(playerId, "playerId");
        prayerId = prayerId == null ? "" : prayerId;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Deferred through enqueueWork, so PrayerClient sees the packet only when the queued task
     * runs.
     */
    public static void handle(ProtectionPrayerStatePayload packet, IPayloadContext context) {
        context.enqueueWork(() -> ClientAccess.receive(packet));
    }

    private static final class ClientAccess {
        private static void receive(ProtectionPrayerStatePayload packet) {
            PrayerClient.acceptProtection(packet);
        }
    }
}
