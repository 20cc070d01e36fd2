/*
 * Carries party board listings from server to client for one open board, identified by container
 * id, along with a revision number. The codec writes at most 128 listings with names up to 64
 * characters. The reader clamps the count and each size field before rebuilding the record, and
 * the client handler queues the result to RaidPartyBoardScreen.
 */
package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.client.RaidPartyBoardScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record RaidPartyBoardListingsPayload(int containerId, int revision,
		List<RaidPartyManager.Listing> listings) implements CustomPacketPayload {
	private static final int MAX_LISTINGS = 128;
	private static final int MAX_PLAYER_NAME = 64;

	public static final CustomPacketPayload.Type<RaidPartyBoardListingsPayload> TYPE = new CustomPacketPayload.Type<>(
			ResourceLocation.fromNamespaceAndPath("anotherscape", "raid_party_board_listings"));

	public static final StreamCodec<RegistryFriendlyByteBuf, RaidPartyBoardListingsPayload> STREAM_CODEC =
			StreamCodec.of(RaidPartyBoardListingsPayload::write, RaidPartyBoardListingsPayload::read);

	public RaidPartyBoardListingsPayload {
		// Null becomes an empty list, and the copy makes the listings immutable.
		listings = List.copyOf(listings == null ? List.of() : listings);
	}

	private static void write(RegistryFriendlyByteBuf buffer, RaidPartyBoardListingsPayload payload) {
		buffer.writeVarInt(payload.containerId());
		buffer.writeVarInt(payload.revision());
		// The count and the loop share the same 128 cap, so the written count always matches the
		// entries that follow.
		int count = Math.min(MAX_LISTINGS, payload.listings().size());
		buffer.writeVarInt(count);
		for (RaidPartyManager.Listing listing : payload.listings().stream().limit(MAX_LISTINGS).toList()) {
			buffer.writeUUID(listing.leaderId());
			buffer.writeUtf(listing.leaderName(), MAX_PLAYER_NAME);
			buffer.writeVarInt(listing.destinationMenuId());
			buffer.writeVarInt(listing.size());
			buffer.writeVarInt(listing.maximumSize());
		}
	}

	private static RaidPartyBoardListingsPayload read(RegistryFriendlyByteBuf buffer) {
		int containerId = buffer.readVarInt();
		int revision = buffer.readVarInt();
		// The count is clamped to 0 through 128, size is kept at 0 or more, and maximum is kept at
		// 1 or more.
		int count = Math.max(0, Math.min(MAX_LISTINGS, buffer.readVarInt()));
		List<RaidPartyManager.Listing> listings = new ArrayList<>(count);
		for (int index = 0; index < count; index++) {
			UUID leader = buffer.readUUID();
			String name = buffer.readUtf(MAX_PLAYER_NAME);
			int destination = buffer.readVarInt();
			int size = Math.max(0, buffer.readVarInt());
			int maximum = Math.max(1, buffer.readVarInt());
			listings.add(new RaidPartyManager.Listing(leader, name, destination, size, maximum));
		}
		return new RaidPartyBoardListingsPayload(containerId, revision, listings);
	}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(RaidPartyBoardListingsPayload payload, IPayloadContext context) {
		// Queued onto the main thread rather than run on the network thread.
		context.enqueueWork(() -> ClientAccess.receive(payload));
	}

	/**
	 * Keeps the reference to the client-only screen class inside a nested class that is first
	 * loaded when a payload is received.
	 */
	private static final class ClientAccess {
		private static void receive(RaidPartyBoardListingsPayload payload) {
			RaidPartyBoardScreen.receiveListings(payload);
		}
	}
}
