/*
 * Registers the one client-to-server payload under network version "1", binding its type, codec
 * and server handler so orange portal requests from the client reach
 * PlaceOrangePortalPayload.handle.
 */
package com.alsavia.anotherscape;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PortalGunNetworking {
    private PortalGunNetworking() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToServer(
                PlaceOrangePortalPayload.TYPE,
                PlaceOrangePortalPayload.STREAM_CODEC,
                PlaceOrangePortalPayload::handle
        );
    }
}
