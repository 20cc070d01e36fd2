/*
 * Registers both boat packets as client-to-server payloads under the version string "2". Each
 * packet type is tied to its stream codec and its server-side handler.
 */
package com.alsavia.anotherscape.entity;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class BoatNetworking {
    private BoatNetworking() {}

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("2");
        registrar.playToServer(BoatFacilityActionPayload.TYPE, BoatFacilityActionPayload.STREAM_CODEC,
                BoatFacilityActionPayload::handle);
        registrar.playToServer(ToggleLargeBoatSailPayload.TYPE, ToggleLargeBoatSailPayload.STREAM_CODEC,
                ToggleLargeBoatSailPayload::handle);
    }
}
