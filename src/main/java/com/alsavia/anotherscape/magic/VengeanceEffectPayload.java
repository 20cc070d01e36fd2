/*
 * Network payload carrying one entity id that tells the receiving side to start the Vengeance
 * effect on that entity. handle queues the work, and the nested ClientAccess then hands the id to
 * VengeanceEffectRenderer.
 */
package com.alsavia.anotherscape.magic;

import com.alsavia.anotherscape.client.VengeanceEffectRenderer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record VengeanceEffectPayload(int entityId) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<VengeanceEffectPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    "anotherscape", "vengeance_effect"));

    public static final StreamCodec<RegistryFriendlyByteBuf, VengeanceEffectPayload> STREAM_CODEC =
            StreamCodec.of((buffer, payload) -> buffer.writeVarInt(payload.entityId()),
                    (buffer) -> new VengeanceEffectPayload(buffer.readVarInt()));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(VengeanceEffectPayload payload, IPayloadContext context) {
        // enqueueWork runs the renderer call on the main game thread instead of the network thread
        // that delivers the packet.
        context.enqueueWork(() -> ClientAccess.receive(payload));
    }

    private static final class ClientAccess {
        private static void receive(VengeanceEffectPayload payload) {
            VengeanceEffectRenderer.start(payload.entityId());
        }
    }
}
