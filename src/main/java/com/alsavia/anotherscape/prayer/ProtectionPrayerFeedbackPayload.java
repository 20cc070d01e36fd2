/*
 * Tells a client that a given player's protection prayer blocked a matching attack. The codec
 * writes the player UUID and then the prayer id, and the constructor normalises both. handle then
 * queues PrayerClient.acceptProtectionFeedback on the context's work queue.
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
 * Server-sent client feedback that a protection prayer blocked a matching attack.
 */
public record ProtectionPrayerFeedbackPayload(UUID playerId, String prayerId) implements CustomPacketPayload {
    /**
     * 32 characters covers every protection prayer id; the longest, protect_from_missiles, has 21.
     */
    private static final int MAX_ID_LENGTH = 32;

    public static final Type<ProtectionPrayerFeedbackPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("anotherscape", "protection_prayer_feedback")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, ProtectionPrayerFeedbackPayload> STREAM_CODEC =
            StreamCodec.of((buffer, packet) -> {
                buffer.writeUUID(packet.playerId());
                buffer.writeUtf(packet.prayerId(), MAX_ID_LENGTH);
            }, buffer -> new ProtectionPrayerFeedbackPayload(buffer.readUUID(), buffer.readUtf(MAX_ID_LENGTH)));

    public ProtectionPrayerFeedbackPayload {
        // A null player id throws NullPointerException at construction, while a null prayer id
        // becomes an empty string, so the encoder always has a value to write.
        playerId = Objects.requireNonNull(playerId, "playerId");
        prayerId = prayerId == null ? "" : prayerId;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ProtectionPrayerFeedbackPayload packet, IPayloadContext context) {
        context.enqueueWork(() -> ClientAccess.receive(packet));
    }

    private static final class ClientAccess {
        /**
         * PrayerClient is referenced only inside this nested class, so it is resolved when the
         * queued work runs, not when the payload class loads.
         */
        private static void receive(ProtectionPrayerFeedbackPayload packet) {
            PrayerClient.acceptProtectionFeedback(packet);
        }
    }
}
