/*
 * Client-to-server request to pin or unpin one item id. The codec writes and reads a single
 * resource location, and handle passes it on to NpcLootPinData.toggle, which checks the id against
 * the item registry and sends the updated list back.
 */
package com.alsavia.anotherscape.loot;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ToggleNpcLootPinPayload(ResourceLocation itemId) implements CustomPacketPayload {
    public static final Type<ToggleNpcLootPinPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("anotherscape", "toggle_npc_loot_pin")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, ToggleNpcLootPinPayload> STREAM_CODEC =
            StreamCodec.of((buffer, payload) -> buffer.writeResourceLocation(payload.itemId()),
                    buffer -> new ToggleNpcLootPinPayload(buffer.readResourceLocation()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ToggleNpcLootPinPayload payload, IPayloadContext context) {
        // Only a server player is handled, so the payload does nothing when the context has no
        // such player.
        if (context.player() instanceof ServerPlayer player) {
            NpcLootPinData.toggle(player, payload.itemId());
        }
    }
}
