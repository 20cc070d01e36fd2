/*
 * An empty client-to-server request that makes the server resend the player's skill books through
 * SkillProgress.syncBooks.
 */
package com.alsavia.anotherscape.skill;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record RequestSkillsStatePayload() implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<RequestSkillsStatePayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("anotherscape", "request_skills_state"));
    /**
     * The codec writes no bytes and builds a new empty instance on read.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestSkillsStatePayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {},
            buffer -> new RequestSkillsStatePayload());

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The work is queued onto the main thread, and only a server player context triggers the sync.
     */
    public static void handle(final RequestSkillsStatePayload payload, final IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                SkillProgress.syncBooks(player);
            }
        });
    }
}
