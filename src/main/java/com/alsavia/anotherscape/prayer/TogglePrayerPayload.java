/*
 * Asks the server to toggle one prayer for the sending player, naming it by a string id of at most
 * 48 characters.
 */
package com.alsavia.anotherscape.prayer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Serverbound request to toggle a prayer; the server resolves the id and toggles it for the sender.
 */
public record TogglePrayerPayload(String prayerId) implements CustomPacketPayload {
    private static final int MAX_ID_LENGTH = 48;

    public static final Type<TogglePrayerPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("anotherscape", "toggle_prayer")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, TogglePrayerPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buffer, packet) -> buffer.writeUtf(packet.prayerId(), MAX_ID_LENGTH),
                    buffer -> new TogglePrayerPayload(buffer.readUtf(MAX_ID_LENGTH))
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Only server-side players are acted on. The id goes through PrayerType.byId, so differences
     * in letter case are tolerated and an unknown or blank id is dropped silently.
     * PrayerData.toggle is called directly here rather than through enqueueWork.
     */
    public static void handle(TogglePrayerPayload packet, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            PrayerType.byId(packet.prayerId()).ifPresent(prayer -> PrayerData.toggle(player, prayer));
        }
    }
}
