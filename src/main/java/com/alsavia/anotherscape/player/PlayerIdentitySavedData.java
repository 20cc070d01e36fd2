/*
 * Keeps persisted, world-wide identity state for players in the overworld's saved data. That state
 * covers nickname reservations keyed by a trimmed, lowercased name, each player's shown nickname,
 * and three UUID sets that track main-account choice and deaths. load rebuilds the collections
 * from NBT, skipping entries with unparsable UUIDs or blank names, and save writes them back in
 * sorted order so the output is stable. Mutators call setDirty after changing state so the game
 * writes the data on its next save. The ironman queries and mutators all ignore players in
 * mainAccounts, so a main account never counts as a hardcore ironman.
 */
package com.alsavia.anotherscape.player;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

final class PlayerIdentitySavedData extends SavedData {
    private static final String DATA_NAME = "anotherscape_player_identity";
    /**
     * Builds an empty instance when nothing is stored under DATA_NAME, and uses load when stored
     * data exists.
     */
    private static final SavedData.Factory<PlayerIdentitySavedData> FACTORY = new SavedData.Factory<>(
            PlayerIdentitySavedData::new,
            PlayerIdentitySavedData::load
    );

    /**
     * Keys are normalized (trimmed, lowercased with Locale.ROOT) and values are owners. No method
     * here removes a claim, so a reserved name stays with its first owner, and one player may own
     * several claims.
     */
    private final Map<String, UUID> nicknameClaims = new HashMap<>();
    /**
     * Values keep the trimmed, original-case form that players see.
     */
    private final Map<UUID, String> activeNicknames = new HashMap<>();
    /**
     * Absence from this set is what makes a non-main player count as a hardcore ironman.
     */
    private final Set<UUID> fallenIronmen = new HashSet<>();
    private final Set<UUID> mainAccounts = new HashSet<>();
    private final Set<UUID> fallenMains = new HashSet<>();

    /**
     * computeIfAbsent returns the instance already held by the overworld's storage, so every
     * caller shares one object per server.
     */
    static PlayerIdentitySavedData get(MinecraftServer server) {
        return server.overworld()
                .getDataStorage()
                .computeIfAbsent(FACTORY, DATA_NAME);
    }

    static PlayerIdentitySavedData load(CompoundTag root, HolderLookup.Provider registries) {
        PlayerIdentitySavedData data = new PlayerIdentitySavedData();
        ListTag claims = root.getList("NicknameClaims", Tag.TAG_COMPOUND);
        for (int index = 0; index < claims.size(); index++) {
            CompoundTag entry = claims.getCompound(index);
            UUID owner = parseUuid(entry.getString("Owner"));
            String nickname = entry.getString("Nickname").trim();
            if (owner != null && !nickname.isEmpty()) {
                // putIfAbsent makes the first entry win when two saved names normalize the same
                // way, e.g. "Bob" and "bob ".
                data.nicknameClaims.putIfAbsent(normalize(nickname), owner);
            }
        }

        ListTag active = root.getList("ActiveNicknames", Tag.TAG_COMPOUND);
        for (int index = 0; index < active.size(); index++) {
            CompoundTag entry = active.getCompound(index);
            UUID owner = parseUuid(entry.getString("Owner"));
            String nickname = entry.getString("Nickname").trim();
            if (owner != null && !nickname.isEmpty()) {
                data.activeNicknames.put(owner, nickname);
                // Active names also reserve themselves, so an active nickname missing from
                // NicknameClaims is reclaimed for its owner unless another owner already holds it.
                data.nicknameClaims.putIfAbsent(normalize(nickname), owner);
            }
        }

        // Each element is a UUID string, and malformed ones are dropped.
        ListTag fallen = root.getList("FallenIronmen", Tag.TAG_STRING);
        for (int index = 0; index < fallen.size(); index++) {
            UUID playerId = parseUuid(fallen.getString(index));
            if (playerId != null) {
                data.fallenIronmen.add(playerId);
            }
        }
        ListTag mains = root.getList("MainAccounts", Tag.TAG_STRING);
        for (int index = 0; index < mains.size(); index++) {
            UUID playerId = parseUuid(mains.getString(index));
            if (playerId != null) {
                data.mainAccounts.add(playerId);
            }
        }
        ListTag mainDeaths = root.getList("FallenMains", Tag.TAG_STRING);
        for (int index = 0; index < mainDeaths.size(); index++) {
            UUID playerId = parseUuid(mainDeaths.getString(index));
            if (playerId != null) {
                data.fallenMains.add(playerId);
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag root, HolderLookup.Provider registries) {
        // Sorting by key gives the same element order on every save. The stored nickname is
        // already normalized, and normalizing it again on load leaves it unchanged.
        ListTag claims = new ListTag();
        nicknameClaims.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    CompoundTag claim = new CompoundTag();
                    claim.putString("Nickname", entry.getKey());
                    claim.putString("Owner", entry.getValue().toString());
                    claims.add(claim);
                });
        root.put("NicknameClaims", claims);

        ListTag active = new ListTag();
        activeNicknames.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    CompoundTag nickname = new CompoundTag();
                    nickname.putString("Owner", entry.getKey().toString());
                    nickname.putString("Nickname", entry.getValue());
                    active.add(nickname);
                });
        root.put("ActiveNicknames", active);

        ListTag fallen = new ListTag();
        fallenIronmen.stream()
                .sorted()
                .forEach(playerId -> {
                    StringTag value = StringTag.valueOf(playerId.toString());
                    fallen.add(value);
                });
        root.put("FallenIronmen", fallen);
        ListTag mains = new ListTag();
        mainAccounts.stream().sorted().forEach(playerId -> mains.add(StringTag.valueOf(playerId.toString())));
        root.put("MainAccounts", mains);
        ListTag mainDeaths = new ListTag();
        fallenMains.stream().sorted().forEach(playerId -> mainDeaths.add(StringTag.valueOf(playerId.toString())));
        root.put("FallenMains", mainDeaths);
        return root;
    }

    /**
     * Reserves the account name if it is free. It then adopts the legacy nickname only when the
     * player has no active nickname yet and the name is unclaimed or already theirs. For example,
     * legacy "  Bob " becomes display "Bob" under claim key "bob".
     */
    void registerPlayer(ServerPlayer player, String legacyNickname) {
        UUID playerId = player.getUUID();
        // true only when a new reservation was made, so a returning player with an existing claim
        // doesn't mark the data dirty.
        boolean changed = reserveIfFree(player.getGameProfile().getName(), playerId);
        String legacy = legacyNickname == null ? "" : legacyNickname.trim();
        if (!legacy.isEmpty() && !activeNicknames.containsKey(playerId)) {
            UUID owner = nicknameClaims.get(normalize(legacy));
            if (owner == null || owner.equals(playerId)) {
                nicknameClaims.put(normalize(legacy), playerId);
                activeNicknames.put(playerId, legacy);
                changed = true;
            }
        }
        if (changed) {
            setDirty();
        }
    }

    /**
     * Fails only when a different player owns the normalized name. Otherwise it shows the trimmed
     * input. If A owns "steve", B claiming "Steve " gets false, while A claiming "STEVE" succeeds
     * and displays "STEVE".
     */
    boolean claimNickname(UUID playerId, String nickname) {
        String cleaned = nickname.trim();
        String normalized = normalize(cleaned);
        UUID owner = nicknameClaims.get(normalized);
        if (owner != null && !owner.equals(playerId)) {
            return false;
        }
        // An existing claim by the same player is left as it is, and the player's earlier claims
        // stay reserved.
        nicknameClaims.putIfAbsent(normalized, playerId);
        activeNicknames.put(playerId, cleaned);
        setDirty();
        return true;
    }

    /**
     * null when nobody has claimed the name.
     */
    UUID nicknameOwner(String nickname) {
        return nicknameClaims.get(normalize(nickname));
    }

    /**
     * Only the displayed name is dropped; the reservation in nicknameClaims remains.
     */
    void clearActiveNickname(UUID playerId) {
        if (activeNicknames.remove(playerId) != null) {
            setDirty();
        }
    }

    /**
     * An empty string stands for no active nickname.
     */
    String activeNickname(UUID playerId) {
        return activeNicknames.getOrDefault(playerId, "");
    }

    /**
     * Returns true only the first time a non-main player is recorded as fallen.
     */
    boolean markIronmanDeath(UUID playerId) {
        if (!isMainAccount(playerId) && fallenIronmen.add(playerId)) {
            setDirty();
            return true;
        }
        return false;
    }

    /**
     * Reverses markIronmanDeath, returning true only if the player was recorded as fallen.
     */
    boolean restoreHardcoreIronman(UUID playerId) {
        if (!isMainAccount(playerId) && fallenIronmen.remove(playerId)) {
            setDirty();
            return true;
        }
        return false;
    }

    boolean isHardcoreIronman(UUID playerId) {
        return !isMainAccount(playerId) && !fallenIronmen.contains(playerId);
    }

    boolean isMainAccount(UUID playerId) {
        return mainAccounts.contains(playerId);
    }

    /**
     * true for a main account not yet recorded in fallenMains. No method here removes an entry
     * from fallenMains, so the badge, once lost, stays lost.
     */
    boolean hasMainDeathBadge(UUID playerId) {
        return isMainAccount(playerId) && !fallenMains.contains(playerId);
    }

    boolean markMainDeath(UUID playerId) {
        if (isMainAccount(playerId) && fallenMains.add(playerId)) {
            setDirty();
            return true;
        }
        return false;
    }

    /**
     * Returns false if the player is already main. Nothing here removes a main account, so from
     * then on the ironman methods treat the player as not an ironman whatever fallenIronmen holds.
     */
    boolean chooseMainAccount(UUID playerId) {
        if (!mainAccounts.add(playerId)) {
            return false;
        }
        setDirty();
        return true;
    }

    /**
     * true when the name was unclaimed and is now owned by the given player.
     */
    private boolean reserveIfFree(String nickname, UUID owner) {
        return nicknameClaims.putIfAbsent(normalize(nickname), owner) == null;
    }

    private static String normalize(String nickname) {
        return nickname.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Malformed or missing UUID strings yield null, which the loaders use to skip the entry.
     */
    private static UUID parseUuid(String value) {
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
