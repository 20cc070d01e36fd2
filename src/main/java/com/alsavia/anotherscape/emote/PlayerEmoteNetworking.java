/*
 * Registers the emote payloads under protocol version "2": requests go client to server and state
 * updates go server to client, each handled by its payload's static handle.
 */
package com.alsavia.anotherscape.emote;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PlayerEmoteNetworking {
	private PlayerEmoteNetworking() {
	}

	public static void register(RegisterPayloadHandlersEvent event) {
		PayloadRegistrar registrar = event.registrar("2");
		registrar.playToServer(
				PlayerEmoteRequestPayload.TYPE,
				PlayerEmoteRequestPayload.STREAM_CODEC,
				(payload, context) -> PlayerEmoteRequestPayload.handle(payload, context)
		);
		registrar.playToClient(
				PlayerEmoteStatePayload.TYPE,
				PlayerEmoteStatePayload.STREAM_CODEC,
				(payload, context) -> PlayerEmoteStatePayload.handle(payload, context)
		);
	}
}
