/*
 * Registers the mod's five network payloads with NeoForge under version "1". One is sent from
 * client to server, toggling an NPC loot pin. The other four are sent to clients, carrying loot
 * pins, chest loot beams, and collection log data and unlocks. Every handler delegates to its
 * payload's static handle method.
 */
package com.alsavia.anotherscape.loot;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class NpcLootNetworking {
    private NpcLootNetworking() {}

    public static void register(RegisterPayloadHandlersEvent event) {
        // Client and server must register the same version string for these payloads to be
        // accepted.
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToServer(ToggleNpcLootPinPayload.TYPE, ToggleNpcLootPinPayload.STREAM_CODEC,
                (payload, context) -> ToggleNpcLootPinPayload.handle(payload, context));
        registrar.playToClient(NpcLootPinsPayload.TYPE, NpcLootPinsPayload.STREAM_CODEC,
                (payload, context) -> NpcLootPinsPayload.handle(payload, context));
        registrar.playToClient(ChestLootBeamPayload.TYPE, ChestLootBeamPayload.STREAM_CODEC,
                (payload, context) -> ChestLootBeamPayload.handle(payload, context));
        registrar.playToClient(CollectionLogPayload.TYPE, CollectionLogPayload.STREAM_CODEC,
                (payload, context) -> CollectionLogPayload.handle(payload, context));
        registrar.playToClient(CollectionLogUnlockPayload.TYPE, CollectionLogUnlockPayload.STREAM_CODEC,
                (payload, context) -> CollectionLogUnlockPayload.handle(payload, context));
    }
}
