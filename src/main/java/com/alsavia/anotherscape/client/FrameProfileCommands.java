/*
 * Adds the client commands /frameprofile start, stop and status, which record the time between
 * rendered frames in milliseconds. While a recording exists, every render-frame event adds the
 * interval since the previous frame. The recording is saved to the game directory's logs folder
 * when stopped by command, on the first frame with no level loaded, or once it reports full. A
 * failed save keeps the samples and the recording.
 */
package com.alsavia.anotherscape.client;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.alsavia.anotherscape.AnotherScape;
import com.alsavia.anotherscape.server.PerformanceRecording;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

@EventBusSubscriber(modid = "anotherscape", value = Dist.CLIENT)
public final class FrameProfileCommands {
    /**
     * The active recording, or null when none is running; at most one exists at a time.
     */
    private static PerformanceRecording recording;
    /**
     * Time of the previous frame in nanoseconds; zero means no baseline yet.
     */
    private static long lastFrame;
    /**
     * Ensures each recording attempts at most one automatic save, so a failing write is not
     * retried every frame.
     */
    private static boolean autoSaveAttempted;

    private FrameProfileCommands() {}

    @SubscribeEvent
    public static void commands(RegisterClientCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("frameprofile")
                .then(Commands.literal("start").then(Commands.argument("label", StringArgumentType.word())
                        .executes(c -> {
                            if (recording != null) {
                                c.getSource().sendFailure(Component.literal("Stop the current recording first."));
                                return 0;
                            }
                            recording = new PerformanceRecording(StringArgumentType.getString(c, "label"),
                                    "frame_interval");
                            // Clearing the baseline stops the first interval from measuring back
                            // to an earlier recording.
                            lastFrame = 0L;
                            autoSaveAttempted = false;
                            c.getSource().sendSuccess(() -> Component.literal(
                                    "Recording frame intervals, including frame limiting. Use /frameprofile stop to save."), false);
                            return 1;
                        })))
                .then(Commands.literal("stop").executes(c -> stop()))
                .then(Commands.literal("status").executes(c -> {
                    c.getSource().sendSuccess(() -> Component.literal(recording == null
                            ? "No frame recording is running."
                            : recording.summary()), false);
                    return 1;
                })));
    }

    @SubscribeEvent
    public static void frame(RenderFrameEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        if (recording == null) {
            return;
        }
        // Leaving the world triggers a single save; after that the recording sits idle until
        // stopped or replaced.
        if (mc.level == null) {
            if (!autoSaveAttempted) {
                autoSaveAttempted = true;
                stop();
            }
            return;
        }
        long now = System.nanoTime();
        // The first frame only sets the baseline, so N frames yield N - 1 intervals.
        if (lastFrame != 0L) {
            // Converts nanoseconds to milliseconds.
            recording.add((now - lastFrame) / 1_000_000.0);
        }
        lastFrame = now;
        if (recording.full() && !autoSaveAttempted) {
            autoSaveAttempted = true;
            stop();
        }
    }

    private static int stop() {
        if (recording == null) {
            message("No frame recording is running.");
            return 0;
        }
        // The recording is cleared only after a successful write; on IOException it stays, so
        // /frameprofile stop can retry the save.
        try {
            var file = recording.write(Minecraft.getInstance().gameDirectory.toPath()
                    .resolve("logs/anotherscape-performance"));
            message(recording.summary() + " Saved: " + file);
            recording = null;
            lastFrame = 0L;
            return 1;
        } catch (IOException e) {
            message("Could not save recording: " + e.getMessage() + ". Samples retained.");
            return 0;
        }
    }

    /**
     * Always logs the text, and also shows it in chat when a player exists.
     */
    private static void message(String text) {
        AnotherScape.LOGGER.info(text);
        if (Minecraft.getInstance().player != null) {
            Minecraft.getInstance().player.sendSystemMessage(Component.literal(text));
        }
    }
}
