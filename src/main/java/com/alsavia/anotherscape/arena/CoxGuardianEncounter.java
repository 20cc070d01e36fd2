/*
 * Keeps the stage 12 guardian encounter to at most one living guardian per spawn slot in the
 * current raid run. tick checks both fixed slots in turn. For each slot, retainSlot collects the
 * living current-run guardians assigned to it and discards all of them once saved run data marks
 * the slot defeated. Otherwise it keeps the most damaged one, discards the rest and stamps its
 * slot tag. Untagged NPCs are assigned to the spawn nearest their stored room home or, failing
 * that, their current position.
 */
package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.world.osrs.CoxRaidLayout;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

final class CoxGuardianEncounter {
    static final int STAGE = 12;
    /**
     * Source-map tile and plane for each spawn; the list index is the slot number used in saved
     * data and in the NPC slot tag.
     */
    private static final List<Spawn> SPAWNS = List.of(
            new Spawn(3_308, 5_275, 2),
            new Spawn(3_316, 5_275, 2));

    private CoxGuardianEncounter() {
    }

    static List<Spawn> spawns() {
        return SPAWNS;
    }

    static void tick(ServerLevel level) {
        for (int slot = 0; slot < SPAWNS.size(); slot++) {
            retainSlot(level, slot);
        }
    }

    /**
     * Keeps at most one living guardian for the given spawn slot, discarding duplicates,
     * and removes all of them once the slot has been defeated in the current run.
     */
    static OsrsNpcEntity retainSlot(ServerLevel level, int slot) {
        List<OsrsNpcEntity> matches = new ArrayList<>();
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof OsrsNpcEntity npc
                    && !npc.isRemoved()
                    && npc.isAlive()
                    && npc.getType() == OsrsGeneratedContent.COX_GUARDIAN_CM.get()
                    && RaidDimension.isCurrentCoxRun(npc)
                    && npc.getPersistentData().getInt("anotherscapeRaidStage") == STAGE
                    && spawnSlot(npc) == slot) {
                matches.add(npc);
            }
        }
        if (CoxRaidRunSavedData.get(level).hasDefeated(STAGE, slot)) {
            matches.forEach(Entity::discard);
            return null;
        }
        // The lowest health fraction wins, so the most damaged duplicate survives; the max of 1.0
        // avoids dividing by a zero max health. Equal fractions fall back to UUID order, so the
        // same NPC is kept on every tick.
        OsrsNpcEntity survivor = matches.stream()
                .min(Comparator.comparingDouble((OsrsNpcEntity npc) -> npc.getHealth()
                                / Math.max(1.0, npc.getMaxHealth()))
                        .thenComparing((Function<OsrsNpcEntity, UUID>) Entity::getUUID))
                .orElse(null);
        if (survivor != null) {
            matches.stream().filter(npc -> npc != survivor).forEach(Entity::discard);
            // Stamping the slot fixes this NPC's assignment, so later ticks skip the nearest-spawn
            // fallback.
            survivor.getPersistentData().putInt("anotherscapeCoxSpawnSlot", slot);
        }
        return survivor;
    }

    private static int spawnSlot(OsrsNpcEntity npc) {
        CompoundTag tag = npc.getPersistentData();
        int slot = tag.getInt("anotherscapeCoxSpawnSlot");
        // getInt returns 0 for a missing key, so contains is checked to keep an untagged NPC from
        // counting as slot 0; out-of-range values also fall through to the nearest-spawn search.
        if (tag.contains("anotherscapeCoxSpawnSlot") && slot >= 0 && slot < SPAWNS.size()) {
            return slot;
        }
        BlockPos home = tag.contains("anotherscapeCoxRoomHome")
                ? BlockPos.of(tag.getLong("anotherscapeCoxRoomHome"))
                : npc.blockPosition();
        CoxRaidLayout.Room room = CoxRaidLayout.room(STAGE);
        double closest = Double.POSITIVE_INFINITY;
        int nearest = 0;
        for (int candidate = 0; candidate < SPAWNS.size(); candidate++) {
            Spawn spawn = SPAWNS.get(candidate);
            double dx = home.getX() - (room.targetTileX(spawn.x(), spawn.y()) + 1);
            double dz = home.getZ() - (room.targetTileZ(spawn.x(), spawn.y()) + 1);
            // Squared distance orders candidates the same as true distance, so no square root is
            // taken; on a tie the earlier slot is kept because the comparison is strict.
            double distance = dx * dx + dz * dz;
            if (distance < closest) {
                closest = distance;
                nearest = candidate;
            }
        }
        return nearest;
    }

    record Spawn(int x, int y, int plane) {
    }
}
