/*
 * Runs the client side of a structure export. begin sends a request under a fresh random token,
 * and the server answers with Part messages that receive feeds into a StructureDownload. When all
 * bytes are present, they are written to an "anotherscape structures" folder on the desktop on a
 * background thread. The result is reported back on the client thread as a translated chat
 * message. Static token, start time, download and saving flag describe the one export in flight;
 * clear resets them, including on logout.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.AnotherScape;
import com.alsavia.anotherscape.structure.StructureDownload;
import com.alsavia.anotherscape.structure.StructureExportPayloads;
import com.alsavia.anotherscape.structure.StructureFiles;

import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "anotherscape", value = Dist.CLIENT)
public final class StructureExportClient {
    /**
     * The token is non-null while an export is in flight, and parts carrying any other token are
     * ignored.
     */
    private static UUID token;
    private static long started;
    private static StructureDownload download;
    /**
     * True while bytes are being written on the background thread; any new begin or part is turned
     * away until it ends.
     */
    private static boolean saving;

    private StructureExportClient() {
    }

    public static void begin(BlockPos pos, InteractionHand hand, boolean cancel) {
        if (saving) {
            tell("busy");
            return;
        }
        // An export older than 16 minutes is dropped here, so a stalled one does not block a new
        // request.
        if (token != null && System.nanoTime() - started > TimeUnit.MINUTES.toNanos(16L)) {
            clear();
        }
        // Cancelling tells the server only when an export is in flight, but the local state is
        // always cleared and the player always told.
        if (cancel) {
            if (token != null) {
                PacketDistributor.sendToServer(new StructureExportPayloads.Request(token, pos, false, true));
            }
            clear();
            tell("cancelled");
            return;
        }
        // Only one export can run at a time.
        if (token != null) {
            tell("busy");
            return;
        }
        token = UUID.randomUUID();
        started = System.nanoTime();
        download = new StructureDownload();
        // The boolean arguments mark whether the off hand was used and that this is not a cancel.
        PacketDistributor.sendToServer(new StructureExportPayloads.Request(token, pos,
            hand == InteractionHand.OFF_HAND, false));
    }

    public static void receive(StructureExportPayloads.Part part) {
        if (token == null || !token.equals(part.token()) || saving) {
            return;
        }
        if (System.nanoTime() - started > TimeUnit.MINUTES.toNanos(16L)) {
            clear();
            tell("timeout");
            return;
        }
        // The server's error text becomes the message key only if it is 1–64 lowercase letters or
        // underscores; anything else is shown as the generic failure.
        if (!part.error().isEmpty()) {
            clear();
            tell(part.error().matches("[a-z_]{1,64}") ? part.error() : "failed");
            return;
        }
        try {
            download.append(part.offset(), part.total(), part.data());
            if (!download.complete()) {
                return;
            }
            byte[] bytes = download.bytes();
            UUID completed = token;
            // The bytes are copied out and the download is dropped before saving starts, so no
            // later part can change them.
            download = null;
            saving = true;
            CompletableFuture.runAsync(() -> {
                try {
                    Path saved = StructureFiles.save(StructureFiles.desktop().resolve("anotherscape structures"), bytes);
                    Minecraft.getInstance().execute(() -> {
                        // The check against the current token stops a save that finishes after
                        // logout, or after a newer export has begun, from clearing or reporting on
                        // the wrong export.
                        if (completed.equals(token)) {
                            clear();
                            tell("saved", saved.toString());
                        }
                    });
                } catch (Exception exception) {
                    AnotherScape.LOGGER.error("Could not save structure to the client desktop", exception);
                    Minecraft.getInstance().execute(() -> {
                        if (completed.equals(token)) {
                            clear();
                            tell("write_failed");
                        }
                    });
                }
            });
        } catch (IllegalArgumentException exception) {
            clear();
            tell("failed");
        }
    }

    public static void tell(String key, Object... values) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) {
            // Each key becomes a suffix of message.anotherscape.structure_saver, and values fill
            // the translation's arguments; nothing is sent when there is no player.
            player.sendSystemMessage(Component.translatable("message.anotherscape.structure_saver." + key, values));
        }
    }

    private static void clear() {
        token = null;
        download = null;
        saving = false;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }
}
