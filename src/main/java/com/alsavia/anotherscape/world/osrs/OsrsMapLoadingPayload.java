/*
 * Server-to-client message carrying a loading flag and completed/total counts, encoded as one
 * boolean and two VarInts in that order. handle forwards it to the client loading screen on the
 * main thread.
 */
package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.client.map.OsrsWorldLoadingScreen;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record OsrsMapLoadingPayload(
    boolean active,
    int completed,
    int total
) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<OsrsMapLoadingPayload> TYPE = new CustomPacketPayload.Type<>(
        ResourceLocation.fromNamespaceAndPath("anotherscape", "osrs_map_loading")
    );

    /**
     * The decoder reads fields in the same order the encoder writes them; changing one side
     * without the other corrupts the payload.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OsrsMapLoadingPayload> STREAM_CODEC = StreamCodec.of(
        (buffer, payload) -> {
            buffer.writeBoolean(payload.active());
            buffer.writeVarInt(payload.completed());
            buffer.writeVarInt(payload.total());
        },
        buffer -> new OsrsMapLoadingPayload(buffer.readBoolean(), buffer.readVarInt(), buffer.readVarInt())
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * enqueueWork runs the update on the main thread instead of the network thread that delivers
     * the packet.
     */
    public static void handle(final OsrsMapLoadingPayload payload, final IPayloadContext context) {
        context.enqueueWork(() -> ClientAccess.receive(payload));
    }

    /**
     * Keeps the reference to the client screen class in a nested class, which the JVM loads only
     * when receive first runs.
     */
    private static final class ClientAccess {
        private static void receive(final OsrsMapLoadingPayload payload) {
            OsrsWorldLoadingScreen.accept(payload);
        }
    }
}
