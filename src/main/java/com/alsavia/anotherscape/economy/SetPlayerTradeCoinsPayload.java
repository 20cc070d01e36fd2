/*
 * Lets a player set the coin amount they offer in a player-to-player trade, tagging the request
 * with the id of the trade window it came from. Fields travel as a var-int id followed by a
 * var-long amount, read back in the same order. handle applies the amount only to the matching
 * open PlayerTradeMenu.
 */
package com.alsavia.anotherscape.economy;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SetPlayerTradeCoinsPayload(int containerId, long amount) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SetPlayerTradeCoinsPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("anotherscape", "set_player_trade_coins"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SetPlayerTradeCoinsPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                buffer.writeVarInt(payload.containerId());
                buffer.writeVarLong(payload.amount());
            },
            buffer -> new SetPlayerTradeCoinsPayload(buffer.readVarInt(), buffer.readVarLong())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SetPlayerTradeCoinsPayload payload, IPayloadContext context) {
        // Comparing containerId makes the offer land only on the trade window the client was
        // looking at; if the player has since opened a different PlayerTradeMenu, the ids differ
        // and the packet is ignored.
        if (context.player() instanceof ServerPlayer player
                && player.containerMenu instanceof PlayerTradeMenu menu
                && menu.containerId == payload.containerId()) {
            menu.setCoinOffer(player, payload.amount());
        }
    }
}
