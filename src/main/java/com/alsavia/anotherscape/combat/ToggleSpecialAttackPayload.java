/*
 * A field-less request from the client that flips the sender's special-attack arming on the
 * server. The codec writes and reads nothing, so every instance is identical. The handler acts
 * only when the context's player is a ServerPlayer and passes it to SpecialAttackData.toggleArmed;
 * any other player value is ignored.
 */
package com.alsavia.anotherscape.combat;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Asks the server to toggle the player's special-attack arming state. */
public record ToggleSpecialAttackPayload() implements CustomPacketPayload {
    public static final Type<ToggleSpecialAttackPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("anotherscape", "toggle_special_attack"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ToggleSpecialAttackPayload> STREAM_CODEC =
            StreamCodec.of((buf, payload) -> {}, buf -> new ToggleSpecialAttackPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ToggleSpecialAttackPayload payload, IPayloadContext context) {
        // The type check keeps toggleArmed from running without a server-side player.
        if (context.player() instanceof ServerPlayer player) SpecialAttackData.toggleArmed(player);
    }
}
