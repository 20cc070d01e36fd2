/*
 * Registers the two server-to-client map payloads, each with its codec and handler, under protocol
 * version "1".
 */
package com.alsavia.anotherscape.world.osrs;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class OsrsMapNetworking {
    private OsrsMapNetworking() {
    }

    public static void register(final RegisterPayloadHandlersEvent event) {
        event.registrar("1").playToClient(
            OsrsMapLoadingPayload.TYPE,
            OsrsMapLoadingPayload.STREAM_CODEC,
            OsrsMapLoadingPayload::handle
        );
        event.registrar("1").playToClient(
            OsrsAgilityShortcutLevelsPayload.TYPE,
            OsrsAgilityShortcutLevelsPayload.STREAM_CODEC,
            OsrsAgilityShortcutLevelsPayload::handle
        );
    }
}
