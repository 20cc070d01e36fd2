/*
 * Defines a server-to-client packet carrying the casting player's entity id, sent by
 * HighAlchemyCasting to everyone tracking that player, the caster included. The codec writes the
 * id as a VarInt. The handler defers the call to HighAlchemyEffectRenderer.start onto the game
 * thread.
 */
package com.alsavia.anotherscape.magic;

import com.alsavia.anotherscape.client.HighAlchemyEffectRenderer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Starts the High Alchemy cast effect on clients tracking the casting player. */
public record HighAlchemyEffectPayload(int entityId) implements CustomPacketPayload {
    public static final Type<HighAlchemyEffectPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("anotherscape", "high_alchemy_effect"));

    public static final StreamCodec<RegistryFriendlyByteBuf, HighAlchemyEffectPayload> STREAM_CODEC =
            StreamCodec.of((buffer, payload) -> buffer.writeVarInt(payload.entityId()),
                    buffer -> new HighAlchemyEffectPayload(buffer.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(HighAlchemyEffectPayload payload, IPayloadContext context) {
        // enqueueWork runs the renderer call on the main game thread instead of the network thread
        // that decoded the packet.
        context.enqueueWork(() -> ClientAccess.receive(payload));
    }

    /**
     * The renderer reference sits in this nested class, so it is resolved only when receive runs
     * during handling, not when the payload class loads.
     */
    private static final class ClientAccess {
        private static void receive(HighAlchemyEffectPayload payload) {
            HighAlchemyEffectRenderer.start(payload.entityId());
        }
    }
}
