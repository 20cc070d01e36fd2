/*
 * Sends a collection-log unlock, made of a source id and an item id, as a custom network payload
 * and shows it as a toast on the receiving side. The codec writes and reads the two ids in one
 * fixed order. handle does not show the toast directly; it passes the work to the context's work
 * queue.
 */
package com.alsavia.anotherscape.loot;

import com.alsavia.anotherscape.client.CollectionLogUnlockToast;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CollectionLogUnlockPayload(ResourceLocation sourceId, ResourceLocation itemId) implements CustomPacketPayload {
    public static final Type<CollectionLogUnlockPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
            "anotherscape", "collection_log_unlock"));
    /**
     * The writer and reader must keep the same order, sourceId first and then itemId. If either
     * side swapped them, the two ids would be exchanged without any error.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CollectionLogUnlockPayload> STREAM_CODEC = StreamCodec.of(
        (buffer, payload) -> {
            buffer.writeResourceLocation(payload.sourceId());
            buffer.writeResourceLocation(payload.itemId());
        },
        buffer -> new CollectionLogUnlockPayload(buffer.readResourceLocation(), buffer.readResourceLocation()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CollectionLogUnlockPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> ClientAccess.show(payload));
    }

    /**
     * The reference to the client toast class sits in a nested class, and the JVM loads that class
     * only when show first runs.
     */
    private static final class ClientAccess {
        private static void show(CollectionLogUnlockPayload payload) {
            CollectionLogUnlockToast.show(payload.sourceId(), payload.itemId());
        }
    }
}
