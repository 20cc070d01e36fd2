/*
 * Keeps the leaderboard table in step with players' persistent data. Each online player's catalog
 * values are copied in on login, respawn clone and logout. On server start, stored player files
 * are read for any player not yet in the table. send answers a client request: it refreshes every
 * online player, checks the requested category against those that currently have scores, builds
 * the top ten plus the requester's own row, and sends the result as a payload.
 */
package com.alsavia.anotherscape.leaderboard;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Persistent, server-authoritative indexing for rankings that cannot be computed from the current set
 * of online players.
 */
public final class LeaderboardService {
    private LeaderboardService() {
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        importOfflinePlayers(event.getServer());
    }

    /**
     * LOWEST priority makes this read the player's persistent data only after handlers registered
     * at higher priorities have run for the same event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) syncPlayer(player);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onClone(PlayerEvent.Clone event) {
        // Completions are copied onto the new entity before syncing, so the synced values include
        // them.
        LeaderboardCatalog.copySkillingBossCompletions(event.getOriginal().getPersistentData(),
                event.getEntity().getPersistentData());
        if (event.getEntity() instanceof ServerPlayer player) syncPlayer(player);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) syncPlayer(player);
    }

    public static void syncPlayer(ServerPlayer player) {
        // The method returns quietly without a server or an overworld, because the saved data
        // lives in the overworld's storage.
        if (player == null || player.server == null || player.server.overworld() == null) return;
        LeaderboardSavedData.get(player.server).update(
                player.getUUID(),
                player.getGameProfile().getName(),
                LeaderboardCatalog.values(player.getPersistentData()));
    }

    public static void send(ServerPlayer player, int requestId, String requestedCategory) {
        // Refresh all online players so the request sees their newest data.
        for (ServerPlayer online : player.server.getPlayerList().getPlayers()) syncPlayer(online);

        LeaderboardSavedData data = LeaderboardSavedData.get(player.server);
        List<LeaderboardCategory> categories = LeaderboardCatalog.categories(data.categoryIds());
        // An unknown or null category id falls back to "skill:total", even when that category has
        // no scores yet.
        String category = categories.stream().anyMatch(entry -> entry.id().equals(requestedCategory))
                ? requestedCategory : "skill:total";
        // The ranking shows at most ten leaders; the requester's own row is sent separately, even
        // when it ranks lower.
        LeaderboardSavedData.Ranking ranking = data.ranking(category, player.getUUID(), 10);
        PacketDistributor.sendToPlayer(player, new LeaderboardPayload(
                requestId, category, categories, ranking.leaders(), ranking.personal()));
    }

    /**
     * Only player files whose UUID is not already in the table are read, so profiles synced from
     * live players are never replaced by older file data.
     */
    private static void importOfflinePlayers(MinecraftServer server) {
        Path directory = server.getWorldPath(LevelResource.PLAYER_DATA_DIR);
        if (!Files.isDirectory(directory)) return;

        LeaderboardSavedData data = LeaderboardSavedData.get(server);
        try (Stream<Path> files = Files.list(directory)) {
            for (Path file : files.filter(path -> path.getFileName().toString().endsWith(".dat")).sorted().toList()) {
                String filename = file.getFileName().toString();
                UUID id;
                try {
                    // The file name minus its 4-character ".dat" suffix must parse as a UUID; any
                    // other .dat file is skipped.
                    id = UUID.fromString(filename.substring(0, filename.length() - 4));
                } catch (IllegalArgumentException ignoredUnknownFile) {
                    continue;
                }
                if (data.contains(id)) continue;

                try {
                    // The NBT accounter limits each file read to 64 MiB.
                    CompoundTag saved = NbtIo.readCompressed(file, NbtAccounter.create(64L * 1024L * 1024L));
                    // NeoForgeData is preferred and ForgeData is the fallback. When neither
                    // exists, getCompound yields an empty tag, so the catalog reads from an empty
                    // compound.
                    CompoundTag persistent = saved.contains("NeoForgeData", Tag.TAG_COMPOUND)
                            ? saved.getCompound("NeoForgeData")
                            : saved.getCompound("ForgeData");
                    // Without a cached profile the name stays empty, and update then substitutes
                    // the UUID-based fallback name.
                    String name = server.getProfileCache() == null ? ""
                            : server.getProfileCache().get(id).map(profile -> profile.getName()).orElse("");
                    data.update(id, name, LeaderboardCatalog.values(persistent));
                } catch (IOException | RuntimeException failure) {
                    LogUtils.getLogger().warn("Could not index leaderboard player data {}", file, failure);
                }
            }
        } catch (IOException failure) {
            LogUtils.getLogger().warn("Could not read playerdata for leaderboard backfill", failure);
        }
    }
}
