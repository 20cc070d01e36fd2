/*
 * Carries one player's UUID and combat level. It is written as a UUID followed by a VarInt and
 * read back in that same order. The handler queues the payload onto the receiving side's main
 * thread, then passes it to WildernessClient through a nested holder class.
 */
package com.alsavia.anotherscape.world;

import com.alsavia.anotherscape.client.WildernessClient;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record WildernessPlayerStatePayload(UUID playerId, int combatLevel) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<WildernessPlayerStatePayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("anotherscape", "wilderness_player_state")
    );

    /**
     * The writer and reader must keep the UUID-then-VarInt order. The reader builds the record
     * through the constructor, so decoded values are also null-checked and clamped.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, WildernessPlayerStatePayload> STREAM_CODEC =
            StreamCodec.of(
                    (buffer, payload) -> {
                        buffer.writeUUID(payload.playerId());
                        buffer.writeVarInt(payload.combatLevel());
                    },
                    buffer -> new WildernessPlayerStatePayload(buffer.readUUID(), buffer.readVarInt())
            );

    public WildernessPlayerStatePayload {
        playerId = Objects.requireNonNull(playerId, "playerId");
        // The combat level is clamped to 3..126, so 0 becomes 3 and 200 becomes 126.
        combatLevel = Math.max(3, Math.min(126, combatLevel));
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(WildernessPlayerStatePayload payload, IPayloadContext context) {
        // enqueueWork delays the client call until the receiving side's main thread runs it,
        // instead of running it on the network thread.
        context.enqueueWork(() -> ClientAccess.receive(payload));
    }

    // Keeps the client-only class out of the payload's own references.
    private static final class ClientAccess {
        private static void receive(WildernessPlayerStatePayload payload) {
            WildernessClient.accept(payload);
        }
    }
}
