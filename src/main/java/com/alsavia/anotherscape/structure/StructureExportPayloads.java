/*
 * Defines and registers the two structure-export network messages. Request goes from client to
 * server with a token, a block position, an offhand flag and a cancel flag. Part goes from server
 * to client with one slice of the encoded file, its offset and total, and an error string. Both
 * handlers defer to the main thread through enqueueWork: requests go to StructureExportQueue and
 * parts go to the client receiver.
 */
package com.alsavia.anotherscape.structure;

import com.alsavia.anotherscape.client.StructureExportClient;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class StructureExportPayloads {
	/**
	 * Limits each Part's data, and is enforced again when decoding and in StructureDownload. A
	 * 100,000-byte file takes four parts: three of 32,768 bytes and one of 1,696.
	 */
	public static final int CHUNK_BYTES = 32 * 1024;

	private StructureExportPayloads() {}

	public static void register(RegisterPayloadHandlersEvent event) {
		// Both sides must register with the same version string to exchange these payloads.
		var registrar = event.registrar("1");
		registrar.playToServer(Request.TYPE, Request.CODEC, (payload, context) -> {
			// Requests whose sender is not a ServerPlayer are dropped.
			context.enqueueWork(() -> { if (context.player() instanceof ServerPlayer serverPlayer) StructureExportQueue.request(serverPlayer, payload); });
		});
		// The client class is referenced only inside a nested class, which the JVM loads the first
		// time receive runs.
		registrar.playToClient(Part.TYPE, Part.CODEC, (payload, context) -> context.enqueueWork(() -> ClientAccess.receive(payload)));
	}

	private static ResourceLocation id(String path) { return ResourceLocation.fromNamespaceAndPath("anotherscape", path); }

	public record Request(UUID token, BlockPos position, boolean offhand, boolean cancel) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<Request> TYPE = new CustomPacketPayload.Type<>(id("structure_export_request"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = StreamCodec.of(
			(b, p) -> { b.writeUUID(p.token); b.writeBlockPos(p.position); b.writeBoolean(p.offhand); b.writeBoolean(p.cancel); },
			b -> new Request(b.readUUID(), b.readBlockPos(), b.readBoolean(), b.readBoolean()));
		@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
	}

	public record Part(UUID token, int offset, int total, byte[] data, String error) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<Part> TYPE = new CustomPacketPayload.Type<>(id("structure_export_part"));
		/**
		 * The error string is capped at 64 characters when both writing and reading. On read, data
		 * longer than CHUNK_BYTES is rejected.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, Part> CODEC = StreamCodec.of(
			(b, p) -> { b.writeUUID(p.token); b.writeVarInt(p.offset); b.writeVarInt(p.total); b.writeByteArray(p.data); b.writeUtf(p.error, 64); },
			b -> new Part(b.readUUID(), b.readVarInt(), b.readVarInt(), b.readByteArray(CHUNK_BYTES), b.readUtf(64)));
		@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
	}

	private static final class ClientAccess {
		private static void receive(Part part) { StructureExportClient.receive(part); }
	}
}
