package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.block.entity.OsrsMapAssetBlockEntity;
import com.alsavia.anotherscape.herblore.HerbCropBlock;
import com.alsavia.anotherscape.herblore.HerbloreContent;
import com.alsavia.anotherscape.minigame.GuardiansOfTheRiftTarget;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public final class OsrsMapChunkMaterializer {

    /**
     * Places object models, their collision and their interactions in one pass, and records the
     * rendered objects on the chunk's asset block entity.
     */
    private static void buildObjectAssets(ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data) {
        // The scan window reaches 16 OSRS tiles past each chunk edge, so objects anchored outside
        // the chunk whose footprint or interactions reach into it are still visited. The minimum
        // OSRS Y comes from the chunk's maximum Z, because OSRS Y runs opposite to Minecraft Z.
        int osrsXMin = OsrsMapData.osrsX(chunkPos.getMinBlockX()) - 16;
        int osrsXMax = OsrsMapData.osrsX(chunkPos.getMaxBlockX()) + 16;
        int osrsYMin = OsrsMapData.osrsY(chunkPos.getMaxBlockZ()) - 16;
        int osrsYMax = OsrsMapData.osrsY(chunkPos.getMinBlockZ()) + 16;
        // Regions are 64 tiles square. floorDiv rounds negative coordinates down, so -5 falls in
        // region -1, where plain division would give region 0.
        int regionXMin = Math.floorDiv(osrsXMin, 64);
        int regionXMax = Math.floorDiv(osrsXMax, 64);
        int regionYMin = Math.floorDiv(osrsYMin, 64);
        int regionYMax = Math.floorDiv(osrsYMax, 64);

        // Every recorded instance offset is measured from this block, one above the bottom of the
        // build height at the chunk's minimum X/Z corner.
        BlockPos assetAnchor = new BlockPos(
                chunkPos.getMinBlockX(),
                chunk.getMinBuildHeight() + 1,
                chunkPos.getMinBlockZ());
        List<OsrsMapAssetBlockEntity.Instance> instances = new ArrayList<>();
        for (int regionX = regionXMin; regionX <= regionXMax; regionX++) {
            for (int regionY = regionYMin; regionY <= regionYMax; regionY++) {
                OsrsMapData.RegionData region = data.region(regionX, regionY).orElse(null);
                if (region == null) {
                    continue;
                }
                for (OsrsMapData.MapLocation location : region.locations()) {
                    // Only planes 0 to 3 are built; locations on any other plane are ignored.
                    if (OsrsMapData.isSuppressedStaticObject(location.objectId())
                            || location.plane() < 0
                            || location.plane() > 3) {
                        continue;
                    }
                    // Absolute OSRS tile is region * 64 + local tile, e.g. region 50, local 7
                    // gives 3207.
                    int anchorOsrsX = region.regionX() * 64 + location.localX();
                    int anchorOsrsY = region.regionY() * 64 + location.localY();
                    if (OsrsMapData.isNightmareInstanceForeignPlane(location.plane(), anchorOsrsX, anchorOsrsY)
                            || HesporiPatch.suppressesGrassObject(location.objectId(), anchorOsrsX, anchorOsrsY, location.plane())
                            || CoxRaidLayout.isSourceTemplateCoordinate(
                                    anchorOsrsX,
                                    anchorOsrsY)) {
                        continue;
                    }
                    // Resource walls are built from their currently active variant.
                    int renderedObjectId = OsrsResourceWallVariants.activeObjectId(location.objectId());
                    OsrsMapData.ObjectProfile profile = data.object(renderedObjectId);
                    OsrsMapData.ObjectGeometry geometry = profile.geometryFor(location.type());
                        boolean fairyRing = FairyRingNetwork.isFairyRingName(profile.name());
                        OsrsResourceKind resource = OsrsResourceKind.fromObject(renderedObjectId, profile.name())
                                .orElse(null);
                        OsrsUtilityKind utility = utilityKind(location.objectId(), profile);
                        boolean furnace = OsrsUtilityKind.isFurnace(renderedObjectId, profile.name());
                        // Objects with no renderable model are kept only when they carry a fairy
                        // ring, utility or furnace interaction. They return at the next no-model
                        // check without collision or an asset instance.
                        if (!profile.hasRenderableAssetFor(location.type())
                                        && !fairyRing
                                        && utility == null
                                        && !furnace) {
                            continue;
                        }

                        // Odd orientations (1 and 3) swap the footprint's X and Y sizes. A profile
                        // size of 0 still occupies one tile.
                        int width = Math.max(1, (location.orientation() & 1) == 0 ? profile.sizeX() : profile.sizeY());
                        int depth = Math.max(1, (location.orientation() & 1) == 0 ? profile.sizeY() : profile.sizeX());
                        boolean interactiveDoor = isInteractiveDoor(profile);
                        boolean door = !isWalkThroughObject(location.objectId(), profile)
                                && (interactiveDoor || isRaidProgressionObject(location.objectId()));
                        // baseY2 is in half-block units. floorDiv rounds down, so 129 gives 64 and
                        // -3 gives -2.
                        int baseY2 = objectBaseY2(data, location.plane(), anchorOsrsX, anchorOsrsY, width, depth);
                        int baseY = Math.floorDiv(baseY2, 2);
                        if (isContouredStair(data, location, profile)) {
                            placeContouredStairClimb(
                                    chunk, chunkPos, data, location.plane(), anchorOsrsX, anchorOsrsY, width, depth);
                        }
                        if (PuroPuro.isMagicalWheat(location.objectId(), anchorOsrsX, anchorOsrsY)) {
                            placePuroWheatSlowdown(
                                    chunk, chunkPos, anchorOsrsX, anchorOsrsY, width, depth, baseY);
                        }
                        // Origins are in half blocks, and each OSRS tile spans three blocks (six
                        // half blocks), so width * 3 puts the origin at the footprint's X centre.
                        // For example, anchor block X 30 with width 2 gives 60 + 6 = 66, which is
                        // block 33, the middle of blocks 30 to 36.
                        int originX2 = OsrsMapData.minecraftX(anchorOsrsX) * 2 + width * 3;
                        // Depth grows toward lower Z because OSRS Y is inverted. Depth 1 gives +3,
                        // the tile's centre. Depth 2 gives +0, which is the anchor tile's minimum
                        // Z edge and the centre of the two-tile span.
                        int originZ2 = OsrsMapData.minecraftZ(anchorOsrsY) * 2 + 3 - (depth - 1) * 3;
                        // This stays null unless model collision is placed for a door, and the
                        // instance then stores a zero controller offset.
                        BlockPos doorController = null;
                        if (fairyRing) {
                            placeFairyRingInteraction(chunk, chunkPos, anchorOsrsX, anchorOsrsY, baseY);
                        }

                        // Guardian remains become a GOTR target further down, so they get no
                        // resource interaction here. Essence objects and redwood bark are also
                        // skipped.
                        if (resource != null
                                && resource != OsrsResourceKind.GUARDIAN_REMAINS
                                && !OsrsEssenceDeposits.isEssenceObject(renderedObjectId)
                                && !WoodcuttingGuildRedwoods.isBark(location.objectId())) {
                            placeResourceInteraction(
                                    chunk, chunkPos, originX2, originZ2, baseY, resource);
                        }
                        // Objects with no model for this location type end here, with only their
                        // utility interaction.
                        if (!profile.hasRenderableAssetFor(location.type())) {
                            placeUtilityInteraction(
                                    chunk, chunkPos, originX2, originZ2, baseY, utility, furnace);
                            continue;
                        }

                        // Objects that need it get a supporting foundation below the model.
                        if (geometry != null
                                && geometry.voxels().length > 0
                                && requiresStructuralFoundation(location, profile)) {
                            placeStructuralFoundation(
                                    chunk, chunkPos, data, location.plane(), anchorOsrsX, anchorOsrsY,
                                    width, depth, baseY2, location.orientation(), geometry);
                        }

                        // Harvestable resources get no model collision. The exceptions are essence
                        // objects and persistent minigame resources. Doors always get collision
                        // when they have voxels, and other objects only when they have cache
                        // collision.
                        if ((resource == null
                                        || OsrsEssenceDeposits.isEssenceObject(renderedObjectId)
                                        || resource.isPersistentMinigameResource())
                                && !isTerrainSupportedRampDecoration(location, anchorOsrsX, anchorOsrsY)
                                && (!data.isGroundContouredDecoration(
                                                location.objectId(), location.type())
                                        || OsrsAgilityTeleports.supportsCacheSurface(location.objectId())
                                        || isMaritimeCollisionObject(location.objectId(), profile))
                                && geometry != null
                                && geometry.voxels().length > 0
                                && (door || hasCacheCollision(
                                        location.objectId(),
                                        profile,
                                        location.type(),
                                        geometry))) {
                            // Collision from the object model; for doors this also yields the controller position.
                            doorController = placeModelCollision(
                                    chunk, chunkPos,
                                    anchorOsrsX, anchorOsrsY, width, depth,
                                    baseY, location.orientation(), geometry, door, profile.id(),
                                    OsrsDoorSwing.opensPositive(profile.rotated()),
                                    requiresFullBlockModelCollision(location.objectId(), profile));
                        }
                        // The threshold depends only on the door being interactive. It is placed
                        // even when the door is walk-through and got no collision above.
                        if (interactiveDoor) {
                            if (geometry != null && geometry.voxels().length > 0) {
                                placeDoorThreshold(
                                        chunk, chunkPos, baseY2,
                                        location.orientation(), geometry,
                                        originX2 / 2.0,
                                        originZ2 / 2.0);
                            }
                        }
                        placeUtilityInteraction(
                                chunk, chunkPos, originX2, originZ2, baseY, utility, furnace);
                        GuardiansOfTheRiftTarget gotr =
                                GuardiansOfTheRiftTarget.fromObject(location.objectId());
                        if (resource == OsrsResourceKind.GUARDIAN_REMAINS || gotr != null) {
                            placeGotrObjectTarget(
                                    chunk,
                                    chunkPos,
                                    anchorOsrsX,
                                    anchorOsrsY,
                                    width,
                                    depth,
                                    baseY,
                                    profile.heightBlocks(),
                                    gotr);
                        }
                        // Neighbouring chunks also visit this object through the widened scan
                        // window. Only the chunk containing the anchor tile's centre records the
                        // render instance, so each model is drawn once.
                        if (inside(chunkPos, OsrsMapData.minecraftCenterX(anchorOsrsX), OsrsMapData.minecraftCenterZ(anchorOsrsY))) {
                            int controlLocalX = doorController == null ? 0 : doorController.getX() - assetAnchor.getX();
                            int controlLocalY = doorController == null ? 0 : doorController.getY() - assetAnchor.getY();
                            int controlLocalZ = doorController == null ? 0 : doorController.getZ() - assetAnchor.getZ();
                            // Offsets are in half blocks relative to the anchor, hence the anchor
                            // coordinates doubled.
                            instances.add(new OsrsMapAssetBlockEntity.Instance(
                                    renderedObjectId,
                                    location.type(),
                                    location.orientation(),
                                    originX2 - assetAnchor.getX() * 2,
                                    baseY2 - assetAnchor.getY() * 2,
                                    originZ2 - assetAnchor.getZ() * 2,
                                    door,
                                    controlLocalX,
                                    controlLocalY,
                                    controlLocalZ,
                                    isDoubleSidedObject(
                                            profile,
                                            location.type(),
                                            data.isUndergroundMapCoordinate(anchorOsrsX, anchorOsrsY)),
                                    profile.animationId(),
                                    objectAnimationMode(profile),
                                    profile.animationCycleTicks()));
                        }
                }
            }
        }

        // The anchor block is set after the loop so the full instance list is attached in one
        // step.
        BlockState anchorState = ModBlocks.OSRS_MAP_ASSET.get().defaultBlockState();
        chunk.setBlockState(assetAnchor, anchorState, false);
        OsrsMapAssetBlockEntity assetBlockEntity;
        // An existing asset block entity at the anchor is reused, so a rebuild does not add a
        // second one.
        BlockEntity blockEntity = chunk.getBlockEntity(assetAnchor);
        if (blockEntity instanceof OsrsMapAssetBlockEntity existing) {
            assetBlockEntity = existing;
        } else {
            assetBlockEntity = new OsrsMapAssetBlockEntity(assetAnchor, anchorState);
            chunk.setBlockEntity(assetBlockEntity);
        }
        assetBlockEntity.setInstances(instances);
        repairTentEntranceCollision(chunk, chunkPos, data);
        placeGreatGuardianTarget(chunk, chunkPos, data);
        // Marks the chunk so these direct block and block-entity writes are saved.
        chunk.setUnsaved(true);
    }

    /**
     * Fills a 5 × 5 block square around the ring's centre tile, three blocks tall from baseY. It
     * is clipped to this chunk and to the build height, with the bottom build layer never used.
     * Returns whether any block was written.
     */
    private static boolean placeFairyRingInteraction(
            ChunkAccess chunk,
            ChunkPos chunkPos,
            int anchorOsrsX,
            int anchorOsrsY,
            int baseY) {
        int centerX = OsrsMapData.minecraftCenterX(anchorOsrsX);
        int centerZ = OsrsMapData.minecraftCenterZ(anchorOsrsY);
        int minimumY = Math.max(chunk.getMinBuildHeight() + 1, baseY);
        int maximumY = Math.min(chunk.getMaxBuildHeight() - 1, baseY + 3 - 1);
        BlockState interaction = ModBlocks.OSRS_FAIRY_RING.get().defaultBlockState();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        boolean changed = false;
        for (int x = centerX - 2; x <= centerX + 2; x++) {
            for (int z = centerZ - 2; z <= centerZ + 2; z++) {
                if (!inside(chunkPos, x, z)) {
                    continue;
                }
                for (int y = minimumY; y <= maximumY; y++) {
                    cursor.set(x, y, z);
                    BlockState current = chunk.getBlockState(cursor);
                    // Existing ring blocks are left alone, so repeated repairs report no change.
                    // Solid, non-replaceable blocks other than traversal blocks are also kept.
                    if (current.is(ModBlocks.OSRS_FAIRY_RING.get())
                            || (!current.isAir()
                                    && !current.canBeReplaced()
                                    && !current.is(ModBlocks.OSRS_MAP_TRAVERSAL.get()))) {
                        continue;
                    }
                    chunk.setBlockState(cursor, interaction, false);
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Adds fairy ring interactions to an already built chunk without rebuilding the whole chunk.
     * Only air, replaceable and traversal blocks are replaced.
     */
    private static boolean repairFairyRingInteractions(
            ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data) {
        // Clone-room target chunks and legacy CoX target chunks are never repaired and always
        // report no change.
        if (cloneRoomForTargetChunk(chunkPos) != null
                || CoxRaidLayout.isLegacyTargetChunk(chunkPos)) {
            return false;
        }
        // Same scan window and region range as the full build, so repairs see the same
        // neighbouring objects.
        int osrsXMin = OsrsMapData.osrsX(chunkPos.getMinBlockX()) - 16;
        int osrsXMax = OsrsMapData.osrsX(chunkPos.getMaxBlockX()) + 16;
        int osrsYMin = OsrsMapData.osrsY(chunkPos.getMaxBlockZ()) - 16;
        int osrsYMax = OsrsMapData.osrsY(chunkPos.getMinBlockZ()) + 16;
        int regionXMin = Math.floorDiv(osrsXMin, 64);
        int regionXMax = Math.floorDiv(osrsXMax, 64);
        int regionYMin = Math.floorDiv(osrsYMin, 64);
        int regionYMax = Math.floorDiv(osrsYMax, 64);
        boolean changed = false;
        for (int regionX = regionXMin; regionX <= regionXMax; regionX++) {
            for (int regionY = regionYMin; regionY <= regionYMax; regionY++) {
                OsrsMapData.RegionData region = data.region(regionX, regionY).orElse(null);
                if (region == null) {
                    continue;
                }
                for (OsrsMapData.MapLocation location : region.locations()) {
                    // Unlike the full build, this repair applies no suppressed-object filter and
                    // looks the profile up by the cache id rather than the active resource-wall
                    // variant.
                    if (location.plane() < 0 || location.plane() > 3) {
                        continue;
                    }
                    int anchorOsrsX = region.regionX() * 64 + location.localX();
                    int anchorOsrsY = region.regionY() * 64 + location.localY();
                    if (CoxRaidLayout.isSourceTemplateCoordinate(anchorOsrsX, anchorOsrsY)) {
                        continue;
                    }
                    OsrsMapData.ObjectProfile profile = data.object(location.objectId());
                    if (!FairyRingNetwork.isFairyRingName(profile.name())) {
                        continue;
                    }
                    int width = Math.max(1, (location.orientation() & 1) == 0
                            ? profile.sizeX() : profile.sizeY());
                    int depth = Math.max(1, (location.orientation() & 1) == 0
                            ? profile.sizeY() : profile.sizeX());
                    int baseY = Math.floorDiv(
                            objectBaseY2(data, location.plane(), anchorOsrsX, anchorOsrsY, width, depth), 2);
                    // Accumulates so the method reports true if any ring in the window changed a
                    // block.
                    changed |= placeFairyRingInteraction(chunk, chunkPos, anchorOsrsX, anchorOsrsY, baseY);
                }
            }
        }
        return changed;
    }

    /** Adds utility interactions without rebuilding the whole chunk. */
    private static boolean repairUtilityInteractions(
            ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data) {
        // Same exclusions as the fairy ring repair; these chunks report no change.
        if (cloneRoomForTargetChunk(chunkPos) != null
                || CoxRaidLayout.isLegacyTargetChunk(chunkPos)) {
            return false;
        }
        int osrsXMin = OsrsMapData.osrsX(chunkPos.getMinBlockX()) - 16;
        int osrsXMax = OsrsMapData.osrsX(chunkPos.getMaxBlockX()) + 16;
        int osrsYMin = OsrsMapData.osrsY(chunkPos.getMaxBlockZ()) - 16;
        int osrsYMax = OsrsMapData.osrsY(chunkPos.getMinBlockZ()) + 16;
        int regionXMin = Math.floorDiv(osrsXMin, 64);
        int regionXMax = Math.floorDiv(osrsXMax, 64);
        int regionYMin = Math.floorDiv(osrsYMin, 64);
        int regionYMax = Math.floorDiv(osrsYMax, 64);
        boolean changed = false;
        for (int regionX = regionXMin; regionX <= regionXMax; regionX++) {
            for (int regionY = regionYMin; regionY <= regionYMax; regionY++) {
                OsrsMapData.RegionData region = data.region(regionX, regionY).orElse(null);
                if (region == null) {
                    continue;
                }
                for (OsrsMapData.MapLocation location : region.locations()) {
                    if (location.plane() < 0 || location.plane() > 3) {
                        continue;
                    }
                    int anchorOsrsX = region.regionX() * 64 + location.localX();
                    int anchorOsrsY = region.regionY() * 64 + location.localY();
                    if (CoxRaidLayout.isSourceTemplateCoordinate(anchorOsrsX, anchorOsrsY)) {
                        continue;
                    }
                    OsrsMapData.ObjectProfile profile = data.object(location.objectId());
                    OsrsUtilityKind utility = utilityKind(location.objectId(), profile);
                    // The furnace check uses the cache id here, whereas the full build uses the
                    // rendered id.
                    boolean furnace = OsrsUtilityKind.isFurnace(location.objectId(), profile.name());
                    if (utility == null && !furnace) {
                        continue;
                    }
                    int width = Math.max(1, (location.orientation() & 1) == 0
                            ? profile.sizeX() : profile.sizeY());
                    int depth = Math.max(1, (location.orientation() & 1) == 0
                            ? profile.sizeY() : profile.sizeX());
                    int baseY = Math.floorDiv(
                            objectBaseY2(data, location.plane(), anchorOsrsX, anchorOsrsY, width, depth), 2);
                    // Same half-block origin formula as the full build, so repaired interactions
                    // land where a fresh build would put them.
                    int originX2 = OsrsMapData.minecraftX(anchorOsrsX) * 2 + width * 3;
                    int originZ2 = OsrsMapData.minecraftZ(anchorOsrsY) * 2 + 3 - (depth - 1) * 3;
                    changed |= placeUtilityInteraction(
                            chunk, chunkPos, originX2, originZ2, baseY, utility, furnace);
                }
            }
        }
        return changed;
    }

    /** Removes herb patch soil and crops from an already built chunk. */
    private static boolean disableHerbPatches(
            ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data) {
        // Same exclusions as the other repairs; these chunks report no change.
        if (cloneRoomForTargetChunk(chunkPos) != null
                || CoxRaidLayout.isLegacyTargetChunk(chunkPos)) {
            return false;
        }
        int osrsXMin = OsrsMapData.osrsX(chunkPos.getMinBlockX()) - 16;
        int osrsXMax = OsrsMapData.osrsX(chunkPos.getMaxBlockX()) + 16;
        int osrsYMin = OsrsMapData.osrsY(chunkPos.getMaxBlockZ()) - 16;
        int osrsYMax = OsrsMapData.osrsY(chunkPos.getMinBlockZ()) + 16;
        int regionXMin = Math.floorDiv(osrsXMin, 64);
        int regionXMax = Math.floorDiv(osrsXMax, 64);
        int regionYMin = Math.floorDiv(osrsYMin, 64);
        int regionYMax = Math.floorDiv(osrsYMax, 64);
        boolean changed = false;
        for (int regionX = regionXMin; regionX <= regionXMax; regionX++) {
            for (int regionY = regionYMin; regionY <= regionYMax; regionY++) {
                OsrsMapData.RegionData region = data.region(regionX, regionY).orElse(null);
                if (region == null) {
                    continue;
                }
                for (OsrsMapData.MapLocation location : region.locations()) {
                    if (location.plane() < 0 || location.plane() > 3) {
                        continue;
                    }
                    int anchorOsrsX = region.regionX() * 64
                            + location.localX();
                    int anchorOsrsY = region.regionY() * 64
                            + location.localY();
                    if (CoxRaidLayout.isSourceTemplateCoordinate(
                            anchorOsrsX, anchorOsrsY)) {
                        continue;
                    }
                    OsrsMapData.ObjectProfile profile = data.object(location.objectId());
                    // Only objects whose profile name marks them as herb patches are touched.
                    if (!isHerbPatch(profile.name())) {
                        continue;
                    }
                    int width = Math.max(1, (location.orientation() & 1) == 0
                            ? profile.sizeX() : profile.sizeY());
                    int depth = Math.max(1, (location.orientation() & 1) == 0
                            ? profile.sizeY() : profile.sizeX());
                    // Accumulates so any removed soil or crop anywhere in the window reports a
                    // change.
                    changed |= disableHerbPatch(
                            chunk, chunkPos, data, location.plane(),
                            anchorOsrsX, anchorOsrsY, width, depth);
                }
            }
        }
        return changed;
    }

    /**
     * Clears herb patch soil on the patch's dry ground tiles, restoring the terrain collision
     * there, and removes any herb crop above it.
     */
    private static boolean disableHerbPatch(
            ChunkAccess chunk,
            ChunkPos chunkPos,
            OsrsMapData data,
            int plane,
            int anchorOsrsX,
            int anchorOsrsY,
            int width,
            int depth) {
        boolean changed = false;
        // Walks every tile of the rotated footprint, anchored at the south-west tile and growing
        // toward higher OSRS X and Y.
        for (int tileX = 0; tileX < width; tileX++) {
            for (int tileY = 0; tileY < depth; tileY++) {
                int osrsX = anchorOsrsX + tileX;
                int osrsY = anchorOsrsY + tileY;
                OsrsMapData.Tile tile = data.tileAt(plane, osrsX, osrsY).orElse(null);
                // Tiles with no loaded data, no ground, or continuous water never had patch soil
                // placed, so they are skipped.
                if (tile == null
                        || !data.hasGround(tile)
                        || data.isContinuousWater(plane, osrsX, osrsY)) {
                    continue;
                }
                int minX = OsrsMapData.minecraftX(osrsX);
                int minZ = OsrsMapData.minecraftZ(osrsY);
                // Each OSRS tile covers a 3 × 3 block area starting at its minimum Minecraft X and
                // Z.
                for (int offsetX = 0; offsetX < 3; offsetX++) {
                    for (int offsetZ = 0; offsetZ < 3; offsetZ++) {
                        int x = minX + offsetX;
                        int z = minZ + offsetZ;
                        if (!inside(chunkPos, x, z)) {
                            continue;
                        }
                        // Soil sits at the terrain surface height for this block column, and any
                        // crop sits directly above it.
                        int surfaceY = terrainSurfaceYAtBlock(data, plane, x, z, tile);
                        BlockPos soilPos = new BlockPos(x, surfaceY, z);
                        BlockPos cropPos = soilPos.above();
                        if (chunk.getBlockState(soilPos).is(HerbloreContent.HERB_PATCH_SOIL.get())) {
                            chunk.setBlockState(soilPos, Blocks.AIR.defaultBlockState(), false);
                            // Removing the soil leaves a gap in the ground, so the terrain
                            // collision for this block column is rebuilt.
                            placeTerrainMeshCollision(
                                    chunk, new BlockPos.MutableBlockPos(), data,
                                    plane, x, z, osrsX, osrsY, tile);
                            changed = true;
                        }
                        // Crops are removed even when no soil was found below them.
                        if (chunk.getBlockState(cropPos).getBlock()
                                instanceof HerbCropBlock) {
                            chunk.setBlockState(cropPos, Blocks.AIR.defaultBlockState(), false);
                            changed = true;
                        }
                    }
                }
            }
        }
        return changed;
    }

}
