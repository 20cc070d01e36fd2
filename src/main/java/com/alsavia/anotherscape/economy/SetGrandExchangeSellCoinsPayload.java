/*
 * Sends a client-chosen coin count to the server to set how many pouch coins the player offers for
 * sale in an open Grand Exchange menu. The codec writes and reads the one long as a
 * variable-length value. handle passes it to the menu only when the sender is a server player
 * whose current menu is a GrandExchangeMenu.
 */
package com.alsavia.anotherscape.economy;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SetGrandExchangeSellCoinsPayload(long count) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SetGrandExchangeSellCoinsPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("anotherscape", "set_grand_exchange_sell_coins"));

    /**
     * The writer and reader must stay mirrored: exactly one var-long goes each way.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetGrandExchangeSellCoinsPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> buffer.writeVarLong(payload.count()),
            buffer -> new SetGrandExchangeSellCoinsPayload(buffer.readVarLong())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SetGrandExchangeSellCoinsPayload payload, IPayloadContext context) {
        // Both checks must pass, so a packet that arrives after the player has closed or switched
        // menus is dropped without effect.
        if (context.player() instanceof ServerPlayer player
                && player.containerMenu instanceof GrandExchangeMenu menu) {
            menu.setPouchCoinOffer(player, payload.count());
        }
    }
}
