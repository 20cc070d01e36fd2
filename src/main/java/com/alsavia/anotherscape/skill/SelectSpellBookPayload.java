/*
 * Network payload that carries the id of a spellbook. Its codec writes and reads the id as a UTF
 * string capped at 32 characters. The handler acts only for a ServerPlayer: it resolves the id
 * with SpellBookType.byId and, when a book matches, passes it to SkillProgress.selectSpellBook.
 */
package com.alsavia.anotherscape.skill;

import com.alsavia.anotherscape.magic.SpellBookType;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SelectSpellBookPayload(String bookId) implements CustomPacketPayload {
    /**
     * Shared by write and read, so both ends enforce the same 32-character limit.
     */
    private static final int MAX_ID_LENGTH = 32;
    public static final CustomPacketPayload.Type<SelectSpellBookPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("anotherscape", "select_spellbook"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SelectSpellBookPayload> STREAM_CODEC = StreamCodec.of((buffer, payload) -> buffer.writeUtf(payload.bookId(), MAX_ID_LENGTH), buffer -> new SelectSpellBookPayload(buffer.readUtf(MAX_ID_LENGTH)));

    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(SelectSpellBookPayload payload, IPayloadContext context) {
        // Unknown book ids and contexts whose player is not a ServerPlayer do nothing, and no
        // feedback is sent.
        if (context.player() instanceof ServerPlayer player) SpellBookType.byId(payload.bookId()).ifPresent(book -> SkillProgress.selectSpellBook(player, book));
    }
}
