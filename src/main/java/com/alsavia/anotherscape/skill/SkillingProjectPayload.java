/*
 * Carries a player's farming contract and construction project state from server to client. The
 * codec writes the fields in a fixed order and reads them back in that same order, and decoding
 * goes through the compact constructor, so received values are normalised too. handle defers
 * delivery to SkillingProjectClient through the payload context's work queue.
 */
package com.alsavia.anotherscape.skill;

import com.alsavia.anotherscape.client.SkillingProjectClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SkillingProjectPayload(
        String crop,
        int farmProgress,
        int farmTarget,
        int farmCompletions,
        String project,
        int buildProgress,
        int buildTarget,
        int projectCompletions) implements CustomPacketPayload {
    /**
     * Caps both strings at 64 characters when writing and reading, so the two sides must agree on
     * this limit.
     */
    private static final int MAX_ID = 64;
    public static final CustomPacketPayload.Type<SkillingProjectPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("anotherscape", "skilling_projects"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SkillingProjectPayload> STREAM_CODEC =
            StreamCodec.of((buffer, payload) -> {
                buffer.writeUtf(payload.crop(), MAX_ID);
                buffer.writeVarInt(payload.farmProgress());
                buffer.writeVarInt(payload.farmTarget());
                buffer.writeVarInt(payload.farmCompletions());
                buffer.writeUtf(payload.project(), MAX_ID);
                buffer.writeVarInt(payload.buildProgress());
                buffer.writeVarInt(payload.buildTarget());
                buffer.writeVarInt(payload.projectCompletions());
            }, buffer -> new SkillingProjectPayload(
                    buffer.readUtf(MAX_ID), buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(),
                    buffer.readUtf(MAX_ID), buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt()));

    /**
     * Replaces null strings with defaults, clamps counts to 0 or more and targets to at least 1.
     * This applies both when the server builds the payload and when it is decoded.
     */
    public SkillingProjectPayload {
        crop = crop == null ? "wheat" : crop;
        farmProgress = Math.max(0, farmProgress);
        farmTarget = Math.max(1, farmTarget);
        farmCompletions = Math.max(0, farmCompletions);
        project = project == null ? "starter_home" : project;
        buildProgress = Math.max(0, buildProgress);
        buildTarget = Math.max(1, buildTarget);
        projectCompletions = Math.max(0, projectCompletions);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * enqueueWork runs the delivery on the main thread instead of the network thread.
     */
    public static void handle(SkillingProjectPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> ClientAccess.receive(payload));
    }

    private static final class ClientAccess {
        private static void receive(SkillingProjectPayload payload) {
            SkillingProjectClient.accept(payload);
        }
    }
}
