/*
 * Network payload carrying one skill id and experience amount to the client, where it is handed to
 * the experience-drop overlay on the main thread. The codec writes the id as a UTF string capped
 * at 32 characters and then the amount as a variable-length long. It reads them back in the same
 * order.
 */
package com.alsavia.anotherscape.skill;

import com.alsavia.anotherscape.client.ExperienceDropHudOverlay;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** One authoritative skill award snapshot used by the client XP drop renderer. */
public record SkillExperienceDropPayload(String skillId, long amount) implements CustomPacketPayload {
    /**
     * Shared by the encoder and the decoder; writeUtf refuses an id longer than this.
     */
    private static final int MAX_ID_LENGTH = 32;
    public static final CustomPacketPayload.Type<SkillExperienceDropPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("anotherscape", "skill_experience_drop"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SkillExperienceDropPayload> STREAM_CODEC =
            StreamCodec.of((buffer, payload) -> {
                buffer.writeUtf(payload.skillId(), MAX_ID_LENGTH);
                buffer.writeVarLong(payload.amount());
            }, buffer -> new SkillExperienceDropPayload(buffer.readUtf(MAX_ID_LENGTH), buffer.readVarLong()));
    /**
     * Also runs for decoded payloads, so receivers never see a null id or a negative amount; for
     * example, an amount of -5 becomes 0.
     */
    public SkillExperienceDropPayload {
        skillId = skillId == null ? "" : skillId;
        amount = Math.max(0L, amount);
    }
    @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    public static void handle(SkillExperienceDropPayload payload, IPayloadContext context) {
        // enqueueWork moves the overlay update off the network thread onto the client main thread.
        context.enqueueWork(() -> ClientAccess.receive(payload));
    }
    private static final class ClientAccess {
        private static void receive(SkillExperienceDropPayload payload) {
            ExperienceDropHudOverlay.accept(payload);
        }
    }
}
