/*
 * Tests two server utilities. The first is a keyed work queue that hands out ready entries within
 * a take limit and a scan limit. The second is a performance recording that cleans its label,
 * drops invalid samples, summarises them with nearest-rank percentiles and writes them to a CSV
 * file.
 */
package com.alsavia.anotherscape.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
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
		// Putting an existing key replaces its value and ready time in place, so a2 is taken first
		// at time 0; putIfAbsent leaves b as it was.
		queue.put("a", "a2", 0);
		queue.putIfAbsent("b", "ignored", 99);
		// The take limit of 2 stops after a2 and b, leaving c and d queued.
		assertEquals(List.of("a2", "b"), queue.takeReady(0, 2, 5));
		queue.put("e", "e", 50);
		queue.put("f", "f", 0);
		// The scan budget stops after e is visited; e goes to the back behind f.
		assertEquals(List.of("c", "d"), queue.takeReady(0, 5, 3));
		assertEquals(List.of("f"), queue.takeReady(0, 5, 5));
		queue.remove("e");
		assertEquals(List.of(), queue.takeReady(100, 5, 5));
		// MIN_VALUE is below MAX_VALUE as plain ints, yet the entry is taken; in wrapping int
		// arithmetic, MIN_VALUE minus MAX_VALUE is 1.
		queue.put("late", "late", Integer.MAX_VALUE);
		assertEquals(List.of("late"), queue.takeReady(Integer.MIN_VALUE, 1, 1));
		// A take limit of 0 is rejected.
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
		// NaN and -1 are dropped, leaving ten samples. The mean is (45 + 60) / 10 = 10.50, and
		// nearest rank ceil(0.95 × 10) = 10 picks 60 for both p95 and p99.
		assertEquals("my_run_: 10 samples; mean 10.50 ms, p95 60.00 ms, p99 60.00 ms, max 60.00 ms; 1 over 50 ms.",
				recording.summary());
		Path file = recording.write(directory);
		assertTrue(file.getFileName().toString().startsWith("tick-my_run_-"));
		List<String> lines = Files.readAllLines(file);
		// The CSV holds a header and one row per kept sample, numbered from 0 with four decimals,
		// hence 11 lines.
		assertEquals(List.of("sample,tick_ms", "0,1.0000"), lines.subList(0, 2));
		assertEquals(11, lines.size());
		PerformanceRecording full = new PerformanceRecording("x".repeat(60), "npc");
		// 36,001 adds leave the recording full at 36000 samples, and the 60-character label is cut
		// to 48.
		for (int i = 0; i <= PerformanceRecording.MAX_SAMPLES; i++) full.add(1);
		assertTrue(full.full());
		assertTrue(full.summary().startsWith("x".repeat(48) + ": 36000 samples"));
	}
}
