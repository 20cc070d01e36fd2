/*
 * A client-to-server request to move coins between the bank and the carried pouch, carrying the
 * amount as a VarLong and the direction as a boolean. The server handler passes the request on,
 * with its values as received, only while the sender has a PrivateBankMenu open.
 */
package com.alsavia.anotherscape.economy;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record TransferBankCoinsPayload(long amount, boolean deposit) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<TransferBankCoinsPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    "anotherscape", "transfer_bank_coins"));
    /**
     * The writer and reader must keep the same field order: amount first, then deposit.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TransferBankCoinsPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buffer, payload) -> {
                        buffer.writeVarLong(payload.amount());
                        buffer.writeBoolean(payload.deposit());
                    },
                    buffer -> new TransferBankCoinsPayload(buffer.readVarLong(), buffer.readBoolean()));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(TransferBankCoinsPayload payload, IPayloadContext context) {
        // Ignored when the sender is not a server player or the open menu is not a bank menu, so a
        // packet that arrives after the bank is closed does nothing.
        if (context.player() instanceof ServerPlayer player
                && player.containerMenu instanceof PrivateBankMenu menu)
            menu.transferCoins(player, payload.amount(), payload.deposit());
    }
}
