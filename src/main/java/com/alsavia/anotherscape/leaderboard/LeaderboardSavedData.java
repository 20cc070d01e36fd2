/*
 * Keeps a persisted, per-world table of each player's name and positive category scores, so
 * rankings can include players who are offline. The table is stored with the overworld's saved
 * data. Each update replaces a player's whole profile and marks the data dirty only when the
 * profile actually changed. load and save mirror each other through a "Players" list of id, name
 * and score compounds. Rankings are built on demand: players with a positive score in one category
 * are filtered, ordered, and given competition-style ranks in which ties share a number.
 */
package com.alsavia.anotherscape.leaderboard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class LeaderboardSavedData extends SavedData {
    private static final String DATA_NAME = "anotherscape_leaderboards";
    /**
     * The factory pairs the empty constructor, used when no file exists yet, with load, used to
     * read an existing file.
     */
    private static final SavedData.Factory<LeaderboardSavedData> FACTORY = new SavedData.Factory<>(
            LeaderboardSavedData::new,
            LeaderboardSavedData::load
    );

    private final Map<UUID, Profile> players = new HashMap<>();

    static LeaderboardSavedData get(MinecraftServer server) {
        // Storage is always taken from the overworld, so every dimension shares one instance, and
        // the first call creates it.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    static LeaderboardSavedData load(CompoundTag root, HolderLookup.Provider registries) {
        LeaderboardSavedData data = new LeaderboardSavedData();
        ListTag entries = root.getList("Players", Tag.TAG_COMPOUND);
        for (int index = 0; index < entries.size(); index++) {
            CompoundTag entry = entries.getCompound(index);
            try {
                UUID id = UUID.fromString(entry.getString("Id"));
                Map<String, Long> values = new HashMap<>();
                CompoundTag scores = entry.getCompound("Scores");
                for (String category : scores.getAllKeys()) {
                    long value = scores.getLong(category);
                    // Zero and negative scores are dropped here just as in update, so a loaded
                    // profile compares equal to one rebuilt from the same values.
                    if (value > 0L) values.put(category, value);
                }
                data.players.put(id, new Profile(cleanName(id, entry.getString("Name")), Map.copyOf(values)));
            } catch (IllegalArgumentException ignored) {
                // Entries with an invalid id are skipped.
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag root, HolderLookup.Provider registries) {
        ListTag entries = new ListTag();
        // Players are sorted by UUID and scores by category key, so the written order stays the
        // same from save to save despite HashMap iteration order.
        players.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    CompoundTag profile = new CompoundTag();
                    profile.putString("Id", entry.getKey().toString());
                    profile.putString("Name", entry.getValue().name());
                    CompoundTag scores = new CompoundTag();
                    entry.getValue().values().entrySet().stream()
                            .sorted(Map.Entry.comparingByKey())
                            .forEach(score -> scores.putLong(score.getKey(), score.getValue()));
                    profile.put("Scores", scores);
                    entries.add(profile);
                });
        root.put("Players", entries);
        return root;
    }

    boolean contains(UUID id) {
        return players.containsKey(id);
    }

    void update(UUID id, String name, Map<String, Long> values) {
        Map<String, Long> positive = new HashMap<>();
        values.forEach((category, value) -> {
            if (value != null && value > 0L) positive.put(category, value);
        });
        Profile profile = new Profile(cleanName(id, name), Map.copyOf(positive));
        // Map.put returns the previous profile, or null for a new player. Records compare by name
        // and map contents, so resyncing identical values leaves the data clean, while a new
        // player or any changed score marks it dirty.
        if (!profile.equals(players.put(id, profile))) {
            setDirty();
        }
    }

    Set<String> categoryIds() {
        Set<String> categories = new HashSet<>();
        // Only categories in which at least one stored player has a positive score appear here,
        // because update never stores anything else.
        players.values().forEach(profile -> categories.addAll(profile.values().keySet()));
        return Set.copyOf(categories);
    }

    Ranking ranking(String category, UUID viewer, int limit) {
        // Players are ordered by score, highest first, and ties are ordered by ascending UUID so
        // the result is stable between calls.
        List<Map.Entry<UUID, Profile>> sorted = players.entrySet().stream()
                .filter(entry -> entry.getValue().values().getOrDefault(category, 0L) > 0L)
                .sorted(Comparator.<Map.Entry<UUID, Profile>, Long>comparing(entry ->
                        entry.getValue().values().get(category)).reversed().thenComparing(Map.Entry::getKey))
                .toList();

        List<LeaderboardRow> leaders = new ArrayList<>();
        LeaderboardRow personal = null;
        int rank = 0;
        // The initial value of -1 can never equal a stored score, which is always positive, so the
        // first entry always gets rank 1.
        long previous = -1L;
        for (int index = 0; index < sorted.size(); index++) {
            Map.Entry<UUID, Profile> entry = sorted.get(index);
            long value = entry.getValue().values().get(category);
            // Ties keep the earlier rank and the next distinct score skips ahead; for example,
            // scores 50, 50 and 30 get ranks 1, 1 and 3.
            if (value != previous) rank = index + 1;
            LeaderboardRow row = new LeaderboardRow(rank, entry.getKey(), entry.getValue().name(), value);
            if (index < limit) leaders.add(row);
            // The viewer's row is found even when it falls beyond limit. It stays null when the
            // viewer has no positive score in this category.
            if (entry.getKey().equals(viewer)) personal = row;
            previous = value;
        }
        return new Ranking(List.copyOf(leaders), personal);
    }

    /**
     * A null or blank name becomes "Player " plus the first 8 characters of the UUID string; any
     * other name is stripped and cut to at most 64 characters.
     */
    private static String cleanName(UUID id, String name) {
        String cleaned = name == null ? "" : name.strip();
        if (cleaned.isEmpty()) return "Player " + id.toString().substring(0, 8);
        return cleaned.substring(0, Math.min(64, cleaned.length()));
    }

    private record Profile(String name, Map<String, Long> values) {
    }

    record Ranking(List<LeaderboardRow> leaders, LeaderboardRow personal) {
    }
}
