/*
 * Carries a bank screen action, received on the server, as a custom payload holding a menu id, a
 * short action word, free text and an index. The handler forwards it only when the sender is a
 * server player whose open menu is a PrivateBankMenu with the same container id, so a packet aimed
 * at a closed or replaced menu is ignored.
 */
package com.alsavia.anotherscape.economy;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BankActionPayload(int containerId, String action, String text, int index) implements CustomPacketPayload {
    public static final Type<BankActionPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("anotherscape", "bank_action"));
    /**
     * Writer and reader must keep the same field order and the same 16 and 64 character caps;
     * readUtf rejects a longer string.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BankActionPayload> STREAM_CODEC = StreamCodec.of(
            (b, p) -> {
                b.writeVarInt(p.containerId);
                b.writeUtf(p.action, 16);
                b.writeUtf(p.text, 64);
                b.writeVarInt(p.index);
            },
            b -> new BankActionPayload(b.readVarInt(), b.readUtf(16), b.readUtf(64), b.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(BankActionPayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player
                && player.containerMenu instanceof PrivateBankMenu menu
                && menu.containerId == payload.containerId) {
            menu.handleAction(player, payload.action, payload.text, payload.index);
        }
    }
}
