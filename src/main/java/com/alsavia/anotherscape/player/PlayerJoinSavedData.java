/*
 * Persists one join record per player UUID in the overworld's saved data: last seen name, first
 * and last join times in epoch milliseconds, and join count. recordJoin updates a record on each
 * login, newestFirst returns a sorted copy for display, and save and load round-trip the records
 * through an NBT list.
 */
package com.alsavia.anotherscape.player;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

final class PlayerJoinSavedData extends SavedData {
    private static final String DATA_NAME = "anotherscape_player_joins";
    private static final SavedData.Factory<PlayerJoinSavedData> FACTORY = new SavedData.Factory<>(
            PlayerJoinSavedData::new,
            PlayerJoinSavedData::load
    );

    /**
     * One record per UUID. Records are immutable, so each join replaces the whole record.
     */
    private final Map<UUID, JoinRecord> joins = new HashMap<>();

    static PlayerJoinSavedData get(MinecraftServer server) {
        return server.overworld()
                .getDataStorage()
                .computeIfAbsent(FACTORY, DATA_NAME);
    }

    private static PlayerJoinSavedData load(CompoundTag root, HolderLookup.Provider registries) {
        PlayerJoinSavedData data = new PlayerJoinSavedData();
        ListTag entries = root.getList("Players", Tag.TAG_COMPOUND);
        for (int index = 0; index < entries.size(); index++) {
            CompoundTag entry = entries.getCompound(index);
            UUID playerId = parseUuid(entry.getString("PlayerId"));
            String playerName = entry.getString("PlayerName").trim();
            // Entries with an unparsable UUID or a blank name are skipped entirely.
            if (playerId == null || playerName.isEmpty()) {
                continue;
            }

            long firstJoinedAt = entry.getLong("FirstJoinedAt");
            long lastJoinedAt = entry.getLong("LastJoinedAt");
            // Clamps missing or non-positive counts to 1, e.g. a stored 0 loads as 1.
            int joinCount = Math.max(1, entry.getInt("JoinCount"));
            data.joins.put(playerId, new JoinRecord(
                    playerId,
                    playerName,
                    firstJoinedAt,
                    lastJoinedAt,
                    joinCount
            ));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag root, HolderLookup.Provider registries) {
        ListTag entries = new ListTag();
        // Sorting by UUID keeps the saved order stable between saves.
        joins.values().stream()
                .sorted(Comparator.comparing(JoinRecord::playerId))
                .forEach(record -> {
                    CompoundTag entry = new CompoundTag();
                    entry.putString("PlayerId", record.playerId().toString());
                    entry.putString("PlayerName", record.playerName());
                    entry.putLong("FirstJoinedAt", record.firstJoinedAt());
                    entry.putLong("LastJoinedAt", record.lastJoinedAt());
                    entry.putInt("JoinCount", record.joinCount());
                    entries.add(entry);
                });
        root.put("Players", entries);
        return root;
    }

    /**
     * Keeps the first join time, increments the count and refreshes the name to the current
     * profile name. A previous count of 3 becomes 4, and a first join starts at 1 with both times
     * equal.
     */
    void recordJoin(ServerPlayer player) {
        UUID playerId = player.getUUID();
        String playerName = player.getGameProfile().getName();
        // Wall-clock time, which formatTime later renders in the server's time zone.
        long joinedAt = System.currentTimeMillis();
        JoinRecord previous = joins.get(playerId);
        long firstJoinedAt = previous == null ? joinedAt : previous.firstJoinedAt();
        int joinCount = previous == null ? 1 : previous.joinCount() + 1;
        joins.put(playerId, new JoinRecord(
                playerId,
                playerName,
                firstJoinedAt,
                joinedAt,
                joinCount
        ));
        setDirty();
    }

    /**
     * Sorts a new list so the map is untouched. Records with equal last-join times are ordered by
     * name, ignoring case.
     */
    List<JoinRecord> newestFirst() {
        List<JoinRecord> records = new ArrayList<>(joins.values());
        records.sort(Comparator.comparingLong(JoinRecord::lastJoinedAt)
                .reversed()
                .thenComparing(JoinRecord::playerName, String.CASE_INSENSITIVE_ORDER));
        return records;
    }

    private static UUID parseUuid(String value) {
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    record JoinRecord(
            UUID playerId,
            String playerName,
            long firstJoinedAt,
            long lastJoinedAt,
            int joinCount
    ) {}
}
