/*
 * Client-to-server packet naming the skill whose cape the sender wants to buy. TYPE identifies it
 * under the mod namespace. The codec writes and reads the id as a UTF string capped at 32
 * characters in both directions, so a longer id fails to encode or decode. On arrival from a
 * server-side player, the id is passed straight to SkillProgress.purchaseSkillCape.
 */
package com.alsavia.anotherscape.skill;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BuySkillCapePayload(String skillId) implements CustomPacketPayload {
    public static final Type<BuySkillCapePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("anotherscape", "buy_skill_cape"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BuySkillCapePayload> STREAM_CODEC =
            StreamCodec.of((buf, payload) -> buf.writeUtf(payload.skillId(), 32),
                    buf -> new BuySkillCapePayload(buf.readUtf(32)));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(BuySkillCapePayload payload, IPayloadContext context) {
        // The purchase runs only when the sender is a server-side player.
        if (context.player() instanceof ServerPlayer player) {
            SkillProgress.purchaseSkillCape(player, payload.skillId());
        }
    }
}
