package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.arena.EmeraldBossDistrict;
import com.alsavia.anotherscape.arena.RaidDestination;
import com.alsavia.anotherscape.arena.RaidDimension;
import com.alsavia.anotherscape.block.OsrsMapCollisionBlock;
import com.alsavia.anotherscape.block.OsrsMapTraversalBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Chunk-level builders for the OSRS map. Each boolean method reports whether it wrote any block
 * into the chunk. The methods convert between OSRS tile coordinates and block coordinates, with
 * one tile covering 3x3 blocks and larger block Z giving smaller OSRS Y.
 */
public final class OsrsMapChunkMaterializer {

    /**
     * Turns the block just under each climbable object that has an intermap link within 3 tiles
     * into a landing. A linked, non-course traversal cell on the object's plane becomes a
     * collision block, and any other block gets terrain collision. Only blocks inside this chunk
     * are written.
     */
    private static boolean placeLinkedLadderLandings(
            final ChunkAccess chunk,
            final ChunkPos chunkPos,
            final OsrsMapData data) {
        // Scan every region within 16 tiles of the chunk.
        final int minOsrsX = OsrsMapData.osrsX(chunkPos.getMinBlockX()) - 16;
        final int maxOsrsX = OsrsMapData.osrsX(chunkPos.getMaxBlockX()) + 16;
        // The Y range comes from the opposite Z edges because block Z grows as OSRS Y shrinks, so
        // the larger Z gives the smaller tile Y.
        final int minOsrsY = OsrsMapData.osrsY(chunkPos.getMaxBlockZ()) - 16;
        final int maxOsrsY = OsrsMapData.osrsY(chunkPos.getMinBlockZ()) + 16;
        // floorDiv rounds negative tiles down into the right 64-tile region: floorDiv(-1, 64) is
        // -1, while -1 / 64 would be 0.
        final int minRegionX = Math.floorDiv(minOsrsX, 64);
        final int maxRegionX = Math.floorDiv(maxOsrsX, 64);
        final int minRegionY = Math.floorDiv(minOsrsY, 64);
        final int maxRegionY = Math.floorDiv(maxOsrsY, 64);
        final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        boolean changed = false;
        for (int regionX = minRegionX; regionX <= maxRegionX; regionX++) {
            for (int regionY = minRegionY; regionY <= maxRegionY; regionY++) {
                final OsrsMapData.RegionData region = data.region(regionX, regionY).orElse(null);
                if (region == null) {
                    continue;
                }
                for (final OsrsMapData.MapLocation location : region.locations()) {
                    final OsrsMapData.ObjectProfile profile = data.object(location.objectId());
                    if (!OsrsMapChunkMaterializer.isClimbableObject(location.objectId(), profile.name())) {
                        continue;
                    }
                    final int anchorOsrsX = region.regionX() * 64 + location.localX();
                    final int anchorOsrsY = region.regionY() * 64 + location.localY();
                    // Climbable objects with no intermap link within 3 tiles of their anchor get
                    // no landing.
                    if (data.intermapLinksNear(location.plane(), anchorOsrsX, anchorOsrsY, 3).isEmpty()) {
                        continue;
                    }

                    // An odd orientation is a quarter turn, so the size axes swap: a 2x1 object at
                    // orientation 1 covers width 1, depth 2. The max keeps a zero-sized profile at
                    // one tile.
                    final int width = Math.max(
                            1,
                            (location.orientation() & 1) == 0 ? profile.sizeX() : profile.sizeY());
                    final int depth = Math.max(
                            1,
                            (location.orientation() & 1) == 0 ? profile.sizeY() : profile.sizeX());
                    // The landing sits one block below the object's base, the block the climber
                    // stands on.
                    final int landingY = objectBaseY(
                            data, location.plane(), anchorOsrsX, anchorOsrsY, width, depth) - 1;
                    for (int tileX = anchorOsrsX; tileX < anchorOsrsX + width; tileX++) {
                        for (int tileY = anchorOsrsY; tileY < anchorOsrsY + depth; tileY++) {
                            final int minimumX = OsrsMapData.minecraftX(tileX);
                            final int minimumZ = OsrsMapData.minecraftZ(tileY);
                            // Each OSRS tile spans 3x3 blocks.
                            for (int offsetX = 0; offsetX < 3; offsetX++) {
                                for (int offsetZ = 0; offsetZ < 3; offsetZ++) {
                                    final int x = minimumX + offsetX;
                                    final int z = minimumZ + offsetZ;
                                    // Blocks outside this chunk or outside the build height are
                                    // skipped, so writes never leave the chunk.
                                    if (!OsrsMapChunkMaterializer.inside(chunkPos, x, z)
                                            || landingY < chunk.getMinBuildHeight()
                                            || landingY >= chunk.getMaxBuildHeight()) {
                                        continue;
                                    }
                                    cursor.set(x, landingY, z);
                                    final BlockState floor = chunk.getBlockState(cursor);
                                    // Only a linked, non-course traversal cell on the same plane
                                    // is swapped. The collision block copies its waterlogged
                                    // state, so a landing in water stays waterlogged.
                                    if (floor.is(ModBlocks.OSRS_MAP_TRAVERSAL.get())
                                            && floor.getValue(OsrsMapTraversalBlock.LINK)
                                            && !floor.getValue(OsrsMapTraversalBlock.COURSE)
                                            && floor.getValue(OsrsMapTraversalBlock.PLANE) == location.plane()) {
                                        chunk.setBlockState(
                                                cursor,
                                                ModBlocks.OSRS_MAP_COLLISION.get().defaultBlockState()
                                                        .setValue(
                                                                OsrsMapCollisionBlock.BOUNDS,
                                                                333)
                                                        .setValue(
                                                                OsrsMapCollisionBlock.WATERLOGGED,
                                                                floor.getValue(OsrsMapTraversalBlock.WATERLOGGED)),
                                                false);
                                        changed = true;
                                    } else {
                                        changed |= OsrsMapChunkMaterializer.placeTerrainCollision(
                                                chunk, cursor, x, landingY, z, 4);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Places a trigger at the source tile of every intermap link that reaches this chunk, then
     * adds triggers on visible gateway objects.
     */
    private static boolean buildIntermapTraversal(
            final ChunkAccess chunk,
            final ChunkPos chunkPos,
            final OsrsMapData data) {
        final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        boolean changed = false;
        for (final OsrsMapData.IntermapLink link : data.intermapLinks()) {
            changed |= placeIntermapTrigger(
                    chunk, chunkPos, data, cursor, link, link.sourceX(), link.sourceY());
            // Only the plane-0 link whose source is 3165,3252 also gets a second trigger one tile
            // east, at 3166,3252.
            if (link.sourcePlane() == 0 && link.sourceX() == 3165 && link.sourceY() == 3252) {
                changed |= placeIntermapTrigger(chunk, chunkPos, data, cursor, link, 3166, 3252);
            }
        }
        changed |= placeVisibleIntermapTriggers(chunk, chunkPos, data, cursor);
        return changed;
    }

    /**
     * For gateway objects on planes 0 to 3 that have an intermap link within 3 tiles, places a
     * trigger on each footprint tile that has its own link within 3 tiles. Object 43841 gets a
     * trigger three blocks tall and every other object gets one block.
     */
    private static boolean placeVisibleIntermapTriggers(
            final ChunkAccess chunk,
            final ChunkPos chunkPos,
            final OsrsMapData data,
            final BlockPos.MutableBlockPos cursor) {
        final int minOsrsX = OsrsMapData.osrsX(chunkPos.getMinBlockX()) - 16;
        final int maxOsrsX = OsrsMapData.osrsX(chunkPos.getMaxBlockX()) + 16;
        final int minOsrsY = OsrsMapData.osrsY(chunkPos.getMaxBlockZ()) - 16;
        final int maxOsrsY = OsrsMapData.osrsY(chunkPos.getMinBlockZ()) + 16;
        final int minRegionX = Math.floorDiv(minOsrsX, 64);
        final int maxRegionX = Math.floorDiv(maxOsrsX, 64);
        final int minRegionY = Math.floorDiv(minOsrsY, 64);
        final int maxRegionY = Math.floorDiv(maxOsrsY, 64);
        boolean changed = false;
        for (int regionX = minRegionX; regionX <= maxRegionX; regionX++) {
            for (int regionY = minRegionY; regionY <= maxRegionY; regionY++) {
                final OsrsMapData.RegionData region = data.region(regionX, regionY).orElse(null);
                if (region == null) {
                    continue;
                }
                for (final OsrsMapData.MapLocation location : region.locations()) {
                    if (location.plane() < 0 || location.plane() > 3) {
                        continue;
                    }
                    final OsrsMapData.ObjectProfile profile = data.object(location.objectId());
                    if (!OsrsMapData.isIntermapGatewayObjectName(profile.name())) {
                        continue;
                    }
                    final int anchorOsrsX = region.regionX() * 64 + location.localX();
                    final int anchorOsrsY = region.regionY() * 64 + location.localY();
                    if (data.intermapLinksNear(location.plane(), anchorOsrsX, anchorOsrsY, 3).isEmpty()) {
                        continue;
                    }
                    final int width = Math.max(
                            1, (location.orientation() & 1) == 0 ? profile.sizeX() : profile.sizeY());
                    final int depth = Math.max(
                            1, (location.orientation() & 1) == 0 ? profile.sizeY() : profile.sizeX());
                    for (int offsetX = 0; offsetX < width; offsetX++) {
                        for (int offsetY = 0; offsetY < depth; offsetY++) {
                            final int triggerX = anchorOsrsX + offsetX;
                            final int triggerY = anchorOsrsY + offsetY;
                            // Checked per tile, so a wide gateway only triggers on the tiles that
                            // are near a link, not across its whole footprint.
                            if (data.intermapLinksNear(location.plane(), triggerX, triggerY, 3).isEmpty()) {
                                continue;
                            }
                            changed |= placeLinkTrigger(
                                    chunk,
                                    chunkPos,
                                    data,
                                    cursor,
                                    location.plane(),
                                    triggerX,
                                    triggerY,
                                    location.objectId() == 43841 ? 3 : 1);
                        }
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Clone-room and legacy raid chunks are left untouched and return false. A chunk overlapping
     * tiles 3101..3107 by 9571..9577 gets a special repair and always returns true. Every other
     * chunk just rebuilds its intermap triggers.
     */
    private static boolean repairIntermapInteractions(
            final ChunkAccess chunk,
            final ChunkPos chunkPos,
            final OsrsMapData data) {
        if (OsrsMapChunkMaterializer.cloneRoomForTargetChunk(chunkPos) != null
                || CoxRaidLayout.isLegacyTargetChunk(chunkPos)) {
            return false;
        }
        // The +2 extends each bound to the last block of its 3-block tile. Because Z runs opposite
        // to Y, 9577 gives the low Z edge and 9571 the high one.
        if (chunkPos.getMaxBlockX() >= OsrsMapData.minecraftX(3101)
                && chunkPos.getMinBlockX() <= OsrsMapData.minecraftX(3107) + 2
                && chunkPos.getMaxBlockZ() >= OsrsMapData.minecraftZ(9577)
                && chunkPos.getMinBlockZ() <= OsrsMapData.minecraftZ(9571) + 2) {
            final int baseY = data.surfaceY(0, 3104, 9574) + 1;
            final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
            for (int x = OsrsMapData.minecraftX(3104); x < OsrsMapData.minecraftX(3104) + 3; x++) {
                for (int z = OsrsMapData.minecraftZ(9574); z < OsrsMapData.minecraftZ(9574) + 3; z++) {
                    if (!OsrsMapChunkMaterializer.inside(chunkPos, x, z)) {
                        continue;
                    }
                    // Clears only collision blocks in the two blocks above the surface of tile
                    // 3104,9574. Any other block there is kept.
                    for (int y = baseY; y <= baseY + 1; y++) {
                        cursor.set(x, y, z);
                        if (chunk.getBlockState(cursor).is(ModBlocks.OSRS_MAP_COLLISION.get())) {
                            chunk.setBlockState(cursor, Blocks.AIR.defaultBlockState(), false);
                        }
                    }
                }
            }
            // Assets and traversal are rebuilt after the clearing, so they are laid into the
            // emptied space rather than being cleared by it.
            OsrsMapChunkMaterializer.buildObjectAssets(chunk, chunkPos, data);
            OsrsMapChunkMaterializer.buildTraversal(chunk, chunkPos, data);
            return true;
        }
        return OsrsMapChunkMaterializer.buildIntermapTraversal(chunk, chunkPos, data);
    }

    /**
     * Removes the generated courses and rebuilds every layer touched by linked ladders, in a fixed
     * order. Terrain collision is restored first, then the builders run. Ladder landings run after
     * the intermap builders because they read the traversal cells already in the chunk.
     */
    private static boolean repairLinkedLadderTransitions(
            final ChunkAccess chunk,
            final ChunkPos chunkPos,
            final OsrsMapData data) {
        boolean changed = OsrsAgilityCourses.removeGeneratedCourses(chunk, chunkPos, data);
        // Only chunks touched by a route from either course set get their terrain collision
        // restored for the full 16x16 area and their object assets rebuilt.
        if (OsrsAgilityCourses.routes(data).stream().anyMatch(route -> route.touches(chunkPos))
                || OsrsAgilityCourses.v12Routes(data).stream().anyMatch(route -> route.touches(chunkPos))) {
            final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
            for (int x = chunkPos.getMinBlockX(); x <= chunkPos.getMaxBlockX(); x++) {
                for (int z = chunkPos.getMinBlockZ(); z <= chunkPos.getMaxBlockZ(); z++) {
                    OsrsMapChunkMaterializer.restoreTerrainCollisionColumn(chunk, data, cursor, x, z);
                }
            }
            OsrsMapChunkMaterializer.buildObjectAssets(chunk, chunkPos, data);
            changed = true;
        }
        changed |= OsrsMapChunkMaterializer.buildClimbableTraversal(chunk, chunkPos, data, false);
        changed |= OsrsAgilityCourses.build(chunk, chunkPos, data);
        changed |= OsrsMapChunkMaterializer.buildIntermapTraversal(chunk, chunkPos, data);
        changed |= OsrsMapChunkMaterializer.placeLinkedLadderLandings(chunk, chunkPos, data);
        changed |= OsrsMapChunkMaterializer.buildTemporossBoardingInteractionLayer(chunk, chunkPos, data);
        changed |= OsrsMapChunkMaterializer.buildFortisColosseumEntranceInteractionLayer(chunk, chunkPos, data);
        return changed;
    }

    /**
     * Takes the tile separately from the link, so a link can place a trigger on a tile other than
     * its own source.
     */
    private static boolean placeIntermapTrigger(
            final ChunkAccess chunk,
            final ChunkPos chunkPos,
            final OsrsMapData data,
            final BlockPos.MutableBlockPos cursor,
            final OsrsMapData.IntermapLink link,
            final int sourceX,
            final int sourceY) {
        return placeLinkTrigger(chunk, chunkPos, data, cursor, link.sourcePlane(), sourceX, sourceY);
    }

    private static boolean placeLinkTrigger(
            final ChunkAccess chunk,
            final ChunkPos chunkPos,
            final OsrsMapData data,
            final BlockPos.MutableBlockPos cursor,
            final int sourcePlane,
            final int sourceX,
            final int sourceY) {
        return placeLinkTrigger(chunk, chunkPos, data, cursor, sourcePlane, sourceX, sourceY, 1);
    }

    /**
     * Fills the tile's 3x3 block area, height blocks tall, starting one block above the surface.
     * Returns false without reading the data when the 3x3 area misses the chunk. For example, a
     * tile starting at block X 30 covers 30..32. The plane is first remapped through travelPlane,
     * and the remapped plane is used for both the surface lookup and the cells.
     */
    private static boolean placeLinkTrigger(
            final ChunkAccess chunk,
            final ChunkPos chunkPos,
            final OsrsMapData data,
            final BlockPos.MutableBlockPos cursor,
            int sourcePlane,
            final int sourceX,
            final int sourceY,
            final int height) {
        final int minimumX = OsrsMapData.minecraftX(sourceX);
        final int minimumZ = OsrsMapData.minecraftZ(sourceY);
        final int maximumX = minimumX + 3 - 1;
        final int maximumZ = minimumZ + 3 - 1;
        if (maximumX < chunkPos.getMinBlockX()
                || minimumX > chunkPos.getMaxBlockX()
                || maximumZ < chunkPos.getMinBlockZ()
                || minimumZ > chunkPos.getMaxBlockZ()) {
            return false;
        }

        sourcePlane = data.travelPlane(sourcePlane, sourceX, sourceY);
        final int y = data.surfaceY(sourcePlane, sourceX, sourceY) + 1;
        boolean changed = false;
        for (int offsetX = 0; offsetX < 3; offsetX++) {
            for (int offsetZ = 0; offsetZ < 3; offsetZ++) {
                for (int offsetY = 0; offsetY < height; offsetY++) {
                    changed |= OsrsMapChunkMaterializer.placeTraversalCell(
                            chunk,
                            chunkPos,
                            cursor,
                            minimumX + offsetX,
                            y + offsetY,
                            minimumZ + offsetZ,
                            sourcePlane,
                            true);
                }
            }
        }
        return changed;
    }

    /**
     * Clone-room and legacy raid chunks get nothing. Other chunks get the cave enclosure and
     * boss-room lighting, then lights around light-emitting underground objects within 16 tiles,
     * excluding source-template coordinates.
     */
    private static boolean buildCaveEnclosure(
            final ServerLevel level,
            final ChunkAccess chunk,
            final OsrsMapData data) {
        if (OsrsMapChunkMaterializer.cloneRoomForTargetChunk(chunk.getPos()) != null
                || CoxRaidLayout.isLegacyTargetChunk(chunk.getPos())) {
            return false;
        }
        boolean changed = OsrsCaveEnclosure.build(chunk, data);
        changed |= OsrsMapChunkMaterializer.buildBossRoomLighting(level, chunk, data);
        final ChunkPos cp = chunk.getPos();
        final int minX = OsrsMapData.osrsX(cp.getMinBlockX()) - 16;
        final int maxX = OsrsMapData.osrsX(cp.getMaxBlockX()) + 16;
        final int minY = OsrsMapData.osrsY(cp.getMaxBlockZ()) - 16;
        final int maxY = OsrsMapData.osrsY(cp.getMinBlockZ()) + 16;
        final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int rx = Math.floorDiv(minX, 64); rx <= Math.floorDiv(maxX, 64); rx++) {
            for (int ry = Math.floorDiv(minY, 64); ry <= Math.floorDiv(maxY, 64); ry++) {
                final OsrsMapData.RegionData region = data.region(rx, ry).orElse(null);
                if (region == null) {
                    continue;
                }
                for (final OsrsMapData.MapLocation location : region.locations()) {
                    final int x = rx * 64 + location.localX();
                    final int y = ry * 64 + location.localY();
                    // Whole regions are scanned, so this narrows the objects to the 16-tile margin
                    // around the chunk.
                    if (x < minX || x > maxX || y < minY || y > maxY
                            || !data.isUndergroundMapCoordinate(x, y)
                            || CoxRaidLayout.isSourceTemplateCoordinate(x, y)) {
                        continue;
                    }
                    final OsrsMapData.ObjectProfile profile = data.object(location.objectId());
                    final int emission = OsrsSceneLights.emission(
                            location.objectId(), profile.name(), profile.animationId());
                    if (emission == 0) {
                        continue;
                    }
                    final int width = (location.orientation() & 1) == 0
                            ? profile.sizeX()
                            : profile.sizeY();
                    final int depth = (location.orientation() & 1) == 0
                            ? profile.sizeY()
                            : profile.sizeX();
                    // Light source sits at the object's centre in block space.
                    int bx = OsrsMapData.minecraftX(x) + width * 3 / 2;
                    // The Z shift is subtracted because Z runs opposite to Y. A 2x2 object lands
                    // at X+3 and Z+1-1, the middle of its 6-block span.
                    int bz = OsrsMapData.minecraftZ(y) + 1
                            - (depth - 1) * 3 / 2;
                    int floor = objectBaseY(data, location.plane(), x, y, width, depth);
                    final BlockPos sourceOffset = OsrsSceneLights.sourceOffset(
                            location.objectId(), location.orientation());
                    bx += sourceOffset.getX();
                    bz += sourceOffset.getZ();
                    floor += sourceOffset.getY();
                    // Lights a plus shape of five columns around the source. Only the columns
                    // inside this chunk are placed.
                    for (final int[] offset : new int[][] {
                            {0, 0}, {-1, 0}, {1, 0}, {0, -1}, {0, 1}
                    }) {
                        final int lx = bx + offset[0];
                        final int lz = bz + offset[1];
                        if (lx < cp.getMinBlockX() || lx > cp.getMaxBlockX()
                                || lz < cp.getMinBlockZ() || lz > cp.getMaxBlockZ()) {
                            continue;
                        }
                        changed |= OsrsMapChunkMaterializer.placeAmbientLight(
                                level, chunk, cursor, lx, lz, floor, emission);
                    }
                }
            }
        }
        return changed;
    }

    /**
     * On a grid of every fourth block in X and Z, lights each materialized floor of underground
     * tiles that lie in a boss or raid district. The light level is 14 in the listed raid regions
     * of a raid level and 10 elsewhere.
     */
    private static boolean buildBossRoomLighting(
            final ServerLevel level,
            final ChunkAccess chunk,
            final OsrsMapData data) {
        final ChunkPos cp = chunk.getPos();
        final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        boolean changed = false;
        for (int x = cp.getMinBlockX(); x <= cp.getMaxBlockX(); x++) {
            // floorMod keeps the grid consistent across negative coordinates: x = -3 gives 1, just
            // like x = 1.
            if (Math.floorMod(x, 4) != 1) {
                continue;
            }
            for (int z = cp.getMinBlockZ(); z <= cp.getMaxBlockZ(); z++) {
                if (Math.floorMod(z, 4) != 1) {
                    continue;
                }
                final int osrsX = OsrsMapData.osrsX(x);
                final int osrsY = OsrsMapData.osrsY(z);
                if (!data.isUndergroundMapCoordinate(osrsX, osrsY)) {
                    continue;
                }
                cursor.set(x, 0, z);
                final boolean brightRaidRoom = RaidDimension.isRaidLevel(level.dimension())
                        && isToaOrTobLightingRegion(osrsX, osrsY);
                boolean bossRoom = brightRaidRoom || EmeraldBossDistrict.isInsideBossDistrict(
                        level.dimension(), cursor);
                // On a raid level, a column outside the bright regions still counts when it lies
                // in any raid destination's district.
                if (!bossRoom && RaidDimension.isRaidLevel(level.dimension())) {
                    for (final RaidDestination destination : RaidDestination.values()) {
                        if (RaidDimension.isInsideRaidDistrict(cursor, destination)) {
                            bossRoom = true;
                            break;
                        }
                    }
                }
                if (!bossRoom) {
                    continue;
                }
                for (int plane = 0; plane < 4; plane++) {
                    final OsrsMapData.Tile tile = data.tileAt(plane, osrsX, osrsY).orElse(null);
                    // Skips missing tiles, tiles with no ground and continuous water. It also
                    // skips upper planes that are not materialized, so no light floats over an
                    // unbuilt floor.
                    if (tile == null || !data.hasGround(tile)
                            || data.isContinuousWater(plane, osrsX, osrsY)
                            || plane > 0 && !data.shouldMaterializeUpperPlane(plane, osrsX, osrsY)) {
                        continue;
                    }
                    final int floorY = terrainSurfaceYAtBlock(data, plane, x, z, tile);
                    changed |= placeAmbientLight(
                            level, chunk, cursor, x, z, floorY, brightRaidRoom ? 14 : 10);
                }
            }
        }
        return changed;
    }

    /**
     * Matches only the listed pairs of 64-tile region coordinates.
     */
    private static boolean isToaOrTobLightingRegion(final int osrsX, final int osrsY) {
        final int regionX = Math.floorDiv(osrsX, 64);
        final int regionY = Math.floorDiv(osrsY, 64);
        return switch (regionX) {
            case 49 -> regionY == 67 || regionY == 68 || regionY == 69;
            case 50 -> regionY == 67 || regionY == 69;
            case 51 -> regionY == 66 || regionY == 67 || regionY == 69;
            case 52 -> regionY == 67;
            case 55, 57, 59, 61 -> regionY == 80 || regionY == 82 || regionY == 84;
            default -> false;
        };
    }

    /**
     * Lights surface tiles only, on the same every-fourth-block grid. On plane 0 a tile is lit
     * only when its settings mark it as interior or a solid ceiling covers it. Materialized upper
     * planes are always lit, except over Lumbridge underground coordinates.
     */
    private static void buildAmbientLighting(
            final ServerLevel level,
            final ChunkAccess chunk,
            final ChunkPos chunkPos,
            final OsrsMapData data) {
        final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int minecraftX = chunkPos.getMinBlockX(); minecraftX <= chunkPos.getMaxBlockX(); minecraftX++) {
            if (Math.floorMod(minecraftX, 4) != 1) {
                continue;
            }
            final int osrsX = OsrsMapData.osrsX(minecraftX);
            for (int minecraftZ = chunkPos.getMinBlockZ(); minecraftZ <= chunkPos.getMaxBlockZ(); minecraftZ++) {
                if (Math.floorMod(minecraftZ, 4) != 1) {
                    continue;
                }
                final int osrsY = OsrsMapData.osrsY(minecraftZ);
                final boolean underground = data.isUndergroundMapCoordinate(osrsX, osrsY);
                if (underground) {
                    continue;
                }
                for (int plane = 0; plane < 4; plane++) {
                    if (!underground && plane > 0 && OsrsMapData.isLumbridgeUndergroundCoordinate(osrsX, osrsY)) {
                        continue;
                    }
                    final OsrsMapData.Tile tile = data.tileAt(plane, osrsX, osrsY).orElse(null);
                    if (tile == null || !data.hasGround(tile)
                            || data.isContinuousWater(plane, osrsX, osrsY)
                            || plane > 0 && !data.shouldMaterializeUpperPlane(plane, osrsX, osrsY)) {
                        continue;
                    }
                    final int floorY = terrainSurfaceYAtBlock(data, plane, minecraftX, minecraftZ, tile);
                    // Bit value 4 of the tile settings marks the tile as interior.
                    final boolean markedInterior = (tile.settings() & 4) != 0;
                    final boolean enclosed = hasSolidCeiling(chunk, cursor, minecraftX, minecraftZ, floorY);
                    if (!underground && plane == 0 && !markedInterior && !enclosed) {
                        continue;
                    }
                    final int levelValue = underground
                            ? 15
                            : 15;
                    placeAmbientLight(level, chunk, cursor, minecraftX, minecraftZ, floorY, levelValue);
                }
            }
        }
    }

}
