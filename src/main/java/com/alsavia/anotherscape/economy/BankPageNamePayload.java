/*
 * Carries a bank page name and a search query to one specific open bank menu. The codec writes the
 * container id as a varint, then the name capped at 24 characters and the query capped at 256, and
 * reads them back in that order. The handler applies them only to the player's current menu.
 */
package com.alsavia.anotherscape.economy;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BankPageNamePayload(int containerId, String name, String query) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<BankPageNamePayload> TYPE = new CustomPacketPayload.Type<>(
		ResourceLocation.fromNamespaceAndPath("anotherscape", "bank_page_name")
	);
	public static final StreamCodec<RegistryFriendlyByteBuf, BankPageNamePayload> STREAM_CODEC = StreamCodec.of(
		(b, payload) -> {
			b.writeVarInt(payload.containerId);
			// The reader uses the same 24 and 256 limits in the same order, so changing a limit or
			// field order on one side alone breaks decoding.
			b.writeUtf(payload.name, 24);
			b.writeUtf(payload.query, 256);
		},
		b -> new BankPageNamePayload(b.readVarInt(), b.readUtf(24),
			b.readUtf(256))
	);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(BankPageNamePayload payload, IPayloadContext context) {
		// A payload sent for a menu that has since been closed or replaced has a different id and
		// is silently dropped.
		if (context.player().containerMenu instanceof PrivateBankMenu menu
			&& menu.containerId == payload.containerId) {
			menu.receivePageName(payload.name, payload.query);
		}
	}
}
