/*
 * Carries one player's diary state from server to client: one progress value per task in DiaryTask
 * order plus the sorted ids of completed regions. The stream codec bounds both lists on write and
 * on read, and handle defers delivery to DiaryClient through the context's work queue.
 */
package com.alsavia.anotherscape.diary;

import com.alsavia.anotherscape.client.DiaryClient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record DiaryStatePayload(List<Long> progress, List<String> completedRegions)
        implements CustomPacketPayload {
    /**
     * Caps both list sizes in each direction; MAX_ID bounds each region id string on both sides.
     */
    private static final int MAX_VALUES = 128;
    private static final int MAX_ID = 64;
    public static final Type<DiaryStatePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
            "anotherscape", "achievement_diaries"));
    public static final StreamCodec<RegistryFriendlyByteBuf, DiaryStatePayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> {
                // Writes at most MAX_VALUES entries and the matching count, so a longer list is
                // truncated rather than mismatched; negative progress is sent as 0.
                buffer.writeVarInt(Math.min(MAX_VALUES, payload.progress().size()));
                for (long value : payload.progress().stream().limit(MAX_VALUES).toList())
                    buffer.writeVarLong(Math.max(0L, value));
                buffer.writeVarInt(Math.min(MAX_VALUES, payload.completedRegions().size()));
                for (String id : payload.completedRegions().stream().limit(MAX_VALUES).toList())
                    buffer.writeUtf(id, MAX_ID);
            },
            buffer -> {
                // The received count is clamped to 0..MAX_VALUES before allocating, so a claimed
                // count of 500 becomes 128.
                int progressCount = Math.max(0, Math.min(MAX_VALUES, buffer.readVarInt()));
                List<Long> progress = new ArrayList<>(progressCount);
                for (int index = 0; index < progressCount; index++)
                    progress.add(Math.max(0L, buffer.readVarLong()));
                int completedCount = Math.max(0, Math.min(MAX_VALUES, buffer.readVarInt()));
                List<String> completed = new ArrayList<>(completedCount);
                for (int index = 0; index < completedCount; index++)
                    completed.add(buffer.readUtf(MAX_ID));
                return new DiaryStatePayload(progress, completed);
            });

    public DiaryStatePayload {
        // Null lists become empty and both are copied into unmodifiable lists, so the payload's
        // lists cannot change after construction.
        progress = List.copyOf(progress == null ? List.of() : progress);
        completedRegions = List.copyOf(completedRegions == null ? List.of() : completedRegions);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(DiaryStatePayload payload, IPayloadContext context) {
        // The work is queued on the context instead of running directly in the network handler.
        context.enqueueWork(() -> ClientAccess.receive(payload));
    }

    /**
     * DiaryClient is referenced only from this nested class, which the JVM loads when receive
     * first runs.
     */
    private static final class ClientAccess {
        private static void receive(DiaryStatePayload payload) {
            DiaryClient.accept(payload);
        }
    }
}
