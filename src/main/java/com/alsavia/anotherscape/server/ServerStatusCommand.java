/*
 * Tracks server tick load in static state and reports it through an admin-only /anotherscape
 * serverstatus command with record and stop subcommands. The Pre tick handler stamps the tick
 * start, and the Post handler turns the elapsed time into a sample for any running recording while
 * raising the peak of the server's rolling average tick time. The figures belong to whichever
 * server instance was last seen: ensureServer resets them when the instance changes, and the
 * stopping handler saves any open recording and clears the state.
 */
package com.alsavia.anotherscape.server;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Admin diagnostics for server capacity and live-player behavior baselines. */
public final class ServerStatusCommand {
    private static final double NANOS_PER_MILLISECOND = 1_000_000d;
    /**
     * Compared by identity, so a different server instance starts with fresh figures.
     */
    private static MinecraftServer activeServer;
    private static long monitoringStartedAtMillis;
    /**
     * The highest rolling average seen since monitoring started, in milliseconds, not the slowest
     * single tick.
     */
    private static double peakMspt;
    /**
     * Stays zero until the first Pre tick event, which lets onServerTick skip sampling while no
     * start stamp exists.
     */
    private static long tickStarted;
    private static PerformanceRecording recording;

    private ServerStatusCommand() {
    }

    @SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event) {
        var dispatcher = event.getDispatcher();
        // Permission level 3 on serverstatus also gates record and stop, because Brigadier checks
        // a node's requirement before it descends into that node's children.
        dispatcher.register(Commands.literal("anotherscape")
                .then(Commands.literal("serverstatus")
                        .requires(source -> source.hasPermission(3))
                        .executes(context -> showStatus(context.getSource()))
                        .then(Commands.literal("record").then(Commands.argument("label", StringArgumentType.word())
                                .executes(context -> startRecording(context.getSource(), StringArgumentType.getString(context, "label")))))
                        .then(Commands.literal("stop").executes(context -> stopRecording(context.getSource())))));
    }

    @SubscribeEvent
    public static void beforeTick(ServerTickEvent.Pre event) {
        tickStarted = System.nanoTime();
    }

    private static int startRecording(CommandSourceStack source, String label) {
        // Only one recording runs at a time; a second record command is refused rather than
        // replacing unsaved samples.
        if (recording != null) {
            source.sendFailure(Component.literal("A recording is already running. Use /anotherscape serverstatus stop."));
            return 0;
        }
        recording = new PerformanceRecording(label, "server_tick");
        source.sendSuccess(() -> Component.literal("Recording server ticks (up to 30 minutes). Use /anotherscape serverstatus stop to save."), false);
        return 1;
    }

    private static int stopRecording(CommandSourceStack source) {
        if (recording == null) {
            source.sendFailure(Component.literal("No server recording is running."));
            return 0;
        }
        // The recording is cleared only after write succeeds, so an IOException keeps every sample
        // for another stop attempt.
        try {
            Path file = recording.write(source.getServer().getServerDirectory().resolve("logs/anotherscape-performance"));
            String summary = recording.summary();
            recording = null;
            source.sendSuccess(() -> Component.literal(summary + " Saved: " + file), false);
            return 1;
        } catch (IOException e) {
            source.sendFailure(Component.literal("Could not write recording: " + e.getMessage() + ". Samples retained; retry stop."));
            return 0;
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        ensureServer(server);
        // Nanoseconds are divided by 1,000,000: a 45,000,000 ns average becomes 45 ms.
        peakMspt = Math.max(peakMspt, server.getAverageTickTimeNanos() / NANOS_PER_MILLISECOND);
        if (recording != null && tickStarted != 0L) {
            // Measured from the Pre stamp of this same tick, so each sample is that tick's wall
            // time in milliseconds; add discards samples once the cap is reached.
            recording.add((System.nanoTime() - tickStarted) / NANOS_PER_MILLISECOND);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Only the server whose figures are held gets cleaned up; stopping events from another
        // instance leave the state alone.
        if (activeServer == event.getServer()) {
            if (recording != null) {
                // Saves through the server's own command source, so that source receives the
                // summary or the failure; the recording is dropped afterwards even if writing
                // failed.
                stopRecording(event.getServer().createCommandSourceStack());
            }
            recording = null;
            activeServer = null;
            monitoringStartedAtMillis = 0L;
            peakMspt = 0d;
        }
    }

    private static int showStatus(CommandSourceStack source) {
        MinecraftServer server = source.getServer();
        ensureServer(server);
        double mspt = server.getAverageTickTimeNanos() / NANOS_PER_MILLISECOND;
        // TPS is derived from the average tick time and capped at 20: 40 ms gives 25, which is
        // shown as 20; 100 ms gives 10; zero or negative reads as 20.
        double tps = mspt <= 0d ? 20d : Math.min(20d, 1000d / mspt);
        Runtime runtime = Runtime.getRuntime();
        // Used heap is allocated minus free, and both values are reduced to MiB with integer
        // division.
        long usedMemoryMiB = (runtime.totalMemory() - runtime.freeMemory()) / (1024L * 1024L);
        long maximumMemoryMiB = runtime.maxMemory() / (1024L * 1024L);
        // Seconds since ensureServer last reset monitoring, clamped at zero in case the wall clock
        // moves back.
        long elapsedSeconds = Math.max(0L, (System.currentTimeMillis() - monitoringStartedAtMillis) / 1000L);

        source.sendSuccess(() -> Component.literal("Players: " + server.getPlayerCount() + " real client(s).")
                .withStyle(ChatFormatting.AQUA), false);
        source.sendSuccess(() -> Component.literal(String.format(
                Locale.ROOT,
                "Average %.2f MSPT (%.2f TPS), peak rolling average %.2f MSPT; memory %d/%d MiB; monitored for %ds.",
                mspt, tps, peakMspt, usedMemoryMiB, maximumMemoryMiB, elapsedSeconds)), false);
        sendClientLatencyStatus(source, server);
        if (recording != null) {
            // Adds the live recording's summary and whether it has reached its sample cap.
            source.sendSuccess(() -> Component.literal(recording.summary() + (recording.full() ? " Capture full; stop to save." : " Recording.")), false);
        }
        return 1;
    }

    private static void sendClientLatencyStatus(CommandSourceStack source, MinecraftServer server) {
        List<Integer> latencies = new ArrayList<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Negative latencies are counted as 0 ms.
            latencies.add(Math.max(0, player.connection.latency()));
        }
        if (latencies.isEmpty()) {
            source.sendSuccess(() -> Component.literal("Real-client ping: no connected clients.")
                    .withStyle(ChatFormatting.GRAY), false);
            return;
        }

        latencies.sort(Integer::compareTo);
        long totalLatency = 0L;
        int clientsAtOrAbove200Ms = 0;
        for (int latency : latencies) {
            totalLatency += latency;
            if (latency >= 200) {
                clientsAtOrAbove200Ms++;
            }
        }
        double averageLatency = (double) totalLatency / latencies.size();
        // Nearest-rank p95 on the sorted list: 10 clients give ceil(9.5) - 1 = index 9, the
        // slowest client; a single client gives index 0.
        int p95Index = Math.max(0, (int) Math.ceil(latencies.size() * 0.95d) - 1);
        int p95Latency = latencies.get(p95Index);
        int maximumLatency = latencies.get(latencies.size() - 1);
        int slowClientCount = clientsAtOrAbove200Ms;

        source.sendSuccess(() -> Component.literal(String.format(
                Locale.ROOT,
                "Real-client ping: average %.0f ms, p95 %d ms, max %d ms; %d client(s) at 200 ms or higher.",
                averageLatency, p95Latency, maximumLatency, slowClientCount)), false);
    }

    /**
     * A different server instance restarts the monitoring clock and zeroes the peak; the same
     * instance leaves both untouched.
     */
    private static void ensureServer(MinecraftServer server) {
        if (activeServer != server) {
            activeServer = server;
            monitoringStartedAtMillis = System.currentTimeMillis();
            peakMspt = 0d;
        }
    }
}
