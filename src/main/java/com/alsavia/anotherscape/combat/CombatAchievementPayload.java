/*
 * Carries a snapshot of a player's combat counters and completed task ids from server to client.
 * The compact constructor clamps every count to zero or above and copies the id list; the stream
 * codec writes the nine counts as var-longs followed by a capped list of length-limited strings,
 * and reads them back in the same order. handle defers delivery to CombatAchievementClient through
 * enqueueWork, so it runs on the game thread rather than the network thread.
 */
package com.alsavia.anotherscape.combat;

import com.alsavia.anotherscape.client.CombatAchievementClient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CombatAchievementPayload(
        long bossKills,
        long fastestTicks,
        long specialAttacks,
        long raids,
        long npcKills,
        long quickKills,
        long scimitarKills,
        long bowKills,
        long whipKills,
        List<String> completed
) implements CustomPacketPayload {
    /**
     * MAX_TASKS caps the list on both write and read; MAX_ID is the length limit handed to
     * writeUtf and readUtf.
     */
    private static final int MAX_TASKS = 128;
    private static final int MAX_ID = 64;
    public static final Type<CombatAchievementPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("anotherscape", "combat_achievements")
    );

    /**
     * Runs for both server-built and decoded payloads, so every instance holds non-negative counts
     * and an unmodifiable list; a null list becomes empty, while List.copyOf rejects null
     * elements.
     */
    public CombatAchievementPayload {
        bossKills = Math.max(0L, bossKills);
        fastestTicks = Math.max(0L, fastestTicks);
        specialAttacks = Math.max(0L, specialAttacks);
        raids = Math.max(0L, raids);
        npcKills = Math.max(0L, npcKills);
        quickKills = Math.max(0L, quickKills);
        scimitarKills = Math.max(0L, scimitarKills);
        bowKills = Math.max(0L, bowKills);
        whipKills = Math.max(0L, whipKills);
        completed = List.copyOf(completed == null ? List.of() : completed);
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, CombatAchievementPayload> STREAM_CODEC =
            StreamCodec.of((buffer, payload) -> {
                buffer.writeVarLong(payload.bossKills());
                buffer.writeVarLong(payload.fastestTicks());
                buffer.writeVarLong(payload.specialAttacks());
                buffer.writeVarLong(payload.raids());
                buffer.writeVarLong(payload.npcKills());
                buffer.writeVarLong(payload.quickKills());
                buffer.writeVarLong(payload.scimitarKills());
                buffer.writeVarLong(payload.bowKills());
                buffer.writeVarLong(payload.whipKills());
                // The count and the ids written are both limited to MAX_TASKS, so they always
                // agree; 130 ids send a count of 128 and the first 128 ids.
                buffer.writeVarInt(Math.min(MAX_TASKS, payload.completed().size()));
                for (String id : payload.completed().stream().limit(MAX_TASKS).toList()) {
                    buffer.writeUtf(id, MAX_ID);
                }
            }, buffer -> {
                // Fields must be read in exactly the order they were written; the clamps drop
                // negative values from the wire.
                long kills = Math.max(0L, buffer.readVarLong());
                long fastest = Math.max(0L, buffer.readVarLong());
                long specials = Math.max(0L, buffer.readVarLong());
                long raids = Math.max(0L, buffer.readVarLong());
                long npcKills = Math.max(0L, buffer.readVarLong());
                long quickKills = Math.max(0L, buffer.readVarLong());
                long scimitarKills = Math.max(0L, buffer.readVarLong());
                long bowKills = Math.max(0L, buffer.readVarLong());
                long whipKills = Math.max(0L, buffer.readVarLong());
                // A negative or oversized count is clamped to 0..128, bounding the list
                // allocation.
                int count = Math.max(0, Math.min(MAX_TASKS, buffer.readVarInt()));
                List<String> completed = new ArrayList<>(count);
                for (int index = 0; index < count; index++) {
                    completed.add(buffer.readUtf(MAX_ID));
                }
                return new CombatAchievementPayload(
                        kills, fastest, specials, raids, npcKills, quickKills,
                        scimitarKills, bowKills, whipKills, completed
                );
            });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CombatAchievementPayload payload, IPayloadContext context) {
        // The client class is referenced only inside ClientAccess, so it is resolved only when
        // receive actually runs.
        context.enqueueWork(() -> ClientAccess.receive(payload));
    }

    private static final class ClientAccess {
        private static void receive(CombatAchievementPayload payload) {
            CombatAchievementClient.accept(payload);
        }
    }
}
