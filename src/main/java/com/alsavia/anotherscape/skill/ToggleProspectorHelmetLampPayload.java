/*
 * A packet asking the server to switch the prospector helmet lamp. Its single boolean is written
 * and read as one byte. The handler toggles the lamp through ProspectorHelmetLamp only when the
 * flag is true and the sender is a ServerPlayer.
 */
package com.alsavia.anotherscape.skill;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ToggleProspectorHelmetLampPayload(boolean toggle) implements CustomPacketPayload {
    public static final Type<ToggleProspectorHelmetLampPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("anotherscape", "toggle_prospector_lamp"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ToggleProspectorHelmetLampPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> buffer.writeBoolean(payload.toggle()),
            buffer -> new ToggleProspectorHelmetLampPayload(buffer.readBoolean()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ToggleProspectorHelmetLampPayload payload, IPayloadContext context) {
        // A false flag, or a context whose player is not a ServerPlayer, makes the packet do
        // nothing.
        if (payload.toggle() && context.player() instanceof ServerPlayer player) {
            ProspectorHelmetLamp.toggle(player);
        }
    }
}
