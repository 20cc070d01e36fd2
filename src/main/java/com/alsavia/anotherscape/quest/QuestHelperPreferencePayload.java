/*
 * Carries a single on/off choice for the quest helper to the server. The codec writes it as one
 * boolean, and handle passes it to QuestData for the sending player.
 */
package com.alsavia.anotherscape.quest;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record QuestHelperPreferencePayload(boolean enabled) implements CustomPacketPayload {
    public static final Type<QuestHelperPreferencePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("anotherscape", "quest_helper_preference")
    );
    /**
     * The wire form is exactly one boolean, so the write and read lambdas must stay matched in
     * type and order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, QuestHelperPreferencePayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> buffer.writeBoolean(payload.enabled),
            buffer -> new QuestHelperPreferencePayload(buffer.readBoolean())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(QuestHelperPreferencePayload payload, IPayloadContext context) {
        // The update runs through enqueueWork on the main game thread, not the network thread. A
        // context whose player is not a ServerPlayer is ignored.
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                QuestData.setHelperEnabled(player, payload.enabled);
            }
        });
    }
}
