/*
 * Credits Collection Log boss kills for Tombs of Amascut path bosses and Theatre of Blood stage
 * bosses to the living players assigned to that raid. raidId reads the boss's persistent tags to
 * decide which raid, if any, the kill counts for. A boolean flag in those same tags lets each boss
 * be credited at most once.
 */
package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.loot.CollectionLogData;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Persists Collection Log progress for Tombs of Amascut rooms and Theatre stages. */
public final class RaidRoomBossKills {
    /**
     * Stored in the boss's persistent data and set only when at least one player is credited.
     */
    private static final String RECORDED_TAG = "anotherscapeRaidRoomKillRecorded";
    private static final String TOA = "tombs_of_amascut";
    private static final String TOB = "theatre_of_blood";

    private RaidRoomBossKills() {
    }

    /**
     * Records a Collection Log boss kill for every living player assigned to the boss's raid.
     * A persistent marker on the boss ensures the kill is recorded only once.
     */
    public static void recordSuppressedDeath(final OsrsNpcEntity boss) {
        if (!(boss.level() instanceof ServerLevel level) || boss.isPlayerPet()) {
            return;
        }
        final CompoundTag state = boss.getPersistentData();
        final @Nullable String raid = raidId(BuiltInRegistries.ENTITY_TYPE.getKey(boss.getType()), state);
        if (raid == null || state.getBoolean(RECORDED_TAG)) {
            return;
        }
        // raid is one of the two constants returned by raidId; orElseThrow fails if
        // RaidDestination has no entry for it.
        final RaidDestination destination = RaidDestination.byRaidId(raid).orElseThrow();
        // Only living players in the boss's own level who are assigned to that raid are credited.
        final List<ServerPlayer> finishers = level.players().stream()
                .filter(LivingEntity::isAlive)
                .filter(player -> RaidDimension.isAssignedTo(player, destination))
                .toList();
        // With nobody to credit, the flag stays unset, so a later call can still record the kill.
        if (finishers.isEmpty() || !markRecorded(state)) {
            return;
        }
        for (final ServerPlayer player : finishers) {
            CollectionLogData.recordBossKillOnly(player, boss);
        }
    }

    /**
     * Returns a raid id only for this mod's namespace and the expected tag combination; for the
     * Theatre, pestilent_bloat at stage 1 gives theatre_of_blood, but at stage 2 it gives null.
     */
    static @Nullable String raidId(final ResourceLocation entityId, final CompoundTag state) {
        if (entityId == null || !"anotherscape".equals(entityId.getNamespace())) {
            return null;
        }
        final String raid = state.getString("anotherscapeRaidId");
        if (TOA.equals(raid) && "path".equals(state.getString("anotherscapeToaFlowBoss"))) {
            return switch (entityId.getPath()) {
                case "akkha", "kephri", "baba", "zebak" -> TOA;
                default -> null;
            };
        }
        // The contains check is needed because getInt returns 0 for a missing tag, which would
        // otherwise let the maiden match stage 0 with no stage set.
        if (TOB.equals(raid) && state.contains("anotherscapeRaidStage", Tag.TAG_ANY_NUMERIC)) {
            final int expectedStage = switch (entityId.getPath()) {
                case "the_maiden_of_sugadinti" -> 0;
                case "pestilent_bloat" -> 1;
                case "nylocas_vasilias" -> 2;
                case "sotetseg" -> 3;
                case "xarpus_combat" -> 4;
                default -> -1;
            };
            return expectedStage >= 0 && state.getInt("anotherscapeRaidStage") == expectedStage
                    ? TOB
                    : null;
        }
        return null;
    }

    /**
     * Check-and-set: returns true only on the call that sets the flag, and false if it was already
     * set.
     */
    static boolean markRecorded(final CompoundTag state) {
        if (state.getBoolean(RECORDED_TAG)) {
            return false;
        }
        state.putBoolean(RECORDED_TAG, true);
        return true;
    }
}
