/*
 * Registers both leaderboard payloads under network version "1": requests go client to server, to
 * LeaderboardRequestPayload.handle, and replies go server to client, to LeaderboardPayload.handle.
 */
package com.alsavia.anotherscape.leaderboard;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class LeaderboardNetworking {
    private LeaderboardNetworking() {}

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToServer(
                LeaderboardRequestPayload.TYPE,
                LeaderboardRequestPayload.STREAM_CODEC,
                LeaderboardRequestPayload::handle);
        registrar.playToClient(
                LeaderboardPayload.TYPE,
                LeaderboardPayload.STREAM_CODEC,
                LeaderboardPayload::handle);
    }
}
