/*
 * Registers the HUD payload as server-to-client under protocol version "1", together with its
 * stream codec and its handler.
 */
package com.alsavia.anotherscape.arena;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ColosseumNetworking {
    private ColosseumNetworking() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToClient(
                ColosseumHudPayload.TYPE,
                ColosseumHudPayload.STREAM_CODEC,
                ColosseumHudPayload::handle);
    }
}
