/*
 * Sends one or more quest offers, a speaker name and a mandatory flag to the client. The codec
 * caps the list and string lengths on both sides. The compact constructor turns null into
 * defaults. handle forwards the decoded record to QuestClient.offer on the main thread through the
 * nested ClientAccess holder.
 */
package com.alsavia.anotherscape.quest;

import com.alsavia.anotherscape.client.QuestClient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record QuestOfferPayload(List<String> questIds, String speaker, boolean mandatory) implements CustomPacketPayload {
    private static final int MAX_ID = 64;
    private static final int MAX_SPEAKER = 64;
    private static final int MAX_QUESTS = 32;

    public static final Type<QuestOfferPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("anotherscape", "quest_offer")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, QuestOfferPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                // The count is capped at MAX_QUESTS, and the loop below uses the same limit, so
                // the count always matches the entries written. For example, 40 ids send a count
                // of 32, and the last 8 are dropped.
                buffer.writeVarInt(Math.min(MAX_QUESTS, payload.questIds().size()));
                for (String questId : payload.questIds().stream().limit(MAX_QUESTS).toList()) {
                    // writeUtf with a 64 limit rejects a longer id instead of cutting it, so
                    // encoding fails for such an id.
                    buffer.writeUtf(questId, MAX_ID);
                }
                buffer.writeUtf(payload.speaker, MAX_SPEAKER);
                buffer.writeBoolean(payload.mandatory);
            },
            buffer -> {
                int count = buffer.readVarInt();
                // A count outside 0..32 is rejected before any list is sized or any string is
                // read.
                if (count < 0 || count > MAX_QUESTS) {
                    throw new IllegalArgumentException("Invalid quest-offer count: " + count);
                }
                List<String> questIds = new ArrayList<>(count);
                for (int index = 0; index < count; index++) {
                    questIds.add(buffer.readUtf(MAX_ID));
                }
                // Java evaluates arguments left to right, so the speaker is read before the flag,
                // matching the write order.
                return new QuestOfferPayload(questIds, buffer.readUtf(MAX_SPEAKER), buffer.readBoolean());
            }
    );

    public QuestOfferPayload {
        // A null list becomes empty. List.copyOf makes the list immutable and throws if any
        // element is null.
        questIds = List.copyOf(questIds == null ? List.of() : questIds);
        // A null speaker falls back to "Quest giver", so the encoder never writes null.
        speaker = speaker == null ? "Quest giver" : speaker;
    }

    public QuestOfferPayload(String questId, String speaker, boolean mandatory) {
        // A null id becomes "", giving a one-element list [""] rather than an empty one.
        this(List.of(questId == null ? "" : questId), speaker, mandatory);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(QuestOfferPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> ClientAccess.receive(payload));
    }

    // Keeps the client-only QuestClient reference out of the payload class itself.
    private static final class ClientAccess {
        private static void receive(QuestOfferPayload payload) {
            QuestClient.offer(payload);
        }
    }
}
