/*
 * Registers four Magic payloads under network version "1". The vengeance effect and high-alchemy
 * effect payloads go from server to client, and the high-alchemy request and cancel payloads go
 * from client to server. Each is bound to its TYPE, its STREAM_CODEC and its static handle method.
 */
package com.alsavia.anotherscape.magic;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Registers the Magic client/server payloads. */
public final class MagicNetworking {
    private MagicNetworking() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Client and server must register this channel with the same version string, or the
        // connection rejects the payloads.
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToClient(
                VengeanceEffectPayload.TYPE,
                VengeanceEffectPayload.STREAM_CODEC,
                (payload, context) -> VengeanceEffectPayload.handle(payload, context));
        registrar.playToServer(
                HighAlchemyRequestPayload.TYPE,
                HighAlchemyRequestPayload.STREAM_CODEC,
                (payload, context) -> HighAlchemyRequestPayload.handle(payload, context));
        registrar.playToServer(
                HighAlchemyCancelPayload.TYPE,
                HighAlchemyCancelPayload.STREAM_CODEC,
                (payload, context) -> HighAlchemyCancelPayload.handle(payload, context));
        registrar.playToClient(
                HighAlchemyEffectPayload.TYPE,
                HighAlchemyEffectPayload.STREAM_CODEC,
                (payload, context) -> HighAlchemyEffectPayload.handle(payload, context));
    }
}
