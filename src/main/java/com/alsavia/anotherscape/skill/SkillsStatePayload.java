/*
 * Carries a player's experience total for each skill and their chosen melee training style to the
 * client. The encoder writes the entry count, then each id and experience pair, then the training
 * id. The decoder reads them back in that same order, rejects more than 64 entries, and falls back
 * to the default style for an unrecognised training id. Every instance passes through the compact
 * constructor, which normalises the experience map. The handler queues delivery to
 * SkillsBookClient.
 */
package com.alsavia.anotherscape.skill;

import com.alsavia.anotherscape.client.SkillsBookClient;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SkillsStatePayload(Map<String, Long> experience, MeleeTrainingSkill meleeTrainingSkill) implements CustomPacketPayload {
    /**
     * Upper bound on the decoded entry count, checked before any entry is read.
     */
    private static final int MAX_SKILLS = 64;
    /**
     * Length cap that writeUtf and readUtf apply to every skill id and to the training id, on both
     * encode and decode.
     */
    private static final int MAX_ID_LENGTH = 32;

    public static final Type<SkillsStatePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("anotherscape", "skills_state")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, SkillsStatePayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                // The field order here must match the decoder below: count, then the pairs, then
                // the training id.
                buffer.writeVarInt(payload.experience.size());
                payload.experience.forEach((skill, xp) -> {
                    buffer.writeUtf(skill, MAX_ID_LENGTH);
                    buffer.writeVarLong(xp);
                });
                buffer.writeUtf(payload.meleeTrainingSkill.skillId(), MAX_ID_LENGTH);
            },
            buffer -> {
                int count = buffer.readVarInt();
                // A negative or oversized count throws, which aborts decoding of the whole packet.
                if (count < 0 || count > MAX_SKILLS) {
                    throw new IllegalArgumentException("Invalid skill count: " + count);
                }

                Map<String, Long> experience = new LinkedHashMap<>();
                for (int index = 0; index < count; index++) {
                    experience.put(buffer.readUtf(MAX_ID_LENGTH), buffer.readVarLong());
                }

                // An unknown training id is replaced with DEFAULT rather than failing the packet.
                var training = MeleeTrainingSkill.byId(buffer.readUtf(MAX_ID_LENGTH));
                return new SkillsStatePayload(
                        experience,
                        training.orElse(MeleeTrainingSkill.DEFAULT)
                );
            }
    );

    /**
     * Runs for decoded payloads and for server-built ones alike, so the experience map always goes
     * through normalizedExperience and a null style always becomes DEFAULT.
     */
    public SkillsStatePayload {
        experience = SkillsBookData.normalizedExperience(experience);
        meleeTrainingSkill = meleeTrainingSkill == null ? MeleeTrainingSkill.DEFAULT : meleeTrainingSkill;
    }

    public SkillsStatePayload(Map<String, Long> experience) {
        this(experience, MeleeTrainingSkill.DEFAULT);
    }

    /**
     * Maps each experience total to a level through levelForExperience. Map.copyOf returns an
     * immutable map and does not keep the insertion order.
     */
    public Map<String, Integer> levels() {
        Map<String, Integer> levels = new LinkedHashMap<>();
        experience.forEach((skill, xp) -> levels.put(skill, SkillsBookData.levelForExperience(xp)));
        return Map.copyOf(levels);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SkillsStatePayload payload, IPayloadContext context) {
        // enqueueWork defers the client update to the main thread instead of running it on the
        // network thread.
        context.enqueueWork(() -> ClientAccess.receive(payload));
    }

    /**
     * Keeps the SkillsBookClient reference inside a nested class, which the JVM only loads when
     * receive first runs.
     */
    private static final class ClientAccess {
        private static void receive(SkillsStatePayload payload) {
            SkillsBookClient.acceptSkillsState(payload);
        }
    }
}
