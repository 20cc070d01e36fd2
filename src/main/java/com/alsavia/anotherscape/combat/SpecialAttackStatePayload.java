/*
 * Carries a player's special-attack energy and armed weapon id to the client. The values are
 * normalized at every step: the constructor, the encoder and the decoder each clamp energy to
 * 0–100, and the weapon id is limited to 96 characters on write and read. The handler queues
 * delivery to SpecialAttackClient on the main thread through a nested holder class.
 */
package com.alsavia.anotherscape.combat;

import com.alsavia.anotherscape.client.SpecialAttackClient;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Synchronizes special-attack energy and the armed weapon to the client. */
public record SpecialAttackStatePayload(int energy, String armedWeapon) implements CustomPacketPayload {
    /**
     * Encoding and decoding both use this limit, so longer ids are rejected rather than sent.
     */
    private static final int MAX_WEAPON_ID_LENGTH = 96;

    public static final Type<SpecialAttackStatePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("anotherscape", "special_attack_state"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SpecialAttackStatePayload> STREAM_CODEC =
            StreamCodec.of((buf, payload) -> {
                // Clamped again on the wire, so a decoded value is always within 0–100.
                buf.writeVarInt(Math.max(0, Math.min(100, payload.energy())));
                buf.writeUtf(payload.armedWeapon(), MAX_WEAPON_ID_LENGTH);
            }, buf -> new SpecialAttackStatePayload(Math.max(0, Math.min(100, buf.readVarInt())),
                    buf.readUtf(MAX_WEAPON_ID_LENGTH)));

    public SpecialAttackStatePayload {
        // Examples: 150 becomes 100 and -5 becomes 0; a null weapon becomes "", so writeUtf never
        // receives null.
        energy = Math.max(0, Math.min(100, energy));
        armedWeapon = armedWeapon == null ? "" : armedWeapon;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SpecialAttackStatePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> ClientAccess.receive(payload));
    }

    /** Keeps client HUD code out of the dedicated server's class loading path. */
    private static final class ClientAccess {
        private static void receive(SpecialAttackStatePayload payload) {
            SpecialAttackClient.accept(payload.energy(), payload.armedWeapon());
        }
    }
}
