/*
 * Network payload that tells the client to start a raid chest animation for an object id with an
 * RGB light colour. STREAM_CODEC writes the id as a varint and the colour as a full int, then
 * reads them back in the same order. handle defers the work through the payload context, and the
 * nested ClientAccess class is the only part that touches RaidChestClientAnimation.
 */
package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.client.map.RaidChestClientAnimation;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record RaidChestAnimationPayload(int objectId, int lightRgb)
        implements CustomPacketPayload {
    public static final Type<RaidChestAnimationPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("anotherscape", "raid_chest_animation"));
    /**
     * The write order and the read order must match, or the colour would be decoded from the id's
     * bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RaidChestAnimationPayload> STREAM_CODEC =
            StreamCodec.of((buffer, payload) -> {
                buffer.writeVarInt(payload.objectId());
                buffer.writeInt(payload.lightRgb());
            }, buffer -> new RaidChestAnimationPayload(buffer.readVarInt(), buffer.readInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(RaidChestAnimationPayload payload, IPayloadContext context) {
        // enqueueWork runs receive on the main thread instead of the network thread that delivers
        // the payload.
        context.enqueueWork(() -> ClientAccess.receive(payload));
    }

    /**
     * Only this nested class refers to the client animation class, and only when the queued work
     * runs.
     */
    private static final class ClientAccess {
        private static void receive(RaidChestAnimationPayload payload) {
            RaidChestClientAnimation.start(payload.objectId(), payload.lightRgb());
        }
    }
}
