/*
 * Sends the selected spell id, the active spellbook id and the magic level to the client, where
 * the handler passes them to SkillsBookClient on the main thread. The codec writes two strings,
 * each capped at 48 characters, followed by a varint. It reads them back in that same order.
 */
package com.alsavia.anotherscape.skill;

import com.alsavia.anotherscape.client.SkillsBookClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SpellbookStatePayload(String selectedSpellId, String activeBookId, int magicLevel) implements CustomPacketPayload {
    private static final int MAX_ID_LENGTH = 48;

    public static final Type<SpellbookStatePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("anotherscape", "spellbook_state")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, SpellbookStatePayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                // The write order must match the constructor arguments read in the decoder lambda;
                // an id longer than 48 characters makes writeUtf throw.
                buffer.writeUtf(payload.selectedSpellId, MAX_ID_LENGTH);
                buffer.writeUtf(payload.activeBookId, MAX_ID_LENGTH);
                buffer.writeVarInt(payload.magicLevel);
            },
            buffer -> new SpellbookStatePayload(buffer.readUtf(MAX_ID_LENGTH), buffer.readUtf(MAX_ID_LENGTH), buffer.readVarInt())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SpellbookStatePayload payload, IPayloadContext context) {
        // Delivery is queued onto the main thread, so the client state is never touched from the
        // network thread.
        context.enqueueWork(() -> ClientAccess.receive(payload));
    }

    private static final class ClientAccess {
        private static void receive(SpellbookStatePayload payload) {
            SkillsBookClient.acceptSpellbookState(payload);
        }
    }
}
