/*
 * Carries the colosseum HUD state (whether it is active, the wave number, a phase string and a
 * list of mutation lines) from the server to the client. The codec's writer and reader handle the
 * fields in the same fixed order: boolean, varint wave, phase, varint count, then one string per
 * mutation. On arrival, handle queues the payload onto the client's main thread, where the nested
 * ClientAccess class passes it to ColosseumHudOverlay.
 */
package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.client.ColosseumHudOverlay;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ColosseumHudPayload(boolean active, int wave, String phase, List<String> mutations) implements CustomPacketPayload {
    public static final Type<ColosseumHudPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("anotherscape", "fortis_colosseum_hud"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ColosseumHudPayload> STREAM_CODEC =
            StreamCodec.of((buffer, payload) -> {
                buffer.writeBoolean(payload.active);
                buffer.writeVarInt(payload.wave);
                // The 48-character phase limit and the 96-character mutation limit below must
                // match the limits the reader uses.
                buffer.writeUtf(payload.phase, 48);
                buffer.writeVarInt(payload.mutations.size());
                for (String mutation : payload.mutations) {
                    buffer.writeUtf(mutation, 96);
                }
            }, buffer -> {
                boolean active = buffer.readBoolean();
                int wave = buffer.readVarInt();
                String phase = buffer.readUtf(48);
                // The count is clamped to 0..32 before any list is built, so a negative or huge
                // count from the wire cannot size the list; a count of 500 reads only 32 strings.
                int count = Math.min(32, Math.max(0, buffer.readVarInt()));
                List<String> mutations = new ArrayList<>(count);
                for (int index = 0; index < count; index++) {
                    mutations.add(buffer.readUtf(96));
                }
                // List.copyOf gives the record an unmodifiable list.
                return new ColosseumHudPayload(active, wave, phase, List.copyOf(mutations));
            });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ColosseumHudPayload payload, IPayloadContext context) {
        // enqueueWork moves the overlay update off the network thread and onto the main thread.
        context.enqueueWork(() -> ClientAccess.receive(payload));
    }

    private static final class ClientAccess {
        private static void receive(ColosseumHudPayload payload) {
            ColosseumHudOverlay.accept(payload);
        }
    }
}
