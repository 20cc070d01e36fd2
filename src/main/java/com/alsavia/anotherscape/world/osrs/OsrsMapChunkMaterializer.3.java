package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.block.entity.OsrsMapAssetBlockEntity;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;

public final class OsrsMapChunkMaterializer {

    public static void ensureMaterializedChunk(ServerLevel level, ChunkPos position) {
        OsrsMapChunkSavedData progress = OsrsMapChunkSavedData.get(level);
        LevelChunk chunk = level.getChunk(position.x, position.z);
        OsrsMapData data = OsrsMapData.forServer(level.getServer());
        // A chunk is rebuilt from scratch if it was never recorded, if its raid clone no longer
        // matches the current layout, or if it is a Tempoross or Nightmare chunk whose one-time
        // step is not yet recorded. The early return skips every incremental repair below, so a
        // rebuild must produce the full result on its own.
        if (!progress.contains(position)
                || needsCoxRefresh(chunk, data)
                || needsTemporossWaterlineRefresh(progress, position)
                || needsNightmareInstanceCleanup(progress, position)) {
            materializeChunk(level, position);
            return;
        }

        // This check runs on every load, not once. A chunk whose asset anchor went missing gets
        // its object assets rebuilt.
        boolean changed = repairMissingMapAssetAnchor(chunk, position, data);
        // Each gated repair runs once per chunk. The step is recorded even when the repair reports
        // no change, so it is not retried on later loads.
        if (!progress.hasSlayerTowerApproach(position)) {
            changed |= repairSlayerTowerApproach(chunk, position, data);
            progress.rememberSlayerTowerApproach(position);
        }
        // Not gated by progress. It does work only while the chunk still holds object 7517, so it
        // becomes a no-op once that is gone.
        if (repairHesporiPatchGrass(chunk, position, data)) {
            changed = true;
        }
        if (!progress.hasResourceWalls(position)) {
            if (repairResourceWallInteractions(chunk, position, data)) {
                changed = true;
            }
            progress.rememberResourceWalls(position);
        }
        if (!progress.hasMinigameResourceTargets(position)) {
            if (repairPersistentMinigameResourceInteractions(chunk, position, data)) {
                changed = true;
            }
            progress.rememberMinigameResourceTargets(position);
        }
        if (!progress.hasDoorSwings(position)) {
            if (repairDoorSwings(chunk, position, data)) {
                changed = true;
            }
            progress.rememberDoorSwings(position);
        }
        if (!progress.hasDoorThresholds(position)) {
            if (repairDoorThresholds(chunk, position, data)) {
                changed = true;
            }
            progress.rememberDoorThresholds(position);
        }
        if (!progress.hasFairyRingTargets(position)) {
            if (repairFairyRingInteractions(chunk, position, data)) {
                changed = true;
            }
            progress.rememberFairyRingTargets(position);
        }
        if (!progress.hasIntermapTargets(position)) {
            if (repairIntermapInteractions(chunk, position, data)) {
                changed = true;
            }
            progress.rememberIntermapTargets(position);
        }
        if (!progress.hasLinkedLadderTransitions(position)) {
            if (repairLinkedLadderTransitions(chunk, position, data)) {
                changed = true;
            }
            progress.rememberLinkedLadderTransitions(position);
        }
        if (!progress.hasWalkableStairs(position)) {
            if (repairWalkableStairCollision(chunk, position, data)) {
                changed = true;
            }
            progress.rememberWalkableStairs(position);
        }
        if (!progress.hasTutorialIslandStaircase(position)) {
            if (repairTutorialIslandStaircase(chunk, position, data)) {
                changed = true;
            }
            progress.rememberTutorialIslandStaircase(position);
        }
        if (!progress.hasTerrainStairOverlaysRemoved(position)) {
            if (repairTerrainIntegratedStairOverlays(chunk, position, data)) {
                changed = true;
            }
            progress.rememberTerrainStairOverlaysRemoved(position);
        }
        if (!progress.hasPassableToaPassages(position)) {
            if (repairToaPassageCollision(chunk, position, data)) {
                changed = true;
            }
            progress.rememberPassableToaPassages(position);
        }
        if (!progress.hasPassableTentEntrances(position)) {
            if (repairTentEntranceCollision(chunk, position, data)) {
                changed = true;
            }
            progress.rememberPassableTentEntrances(position);
        }
        if (!progress.hasPassablePassages(position)) {
            if (repairPassageCollision(chunk, position, data)) {
                changed = true;
            }
            progress.rememberPassablePassages(position);
        }
        if (!progress.hasMaritimeCollision(position)) {
            if (repairMaritimeCollision(chunk, position, data)) {
                changed = true;
            }
            progress.rememberMaritimeCollision(position);
        }
        if (!progress.hasVarrockRooftopPlanks(position)) {
            changed |= repairVarrockRooftopPlanks(chunk, position, data);
            progress.rememberVarrockRooftopPlanks(position);
        }
        if (!progress.hasLumberYardFloors(position)) {
            changed |= repairLumberYardFloors(chunk, position, data);
            progress.rememberLumberYardFloors(position);
        }
        if (!progress.hasDukeVentCollision(position)) {
            if (repairDukeVentCollision(chunk, position, data)) {
                changed = true;
            }
            progress.rememberDukeVentCollision(position);
        }
        if (!progress.hasWaterloggedCollision(position)) {
            if (repairWaterloggedCollision(chunk, position, data)) {
                changed = true;
            }
            progress.rememberWaterloggedCollision(position);
        }
        if (!progress.hasTerrainFoundations(position)) {
            if (repairTerrainFoundations(chunk, position, data)) {
                changed = true;
            }
            progress.rememberTerrainFoundations(position);
        }
        // Runs on every load, with no progress flag.
        changed |= repairUngaelLandingFloor(chunk, position, data);
        if (!progress.hasUtilityTargets(position)) {
            if (repairUtilityInteractions(chunk, position, data)) {
                changed = true;
            }
            progress.rememberUtilityTargets(position);
        }
        if (!progress.hasHerbPatches(position)) {
            if (disableHerbPatches(chunk, position, data)) {
                changed = true;
            }
            progress.rememberHerbPatches(position);
        }
        if (!progress.hasPuroWheat(position)) {
            if (repairPuroWheat(chunk, position, data)) {
                changed = true;
            }
            progress.rememberPuroWheat(position);
        }
        changed |= OsrsTreeTrunks.repair(chunk);
        // Only chunks listed by WoodcuttingGuildRedwoods get the redwood step recorded. Other
        // chunks never touch that flag.
        if (WoodcuttingGuildRedwoods.contains(position) && !progress.hasRedwoodAccess(position)) {
            changed |= WoodcuttingGuildRedwoods.build(chunk, data);
            progress.rememberRedwoodAccess(position);
        }
        if (!progress.hasUndergroundGeometry(position)) {
            changed |= repairUndergroundGeometry(chunk, position, data);
            progress.rememberUndergroundGeometry(position);
        }
        if (!progress.hasHamHideoutPlatform(position)) {
            changed |= repairHamHideoutPlatform(chunk, position, data);
            progress.rememberHamHideoutPlatform(position);
        }
        if (!progress.hasKourendCatacombsFloor(position)) {
            changed |= repairKourendCatacombsFloor(chunk, position, data);
            progress.rememberKourendCatacombsFloor(position);
        }
        if (!progress.hasTzHaarBoundaries(position)) {
            changed |= repairTzHaarBoundaries(chunk, position, data);
            progress.rememberTzHaarBoundaries(position);
        }
        // Without world data, this step is neither run nor recorded, so it is retried once world
        // data is present. The same applies to the cave enclosure below.
        if (!progress.hasUnderwaterTerrain(position) && data.hasWorldData()) {
            changed |= repairUnderwaterTerrain(chunk, position, data);
            progress.rememberUnderwaterTerrain(position);
        }
        if (!progress.hasCaveEnclosure(position) && data.hasWorldData()) {
            changed |= buildCaveEnclosure(level, chunk, data);
            progress.rememberCaveEnclosure(position);
        }
        // These builders run on every load in the OSRS dimension, not once per chunk.
        if (level.dimension().equals(OsrsMapDimension.OSRS_LEVEL)) {
            changed |= RuneEssenceMineTravel.build(chunk, data);
            changed |= OsrsEssenceDeposits.build(chunk, data);
        }
        // Agility courses are rebuilt only when some repair changed the chunk. The chunk is then
        // saved and resent to the players already viewing it.
        if (changed) {
            OsrsAgilityCourses.build(chunk, position, data);
            chunk.setUnsaved(true);
            synchronizeMaterializedChunk(level, chunk);
        }
        // Runs on every call, whether or not anything changed.
        populatePublicWorldContent(level, position, data);
    }

    /**
     * Climate is prepared even when no player tracks the chunk. The packet is built only when
     * someone is watching, and one packet is shared by every tracking player.
     */
    static void synchronizeMaterializedChunk(ServerLevel level, LevelChunk chunk) {
        OsrsRegionalClimate.prepareChunk(level, chunk, OsrsMapData.forServer(level.getServer()));
        List<ServerPlayer> trackingPlayers = level.getChunkSource().chunkMap.getPlayers(chunk.getPos(), false);
        if (trackingPlayers.isEmpty()) {
            return;
        }

        ClientboundLevelChunkWithLightPacket packet = new ClientboundLevelChunkWithLightPacket(
                chunk, level.getLightEngine(), null, null);
        for (ServerPlayer player : trackingPlayers) {
            player.connection.send(chunk.getAuxLightManager(chunk.getPos()).sendLightDataTo(packet));
        }
    }

    /**
     * Returns false and leaves the chunk untouched when no world data is loaded. The ordinary path
     * builds terrain and object assets first, then applies the same repairs that
     * ensureMaterializedChunk applies to chunks that were already built.
     */
    private static boolean materialize(ServerLevel level, ChunkAccess chunk) {
        OsrsMapData data = OsrsMapData.forServer(level.getServer());
        if (!data.hasWorldData()) {
            return false;
        }

        ChunkPos chunkPos = chunk.getPos();
        CoxRaidLayout.Room cloneRoom = cloneRoomForTargetChunk(chunkPos);
        if (cloneRoom != null) {
            // Clone-room chunks are wiped and rebuilt from the source room. Corrupted Gauntlet
            // rooms get a safety shell instead of traversal.
            clearCoxClone(chunk, chunkPos);
            buildCoxCloneTerrain(chunk, chunkPos, data, cloneRoom);
            buildCoxCloneObjectAssets(chunk, chunkPos, data, cloneRoom);
            if (CorruptedGauntletLayout.isRoom(cloneRoom)) {
                buildCorruptedGauntletSafetyShell(chunk, chunkPos);
            } else {
                buildCoxCloneTraversal(chunk, chunkPos, data, cloneRoom);
            }
            buildCoxCloneLighting(level, chunk, chunkPos, data, cloneRoom);
            chunk.setUnsaved(true);
            return true;
        }

        // Legacy target chunks are only cleared, with nothing rebuilt in them.
        if (CoxRaidLayout.isLegacyTargetChunk(chunkPos)) {
            clearCoxClone(chunk, chunkPos);
            chunk.setUnsaved(true);
            return true;
        }

        clearOldSurface(chunk, chunkPos, data);
        buildTerrain(chunk, chunkPos, data);
        repairSlayerTowerApproach(chunk, chunkPos, data);
        OsrsUnderwaterTerrain.build(chunk, data, false);
        buildObjectAssets(chunk, chunkPos, data);
        repairUngaelLandingFloor(chunk, chunkPos, data);
        repairLumberYardFloors(chunk, chunkPos, data);
        repairBrimhavenFloor(chunk, chunkPos, data);
        repairHamHideoutPlatform(chunk, chunkPos, data);
        repairKourendCatacombsFloor(chunk, chunkPos, data);
        buildTraversal(chunk, chunkPos, data);
        repairUndergroundGeometry(chunk, chunkPos, data);
        repairTzHaarBoundaries(chunk, chunkPos, data);
        buildAmbientLighting(level, chunk, chunkPos, data);
        buildCaveEnclosure(level, chunk, data);
        WoodcuttingGuildRedwoods.build(chunk, data);
        if (level.dimension().equals(OsrsMapDimension.OSRS_LEVEL)) {
            RuneEssenceMineTravel.build(chunk, data);
            OsrsEssenceDeposits.build(chunk, data);
            // NPC placements and fishing spots are set up only on a full rebuild, never by the
            // incremental repairs.
            OsrsMapNpcPlacements.forServer(level.getServer()).rebuild(level, chunkPos, data);
            OsrsMapFishingSpots.forServer(level.getServer()).populate(level, chunkPos, data);
        }
        chunk.setUnsaved(true);
        return true;
    }

    /**
     * The anchor is the asset block entity at the chunk's minimum corner, one block above the
     * build floor. A clone chunk needs a refresh if that entity is missing, is not a terrain
     * clone, or records any source value that differs from the current room layout.
     */
    private static boolean needsCoxRefresh(LevelChunk chunk, OsrsMapData data) {
        ChunkPos chunkPos = chunk.getPos();
        CoxRaidLayout.Room room = cloneRoomForTargetChunk(chunkPos);
        BlockPos anchor = new BlockPos(chunkPos.getMinBlockX(), chunk.getMinBuildHeight() + 1, chunkPos.getMinBlockZ());
        BlockEntity blockEntity = chunk.getBlockEntity(anchor);
        if (room != null) {
            if (!(blockEntity instanceof OsrsMapAssetBlockEntity assets) || !assets.isTerrainClone()) {
                return true;
            }
            return assets.terrainSourcePlane() != room.sourcePlane()
                    || assets.terrainSourceX() != room.sourceWorldX(chunkPos.getMinBlockX(), chunkPos.getMinBlockZ())
                    || assets.terrainSourceZ() != room.sourceWorldZ(chunkPos.getMinBlockX(), chunkPos.getMinBlockZ())
                    || assets.terrainYOffset() != room.yOffset(data)
                    || assets.terrainRotation() != room.rotation()
                    || assets.terrainCloneFormat() != cloneFormat(room);
        }
        // A legacy chunk needs a refresh only while its clone anchor survives. After clearing, the
        // anchor is gone, so the refresh is not repeated.
        return CoxRaidLayout.isLegacyTargetChunk(chunkPos)
                && blockEntity instanceof OsrsMapAssetBlockEntity assets
                && assets.isTerrainClone();
    }

    private static CoxRaidLayout.Room cloneRoomForTargetChunk(ChunkPos chunkPos) {
        CoxRaidLayout.Room coxRoom = CoxRaidLayout.roomForTargetChunk(chunkPos);
        // A CoX room takes precedence when both layouts claim the same chunk.
        return coxRoom != null ? coxRoom : CorruptedGauntletLayout.roomForTargetChunk(chunkPos);
    }

    private static int cloneFormat(CoxRaidLayout.Room room) {
        // This value is compared against the format stored in each clone anchor. Changing either
        // number forces every clone chunk of that kind to be rebuilt.
        return CorruptedGauntletLayout.isRoom(room) ? 16 : 14;
    }

    private static boolean needsTemporossWaterlineRefresh(OsrsMapChunkSavedData progress, ChunkPos position) {
        return isTemporossArenaChunk(position) && !progress.hasTemporossWaterline(position);
    }

    private static void rememberTemporossWaterline(OsrsMapChunkSavedData progress, ChunkPos position) {
        if (isTemporossArenaChunk(position)) {
            progress.rememberTemporossWaterline(position);
        }
    }

    private static boolean isTemporossArenaChunk(ChunkPos position) {
        return TemporossArena.intersectsMinecraftArea(
                position.getMinBlockX(), position.getMaxBlockX(),
                position.getMinBlockZ(), position.getMaxBlockZ());
    }

    private static boolean needsNightmareInstanceCleanup(OsrsMapChunkSavedData progress, ChunkPos position) {
        return isNightmareInstanceChunk(position) && !progress.hasNightmareInstanceCleanup(position);
    }

    private static void rememberNightmareInstanceCleanup(OsrsMapChunkSavedData progress, ChunkPos position) {
        if (isNightmareInstanceChunk(position)) {
            progress.rememberNightmareInstanceCleanup(position);
        }
    }

    /**
     * Only the four chunk corners are tested. The minimum OSRS Y comes from the maximum block Z
     * because the Z axis maps to OSRS Y in reverse.
     */
    private static boolean isNightmareInstanceChunk(ChunkPos position) {
        int minOsrsX = OsrsMapData.osrsX(position.getMinBlockX());
        int maxOsrsX = OsrsMapData.osrsX(position.getMaxBlockX());
        int minOsrsY = OsrsMapData.osrsY(position.getMaxBlockZ());
        int maxOsrsY = OsrsMapData.osrsY(position.getMinBlockZ());
        return OsrsMapData.isNightmareInstanceMapCoordinate(minOsrsX, minOsrsY)
                || OsrsMapData.isNightmareInstanceMapCoordinate(minOsrsX, maxOsrsY)
                || OsrsMapData.isNightmareInstanceMapCoordinate(maxOsrsX, minOsrsY)
                || OsrsMapData.isNightmareInstanceMapCoordinate(maxOsrsX, maxOsrsY);
    }

    private static boolean repairMissingMapAssetAnchor(LevelChunk chunk, ChunkPos chunkPos, OsrsMapData data) {
        // Clone and legacy chunks are left to the clone refresh path, so their anchor is never
        // replaced with ordinary object assets here.
        if (cloneRoomForTargetChunk(chunkPos) != null || CoxRaidLayout.isLegacyTargetChunk(chunkPos)) {
            return false;
        }
        BlockPos anchor = new BlockPos(
                chunkPos.getMinBlockX(),
                chunk.getMinBuildHeight() + 1,
                chunkPos.getMinBlockZ());
        if (chunk.getBlockState(anchor).is(ModBlocks.OSRS_MAP_ASSET.get())
                && chunk.getBlockEntity(anchor) instanceof OsrsMapAssetBlockEntity) {
            return false;
        }

        buildObjectAssets(chunk, chunkPos, data);
        chunk.setUnsaved(true);
        return true;
    }

    private static boolean repairHesporiPatchGrass(LevelChunk chunk, ChunkPos chunkPos, OsrsMapData data) {
        int minX = OsrsMapData.minecraftCenterX(1246);
        int maxX = OsrsMapData.minecraftCenterX(1248);
        int firstZ = OsrsMapData.minecraftCenterZ(10086);
        int lastZ = OsrsMapData.minecraftCenterZ(10088);
        // The Z conversion may reverse order, so min and max are taken explicitly.
        int minZ = Math.min(firstZ, lastZ);
        int maxZ = Math.max(firstZ, lastZ);
        if (chunkPos.getMaxBlockX() < minX || chunkPos.getMinBlockX() > maxX
                || chunkPos.getMaxBlockZ() < minZ || chunkPos.getMinBlockZ() > maxZ) {
            return false;
        }

        BlockPos anchor = new BlockPos(
                chunkPos.getMinBlockX(),
                chunk.getMinBuildHeight() + 1,
                chunkPos.getMinBlockZ());
        // This does not mark the chunk unsaved itself. The caller does that through its changed
        // flag.
        if (!(chunk.getBlockEntity(anchor) instanceof OsrsMapAssetBlockEntity assets)
                || assets.instances().stream().noneMatch(instance -> instance.objectId() == 7_517)) {
            return false;
        }

        // The chunk still holds object 7517, so rebuild its object assets.
        buildObjectAssets(chunk, chunkPos, data);
        return true;
    }

    private static boolean repairResourceWallInteractions(LevelChunk chunk, ChunkPos chunkPos, OsrsMapData data) {
        boolean changed = repairResourceClassification(chunk, chunkPos, data);
        BlockPos anchor = new BlockPos(
                chunkPos.getMinBlockX(), chunk.getMinBuildHeight() + 1, chunkPos.getMinBlockZ());
        if (!(chunk.getBlockEntity(anchor) instanceof OsrsMapAssetBlockEntity assets)) {
            return changed;
        }
        // The list is edited as a copy and written back only if it differs. This avoids touching
        // the block entity when nothing was swapped.
        List<OsrsMapAssetBlockEntity.Instance> instances = new ArrayList<>(assets.instances());
        for (int index = 0; index < instances.size(); index++) {
            OsrsMapAssetBlockEntity.Instance instance = instances.get(index);
            if (!OsrsResourceWallVariants.isMineableWall(instance.objectId())) continue;
            int activeObjectId = OsrsResourceWallVariants.activeObjectId(instance.objectId());
            // Any wall id that has an active variant is swapped to that variant. The swap is kept
            // even when no resource kind is found for it.
            if (activeObjectId != instance.objectId()) {
                instance = withObjectId(instance, activeObjectId);
                instances.set(index, instance);
                changed = true;
            }
            OsrsMapData.ObjectProfile profile = data.object(activeObjectId);
            OsrsResourceKind kind = OsrsResourceKind.fromObject(activeObjectId, profile.name()).orElse(null);
            if (kind == null) continue;
            // Instance offsets are in half-blocks relative to the anchor. For example, with anchor
            // X 160 and x2 of 3, originX2 is 323, which is block 161.5.
            int originX2 = anchor.getX() * 2 + instance.x2();
            int originY2 = anchor.getY() * 2 + instance.y2();
            int originZ2 = anchor.getZ() * 2 + instance.z2();
            if (placeResourceInteraction(
                    chunk, chunkPos, originX2, originZ2, Math.floorDiv(originY2, 2), kind)) {
                changed = true;
            }
        }
        if (!instances.equals(assets.instances())) assets.setInstances(instances);
        if (changed) chunk.setUnsaved(true);
        return changed;
    }

}
