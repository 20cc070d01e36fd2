/*
 * Carries only a container id, so a player can ask the server to resend the raid board listings.
 * The handler acts only for a server player whose open menu is a RaidPartyBoardMenu with that same
 * id, and it force-sends listings regardless of revision. A stale id from a closed or replaced
 * menu is ignored.
 */
package com.alsavia.anotherscape.arena;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record RaidPartyBoardRefreshPayload(int containerId) implements CustomPacketPayload {
    public static final Type<RaidPartyBoardRefreshPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("anotherscape", "refresh_raid_party_board")
    );
    /**
     * Both directions use a var-int, so encoding and decoding stay symmetric.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RaidPartyBoardRefreshPayload> STREAM_CODEC =
        StreamCodec.of(
            (buffer, payload) -> buffer.writeVarInt(payload.containerId()),
            buffer -> new RaidPartyBoardRefreshPayload(buffer.readVarInt())
        );

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(RaidPartyBoardRefreshPayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player
            && player.containerMenu instanceof RaidPartyBoardMenu menu
            && menu.containerId == payload.containerId()) {
            menu.sendListings(player, true);
        }
    }
}
