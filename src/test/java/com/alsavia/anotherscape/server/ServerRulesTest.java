package com.alsavia.anotherscape.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerRulesTest {
	@Test
	void workQueueTakesReadyEntriesWithinBothBudgetsAndRequeuesTheRest() {
		BoundedWorkQueue<String, String> queue = new BoundedWorkQueue<>();
		queue.put("a", "a1", 10);
		queue.put("b", "b", 0);
		queue.put("c", "c", 0);
		queue.put("d", "d", 0);
		queue.put("a", "a2", 0);
		queue.putIfAbsent("b", "ignored", 99);
		assertEquals(List.of("a2", "b"), queue.takeReady(0, 2, 5));
		queue.put("e", "e", 50);
		queue.put("f", "f", 0);
		// The scan budget stops after e is visited; e goes to the back behind f.
		assertEquals(List.of("c", "d"), queue.takeReady(0, 5, 3));
		assertEquals(List.of("f"), queue.takeReady(0, 5, 5));
		queue.remove("e");
		assertEquals(List.of(), queue.takeReady(100, 5, 5));
		queue.put("late", "late", Integer.MAX_VALUE);
		assertEquals(List.of("late"), queue.takeReady(Integer.MIN_VALUE, 1, 1));
		assertThrows(IllegalArgumentException.class, () -> queue.takeReady(0, 0, 1));
	}

	@Test
	void recordingSanitizesItsLabelAndSummarizesNearestRankPercentiles(@TempDir Path directory) throws IOException {
		PerformanceRecording recording = new PerformanceRecording("my run!", "tick");
		assertEquals("No samples recorded yet.", recording.summary());
		for (int sample = 1; sample <= 9; sample++) recording.add(sample);
		recording.add(60);
		recording.add(Double.NaN);
		recording.add(-1);
		assertEquals("my_run_: 10 samples; mean 10.50 ms, p95 60.00 ms, p99 60.00 ms, max 60.00 ms; 1 over 50 ms.",
				recording.summary());
		Path file = recording.write(directory);
		assertTrue(file.getFileName().toString().startsWith("tick-my_run_-"));
		List<String> lines = Files.readAllLines(file);
		assertEquals(List.of("sample,tick_ms", "0,1.0000"), lines.subList(0, 2));
		assertEquals(11, lines.size());
		PerformanceRecording full = new PerformanceRecording("x".repeat(60), "npc");
		for (int i = 0; i <= PerformanceRecording.MAX_SAMPLES; i++) full.add(1);
		assertTrue(full.full());
		assertTrue(full.summary().startsWith("x".repeat(48) + ": 36000 samples"));
	}

	@Test
	void backupArchivesTheWorldOutsideItAndPrunesOnlyItsOwnOldArchives(@TempDir Path root) throws IOException {
		Path world = Files.createDirectories(root.resolve("world/region"));
		world = world.getParent();
		Path backups = root.resolve("backups/nested");
		assertNull(WorldBackupArchive.create(world, backups, 0, Duration.ofMinutes(1)));
		Files.writeString(world.resolve("level.dat"), "level");
		Files.writeString(world.resolve("session.lock"), "lock");
		Files.write(world.resolve("region/r.0.0.mca"), new byte[200_000]);
		assertThrows(IllegalArgumentException.class, () -> WorldBackupArchive.create(root.resolve("world"), backups, -1, Duration.ofMinutes(1)));
		assertThrows(IllegalArgumentException.class, () -> WorldBackupArchive.create(root.resolve("world"), backups, 0, Duration.ZERO));
		assertThrows(IOException.class, () -> WorldBackupArchive.create(root.resolve("world"), root.resolve("world/backups"), 0, Duration.ofMinutes(1)));
		assertThrows(IOException.class, () -> WorldBackupArchive.create(root.resolve("world"), backups, Long.MAX_VALUE / 2, Duration.ofMinutes(1)));

		Path archive = WorldBackupArchive.create(world, backups, 0, Duration.ofMinutes(1));
		try (ZipFile zip = new ZipFile(archive.toFile())) {
			assertEquals(2, zip.size());
			assertEquals(200_000, zip.getEntry("region/r.0.0.mca").getSize());
			assertNull(zip.getEntry("session.lock"));
		}
		List<Path> older = new java.util.ArrayList<>();
		for (String stamp : List.of("20200101-000000-000", "20210101-000000-000", "20220101-000000-000")) {
			older.add(Files.writeString(backups.resolve("startup-" + stamp + "-" + "0".repeat(8) + "-0000-0000-0000-" + "0".repeat(12) + ".zip"), ""));
		}
		Path foreign = Files.writeString(backups.resolve("notes.zip"), "");
		WorldBackupArchive.prune(archive, 2);
		assertTrue(Files.exists(archive));
		assertTrue(Files.exists(older.get(2)));
		assertFalse(Files.exists(older.get(1)));
		assertFalse(Files.exists(older.get(0)));
		assertTrue(Files.exists(foreign));
		assertThrows(IllegalArgumentException.class, () -> WorldBackupArchive.prune(foreign, 2));
		assertThrows(IllegalArgumentException.class, () -> WorldBackupArchive.prune(archive, 0));
		assertEquals(Collections.emptyList(), Files.list(backups).filter(p -> p.toString().endsWith(".partial")).toList());
	}
}
