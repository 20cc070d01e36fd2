/*
 * Carries one player's emote state to the client: player UUID, emote id, elapsed ticks and a
 * looping flag. The codec writes and reads these in the same fixed order. The handler defers the
 * work to the game thread, then passes the fields to PlayerEmoteClient. stopped builds a payload
 * with an empty id, zero ticks and no looping.
 */
package com.alsavia.anotherscape.emote;

import com.alsavia.anotherscape.client.PlayerEmoteClient;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PlayerEmoteStatePayload(UUID playerId, String emoteId, int elapsedTicks, boolean looping) implements CustomPacketPayload {
	private static final int MAX_EMOTE_ID_LENGTH = 32;
	public static final Type<PlayerEmoteStatePayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("anotherscape", "player_emote_state"));
	public static final StreamCodec<RegistryFriendlyByteBuf, PlayerEmoteStatePayload> STREAM_CODEC = StreamCodec.of(
			(buffer, payload) -> {
				buffer.writeUUID(payload.playerId());
				// Writer and reader share the 32-character cap, and the four fields must keep this
				// order on both sides or decoding misreads the stream.
				buffer.writeUtf(payload.emoteId(), MAX_EMOTE_ID_LENGTH);
				buffer.writeVarInt(payload.elapsedTicks());
				buffer.writeBoolean(payload.looping());
			},
			buffer -> new PlayerEmoteStatePayload(
					buffer.readUUID(),
					buffer.readUtf(MAX_EMOTE_ID_LENGTH),
					buffer.readVarInt(),
					buffer.readBoolean()
			)
	);

	/**
	 * Normalises both locally built and decoded payloads: a null id becomes "", and negative ticks
	 * clamp to zero, so -5 is stored as 0.
	 */
	public PlayerEmoteStatePayload {
		emoteId = emoteId == null ? "" : emoteId;
		elapsedTicks = Math.max(0, elapsedTicks);
	}

	public static PlayerEmoteStatePayload stopped(UUID playerId) {
		return new PlayerEmoteStatePayload(playerId, "", 0, false);
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(PlayerEmoteStatePayload payload, IPayloadContext context) {
		// enqueueWork defers the client update to the game thread instead of running it where the
		// packet arrives.
		context.enqueueWork(() -> ClientAccess.receive(payload));
	}

	private static final class ClientAccess {
		private static void receive(PlayerEmoteStatePayload payload) {
			PlayerEmoteClient.accept(payload.playerId(), payload.emoteId(), payload.elapsedTicks(), payload.looping());
		}
	}
}
