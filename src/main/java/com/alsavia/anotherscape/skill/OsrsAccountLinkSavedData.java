/*
 * Keeps a persisted, server-wide one-to-one link between player UUIDs and OSRS display names, held
 * once in the overworld's data storage. Two maps mirror each other. accountOwners is keyed by the
 * normalized name and answers who holds a name, while playerAccounts keeps each player's name as
 * they typed it. claim and release change both maps together and mark the data dirty so that save
 * writes the "Links" list back. load rebuilds both maps from that list.
 */
package com.alsavia.anotherscape.skill;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

final class OsrsAccountLinkSavedData extends SavedData {
    /**
     * Storage key for the data file; a different key would start from an empty link table.
     */
    private static final String DATA_NAME = "anotherscape_osrs_account_links_v1";
    private static final Factory<OsrsAccountLinkSavedData> FACTORY = new Factory<>(
        OsrsAccountLinkSavedData::new,
        OsrsAccountLinkSavedData::load
    );
    /**
     * Normalized name to owner; claim consults it, so a name belongs to at most one player.
     */
    private final Map<String, UUID> accountOwners = new HashMap<>();
    private final Map<UUID, String> playerAccounts = new HashMap<>();

    static OsrsAccountLinkSavedData get(MinecraftServer server) {
        // Returns the cached instance, building it through FACTORY (empty constructor or load) the
        // first time it is requested.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    private static OsrsAccountLinkSavedData load(CompoundTag root, HolderLookup.Provider registries) {
        OsrsAccountLinkSavedData data = new OsrsAccountLinkSavedData();
        // Asks for the list as compound tags (type 10), the shape save writes.
        ListTag links = root.getList("Links", 10);
        for (int index = 0; index < links.size(); index++) {
            CompoundTag link = links.getCompound(index);
            UUID playerId = parseUuid(link.getString("Player"));
            String accountName = link.getString("Account").trim();
            // Entries with an unparseable UUID or a blank name are skipped instead of failing the
            // whole load.
            if (playerId == null || accountName.isEmpty()) {
                continue;
            }
            String normalized = normalize(accountName);
            // The first entry wins: a later entry that repeats a player, or repeats a name
            // differing only in case or padding, is dropped, which keeps the two maps one-to-one.
            if (!data.accountOwners.containsKey(normalized) && !data.playerAccounts.containsKey(playerId)) {
                data.accountOwners.put(normalized, playerId);
                data.playerAccounts.put(playerId, accountName);
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag root, HolderLookup.Provider registries) {
        ListTag links = new ListTag();
        // Sorting by UUID keeps the written list in the same order on every save.
        playerAccounts.entrySet().stream()
            .sorted(Map.Entry.comparingByKey())
            .forEach(entry -> {
                CompoundTag link = new CompoundTag();
                link.putString("Player", entry.getKey().toString());
                link.putString("Account", entry.getValue());
                links.add(link);
            });
        root.put("Links", links);
        return root;
    }

    /**
     * Grants the name when nobody holds it or the caller already does. Re-claiming the same name
     * only refreshes the stored spelling, so "Foo Bar" followed by "foo bar" keeps the same owner.
     */
    ClaimResult claim(UUID playerId, String accountName) {
        String normalized = normalize(accountName);
        UUID owner = accountOwners.get(normalized);
        if (owner != null && !owner.equals(playerId)) {
            return ClaimResult.rejected();
        }
        String previous = playerAccounts.put(playerId, accountName);
        // Moving to a different name frees the old one; the two-argument remove deletes it only
        // while this player still owns it.
        if (previous != null && !normalize(previous).equals(normalized)) {
            accountOwners.remove(normalize(previous), playerId);
        }
        accountOwners.put(normalized, playerId);
        // Marked dirty on every grant, including a re-claim that changes nothing.
        setDirty();
        return ClaimResult.granted();
    }

    void release(UUID playerId) {
        // A player with no link causes no change and no dirty mark.
        String previous = playerAccounts.remove(playerId);
        if (previous != null) {
            accountOwners.remove(normalize(previous), playerId);
            setDirty();
        }
    }

    private static String normalize(String accountName) {
        // Case- and padding-insensitive key: " Foo Bar " and "foo bar" both become "foo bar".
        return accountName.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Returns null instead of throwing, so load can skip malformed entries.
     */
    private static UUID parseUuid(String value) {
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    record ClaimResult(boolean accepted) {
        static ClaimResult granted() { return new ClaimResult(true); }
        static ClaimResult rejected() { return new ClaimResult(false); }
    }
}
