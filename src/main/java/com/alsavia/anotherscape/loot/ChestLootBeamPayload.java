/*
 * Network payload naming one dimension and the chest positions in it with their beam ranks. The
 * codec writes the dimension, a count, then a position and one byte per beam. Decoding rejects
 * counts outside 0..2048 and clamps each rank into 0..3. Handling queues delivery to
 * LootBeamRenderer as client work.
 */
package com.alsavia.anotherscape.loot;

import com.alsavia.anotherscape.client.LootBeamRenderer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ChestLootBeamPayload(ResourceLocation dimension, List<ChestLootBeamPayload.Beam> beams) implements CustomPacketPayload {
	/**
	 * Ranks are ordered so that a higher number outranks a lower one, which the server relies on
	 * when merging with Math.max.
	 */
	public static final int STANDARD = 0;
	public static final int HIGH_VALUE = 1;
	public static final int MEGA_RARE = 2;
	public static final int OTHER_PLAYER_RARE = 3;

	public static final CustomPacketPayload.Type<ChestLootBeamPayload> TYPE = new CustomPacketPayload.Type<>(
			ResourceLocation.fromNamespaceAndPath("anotherscape", "chest_loot_beams"));

	private static final int MAX_BEAMS = 2048;

	public static final StreamCodec<RegistryFriendlyByteBuf, ChestLootBeamPayload> STREAM_CODEC = StreamCodec.of(
			(buffer, payload) -> {
				buffer.writeResourceLocation(payload.dimension());
				buffer.writeVarInt(payload.beams().size());
				for (Beam beam : payload.beams()) {
					buffer.writeBlockPos(beam.pos());
					// Only the low eight bits of the rank are written, which is enough for 0..3.
					buffer.writeByte(beam.kind());
				}
			},
			buffer -> {
				ResourceLocation dimension = buffer.readResourceLocation();
				int count = buffer.readVarInt();
				// The bound stops a bad count from sizing a huge list before any beam is read.
				if (count < 0 || count > MAX_BEAMS) {
					throw new IllegalArgumentException("Invalid chest beam count: " + count);
				}
				List<Beam> beams = new ArrayList<>(count);
				for (int i = 0; i < count; i++) {
					BlockPos pos = buffer.readBlockPos();
					// Out-of-range bytes are clamped rather than rejected, so a byte of 200
					// becomes OTHER_PLAYER_RARE (3).
					int kind = Math.max(STANDARD, Math.min(OTHER_PLAYER_RARE, buffer.readUnsignedByte()));
					beams.add(new Beam(pos, kind));
				}
				return new ChestLootBeamPayload(dimension, List.copyOf(beams));
			});

	public ChestLootBeamPayload {
		// List.copyOf yields an unmodifiable list and throws on null elements, so later changes to
		// the caller's list cannot reach the payload.
		beams = List.copyOf(beams);
	}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(ChestLootBeamPayload payload, IPayloadContext context) {
		context.enqueueWork(() -> ClientAccess.receive(payload));
	}

	public record Beam(BlockPos pos, int kind) {
		public Beam {
			// Storing an immutable copy means a mutable position passed in cannot change the beam
			// afterwards.
			pos = pos.immutable();
		}
	}

	private static final class ClientAccess {
		/**
		 * Runs inside the queued task, so the renderer is only reached when the client work
		 * executes.
		 */
		private static void receive(ChestLootBeamPayload payload) {
			LootBeamRenderer.accept(payload);
		}
	}
}
