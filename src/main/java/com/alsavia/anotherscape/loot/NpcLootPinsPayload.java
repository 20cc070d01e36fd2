/*
 * Carries a player's pinned item ids from the server to the client. The encoder writes a varint
 * count and then each id. The decoder clamps that count to 0..MAX_PINS, reads that many ids and
 * wraps them in an immutable list. handle queues the client update through enqueueWork, and the
 * ids reach NpcLootPinClient by way of the nested ClientAccess class.
 */
package com.alsavia.anotherscape.loot;

import com.alsavia.anotherscape.client.NpcLootPinClient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record NpcLootPinsPayload(List<ResourceLocation> itemIds) implements CustomPacketPayload {
    public static final Type<NpcLootPinsPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("anotherscape", "npc_loot_pins")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, NpcLootPinsPayload> STREAM_CODEC =
            StreamCodec.of((buffer, payload) -> {
                buffer.writeVarInt(payload.itemIds().size());
                for (ResourceLocation itemId : payload.itemIds()) buffer.writeResourceLocation(itemId);
            }, buffer -> {
                // Clamps the received count, e.g. a count of -3 reads as 0 and 20 reads as 8.
                int count = Math.min(NpcLootPinData.MAX_PINS, Math.max(0, buffer.readVarInt()));
                List<ResourceLocation> itemIds = new ArrayList<>(count);
                for (int index = 0; index < count; index++) itemIds.add(buffer.readResourceLocation());
                return new NpcLootPinsPayload(List.copyOf(itemIds));
            });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(NpcLootPinsPayload payload, IPayloadContext context) {
        // enqueueWork runs the update on the game thread rather than the network thread that
        // decoded the packet.
        context.enqueueWork(() -> ClientAccess.receive(payload));
    }

    /**
     * NpcLootPinClient is named only inside this nested class, so it is resolved only when receive
     * actually runs.
     */
    private static final class ClientAccess {
        private static void receive(NpcLootPinsPayload payload) {
            NpcLootPinClient.accept(payload.itemIds());
        }
    }
}
