/*
 * Sends the item and quantity a player wants to buy to the server, where handle forwards them to
 * the player's open GrandExchangeMenu. The codec writes the item id first and the count second as
 * a var-long. The reader must consume them in that same order.
 */
package com.alsavia.anotherscape.economy;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SetGrandExchangeWantPayload(ResourceLocation itemId, long count) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SetGrandExchangeWantPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("anotherscape", "set_grand_exchange_want"));

    /**
     * Field order is part of the wire format: reversing the writes without reversing the reads
     * would misparse every packet.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetGrandExchangeWantPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                buffer.writeResourceLocation(payload.itemId());
                buffer.writeVarLong(payload.count());
            },
            buffer -> new SetGrandExchangeWantPayload(buffer.readResourceLocation(), buffer.readVarLong())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SetGrandExchangeWantPayload payload, IPayloadContext context) {
        // Nothing happens unless the sender is a server player currently viewing a
        // GrandExchangeMenu; the item id and count are forwarded exactly as received, so any
        // checking of them is left to setRequestedTemplate.
        if (context.player() instanceof ServerPlayer player
                && player.containerMenu instanceof GrandExchangeMenu menu) {
            menu.setRequestedTemplate(player, payload.itemId(), payload.count());
        }
    }
}
