/*
 * Checks the startup backup that runs when a ServerAboutToStartEvent is posted. A settings file
 * under the config folder turns it off or sets how many archives to keep. Archives are written as
 * zip files under anotherscape-backups beside the world folder. The test overwrites that settings
 * file and restores or deletes it, with its folder, in the finally block, so it first records what
 * was there.
 */
package com.alsavia.anotherscape.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alsavia.anotherscape.StartedHost;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipFile;
import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldBackupTest {
	@Test
	void startingAServerBacksUpItsWorldBesideItUnlessTheSettingsSayFalse(@TempDir Path root) throws Exception {
		// Starts the shared host before the config folder path is read.
		StartedHost.server();
		Path settings = FMLPaths.CONFIGDIR.get().resolve("anotherscape-world-safety.properties");
		byte[] kept = Files.exists(settings) ? Files.readAllBytes(settings) : null;
		boolean folder = Files.isDirectory(settings.getParent());
		try {
			Files.createDirectories(settings.getParent());
			// The false value is written in capitals and still turns backups off.
			Files.writeString(settings, "startup-backups=FALSE\n");
			Path world = Files.createDirectories(root.resolve("world"));
			Files.writeString(world.resolve("level.dat"), "level");
			NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(new MinecraftServer(root)));
			Path backups = root.resolve("anotherscape-backups/world");
			assertFalse(Files.exists(backups));

			// The lock is left out, and pruning keeps what it did not make.
			Files.writeString(world.resolve("session.lock"), "lock");
			Path foreign = Files.writeString(Files.createDirectories(backups).resolve("notes.zip"), "");
			// Backups on, one archive kept, and 128 MiB of free disk held back.
			Files.writeString(settings, "startup-backups=true\nbackups-to-keep=1\nfree-disk-reserve-mib=128\n");
			NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(new MinecraftServer(root)));
			// Two starts make two archives. Keeping one prunes the first, while notes.zip, which
			// the backup did not make, stays.
			NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(new MinecraftServer(root)));
			List<Path> archives;
			try (Stream<Path> files = Files.list(backups)) {
				archives = files.filter(file -> !file.equals(foreign)).toList();
			}
			assertEquals(1, archives.size(), archives::toString);
			assertTrue(Files.exists(foreign));
			// level.dat is archived while session.lock is left out.
			try (ZipFile zip = new ZipFile(archives.get(0).toFile())) {
				assertNotNull(zip.getEntry("level.dat"));
				assertNull(zip.getEntry("session.lock"));
			}
		} finally {
			// Puts back the earlier settings or deletes the file, and removes the config folder
			// only if it did not exist before.
			if (kept != null) Files.write(settings, kept);
			else Files.deleteIfExists(settings);
			if (!folder) Files.deleteIfExists(settings.getParent());
		}
	}
}
