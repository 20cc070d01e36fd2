/*
 * Carries a player's prayer points, maximum, level, active prayer ids and three unlock flags from
 * server to client. The writer emits fields in a fixed order that the reader mirrors exactly. The
 * compact constructor clamps every value whether the payload is built or decoded. handle then
 * passes the result to PrayerClient through the context's work queue.
 */
package com.alsavia.anotherscape.prayer;

import com.alsavia.anotherscape.client.PrayerClient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client-visible prayer state sent from the server.
 */
public record PrayerStatePayload(
        int points,
        int maximum,
        int level,
        List<String> active,
        boolean guthixsBalanceUnlocked,
        boolean dexterousUnlocked,
        boolean arcaneUnlocked
) implements CustomPacketPayload
{
    private static final int MAX_ACTIVE = 8;
    private static final int MAX_ID_LENGTH = 48;

    public static final Type<PrayerStatePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("anotherscape", "prayer_state")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, PrayerStatePayload> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> {
                buffer.writeVarInt(packet.points());
                buffer.writeVarInt(packet.maximum());
                buffer.writeVarInt(packet.level());
                // At most eight ids are sent, and the count written here must equal the number of
                // strings the loop below writes, which is why both use the same limit.
                buffer.writeVarInt(Math.min(MAX_ACTIVE, packet.active().size()));
                for (String id : packet.active().stream().limit(MAX_ACTIVE).toList()) {
                    // Each id is capped at 48 characters; writeUtf refuses longer strings.
                    buffer.writeUtf(id, MAX_ID_LENGTH);
                }
                buffer.writeBoolean(packet.guthixsBalanceUnlocked());
                buffer.writeBoolean(packet.dexterousUnlocked());
                buffer.writeBoolean(packet.arcaneUnlocked());
            },
            buffer -> {
                int points = buffer.readVarInt();
                int maximum = buffer.readVarInt();
                int level = buffer.readVarInt();
                // Clamps the count to 0..8 before sizing the list.
                int count = Math.max(0, Math.min(MAX_ACTIVE, buffer.readVarInt()));
                List<String> active = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    active.add(buffer.readUtf(MAX_ID_LENGTH));
                }
                boolean guthixsBalance = buffer.readBoolean();
                boolean dexterous = buffer.readBoolean();
                boolean arcane = buffer.readBoolean();
                return new PrayerStatePayload(points, maximum, level, active, guthixsBalance, dexterous, arcane);
            }
    );

    /**
     * Maximum is clamped first because the points clamp reads it: maximum 0 with points 5 becomes
     * maximum 1 and points 1. A level of 120 becomes 99, and a null active list becomes an empty
     * immutable copy.
     */
    public PrayerStatePayload {
        maximum = Math.max(1, maximum);
        points = Math.max(0, Math.min(maximum, points));
        level = Math.max(1, Math.min(99, level));
        active = List.copyOf(active == null ? List.of() : active);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Runs PrayerClient.accept later through the context's work queue rather than on the calling
     * thread.
     */
    public static void handle(PrayerStatePayload packet, IPayloadContext context) {
        context.enqueueWork(() -> ClientAccess.receive(packet));
    }

    // Keeps the client-only class out of this payload's load path.
    private static final class ClientAccess {
        private static void receive(PrayerStatePayload packet) {
            PrayerClient.accept(packet);
        }
    }
}
