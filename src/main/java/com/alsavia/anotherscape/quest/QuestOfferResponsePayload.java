/*
 * Carries the player's accept or decline answer for one offered quest id to the server. The codec
 * writes the id, capped at 64 characters, and then the flag. handle passes both to
 * QuestData.respondToOffer when the sender is a ServerPlayer.
 */
package com.alsavia.anotherscape.quest;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record QuestOfferResponsePayload(String questId, boolean accepted) implements CustomPacketPayload {
    private static final int MAX_ID = 64;

    public static final Type<QuestOfferResponsePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("anotherscape", "quest_offer_response")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, QuestOfferResponsePayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                // The id must be written before the boolean, because the decoder reads the fields
                // in that order.
                buffer.writeUtf(payload.questId, MAX_ID);
                buffer.writeBoolean(payload.accepted);
            },
            buffer -> new QuestOfferResponsePayload(buffer.readUtf(MAX_ID), buffer.readBoolean())
    );

    public QuestOfferResponsePayload {
        // Normalising a null id to "" keeps writeUtf from receiving null.
        questId = questId == null ? "" : questId;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(QuestOfferResponsePayload payload, IPayloadContext context) {
        // Any other kind of player in the context skips the call entirely.
        if (context.player() instanceof ServerPlayer player) {
            QuestData.respondToOffer(player, payload.questId, payload.accepted);
        }
    }
}
