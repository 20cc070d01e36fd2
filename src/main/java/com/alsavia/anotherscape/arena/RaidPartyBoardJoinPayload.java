/*
 * Client request to join a hosted raid party from the party board, carrying the open menu's
 * container id and the leader's UUID.
 */
package com.alsavia.anotherscape.arena;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record RaidPartyBoardJoinPayload(int containerId, UUID leaderId) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<RaidPartyBoardJoinPayload> TYPE = new CustomPacketPayload.Type<>(
			ResourceLocation.fromNamespaceAndPath("anotherscape", "join_hosted_raid_party"));

	public static final StreamCodec<RegistryFriendlyByteBuf, RaidPartyBoardJoinPayload> STREAM_CODEC =
			StreamCodec.of((buffer, payload) -> {
				buffer.writeVarInt(payload.containerId());
				buffer.writeUUID(payload.leaderId());
			}, buffer -> new RaidPartyBoardJoinPayload(buffer.readVarInt(), buffer.readUUID()));

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(RaidPartyBoardJoinPayload payload, IPayloadContext context) {
		// The join reaches the menu only when the sender's open menu is a RaidPartyBoardMenu with
		// the same container id, so a request for a closed or replaced board is dropped.
		if (context.player() instanceof ServerPlayer player
				&& player.containerMenu instanceof RaidPartyBoardMenu menu
				&& menu.containerId == payload.containerId()) {
			menu.joinHosted(player, payload.leaderId());
		}
	}
}
