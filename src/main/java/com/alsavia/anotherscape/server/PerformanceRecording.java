/*
 * Collects per-tick timings in milliseconds, up to a fixed cap, and turns them into a text summary
 * or a CSV file. Negative, NaN or infinite samples are dropped, and once the cap is reached
 * further samples are ignored rather than evicting old ones. The label is made file-name-safe at
 * construction and, together with the metric and the start time, names the CSV that write
 * produces.
 */
package com.alsavia.anotherscape.server;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Bounded scheduled-tick recording for live NPC or server-performance diagnosis. */
public final class PerformanceRecording {
    /**
     * At 20 samples a second this holds 30 minutes of ticks (36,000 / 20 = 1,800 s).
     */
    public static final int MAX_SAMPLES = 36_000;

    private final List<Double> samples = new ArrayList<>();
    private final String label;
    private final String metric;
    private final Instant started = Instant.now();

    public PerformanceRecording(String label, String metric) {
        // Every character other than letters, digits, underscore and hyphen becomes an underscore,
        // and the result is cut to 48 characters, so "my run/1" becomes "my_run_1".
        String safe = label.replaceAll("[^A-Za-z0-9_-]", "_");
        this.label = safe.substring(0, Math.min(safe.length(), 48));
        this.metric = metric;
    }

    public void add(double millis) {
        if (samples.size() < MAX_SAMPLES && Double.isFinite(millis) && millis >= 0d) {
            samples.add(millis);
        }
    }

    public boolean full() {
        return samples.size() >= MAX_SAMPLES;
    }

    public String summary() {
        if (samples.isEmpty()) {
            return "No samples recorded yet.";
        }
        double[] sorted = samples.stream().mapToDouble(Double::doubleValue).sorted().toArray();
        double mean = samples.stream().mapToDouble(Double::doubleValue).average().orElse(0d);
        long slow = samples.stream().filter(v -> v > 50d).count();
        return String.format(Locale.ROOT,
                "%s: %d samples; mean %.2f ms, p95 %.2f ms, p99 %.2f ms, max %.2f ms; %d over 50 ms.",
                label, sorted.length, mean, percentile(sorted, 0.95), percentile(sorted, 0.99),
                sorted[sorted.length - 1], slow);
    }

    /**
     * Nearest-rank percentile: with 10 samples, p 0.95 gives ceil(9.5) - 1 = index 9, the largest
     * value; Math.max keeps the index at 0 for very small inputs.
     */
    private static double percentile(double[] sorted, double p) {
        return sorted[Math.max(0, (int) Math.ceil(sorted.length * p) - 1)];
    }

    /**
     * The name depends only on fields fixed at construction, and writing does not clear the
     * samples, so a retried write rewrites the same file with the same data.
     */
    public Path write(Path directory) throws IOException {
        Files.createDirectories(directory);
        Path file = directory.resolve(metric + "-" + label + "-" + started.toEpochMilli() + ".csv");
        try (BufferedWriter out = Files.newBufferedWriter(file)) {
            out.write("sample," + metric + "_ms\n");
            for (int i = 0; i < samples.size(); i++) {
                out.write(i + "," + String.format(Locale.ROOT, "%.4f", samples.get(i)) + "\n");
            }
        }
        return file;
    }
}
