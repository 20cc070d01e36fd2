/*
 * Registers the raid payloads under network version "1": three server-to-client payloads (ToA
 * invocation state, chest animation, party board listings) and three client-to-server ones (ToA
 * invocation request, party board refresh and join). Each pairs a type and stream codec with that
 * payload's static handle method.
 */
package com.alsavia.anotherscape.arena;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class RaidNetworking {
	private RaidNetworking() {
	}

	public static void register(RegisterPayloadHandlersEvent event) {
		// Client and server must register the same version string, so a change to any payload's
		// wire format needs a new version here.
		PayloadRegistrar registrar = event.registrar("1");
		registrar.playToClient(ToaInvocationState.TYPE, ToaInvocationState.STREAM_CODEC,
				(payload, context) -> ToaInvocationState.handle(payload, context));
		registrar.playToServer(ToaInvocationRequest.TYPE, ToaInvocationRequest.STREAM_CODEC,
				(payload, context) -> ToaInvocationRequest.handle(payload, context));
		registrar.playToClient(RaidChestAnimationPayload.TYPE, RaidChestAnimationPayload.STREAM_CODEC,
				(payload, context) -> RaidChestAnimationPayload.handle(payload, context));
		registrar.playToClient(RaidPartyBoardListingsPayload.TYPE, RaidPartyBoardListingsPayload.STREAM_CODEC,
				(payload, context) -> RaidPartyBoardListingsPayload.handle(payload, context));
		registrar.playToServer(RaidPartyBoardRefreshPayload.TYPE, RaidPartyBoardRefreshPayload.STREAM_CODEC,
				(payload, context) -> RaidPartyBoardRefreshPayload.handle(payload, context));
		registrar.playToServer(RaidPartyBoardJoinPayload.TYPE, RaidPartyBoardJoinPayload.STREAM_CODEC,
				(payload, context) -> RaidPartyBoardJoinPayload.handle(payload, context));
	}
}
