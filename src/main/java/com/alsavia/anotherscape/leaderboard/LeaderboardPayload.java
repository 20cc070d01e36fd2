/*
 * Carries a leaderboard reply to the client: the request id, the selected category id, the full
 * category list, up to ten leader rows and an optional personal row. write and read handle fields
 * in the same fixed order, and any change to one must be mirrored in the other. List sizes are
 * checked against their limits on both write and read, so an oversized list throws instead of
 * being encoded or allocated. The handler passes the payload to LeaderboardClient on the main
 * thread.
 */
package com.alsavia.anotherscape.leaderboard;

import com.alsavia.anotherscape.client.LeaderboardClient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record LeaderboardPayload(
        int requestId,
        String categoryId,
        List<LeaderboardCategory> categories,
        List<LeaderboardRow> leaders,
        LeaderboardRow personal)
        implements CustomPacketPayload {
    private static final int MAX_CATEGORIES = 2048;
    private static final int MAX_LEADERS = 10;

    public static final Type<LeaderboardPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("anotherscape", "leaderboard"));
    public static final StreamCodec<RegistryFriendlyByteBuf, LeaderboardPayload> STREAM_CODEC =
            StreamCodec.of(LeaderboardPayload::write, LeaderboardPayload::read);

    /**
     * Copying makes both lists immutable; List.copyOf throws on a null list or element, while
     * personal may be null.
     */
    public LeaderboardPayload {
        categories = List.copyOf(categories);
        leaders = List.copyOf(leaders);
    }

    /**
     * Rejects negative counts and counts over the limit; for example, 11 leader rows throw
     * IllegalArgumentException.
     */
    private static int checkedCount(int count, int limit) {
        if (count < 0 || count > limit) {
            throw new IllegalArgumentException("Invalid leaderboard entry count: " + count);
        }
        return count;
    }

    private static void write(RegistryFriendlyByteBuf buffer, LeaderboardPayload payload) {
        buffer.writeVarInt(payload.requestId());
        // These per-field length caps must match the ones in read, or the read side will reject
        // the strings.
        buffer.writeUtf(payload.categoryId(), 256);
        buffer.writeVarInt(checkedCount(payload.categories().size(), MAX_CATEGORIES));
        for (LeaderboardCategory category : payload.categories()) {
            buffer.writeUtf(category.id(), 256);
            buffer.writeUtf(category.name(), 128);
            buffer.writeUtf(category.group(), 16);
            buffer.writeUtf(category.unit(), 16);
        }
        buffer.writeVarInt(checkedCount(payload.leaders().size(), MAX_LEADERS));
        for (LeaderboardRow row : payload.leaders()) {
            writeRow(buffer, row);
        }
        // A presence flag comes before the optional row, so read knows whether a row follows.
        buffer.writeBoolean(payload.personal() != null);
        if (payload.personal() != null) {
            writeRow(buffer, payload.personal());
        }
    }

    private static LeaderboardPayload read(RegistryFriendlyByteBuf buffer) {
        int requestId = buffer.readVarInt();
        String categoryId = buffer.readUtf(256);
        // The count is checked before the ArrayList is sized, so a corrupt count cannot force a
        // huge allocation.
        int count = checkedCount(buffer.readVarInt(), MAX_CATEGORIES);
        List<LeaderboardCategory> categories = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            categories.add(new LeaderboardCategory(
                    buffer.readUtf(256), buffer.readUtf(128), buffer.readUtf(16), buffer.readUtf(16)));
        }

        count = checkedCount(buffer.readVarInt(), MAX_LEADERS);
        List<LeaderboardRow> leaders = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            leaders.add(readRow(buffer));
        }
        return new LeaderboardPayload(
                requestId, categoryId, categories, leaders, buffer.readBoolean() ? readRow(buffer) : null);
    }

    private static void writeRow(RegistryFriendlyByteBuf buffer, LeaderboardRow row) {
        buffer.writeVarInt(row.rank());
        buffer.writeUUID(row.playerId());
        buffer.writeUtf(row.playerName(), 64);
        buffer.writeVarLong(row.value());
    }

    /**
     * Rank and value are clamped to non-negative on read.
     */
    private static LeaderboardRow readRow(RegistryFriendlyByteBuf buffer) {
        return new LeaderboardRow(
                Math.max(0, buffer.readVarInt()),
                buffer.readUUID(),
                buffer.readUtf(64),
                Math.max(0L, buffer.readVarLong()));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(LeaderboardPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> ClientAccess.receive(payload));
    }

    /**
     * The reference to LeaderboardClient sits in a nested class, which the JVM loads only when
     * receive first runs.
     */
    private static final class ClientAccess {
        static void receive(LeaderboardPayload payload) {
            LeaderboardClient.accept(payload);
        }
    }
}
