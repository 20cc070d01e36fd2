/*
 * Carries a client's request for one leaderboard category, tagged with a request id. The codec
 * writes the id as a VarInt and the category id as a string of at most 256 characters, and reads
 * them back in the same order. The handler runs the work on the main thread and passes both values
 * to LeaderboardService.send.
 */
package com.alsavia.anotherscape.leaderboard;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record LeaderboardRequestPayload(int requestId, String categoryId) implements CustomPacketPayload {
    public static final Type<LeaderboardRequestPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("anotherscape", "request_leaderboard"));
    public static final StreamCodec<RegistryFriendlyByteBuf, LeaderboardRequestPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buffer, payload) -> {
                        buffer.writeVarInt(payload.requestId());
                        buffer.writeUtf(payload.categoryId(), 256);
                    },
                    buffer -> new LeaderboardRequestPayload(buffer.readVarInt(), buffer.readUtf(256)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(LeaderboardRequestPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player contextPlayer = context.player();
            // Only a server player is answered; any other sender is ignored.
            if (contextPlayer instanceof ServerPlayer player) {
                LeaderboardService.send(player, payload.requestId(), payload.categoryId());
            }
        });
    }
}
