/*
 * Carries a server-side snapshot of the invocation mask, its raid level and whether the viewer may
 * edit it, and on arrival hands the whole payload to ToaInvocationsScreen.open.
 */
package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.client.ToaInvocationsScreen;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ToaInvocationState(int mask, int raidLevel, boolean editable) implements CustomPacketPayload {
    public static final Type<ToaInvocationState> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("anotherscape", "toa_invocation_state"));
    /**
     * Written as varint, varint, boolean; the reader must consume them in that same order, or
     * every field after the first mismatch decodes wrongly.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ToaInvocationState> STREAM_CODEC =
            StreamCodec.of((b, p) -> { b.writeVarInt(p.mask); b.writeVarInt(p.raidLevel); b.writeBoolean(p.editable); },
                    b -> new ToaInvocationState(b.readVarInt(), b.readVarInt(), b.readBoolean()));

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(ToaInvocationState payload, IPayloadContext context) {
        ToaInvocationsScreen.open(payload);
    }
}
