/*
 * Carries the full collection log snapshot from server to client as two counted lists, item
 * entries and then boss records. Both lists have fixed caps. The decoder clamps counts and values
 * to zero or more and builds immutable lists. Handling is moved onto the main thread and passes
 * the lists to `CollectionLogClient`.
 */
package com.alsavia.anotherscape.loot;

import com.alsavia.anotherscape.client.CollectionLogClient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Snapshot of the collection log entries and boss records a player has earned, sent from the server to the client.
 */
public record CollectionLogPayload(List<CollectedEntry> entries, List<BossRecord> bosses)
		implements CustomPacketPayload {
	/**
	 * These caps limit both writing and reading; entries beyond a cap are dropped quietly when
	 * encoding.
	 */
	private static final int MAX_ENTRIES = 16_384;
	private static final int MAX_BOSSES = 2_048;
	public static final Type<CollectionLogPayload> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("anotherscape", "collection_log"));

	public static final StreamCodec<RegistryFriendlyByteBuf, CollectionLogPayload> STREAM_CODEC =
			StreamCodec.of((buffer, payload) -> {
				// The written count matches the number of elements written, which keeps the reader
				// aligned with the stream.
				buffer.writeVarInt(Math.min(MAX_ENTRIES, payload.entries().size()));
				for (CollectedEntry entry : payload.entries().stream().limit(MAX_ENTRIES).toList()) {
					buffer.writeResourceLocation(entry.sourceId());
					buffer.writeResourceLocation(entry.itemId());
					buffer.writeVarLong(entry.count());
				}
				buffer.writeVarInt(Math.min(MAX_BOSSES, payload.bosses().size()));
				for (BossRecord boss : payload.bosses().stream().limit(MAX_BOSSES).toList()) {
					buffer.writeResourceLocation(boss.bossId());
					buffer.writeVarLong(boss.kills());
					buffer.writeVarLong(boss.bestTicks());
				}
			}, buffer -> {
				// A negative count reads as 0 and a large one is capped, so a bad header cannot
				// force a huge allocation.
				int entryCount = Math.min(MAX_ENTRIES, Math.max(0, buffer.readVarInt()));
				List<CollectedEntry> entries = new ArrayList<>(entryCount);
				for (int index = 0; index < entryCount; index++) {
					entries.add(new CollectedEntry(buffer.readResourceLocation(),
							buffer.readResourceLocation(), Math.max(0L, buffer.readVarLong())));
				}
				int bossCount = Math.min(MAX_BOSSES, Math.max(0, buffer.readVarInt()));
				List<BossRecord> bosses = new ArrayList<>(bossCount);
				for (int index = 0; index < bossCount; index++) {
					bosses.add(new BossRecord(buffer.readResourceLocation(),
							Math.max(0L, buffer.readVarLong()), Math.max(0L, buffer.readVarLong())));
				}
				return new CollectionLogPayload(List.copyOf(entries), List.copyOf(bosses));
			});

	public CollectionLogPayload {
		// The compact constructor copies both lists into immutable ones; `List.copyOf` rejects
		// null lists and null elements.
		entries = List.copyOf(entries);
		bosses = List.copyOf(bosses);
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(CollectionLogPayload payload, IPayloadContext context) {
		// The work is queued onto the main thread instead of running on the network thread.
		context.enqueueWork(() -> ClientAccess.receive(payload));
	}

	public record CollectedEntry(ResourceLocation sourceId, ResourceLocation itemId, long count) {
	}

	public record BossRecord(ResourceLocation bossId, long kills, long bestTicks) {
	}

	/**
	 * `CollectionLogClient` is referenced only from this nested class, so it is resolved when
	 * `receive` first runs, not when the payload class itself is used.
	 */
	private static final class ClientAccess {
		private static void receive(CollectionLogPayload payload) {
			CollectionLogClient.accept(payload.entries(), payload.bosses());
		}
	}
}
