/*
 * Client-to-server packet carrying a single boolean, encoded and decoded by the codec as just that
 * value and identified by TYPE under the mod namespace. When it arrives set to true from a
 * server-side player, the server runs the max cape purchase for that player. A false value does
 * nothing.
 */
package com.alsavia.anotherscape.skill;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BuyMaxCapePayload(boolean purchase) implements CustomPacketPayload {
    public static final Type<BuyMaxCapePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("anotherscape", "buy_max_cape"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BuyMaxCapePayload> STREAM_CODEC =
            StreamCodec.of((buf, payload) -> buf.writeBoolean(payload.purchase()),
                    buf -> new BuyMaxCapePayload(buf.readBoolean()));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(BuyMaxCapePayload payload, IPayloadContext context) {
        // The purchase flag and the server-player check must both pass before any purchase logic
        // runs.
        if (payload.purchase() && context.player() instanceof ServerPlayer player) {
            SkillProgress.purchaseMaxCape(player);
        }
    }
}
