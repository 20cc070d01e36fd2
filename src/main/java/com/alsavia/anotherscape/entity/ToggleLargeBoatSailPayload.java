/*
 * Carries a one-boolean request from a client and, on the server, passes it to the sailing boat
 * that the sending player is steering. STREAM_CODEC writes and reads the flag as a single boolean.
 * handle drops the request unless the flag is true and the sender is a server player who is the
 * controlling passenger of a SailingBoatEntity.
 */
package com.alsavia.anotherscape.entity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client request to toggle the sail of the sailing boat the player is controlling. */
public record ToggleLargeBoatSailPayload(boolean toggle) implements CustomPacketPayload {
    public static final Type<ToggleLargeBoatSailPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("anotherscape", "toggle_large_boat_sail"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ToggleLargeBoatSailPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buffer, payload) -> buffer.writeBoolean(payload.toggle()),
                    buffer -> new ToggleLargeBoatSailPayload(buffer.readBoolean()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ToggleLargeBoatSailPayload payload, IPayloadContext context) {
        // Each condition returns early and leaves the sail unchanged: a false flag, a context
        // player that is not a ServerPlayer, a vehicle other than a SailingBoatEntity, or a rider
        // who is aboard but not steering.
        if (!payload.toggle()
                || !(context.player() instanceof ServerPlayer player)
                || !(player.getVehicle() instanceof SailingBoatEntity boat)
                || boat.getControllingPassenger() != player) {
            return;
        }
        boat.toggleSail(player);
    }
}
