/*
 * Reads backup settings from a properties file in the config directory, creating that file with
 * defaults if it is absent. On ServerAboutToStartEvent it backs up the world into a sibling
 * anotherscape-backups folder and then prunes old archives. Each numeric setting is clamped to a
 * fixed range. Any IOException or RuntimeException raised while reading settings, backing up or
 * pruning is logged as a warning instead of stopping the server start.
 */
package com.alsavia.anotherscape.server;

import com.alsavia.anotherscape.AnotherScape;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.Properties;

import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;

/** Runs the world backup when the server is about to start, before the world is loaded. */
public final class WorldSafetyEvents {
    private WorldSafetyEvents() {
    }

    @SubscribeEvent
    public static void beforeWorldLoad(ServerAboutToStartEvent event) {
        try {
            Properties settings = settings();
            // Only the word false, in any letter case and ignoring surrounding spaces, disables
            // backups; a missing key or any other value leaves them on.
            if ("false".equalsIgnoreCase(settings.getProperty("startup-backups", "true").trim())) {
                return;
            }
            int keep = readBounded(settings, "backups-to-keep", 3, 1, 20);
            int seconds = readBounded(settings, "startup-backup-seconds", 60, 5, 600);
            int reserve = readBounded(settings, "free-disk-reserve-mib", 512, 128, 16384);
            Path world = event.getServer().getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
            // For a world at saves/MyWorld, archives go to saves/anotherscape-backups/MyWorld, a
            // sibling path outside the world directory.
            Path destination = world.getParent().resolve("anotherscape-backups").resolve(world.getFileName());
            AnotherScape.LOGGER.info("Checking startup backup for {} (up to {} seconds)", world.getFileName(), seconds);
            // MiB are converted to bytes with long arithmetic: the default 512 gives 536,870,912.
            Path archive = WorldBackupArchive.create(world, destination, reserve * 1024L * 1024L, Duration.ofSeconds(seconds));
            // A null result means no level.dat was found, so there is nothing to prune.
            if (archive != null) {
                AnotherScape.LOGGER.info("Verified world startup backup: {}", archive);
                WorldBackupArchive.prune(archive, keep);
            }
        } catch (IOException | RuntimeException exception) {
            AnotherScape.LOGGER.warn("World startup backup could not finish; check disk space and "
                    + "config/anotherscape-world-safety.properties. Existing world data is unchanged.", exception);
        }
    }

    private static Properties settings() throws IOException {
        Path path = FMLPaths.CONFIGDIR.get().resolve("anotherscape-world-safety.properties");
        if (!Files.exists(path)) {
            Files.createDirectories(path.getParent());
            // CREATE_NEW makes this write fail, and the warning path run, if the file appeared
            // after the existence check.
            Files.writeString(path, "# Back up existing worlds before loading chunks, in single-player and multiplayer.\n"
                    + "startup-backups=true\n"
                    + "# Only automatically created startup archives are rotated.\n"
                    + "backups-to-keep=3\n"
                    + "# Failed or timed-out backups preserve all previous snapshots.\n"
                    + "startup-backup-seconds=60\n"
                    + "free-disk-reserve-mib=512\n", StandardOpenOption.CREATE_NEW);
        }
        Properties settings = new Properties();
        try (var reader = Files.newBufferedReader(path)) {
            settings.load(reader);
        }
        return settings;
    }

    private static int readBounded(Properties settings, String key, int fallback, int min, int max) {
        try {
            // Parsed values are clamped into [min, max]: backups-to-keep=50 becomes 20 and 0
            // becomes 1; a missing or non-numeric value falls back to the default, which is
            // returned unclamped.
            return Math.max(min, Math.min(max, Integer.parseInt(settings.getProperty(key, "").trim())));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }
}
