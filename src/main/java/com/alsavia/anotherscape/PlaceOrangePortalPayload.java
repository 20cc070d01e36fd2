/*
 * Carries one flag from client to server saying which hand fired, and on the server asks the
 * portal gun in that hand to place an orange portal with no target block. Requests from a
 * non-server player, or arriving when that hand no longer holds a portal gun, do nothing.
 */
package com.alsavia.anotherscape;

import com.alsavia.anotherscape.item.PortalGunItem;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PlaceOrangePortalPayload(boolean offHand) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<PlaceOrangePortalPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("anotherscape", "place_orange_portal")
    );

    /**
     * Writes and reads exactly one boolean, so the encoder and decoder must keep the same field
     * order if fields are added.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PlaceOrangePortalPayload> STREAM_CODEC = StreamCodec.of(
            (buffer, payload) -> buffer.writeBoolean(payload.offHand()),
            buffer -> new PlaceOrangePortalPayload(buffer.readBoolean())
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(PlaceOrangePortalPayload payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer serverPlayer)) {
            return;
        }

        InteractionHand hand = payload.offHand() ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        // The hand is re-checked on arrival because the held item may have changed between the
        // click and the packet.
        if (serverPlayer.getItemInHand(hand).getItem() instanceof PortalGunItem portalGunItem) {
            portalGunItem.placeOrangePortal(serverPlayer.level(), serverPlayer, hand);
        }
    }
}
