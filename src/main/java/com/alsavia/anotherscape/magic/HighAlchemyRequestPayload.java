/*
 * Carries a client's request to high-alchemy one inventory slot; the slot index is sent as a
 * single VarInt, and on the receiving side it is handed to HighAlchemyCasting.start together with
 * the sending player.
 */
package com.alsavia.anotherscape.magic;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record HighAlchemyRequestPayload(int inventorySlot) implements CustomPacketPayload {
    public static final Type<HighAlchemyRequestPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
            "anotherscape",
            "high_alchemy_request"));
    /**
     * The wire format is one VarInt holding the slot, so the encoder and the decoder must stay in
     * step if another field is ever added.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, HighAlchemyRequestPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> buffer.writeVarInt(payload.inventorySlot),
            buffer -> new HighAlchemyRequestPayload(buffer.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(HighAlchemyRequestPayload payload, IPayloadContext context) {
        // Only a context whose player is a ServerPlayer starts a cast; any other context drops the
        // request without a reply.
        if (context.player() instanceof ServerPlayer player) {
            HighAlchemyCasting.start(player, payload.inventorySlot);
        }
    }
}
