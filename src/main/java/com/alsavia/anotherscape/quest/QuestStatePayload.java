/*
 * Sends a snapshot of quest state to the client: the active quest id, the completed quest ids and
 * progress values for the active quest. The encoder caps list sizes and turns negative progress
 * into 0. The decoder clamps rather than rejects out-of-range counts. handle forwards the result
 * to QuestClient.accept on the main thread through ClientAccess.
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

public record QuestStatePayload(String activeQuest, List<String> completed, List<Integer> activeProgress) implements CustomPacketPayload {
    private static final int MAX_ID = 64;
    private static final int MAX_QUESTS = 64;
    private static final int MAX_OBJECTIVES = 32;

    public static final Type<QuestStatePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("anotherscape", "quest_state")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, QuestStatePayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                buffer.writeUtf(payload.activeQuest, MAX_ID);
                // The completed list is capped at MAX_QUESTS. For example, 70 completed ids send a
                // count of 64, and only the first 64 follow.
                buffer.writeVarInt(Math.min(MAX_QUESTS, payload.completed.size()));
                for (String id : payload.completed.stream().limit(MAX_QUESTS).toList()) {
                    buffer.writeUtf(id, MAX_ID);
                }
                buffer.writeVarInt(Math.min(MAX_OBJECTIVES, payload.activeProgress.size()));
                // Progress values are unboxed here; the constructor's List.copyOf guarantees none
                // are null.
                for (int progress : payload.activeProgress.stream().limit(MAX_OBJECTIVES).toList()) {
                    // Negative progress is sent as 0, so the client only ever sees non-negative
                    // values.
                    buffer.writeVarInt(Math.max(0, progress));
                }
            },
            buffer -> {
                String active = buffer.readUtf(MAX_ID);
                // The count is clamped into 0..64 instead of throwing, so a read of -3 gives no
                // entries and 100 reads 64.
                int completedCount = Math.max(0, Math.min(MAX_QUESTS, buffer.readVarInt()));
                List<String> completed = new ArrayList<>(completedCount);
                for (int index = 0; index < completedCount; index++) {
                    completed.add(buffer.readUtf(MAX_ID));
                }
                // The same clamping applies with a limit of 32. The encoder never writes a count
                // above these limits, so both sides agree for any payload it produces.
                int progressCount = Math.max(0, Math.min(MAX_OBJECTIVES, buffer.readVarInt()));
                List<Integer> progress = new ArrayList<>(progressCount);
                for (int index = 0; index < progressCount; index++) {
                    // Negative progress on the wire is treated as 0.
                    progress.add(Math.max(0, buffer.readVarInt()));
                }
                return new QuestStatePayload(active, completed, progress);
            }
    );

    public QuestStatePayload {
        // A null active quest becomes "", so later code never sees null.
        activeQuest = activeQuest == null ? "" : activeQuest;
        // Null lists become empty. List.copyOf makes them immutable and throws on null elements.
        completed = List.copyOf(completed == null ? List.of() : completed);
        activeProgress = List.copyOf(activeProgress == null ? List.of() : activeProgress);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(QuestStatePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> ClientAccess.receive(payload));
    }

    // Keeps the client-only QuestClient reference out of the payload class itself.
    private static final class ClientAccess {
        private static void receive(QuestStatePayload payload) {
            QuestClient.accept(payload);
        }
    }
}
