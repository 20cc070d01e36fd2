/*
 * Opens the leaderboard screen and drives its requests: request tags each one with a fresh id,
 * tells the screen, then sends it to the server; accept hands replies to the screen only if it is
 * still showing.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.leaderboard.LeaderboardPayload;
import com.alsavia.anotherscape.leaderboard.LeaderboardRequestPayload;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.PacketDistributor;

/** Opens the leaderboard screen and requests its rankings from the server. */
public final class LeaderboardClient {
    private static int nextRequestId;

    private LeaderboardClient() {
    }

    public static void open() {
        Minecraft minecraft = Minecraft.getInstance();
        LeaderboardScreen screen = new LeaderboardScreen();
        minecraft.setScreen(screen);
        request(screen, "");
    }

    static void request(LeaderboardScreen screen, String categoryId) {
        Minecraft minecraft = Minecraft.getInstance();
        // Requests for a screen that was closed or replaced are dropped.
        if (minecraft.screen != screen) {
            return;
        }
        int requestId = ++nextRequestId;
        // The screen is told of the request before the connection check, so requestFailed always
        // follows beginRequest.
        screen.beginRequest(requestId, categoryId);
        if (minecraft.getConnection() == null) {
            screen.requestFailed("Join a world to view its rankings.");
            return;
        }
        PacketDistributor.sendToServer(new LeaderboardRequestPayload(requestId, categoryId));
    }

    public static void accept(LeaderboardPayload payload) {
        if (Minecraft.getInstance().screen instanceof LeaderboardScreen screen) {
            screen.accept(payload);
        }
    }
}
