package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.block.entity.OsrsMapAssetBlockEntity;
import com.alsavia.anotherscape.server.BoundedWorkQueue;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class OsrsMapChunkMaterializer {
    /**
     * Keyed weakly by server, so a stopped server's queue can be dropped. The synchronized wrapper
     * guards map operations only, not the queues inside.
     */
    private static final Map<MinecraftServer, BoundedWorkQueue<String, PendingChunk>> PENDING_CHUNKS =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * When npcOnly is true, every repair and climate step is skipped and only world content is
     * populated. readyTick is the server tick at which the entry may be taken.
     */
    private record PendingChunk(ServerLevel level, ChunkPos position, int readyTick, boolean npcOnly) {
    }

    /**
     * Each tick takes a batch of ready entries. Every entry either fully rematerializes, applies
     * the repair passes whose flags are still unset, or, when NPC-only, just repopulates content.
     */
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        BoundedWorkQueue<String, PendingChunk> pending = PENDING_CHUNKS.get(server);
        if (pending == null) {
            return;
        }
        List<PendingChunk> npcReconciliations = new ArrayList<>();
        for (PendingChunk queued : pending.takeReady(server.getTickCount(), 1, 64)) {
            LevelChunk loaded = queued.level().getChunkSource().getChunkNow(
                    queued.position().x,
                    queued.position().z
            );
            // A chunk that is no longer loaded is skipped without loading it. Nothing in this
            // method queues it again.
            if (loaded == null) {
                continue;
            }
            OsrsMapChunkSavedData progress = OsrsMapChunkSavedData.get(queued.level());
            OsrsMapData data = OsrsMapData.forServer(server);
            // A full rebuild is needed when the chunk was never recorded, or when the Cox,
            // Tempoross waterline or Nightmare instance checks ask for a refresh. Any one of them
            // sends the chunk back through materialize instead of the incremental repairs.
            // NPC-only entries never rebuild.
            if (!queued.npcOnly()
                    && (!progress.contains(queued.position())
                    || needsCoxRefresh(loaded, data)
                    || needsTemporossWaterlineRefresh(progress, queued.position())
                    || needsNightmareInstanceCleanup(progress, queued.position()))) {
                // If materialize returns false, no progress is recorded and no reconciliation is
                // queued. The chunk still counts as unrecorded, so a later queue entry tries it
                // again.
                if (materialize(queued.level(), loaded)) {
                    if (WoodcuttingGuildRedwoods.contains(queued.position())) {
                        progress.rememberRedwoodAccess(queued.position());
                    }
                    // These marks keep the incremental repair passes below from running again over
                    // blocks that materialize just placed. Redwood access is recorded only inside
                    // the guild area, matching the check in the repair path.
                    progress.remember(queued.position());
                    progress.rememberFairyRingTargets(queued.position());
                    progress.rememberIntermapTargets(queued.position());
                    progress.rememberLinkedLadderTransitions(queued.position());
                    progress.rememberWalkableStairs(queued.position());
                    progress.rememberTutorialIslandStaircase(queued.position());
                    progress.rememberTerrainStairOverlaysRemoved(queued.position());
                    progress.rememberPassableToaPassages(queued.position());
                    progress.rememberPassableTentEntrances(queued.position());
                    progress.rememberPassablePassages(queued.position());
                    progress.rememberMaritimeCollision(queued.position());
                    progress.rememberLumberYardFloors(queued.position());
                    progress.rememberDukeVentCollision(queued.position());
                    progress.rememberWaterloggedCollision(queued.position());
                    progress.rememberSlayerTowerApproach(queued.position());
                    rememberTemporossWaterline(progress, queued.position());
                    rememberNightmareInstanceCleanup(progress, queued.position());
                    progress.rememberTerrainFoundations(queued.position());
                    progress.rememberUtilityTargets(queued.position());
                    progress.rememberHerbPatches(queued.position());
                    progress.rememberDoorSwings(queued.position());
                    progress.rememberDoorThresholds(queued.position());
                    progress.rememberResourceWalls(queued.position());
                    progress.rememberMinigameResourceTargets(queued.position());
                    progress.rememberPuroWheat(queued.position());
                    progress.rememberTzHaarBoundaries(queued.position());
                    progress.rememberUndergroundGeometry(queued.position());
                    progress.rememberHamHideoutPlatform(queued.position());
                    progress.rememberKourendCatacombsFloor(queued.position());
                    progress.rememberUnderwaterTerrain(queued.position());
                    progress.rememberCaveEnclosure(queued.position());
                    synchronizeMaterializedChunk(queued.level(), loaded);
                    // A freshly materialized chunk gets a second, NPC-only pass 20 ticks later.
                    // That pass skips every repair and only repopulates public world content.
                    npcReconciliations.add(new PendingChunk(
                            queued.level(),
                            queued.position(),
                            server.getTickCount() + 20,
                            true
                    ));
                }
                continue;
            }
            // Passes that only fold into changed do not mark the chunk unsaved themselves. The
            // changed block below calls setUnsaved for them.
            boolean changed = false;
            if (!queued.npcOnly() && repairMissingMapAssetAnchor(loaded, queued.position(), data)) {
                changed = true;
            }
            if (!queued.npcOnly() && repairHesporiPatchGrass(loaded, queued.position(), data)) {
                changed = true;
            }
            // Each repair flag below is recorded even when its pass changed nothing. A pass
            // therefore runs at most once per chunk, and a pass added later runs once on chunks
            // that were materialized earlier.
            if (!queued.npcOnly() && !progress.hasResourceWalls(queued.position())) {
                if (repairResourceWallInteractions(loaded, queued.position(), data)) {
                    changed = true;
                }
                progress.rememberResourceWalls(queued.position());
            }
            if (!queued.npcOnly() && !progress.hasMinigameResourceTargets(queued.position())) {
                if (repairPersistentMinigameResourceInteractions(loaded, queued.position(), data)) {
                    changed = true;
                }
                progress.rememberMinigameResourceTargets(queued.position());
            }
            if (!queued.npcOnly() && !progress.hasDoorSwings(queued.position())) {
                if (repairDoorSwings(loaded, queued.position(), data)) {
                    loaded.setUnsaved(true);
                    changed = true;
                }
                progress.rememberDoorSwings(queued.position());
            }
            if (!queued.npcOnly() && !progress.hasDoorThresholds(queued.position())) {
                if (repairDoorThresholds(loaded, queued.position(), data)) {
                    loaded.setUnsaved(true);
                    changed = true;
                }
                progress.rememberDoorThresholds(queued.position());
            }
            if (!queued.npcOnly() && !progress.hasFairyRingTargets(queued.position())) {
                if (repairFairyRingInteractions(loaded, queued.position(), data)) {
                    loaded.setUnsaved(true);
                    changed = true;
                }
                progress.rememberFairyRingTargets(queued.position());
            }
            if (!queued.npcOnly() && !progress.hasIntermapTargets(queued.position())) {
                if (repairIntermapInteractions(loaded, queued.position(), data)) {
                    loaded.setUnsaved(true);
                    changed = true;
                }
                progress.rememberIntermapTargets(queued.position());
            }
            if (!queued.npcOnly() && !progress.hasLinkedLadderTransitions(queued.position())) {
                if (repairLinkedLadderTransitions(loaded, queued.position(), data)) {
                    loaded.setUnsaved(true);
                    changed = true;
                }
                progress.rememberLinkedLadderTransitions(queued.position());
            }
            if (!queued.npcOnly() && !progress.hasWalkableStairs(queued.position())) {
                if (repairWalkableStairCollision(loaded, queued.position(), data)) {
                    loaded.setUnsaved(true);
                    changed = true;
                }
                progress.rememberWalkableStairs(queued.position());
            }
            if (!queued.npcOnly() && !progress.hasTutorialIslandStaircase(queued.position())) {
                if (repairTutorialIslandStaircase(loaded, queued.position(), data)) {
                    loaded.setUnsaved(true);
                    changed = true;
                }
                progress.rememberTutorialIslandStaircase(queued.position());
            }
            if (!queued.npcOnly() && !progress.hasTerrainStairOverlaysRemoved(queued.position())) {
                if (repairTerrainIntegratedStairOverlays(loaded, queued.position(), data)) {
                    loaded.setUnsaved(true);
                    changed = true;
                }
                progress.rememberTerrainStairOverlaysRemoved(queued.position());
            }
            if (!queued.npcOnly() && !progress.hasPassableToaPassages(queued.position())) {
                if (repairToaPassageCollision(loaded, queued.position(), data)) {
                    loaded.setUnsaved(true);
                    changed = true;
                }
                progress.rememberPassableToaPassages(queued.position());
            }
            if (!queued.npcOnly() && !progress.hasPassableTentEntrances(queued.position())) {
                if (repairTentEntranceCollision(loaded, queued.position(), data)) {
                    loaded.setUnsaved(true);
                    changed = true;
                }
                progress.rememberPassableTentEntrances(queued.position());
            }
            if (!queued.npcOnly() && !progress.hasPassablePassages(queued.position())) {
                if (repairPassageCollision(loaded, queued.position(), data)) {
                    loaded.setUnsaved(true);
                    changed = true;
                }
                progress.rememberPassablePassages(queued.position());
            }
            if (!queued.npcOnly() && !progress.hasMaritimeCollision(queued.position())) {
                if (repairMaritimeCollision(loaded, queued.position(), data)) {
                    loaded.setUnsaved(true);
                    changed = true;
                }
                progress.rememberMaritimeCollision(queued.position());
            }
            if (!queued.npcOnly() && !progress.hasVarrockRooftopPlanks(queued.position())) {
                if (repairVarrockRooftopPlanks(loaded, queued.position(), data)) {
                    loaded.setUnsaved(true);
                    changed = true;
                }
                progress.rememberVarrockRooftopPlanks(queued.position());
            }
            if (!queued.npcOnly() && !progress.hasLumberYardFloors(queued.position())) {
                if (repairLumberYardFloors(loaded, queued.position(), data)) {
                    loaded.setUnsaved(true);
                    changed = true;
                }
                progress.rememberLumberYardFloors(queued.position());
            }
            if (!queued.npcOnly() && !progress.hasDukeVentCollision(queued.position())) {
                if (repairDukeVentCollision(loaded, queued.position(), data)) {
                    loaded.setUnsaved(true);
                    changed = true;
                }
                progress.rememberDukeVentCollision(queued.position());
            }
            if (!queued.npcOnly() && !progress.hasWaterloggedCollision(queued.position())) {
                if (repairWaterloggedCollision(loaded, queued.position(), data)) {
                    loaded.setUnsaved(true);
                    changed = true;
                }
                progress.rememberWaterloggedCollision(queued.position());
            }
            if (!queued.npcOnly() && !progress.hasSlayerTowerApproach(queued.position())) {
                if (repairSlayerTowerApproach(loaded, queued.position(), data)) {
                    loaded.setUnsaved(true);
                    changed = true;
                }
                progress.rememberSlayerTowerApproach(queued.position());
            }
            if (!queued.npcOnly() && !progress.hasTerrainFoundations(queued.position())) {
                if (repairTerrainFoundations(loaded, queued.position(), data)) {
                    loaded.setUnsaved(true);
                    changed = true;
                }
                progress.rememberTerrainFoundations(queued.position());
            }
            // This pass has no progress flag, so it runs on every non-NPC visit. It must stay
            // idempotent.
            if (!queued.npcOnly()) {
                changed |= repairUngaelLandingFloor(loaded, queued.position(), data);
            }
            if (!queued.npcOnly() && !progress.hasUtilityTargets(queued.position())) {
                if (repairUtilityInteractions(loaded, queued.position(), data)) {
                    loaded.setUnsaved(true);
                    changed = true;
                }
                progress.rememberUtilityTargets(queued.position());
            }
            if (!queued.npcOnly() && !progress.hasHerbPatches(queued.position())) {
                if (disableHerbPatches(loaded, queued.position(), data)) {
                    loaded.setUnsaved(true);
                    changed = true;
                }
                progress.rememberHerbPatches(queued.position());
            }
            if (!queued.npcOnly() && !progress.hasPuroWheat(queued.position())) {
                if (repairPuroWheat(loaded, queued.position(), data)) {
                    loaded.setUnsaved(true);
                    changed = true;
                }
                progress.rememberPuroWheat(queued.position());
            }
            if (!queued.npcOnly()) {
                if (!progress.hasKourendCatacombsFloor(queued.position())) {
                    changed |= repairKourendCatacombsFloor(loaded, queued.position(), data);
                    progress.rememberKourendCatacombsFloor(queued.position());
                }
                if (!progress.hasHamHideoutPlatform(queued.position())) {
                    changed |= repairHamHideoutPlatform(loaded, queued.position(), data);
                    progress.rememberHamHideoutPlatform(queued.position());
                }
                if (!progress.hasUndergroundGeometry(queued.position())) {
                    changed |= repairUndergroundGeometry(loaded, queued.position(), data);
                    progress.rememberUndergroundGeometry(queued.position());
                }
                if (!progress.hasTzHaarBoundaries(queued.position())) {
                    changed |= repairTzHaarBoundaries(loaded, queued.position(), data);
                    progress.rememberTzHaarBoundaries(queued.position());
                }
                // Underwater terrain and the cave enclosure are recorded only once world data is
                // present. Without it the flag stays unset, and the pass is tried again the next
                // time the chunk is queued.
                if (!progress.hasUnderwaterTerrain(queued.position()) && data.hasWorldData()) {
                    changed |= repairUnderwaterTerrain(loaded, queued.position(), data);
                    progress.rememberUnderwaterTerrain(queued.position());
                }
                if (!progress.hasCaveEnclosure(queued.position()) && data.hasWorldData()) {
                    changed |= buildCaveEnclosure(queued.level(), loaded, data);
                    progress.rememberCaveEnclosure(queued.position());
                }
                // Tree trunk repair is likewise unflagged and runs on every non-NPC visit.
                changed |= OsrsTreeTrunks.repair(loaded);
                if (WoodcuttingGuildRedwoods.contains(queued.position())
                        && !progress.hasRedwoodAccess(queued.position())) {
                    changed |= WoodcuttingGuildRedwoods.build(loaded, data);
                    progress.rememberRedwoodAccess(queued.position());
                }
                // Rune essence travel and essence deposits are built only in the OSRS dimension.
                // They run on every visit and are not recorded.
                if (queued.level().dimension().equals(OsrsMapDimension.OSRS_LEVEL)) {
                    changed |= RuneEssenceMineTravel.build(loaded, data);
                    changed |= OsrsEssenceDeposits.build(loaded, data);
                }
            }
            if (changed) {
                // Rebuild agility courses only after every correcting pass.
                OsrsAgilityCourses.build(loaded, queued.position(), data);
                loaded.setUnsaved(true);
                synchronizeMaterializedChunk(queued.level(), loaded);
            }
            // Climate preparation runs only when no repair changed the chunk on this visit. A
            // changed chunk is synchronized above, and its climate waits for a later unchanged
            // visit.
            if (!changed
                    && !queued.npcOnly()
                    && OsrsRegionalClimate.prepareChunk(queued.level(), loaded, data)) {
                synchronizeMaterializedChunk(queued.level(), loaded);
            }
            // This runs for every loaded entry, including NPC-only ones and chunks with no
            // changes.
            populatePublicWorldContent(queued.level(), queued.position(), data);
        }
        // Reconciliations are queued only after the batch loop has finished. putIfAbsent leaves an
        // existing entry for the same level and position in place, so a chunk already waiting is
        // not scheduled twice.
        for (PendingChunk reconciliation : npcReconciliations) {
            pending.putIfAbsent(
                    pendingKey(reconciliation.level(), reconciliation.position()),
                    reconciliation,
                    reconciliation.readyTick()
            );
        }
    }

    /**
     * Unlike the tick path, this uses getChunk, which may load the chunk synchronously. It records
     * the base mark plus the per-pass marks listed here and populates content at once. It records
     * no redwood access and schedules no NPC-only follow-up.
     */
    public static void materializeChunk(ServerLevel level, ChunkPos position) {
        LevelChunk chunk = level.getChunk(position.x, position.z);
        if (materialize(level, chunk)) {
            OsrsMapChunkSavedData progress = OsrsMapChunkSavedData.get(level);
            progress.remember(position);
            progress.rememberFairyRingTargets(position);
            progress.rememberIntermapTargets(position);
            progress.rememberLinkedLadderTransitions(position);
            progress.rememberWalkableStairs(position);
            progress.rememberTutorialIslandStaircase(position);
            progress.rememberTerrainStairOverlaysRemoved(position);
            progress.rememberPassableToaPassages(position);
            progress.rememberPassableTentEntrances(position);
            progress.rememberPassablePassages(position);
            progress.rememberMaritimeCollision(position);
            progress.rememberLumberYardFloors(position);
            progress.rememberDukeVentCollision(position);
            progress.rememberWaterloggedCollision(position);
            progress.rememberSlayerTowerApproach(position);
            rememberTemporossWaterline(progress, position);
            rememberNightmareInstanceCleanup(progress, position);
            progress.rememberTerrainFoundations(position);
            progress.rememberUtilityTargets(position);
            progress.rememberHerbPatches(position);
            progress.rememberDoorSwings(position);
            progress.rememberDoorThresholds(position);
            progress.rememberResourceWalls(position);
            progress.rememberMinigameResourceTargets(position);
            progress.rememberPuroWheat(position);
            progress.rememberTzHaarBoundaries(position);
            progress.rememberUndergroundGeometry(position);
            progress.rememberHamHideoutPlatform(position);
            progress.rememberKourendCatacombsFloor(position);
            progress.rememberUnderwaterTerrain(position);
            progress.rememberCaveEnclosure(position);
            synchronizeMaterializedChunk(level, chunk);
            populatePublicWorldContent(level, position, OsrsMapData.forServer(level.getServer()));
        }
    }

    /**
     * This returns false outside the OSRS dimension and for unloaded chunks. It returns true only
     * when both the base materialization and the underwater terrain pass are recorded.
     */
    public static boolean isUnderwaterTerrainReady(ServerLevel level, ChunkPos position) {
        if (!level.dimension().equals(OsrsMapDimension.OSRS_LEVEL)
                || level.getChunkSource().getChunkNow(position.x, position.z) == null) {
            return false;
        }
        OsrsMapChunkSavedData progress = OsrsMapChunkSavedData.get(level);
        return progress.contains(position) && progress.hasUnderwaterTerrain(position);
    }

    /**
     * The Ungael boat landing repair runs before the skip check. It therefore applies even to
     * chunks that are otherwise treated as ready.
     */
    static void ensureTraversalChunk(ServerLevel level, ChunkPos position) {
        LevelChunk chunk = level.getChunkSource().getChunkNow(position.x, position.z);
        OsrsMapChunkSavedData progress = OsrsMapChunkSavedData.get(level);
        // Repair the boat landing's model collision right away when its chunk is loaded.
        if (chunk != null
                && isUngaelBoatLandingChunk(position)
                && repairModelCollision(chunk, position, OsrsMapData.forServer(level.getServer()), null,
                profile -> profile.id() == 31989)) {
            chunk.setUnsaved(true);
            synchronizeMaterializedChunk(level, chunk);
        }
        // A chunk that is traversal-ready, needs no refresh and still has its anchor is left alone.
        if (chunk != null
                && progress.isTraversalReady(position)
                && cloneRoomForTargetChunk(position) == null
                && !CoxRaidLayout.isLegacyTargetChunk(position)
                && !touchesUngaelLanding(position)
                && !needsTemporossWaterlineRefresh(progress, position)
                && !needsNightmareInstanceCleanup(progress, position)
                && (!WoodcuttingGuildRedwoods.contains(position)
                || progress.hasRedwoodAccess(position))) {
            // The anchor is the chunk's minimum x/z corner, one block above the minimum build
            // height.
            BlockPos anchor = new BlockPos(
                    position.getMinBlockX(),
                    chunk.getMinBuildHeight() + 1,
                    position.getMinBlockZ()
            );
            // Both the block and its block entity must be present. A lone block without the entity
            // still triggers rematerialization.
            if (chunk.getBlockState(anchor).is(ModBlocks.OSRS_MAP_ASSET.get())
                    && chunk.getBlockEntity(anchor) instanceof OsrsMapAssetBlockEntity) {
                return;
            }
        }
        // This is reached whenever the chunk is unloaded, not yet traversal-ready, due for a
        // refresh, or missing its anchor.
        ensureMaterializedChunk(level, position);
    }

    /**
     * The fixed point is converted to block coordinates and mapped to its chunk.
     */
    private static boolean isUngaelBoatLandingChunk(ChunkPos position) {
        int x = OsrsMapData.minecraftCenterX(2277);
        int z = OsrsMapData.minecraftCenterZ(4034);
        // floorDiv keeps negative coordinates in the right chunk. Block -1 gives chunk -1, where
        // plain division would give 0.
        return Math.floorDiv(x, 16) == position.x
                && Math.floorDiv(z, 16) == position.z;
    }

}
