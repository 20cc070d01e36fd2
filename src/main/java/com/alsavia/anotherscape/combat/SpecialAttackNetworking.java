/*
 * Registers the mod's four custom payloads under protocol version "1": hitsplats, special-attack
 * state and combat achievements go to the client, and the arming toggle goes to the server. Each
 * registration pairs a payload type with its stream codec and handler, so register must run from
 * the payload-registration event before any of these packets is sent.
 */
package com.alsavia.anotherscape.combat;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Registers the custom packets used by hitsplats, special attacks and combat achievements. */
public final class SpecialAttackNetworking {
    private SpecialAttackNetworking() {}

    public static void register(RegisterPayloadHandlersEvent event) {
        // Both sides must report the same version string for these payloads to be accepted.
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToClient(NpcHitsplatPayload.TYPE, NpcHitsplatPayload.STREAM_CODEC,
                NpcHitsplatPayload::handle);
        registrar.playToServer(ToggleSpecialAttackPayload.TYPE,
                ToggleSpecialAttackPayload.STREAM_CODEC, ToggleSpecialAttackPayload::handle);
        registrar.playToClient(SpecialAttackStatePayload.TYPE,
                SpecialAttackStatePayload.STREAM_CODEC, SpecialAttackStatePayload::handle);
        registrar.playToClient(CombatAchievementPayload.TYPE,
                CombatAchievementPayload.STREAM_CODEC, CombatAchievementPayload::handle);
    }
}
