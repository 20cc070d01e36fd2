/*
 * Client-to-server packet carrying one integer that asks the rider's sailing boat to perform a
 * facility action. The codec writes the integer as a VarInt. handle acts only for a server player
 * who is the controlling passenger of the sailing boat they ride.
 */
package com.alsavia.anotherscape.entity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BoatFacilityActionPayload(int action) implements CustomPacketPayload {
    public static final Type<BoatFacilityActionPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("anotherscape", "boat_facility_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BoatFacilityActionPayload> STREAM_CODEC =
            StreamCodec.of((buffer, payload) -> buffer.writeVarInt(payload.action()),
                    buffer -> new BoatFacilityActionPayload(buffer.readVarInt()));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(BoatFacilityActionPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        // Passengers who are not steering cannot trigger actions.
        if (!(player.getVehicle() instanceof SailingBoatEntity boat) || boat.getControllingPassenger() != player) return;
        // 1 salvages, 2 toggles nets and 0 opens the boat inventory; any other value does nothing.
        if (payload.action() == 1) boat.salvage(player);
        else if (payload.action() == 2) boat.toggleNets(player);
        else if (payload.action() == 0) boat.openCustomInventoryScreen(player);
    }
}
