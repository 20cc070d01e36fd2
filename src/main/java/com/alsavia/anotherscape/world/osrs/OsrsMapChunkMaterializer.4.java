package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.block.GotrTargetBlock;
import com.alsavia.anotherscape.block.OsrsResourceBlock;
import com.alsavia.anotherscape.minigame.GuardiansOfTheRiftTarget;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Rewrites already-generated chunks so resource blocks, their collision and minigame targets match
 * the current object classification. Each map tile spans three blocks per axis, and OSRS Y grows
 * toward lower Minecraft Z.
 */
public final class OsrsMapChunkMaterializer {

    /**
     * Returns true only when the chunk was modified, and then also marks it unsaved. Clone-room
     * target chunks are rebuilt from their source room; legacy target chunks are left untouched.
     */
    static boolean repairResourceClassification(LevelChunk chunk, ChunkPos chunkPos, OsrsMapData data) {
        CoxRaidLayout.Room cloneRoom = cloneRoomForTargetChunk(chunkPos);
        if (cloneRoom != null) {
            return repairClonedResourceClassification(chunk, chunkPos, data, cloneRoom);
        }
        if (CoxRaidLayout.isLegacyTargetChunk(chunkPos)) return false;
        // The window is padded by 16 tiles so that multi-tile objects anchored outside the chunk,
        // whose footprint reaches into it, are still found. The Y bounds come from the Z bounds
        // swapped because the axes run opposite ways.
        int minX=OsrsMapData.osrsX(chunkPos.getMinBlockX())-16, maxX=OsrsMapData.osrsX(chunkPos.getMaxBlockX())+16;
        int minY=OsrsMapData.osrsY(chunkPos.getMaxBlockZ())-16, maxY=OsrsMapData.osrsY(chunkPos.getMinBlockZ())+16;
        Map<BlockPos, OsrsResourceKind> supported = new HashMap<>();
        Set<BlockPos> obsolete = new HashSet<>();
        Set<Integer> retiredObjects = new HashSet<>();
        // Regions are 64 tiles square; floorDiv keeps negative coordinates in the correct region.
        for (int rx=Math.floorDiv(minX,64); rx<=Math.floorDiv(maxX,64); rx++) for (int ry=Math.floorDiv(minY,64); ry<=Math.floorDiv(maxY,64); ry++) {
            OsrsMapData.RegionData region=data.region(rx,ry).orElse(null); if(region==null) continue;
            for (OsrsMapData.MapLocation location:region.locations()) {
                if((location.plane()<0||location.plane()>3)||OsrsMapData.isSuppressedStaticObject(location.objectId())) continue;
                int ax=region.regionX()*64+location.localX(), ay=region.regionY()*64+location.localY();
                if(ax<minX||ax>maxX||ay<minY||ay>maxY
                        || CoxRaidLayout.isSourceTemplateCoordinate(ax, ay)
                        || OsrsMapData.isNightmareInstanceForeignPlane(location.plane(), ax, ay)) continue;
                // The active wall variant's id drives both classification and the footprint size.
                int id=OsrsResourceWallVariants.activeObjectId(location.objectId()); OsrsMapData.ObjectProfile profile=data.object(id);
                OsrsResourceKind kind = OsrsResourceKind.fromObject(id, profile.name()).orElse(null);
                // A retired object is one that no longer maps to a kind but matches a legacy
                // resource name. Its old blocks must be removed rather than reclassified.
                boolean retired = kind == null && OsrsLegacyResourceNames.matched(id, profile.name());
                if(kind==null && !retired) continue;
                if (retired) retiredObjects.add(profile.id());
                // Odd orientations are quarter turns, so the footprint's width and depth swap. A
                // size of 0 is treated as 1.
                int width=Math.max(1,(location.orientation()&1)==0?profile.sizeX():profile.sizeY()); int depth=Math.max(1,(location.orientation()&1)==0?profile.sizeY():profile.sizeX());
                // The block is placed at the footprint centre, computed in half-blocks. For
                // example, width 1 at minecraftX 100 gives floorDiv(200 + 3, 2) = 101. Depth 2 at
                // minecraftZ 50 gives floorDiv(100 + 3 - 3, 2) = 50.
                int x=Math.floorDiv(OsrsMapData.minecraftX(ax)*2+width*3,2), z=Math.floorDiv(OsrsMapData.minecraftZ(ay)*2+3-(depth-1)*3,2);
                if(!inside(chunkPos,x,z)) continue; int baseY=Math.floorDiv(objectBaseY2(data,location.plane(),ax,ay,width,depth),2);
                // Four blocks from the base upward, kept one block inside both build limits.
                for(int y=Math.max(chunk.getMinBuildHeight()+1,baseY),m=Math.min(chunk.getMaxBuildHeight()-1,baseY+3); y<=m; y++) {
                    // When objects overlap, the first supported kind seen keeps the position.
                    BlockPos pos=new BlockPos(x,y,z); if (retired) obsolete.add(pos); else supported.putIfAbsent(pos,kind);
                }
            }
        }
        // Retired columns are keyed at y = 0 so that each x/z column has its terrain restored only
        // once.
        boolean changed=false; Set<BlockPos> retiredColumns=new HashSet<>();
        for(BlockPos p:obsolete) {
            // A live resource at the same spot wins over a retired one, so nothing is cleared
            // there.
            if(supported.containsKey(p)) continue;
            retiredColumns.add(new BlockPos(p.getX(), 0, p.getZ()));
            // Pending respawns are cancelled even when the block is no longer a resource block.
            // Otherwise a queued respawn could put the retired block back.
            if (chunk.getLevel() instanceof ServerLevel serverLevel
                    && serverLevel.dimension().equals(OsrsMapDimension.OSRS_LEVEL)) {
                OsrsResourceRespawnSavedData.get(serverLevel.getServer()).cancelUnidentifiedAt(p);
            }
            BlockState s=chunk.getBlockState(p);
            if(!s.is(ModBlocks.OSRS_RESOURCE.get())&&!s.is(ModBlocks.OSRS_DEPLETED_RESOURCE.get())) continue;
            chunk.setBlockState(p,Blocks.AIR.defaultBlockState(),false); changed=true;
        }
        for (BlockPos column : retiredColumns) {
            changed |= restoreTerrainCollisionColumn(chunk, data, new BlockPos.MutableBlockPos(), column.getX(), column.getZ());
        }
        // Only existing resource blocks (live or depleted) get their KIND changed. Other blocks at
        // supported positions are left alone.
        for(Map.Entry<BlockPos,OsrsResourceKind> e:supported.entrySet()) {
            BlockState s=chunk.getBlockState(e.getKey());
            if((s.is(ModBlocks.OSRS_RESOURCE.get())||s.is(ModBlocks.OSRS_DEPLETED_RESOURCE.get()))&&s.getValue(OsrsResourceBlock.KIND)!=e.getValue()) {
                chunk.setBlockState(e.getKey(),s.setValue(OsrsResourceBlock.KIND,e.getValue()),false); changed=true;
            }
        }
        if (!retiredObjects.isEmpty()) {
            // Model collision is redrawn for the retired object ids, because clearing their blocks
            // and restoring terrain can leave the model's footprint without collision.
            changed |= repairModelCollision(chunk, chunkPos, data, null,
                    profile -> retiredObjects.contains(profile.id()));
        }
        if(changed) chunk.setUnsaved(true); return changed;
    }

    private static boolean repairClonedResourceClassification(
            LevelChunk chunk, ChunkPos chunkPos, OsrsMapData data, CoxRaidLayout.Room room) {
        Map<BlockPos, OsrsResourceKind> supported = new HashMap<>();
        Set<BlockPos> obsolete = new HashSet<>();
        // Coordinates suffixed with 2 are in half-block units.
        record RetiredObject(OsrsMapData.ObjectProfile profile,
                             OsrsMapData.MapLocation location,
                             int sourceX,
                             int sourceY,
                             int width,
                             int depth,
                             int baseY,
                             int originX2,
                             int originZ2) {}
        List<RetiredObject> retired = new ArrayList<>();
        // Gauntlet rooms use no source margin and a fixed floor height instead of the
        // terrain-derived base.
        boolean gauntlet = CorruptedGauntletLayout.isRoom(room);
        int margin = gauntlet ? 0 : 3;

        int yOffset = room.yOffset(data);
        for (int rx = Math.floorDiv(room.sourceMinX() - 16, 64);
             rx <= Math.floorDiv(room.sourceMaxX() + 16, 64); rx++) {
            for (int ry = Math.floorDiv(room.sourceMinY() - 16, 64);
                 ry <= Math.floorDiv(room.sourceMaxY() + 16, 64); ry++) {
                OsrsMapData.RegionData region = data.region(rx, ry).orElse(null);
                if (region == null) continue;
                for (OsrsMapData.MapLocation location : region.locations()) {
                    int sourceX = rx * 64 + location.localX();
                    int sourceY = ry * 64 + location.localY();
                    // Only objects on the room's own source plane, inside the room plus margin,
                    // and kept by the cache-room filter are mapped.
                    if (location.plane() != room.sourcePlane()
                            || OsrsMapData.isSuppressedStaticObject(location.objectId())
                            || !room.containsSource(sourceX, sourceY, margin)
                            || !CorruptedGauntletLayout.keepsCacheRoomObject(
                            room, location.objectId(), sourceX, sourceY)) {
                        continue;
                    }

                    int id = OsrsResourceWallVariants.activeObjectId(location.objectId());
                    OsrsMapData.ObjectProfile profile = data.object(id);
                    if (!profile.hasRenderableAssetFor(location.type())) continue;
                    OsrsResourceKind kind = OsrsResourceKind.fromObject(id, profile.name()).orElse(null);
                    boolean wasResource = kind == null
                            && OsrsLegacyResourceNames.matched(id, profile.name());
                    if (kind == null && !wasResource) continue;

                    int width = Math.max(1,
                            (location.orientation() & 1) == 0 ? profile.sizeX() : profile.sizeY());
                    int depth = Math.max(1,
                            (location.orientation() & 1) == 0 ? profile.sizeY() : profile.sizeX());
                    // Same half-block centre as the unrotated path, but computed in source space
                    // and then carried through the room's rotation and translation.
                    int sourceX2 = OsrsMapData.minecraftX(sourceX) * 2 + width * 3;
                    int sourceZ2 = OsrsMapData.minecraftZ(sourceY) * 2 + 3 - (depth - 1) * 3;
                    int originX2 = room.targetPointX2(sourceX2, sourceZ2);
                    int originZ2 = room.targetPointZ2(sourceX2, sourceZ2);
                    int baseY = gauntlet
                            ? Math.floorDiv(43, 2)
                            : objectBaseY(data, location.plane(), sourceX, sourceY, width, depth) + yOffset;
                    // Retired objects are recorded before the chunk test, so collision is rebuilt
                    // even for objects whose centre falls in a neighbouring chunk.
                    if (wasResource) {
                        retired.add(new RetiredObject(profile, location, sourceX, sourceY,
                                width, depth, baseY, originX2, originZ2));
                    }
                    int x = Math.floorDiv(originX2, 2);
                    int z = Math.floorDiv(originZ2, 2);
                    if (!inside(chunkPos, x, z)) continue;
                    for (int y = Math.max(chunk.getMinBuildHeight() + 1, baseY),
                         max = Math.min(chunk.getMaxBuildHeight() - 1, baseY + 3); y <= max; y++) {
                        BlockPos pos = new BlockPos(x, y, z);
                        if (wasResource) {
                            obsolete.add(pos);
                        } else {
                            supported.putIfAbsent(pos, kind);
                        }
                    }
                }
            }
        }

        boolean changed = false;
        Set<BlockPos> columns = new HashSet<>();
        for (BlockPos pos : obsolete) {
            if (supported.containsKey(pos)) continue;
            columns.add(new BlockPos(pos.getX(), 0, pos.getZ()));
            if (chunk.getLevel() instanceof ServerLevel serverLevel
                    && serverLevel.dimension().equals(OsrsMapDimension.OSRS_LEVEL)) {
                OsrsResourceRespawnSavedData.get(serverLevel.getServer()).cancelUnidentifiedAt(pos);
            }
            BlockState state = chunk.getBlockState(pos);
            if (!state.is(ModBlocks.OSRS_RESOURCE.get())
                    && !state.is(ModBlocks.OSRS_DEPLETED_RESOURCE.get())) continue;
            chunk.setBlockState(pos, Blocks.AIR.defaultBlockState(), false);
            changed = true;
        }
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (BlockPos column : columns) {
            int x = column.getX();
            int z = column.getZ();
            // Gauntlet columns get a flat collision top instead of the source terrain.
            if (gauntlet) {
                changed |= placeTerrainCollisionTop(
                        chunk, cursor, x, z, 21.6875D, 20);
                continue;
            }

            // Each target column is mapped back to its source tile to choose lava, water bed or
            // mesh collision. yOffset lifts all of these to the clone's height.
            int sourceWorldX = room.sourceWorldX(x, z);
            int sourceWorldZ = room.sourceWorldZ(x, z);
            int sourceX = OsrsMapData.osrsX(sourceWorldX);
            int sourceY = OsrsMapData.osrsY(sourceWorldZ);
            OsrsMapData.Tile tile = data.tileAt(
                    room.sourcePlane(), sourceX, sourceY).orElse(null);
            // Columns with no source tile or no ground are left cleared.
            if (tile == null || !data.hasGround(tile)) continue;

            if (data.isLava(tile)) {
                changed |= placeLavaColumn(chunk, cursor, data, room.sourcePlane(),
                        sourceX, sourceY, x, z, yOffset);
            } else if (data.isContinuousWater(room.sourcePlane(), sourceX, sourceY)) {
                int surfaceY = terrainSurfaceYAtBlock(
                        data, room.sourcePlane(), sourceWorldX, sourceWorldZ, tile) + yOffset;
                int minimumY = waterBedMinimumY(
                        data, room.sourcePlane(), sourceX, sourceY) + yOffset;
                int bedY = waterBedY(data, room.sourcePlane(), sourceX, sourceY, surfaceY, minimumY);
                changed |= placeTerrainCollision(chunk, cursor, x, bedY, z, 4);
            } else {
                changed |= placeCoxCloneTerrainMeshCollision(
                        chunk, cursor, data, room, x, z, sourceWorldX, sourceWorldZ,
                        sourceX, sourceY, tile, yOffset);
            }
        }
        for (Map.Entry<BlockPos, OsrsResourceKind> entry : supported.entrySet()) {
            BlockState state = chunk.getBlockState(entry.getKey());
            if ((state.is(ModBlocks.OSRS_RESOURCE.get())
                    || state.is(ModBlocks.OSRS_DEPLETED_RESOURCE.get()))
                    && state.getValue(OsrsResourceBlock.KIND) != entry.getValue()) {
                chunk.setBlockState(entry.getKey(),
                        state.setValue(OsrsResourceBlock.KIND, entry.getValue()), false);
                changed = true;
            }
        }

        for (RetiredObject object : retired) {
            OsrsMapData.ObjectProfile profile = object.profile();
            OsrsMapData.MapLocation location = object.location();
            OsrsMapData.ObjectGeometry geometry = profile.geometryFor(location.type());
            // A door is anything that blocks movement and is either interactive or a raid
            // progression object. Doors get collision even without cache collision.
            boolean door = !isWalkThroughObject(location.objectId(), profile)
                    && (isInteractiveDoor(profile)
                    || isRaidProgressionObject(location.objectId()));
            if (geometry == null || geometry.voxels().length == 0
                    || !(door || hasCacheCollision(
                    location.objectId(), profile, location.type(), geometry))) continue;
            placeModelCollision(chunk, chunkPos, object.sourceX(), object.sourceY(),
                    object.width(), object.depth(), object.baseY(),
                    Math.floorMod(location.orientation() + room.rotation(), 4),
                    geometry, door, profile.id(),
                    OsrsDoorSwing.opensPositive(profile.rotated()),
                    requiresFullBlockModelCollision(location.objectId(), profile)
                            || CorruptedGauntletLayout.requiresSolidWallCollision(
                            room, location.objectId()),
                    object.originX2() / 2.0D, object.originZ2() / 2.0D);
            changed = true;
        }
        if (changed) chunk.setUnsaved(true);
        return changed;
    }

    /**
     * Places interaction blocks for persistent minigame resources and Guardians of the Rift
     * targets. The raw object id is used here, not the active wall variant.
     */
    private static boolean repairPersistentMinigameResourceInteractions(
            ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data) {
        int minOsrsX = OsrsMapData.osrsX(chunkPos.getMinBlockX()) - 16;
        int maxOsrsX = OsrsMapData.osrsX(chunkPos.getMaxBlockX()) + 16;
        int minOsrsY = OsrsMapData.osrsY(chunkPos.getMaxBlockZ()) - 16;
        int maxOsrsY = OsrsMapData.osrsY(chunkPos.getMinBlockZ()) + 16;
        boolean changed = false;
        for (int regionX = Math.floorDiv(minOsrsX, 64);
             regionX <= Math.floorDiv(maxOsrsX, 64); regionX++) {
            for (int regionY = Math.floorDiv(minOsrsY, 64);
                 regionY <= Math.floorDiv(maxOsrsY, 64); regionY++) {
                OsrsMapData.RegionData region = data.region(regionX, regionY).orElse(null);
                if (region == null) continue;
                for (OsrsMapData.MapLocation location : region.locations()) {
                    if (location.plane() < 0 || location.plane() > 3
                            || OsrsMapData.isSuppressedStaticObject(location.objectId())) continue;
                    int anchorOsrsX = region.regionX() * 64 + location.localX();
                    int anchorOsrsY = region.regionY() * 64 + location.localY();
                    if (CoxRaidLayout.isSourceTemplateCoordinate(anchorOsrsX, anchorOsrsY)) continue;
                    OsrsMapData.ObjectProfile profile = data.object(location.objectId());
                    OsrsResourceKind kind = OsrsResourceKind.fromObject(location.objectId(), profile.name())
                            .filter(OsrsResourceKind::isPersistentMinigameResource)
                            .orElse(null);
                    GuardiansOfTheRiftTarget gotr = GuardiansOfTheRiftTarget.fromObject(location.objectId());
                    if (kind == null && gotr == null) continue;
                    int width = Math.max(1, (location.orientation() & 1) == 0
                            ? profile.sizeX() : profile.sizeY());
                    int depth = Math.max(1, (location.orientation() & 1) == 0
                            ? profile.sizeY() : profile.sizeX());
                    int baseY2 = objectBaseY2(data, location.plane(), anchorOsrsX, anchorOsrsY, width, depth);
                    int originX2 = OsrsMapData.minecraftX(anchorOsrsX) * 2 + width * 3;
                    int originZ2 = OsrsMapData.minecraftZ(anchorOsrsY) * 2 + 3 - (depth - 1) * 3;
                    // Guardian remains fill the whole footprint, like GOTR targets, rather than a
                    // single centre column.
                    if (kind == OsrsResourceKind.GUARDIAN_REMAINS || gotr != null) {
                        changed |= placeGotrObjectTarget(chunk, chunkPos, anchorOsrsX, anchorOsrsY, width,
                                depth, Math.floorDiv(baseY2, 2), profile.heightBlocks(), gotr);
                    } else if (placeResourceInteraction(chunk, chunkPos, originX2, originZ2, Math.floorDiv(baseY2, 2), kind)) {
                        changed = true;
                    }
                }
            }
        }
        // Checked on every call. It returns early unless the chunk overlaps the fixed great
        // guardian area.
        changed |= placeGreatGuardianTarget(chunk, chunkPos, data);
        if (changed) chunk.setUnsaved(true);
        return changed;
    }

    /**
     * Fills the object's whole footprint, three blocks per tile, at least one block tall. A null
     * target places a guardian remains resource block instead.
     */
    static boolean placeGotrObjectTarget(
            ChunkAccess chunk,
            ChunkPos chunkPos,
            int anchorX,
            int anchorY,
            int width,
            int depth,
            int baseY,
            int height,
            GuardiansOfTheRiftTarget target) {
        int minX = OsrsMapData.minecraftX(anchorX);
        // The lowest Z corresponds to the highest OSRS Y tile of the footprint.
        int minZ = OsrsMapData.minecraftZ(anchorY + depth - 1);
        BlockState state = target == null
                ? ModBlocks.OSRS_RESOURCE.get().defaultBlockState()
                        .setValue(OsrsResourceBlock.KIND, OsrsResourceKind.GUARDIAN_REMAINS)
                : ModBlocks.GOTR_TARGET.get().defaultBlockState().setValue(GotrTargetBlock.TARGET, target);
        return fillGotrTarget(chunk, chunkPos, minX, minX + width * 3 - 1,
                minZ, minZ + depth * 3 - 1, baseY, Math.max(1, height), state);
    }

    private static boolean placeGreatGuardianTarget(
            ChunkAccess chunk, ChunkPos chunkPos, OsrsMapData data) {
        int x = OsrsMapData.minecraftCenterX(GuardiansOfTheRiftTarget.GREAT_GUARDIAN.x());
        int z = OsrsMapData.minecraftCenterZ(GuardiansOfTheRiftTarget.GREAT_GUARDIAN.y());
        // The target is 5x5 blocks around the centre. Chunks that do not overlap it are skipped.
        if (chunkPos.getMaxBlockX() < x - 2 || chunkPos.getMinBlockX() > x + 2
                || chunkPos.getMaxBlockZ() < z - 2 || chunkPos.getMinBlockZ() > z + 2) return false;
        int baseY = objectBaseY(data, 0, GuardiansOfTheRiftTarget.GREAT_GUARDIAN.x(),
                GuardiansOfTheRiftTarget.GREAT_GUARDIAN.y(), 1, 1);
        // Six blocks tall, based on plane 0 terrain at the guardian tile.
        return fillGotrTarget(chunk, chunkPos, x - 2, x + 2, z - 2, z + 2, baseY, 6,
                ModBlocks.GOTR_TARGET.get().defaultBlockState()
                        .setValue(GotrTargetBlock.TARGET, GuardiansOfTheRiftTarget.GREAT_GUARDIAN));
    }

    /**
     * Writes only the part of the box inside this chunk. The y range is exclusive of baseY +
     * height and stays above the minimum build height.
     */
    private static boolean fillGotrTarget(
            ChunkAccess chunk, ChunkPos chunkPos, int minX, int maxX, int minZ, int maxZ,
            int baseY, int height, BlockState target) {
        boolean changed = false;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = Math.max(minX, chunkPos.getMinBlockX()); x <= Math.min(maxX, chunkPos.getMaxBlockX()); x++) {
            for (int z = Math.max(minZ, chunkPos.getMinBlockZ()); z <= Math.min(maxZ, chunkPos.getMaxBlockZ()); z++) {
                for (int y = Math.max(baseY, chunk.getMinBuildHeight() + 1);
                     y < Math.min(baseY + height, chunk.getMaxBuildHeight()); y++) {
                    pos.set(x, y, z);
                    BlockState old = chunk.getBlockState(pos);
                    // Block states are shared instances, so != skips cells already holding the
                    // target and keeps repeated runs from reporting changes. The guardian remains
                    // check applies only to resource blocks, because && binds tighter than ||. Any
                    // other solid block is never overwritten.
                    if (old != target && (old.isAir() || old.canBeReplaced()
                            || old.is(ModBlocks.OSRS_MAP_COLLISION.get())
                            || old.is(ModBlocks.OSRS_MAP_TRAVERSAL.get())
                            || old.is(ModBlocks.OSRS_RESOURCE.get()) && old.getValue(
                            OsrsResourceBlock.KIND) == OsrsResourceKind.GUARDIAN_REMAINS)) {
                        chunk.setBlockState(pos, target, false);
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }

}
