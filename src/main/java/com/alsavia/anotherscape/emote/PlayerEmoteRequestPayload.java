/*
 * The client's request to play an emote, carried as an id string plus a sync flag and a looping
 * flag.
 */
package com.alsavia.anotherscape.emote;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PlayerEmoteRequestPayload(String emoteId, boolean syncWithNearby, boolean looping) implements CustomPacketPayload {
	/**
	 * Both encode and decode cap the id at 32 characters, so a longer id fails to serialise.
	 */
	private static final int MAX_EMOTE_ID_LENGTH = 32;
	public static final CustomPacketPayload.Type<PlayerEmoteRequestPayload> TYPE = new CustomPacketPayload.Type<>(
			ResourceLocation.fromNamespaceAndPath("anotherscape", "player_emote_request")
	);
	public static final StreamCodec<RegistryFriendlyByteBuf, PlayerEmoteRequestPayload> STREAM_CODEC = StreamCodec.of(
			(buffer, payload) -> {
				buffer.writeUtf(payload.emoteId(), MAX_EMOTE_ID_LENGTH);
				buffer.writeBoolean(payload.syncWithNearby());
				buffer.writeBoolean(payload.looping());
			},
			buffer -> new PlayerEmoteRequestPayload(
					buffer.readUtf(MAX_EMOTE_ID_LENGTH),
					buffer.readBoolean(),
					buffer.readBoolean()
			)
	);

	/**
	 * A null id becomes an empty string, which the server handles as a stop request.
	 */
	public PlayerEmoteRequestPayload {
		emoteId = emoteId == null ? "" : emoteId;
	}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	/**
	 * The work is queued onto the main thread. Contexts whose player is not a ServerPlayer are
	 * ignored.
	 */
	public static void handle(PlayerEmoteRequestPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> {
			if (context.player() instanceof ServerPlayer player) {
				PlayerEmoteServerState.handleRequest(player, payload.emoteId(), payload.syncWithNearby(), payload.looping());
			}
		});
	}
}
