/*
 * Defines a client-to-server packet with no fields. Its codec writes nothing and its handler, once
 * on the server, calls HighAlchemyCasting.cancel for the sending player.
 */
package com.alsavia.anotherscape.magic;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Asks the server to stop the player's running High Alchemy loop. */
public record HighAlchemyCancelPayload() implements CustomPacketPayload {
    public static final Type<HighAlchemyCancelPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("anotherscape", "high_alchemy_cancel"));

    public static final StreamCodec<RegistryFriendlyByteBuf, HighAlchemyCancelPayload> STREAM_CODEC =
            StreamCodec.of((buffer, payload) -> {}, buffer -> new HighAlchemyCancelPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(HighAlchemyCancelPayload payload, IPayloadContext context) {
        // Only a server player has a loop to stop. Any other context player is ignored.
        if (context.player() instanceof ServerPlayer player) {
            HighAlchemyCasting.cancel(player);
        }
    }
}
