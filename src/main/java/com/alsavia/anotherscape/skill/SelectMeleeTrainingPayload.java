/*
 * Network payload that carries the id of a melee training skill. Its codec writes and reads the id
 * as a UTF string of at most 32 characters. The handler defers its work with enqueueWork. Inside
 * that work it requires a ServerPlayer, resolves the id through MeleeTrainingSkill.byId and
 * records the choice with SkillProgress.selectMeleeTrainingSkill.
 */
package com.alsavia.anotherscape.skill;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SelectMeleeTrainingPayload(String skillId) implements CustomPacketPayload {
    /**
     * Used by both the encoder and the decoder, so a longer id fails to encode or decode rather
     * than being cut short.
     */
    private static final int MAX_ID_LENGTH = 32;
    public static final CustomPacketPayload.Type<SelectMeleeTrainingPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("anotherscape", "select_melee_training"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SelectMeleeTrainingPayload> STREAM_CODEC =
            StreamCodec.of((buffer, payload) -> buffer.writeUtf(payload.skillId(), MAX_ID_LENGTH),
                    buffer -> new SelectMeleeTrainingPayload(buffer.readUtf(MAX_ID_LENGTH)));

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SelectMeleeTrainingPayload payload, IPayloadContext context) {
        // enqueueWork schedules the lambda on the main game thread instead of running it on the
        // network thread, so the player lookup and the selection happen there.
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                // An unrecognised skill id leaves the current selection unchanged and sends no
                // reply.
                MeleeTrainingSkill.byId(payload.skillId())
                        .ifPresent(skill -> SkillProgress.selectMeleeTrainingSkill(player, skill));
            }
        });
    }
}
