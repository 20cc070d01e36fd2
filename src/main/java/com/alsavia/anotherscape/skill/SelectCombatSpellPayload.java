/*
 * Network payload that carries the id of a combat spell to select. The codec writes and reads the
 * id as a UTF string capped at 48 characters. On handling, only a ServerPlayer context acts: the
 * id is resolved through CombatSpell.byId and handed to SkillProgress.selectCombatSpell. The
 * boat-call screen opens only when that selection succeeds and the spell is BOAT_CALL.
 */
package com.alsavia.anotherscape.skill;

import com.alsavia.anotherscape.entity.BoatCall;
import com.alsavia.anotherscape.magic.CombatSpell;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SelectCombatSpellPayload(String spellId) implements CustomPacketPayload {
    /**
     * The same cap is applied on both write and read, so the encoder and decoder agree and longer
     * ids are rejected instead of being read.
     */
    private static final int MAX_ID_LENGTH = 48;
    public static final CustomPacketPayload.Type<SelectCombatSpellPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("anotherscape", "select_combat_spell"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SelectCombatSpellPayload> STREAM_CODEC = StreamCodec.of((buffer, payload) -> buffer.writeUtf(payload.spellId(), MAX_ID_LENGTH), buffer -> new SelectCombatSpellPayload(buffer.readUtf(MAX_ID_LENGTH)));

    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(SelectCombatSpellPayload payload, IPayloadContext context) {
        // Ids that match no spell are ignored silently, as is any context whose player is not a
        // ServerPlayer.
        if (context.player() instanceof ServerPlayer player) CombatSpell.byId(payload.spellId()).ifPresent(spell -> {
            // The && short-circuits, so BoatCall.open runs only after selectCombatSpell returns
            // true.
            if (SkillProgress.selectCombatSpell(player, spell) && spell == CombatSpell.BOAT_CALL) BoatCall.open(player);
        });
    }
}
