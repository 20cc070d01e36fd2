package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.block.OsrsMapCollisionBlock;
import com.alsavia.anotherscape.block.OsrsResourceBlock;
import com.alsavia.anotherscape.block.OsrsUtilityBlock;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.ChunkAccess;

public final class OsrsMapChunkMaterializer {
    /**
     * Places the utility (or furnace) controller at the object's centre and
     * fills the surrounding footprint with the matching utility block.
     */
    static boolean placeUtilityInteraction(
            final ChunkAccess chunk, final ChunkPos chunkPosition, final int doubledX,
            final int doubledZ, final int baseY, final OsrsUtilityKind utility,
            final boolean furnace) {
        // A furnace needs no utility kind, but a non-furnace with a null kind has nothing to
        // place; setValue would not accept a null kind.
        if (utility == null && !furnace) {
            return false;
        }
        int actualBaseY = baseY;
        if (utility == OsrsUtilityKind.DOCK_BUOY) {
            // Dock buoys sit one block higher.
            actualBaseY++;
        }
        // Doubled coordinates are halved with floorDiv so negative values round down: -3 gives -2,
        // where -3 / 2 would give -1.
        final int minecraftX = Math.floorDiv(doubledX, 2);
        final int minecraftZ = Math.floorDiv(doubledZ, 2);
        final BlockState desired = furnace
                ? ModBlocks.OSRS_FURNACE.get().defaultBlockState()
                : ModBlocks.OSRS_UTILITY.get().defaultBlockState()
                .setValue(OsrsUtilityBlock.KIND, utility);
        // The single controller is placed only for non-buoys whose centre column lies in this
        // chunk. Dock buoys get only the footprint fill below.
        boolean changed =
                utility != OsrsUtilityKind.DOCK_BUOY
                && inside(chunkPosition, minecraftX, minecraftZ)
                && placeInteractionAtOrAbove(
                        chunk, minecraftX, actualBaseY, minecraftZ, desired);
        // For a furnace the controller is the furnace block, but the footprint is filled with
        // utility blocks of kind FURNACE. clearTarget is therefore always a utility state, which
        // lets the KIND lookup below succeed.
        final BlockState clearTarget = furnace
                ? ModBlocks.OSRS_UTILITY.get().defaultBlockState()
                .setValue(OsrsUtilityBlock.KIND, OsrsUtilityKind.FURNACE)
                : desired;
        // Three layers starting at the base, clamped inside the build height and never the bottom
        // layer. Example: base 64 fills 64 to 66.
        final int minY = Math.max(
                chunk.getMinBuildHeight() + 1, actualBaseY);
        final int maxY = Math.min(
                chunk.getMaxBuildHeight() - 1,
                actualBaseY + 3 - 1);
        final BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        // The footprint is 3x3 around the centre, or 5x5 for the gauntlet exit.
        final int halfWidth = utility == OsrsUtilityKind.GAUNTLET_EXIT ? 2 : 1;
        for (int x = minecraftX - halfWidth; x <= minecraftX + halfWidth; x++) {
            for (int z = minecraftZ - halfWidth; z <= minecraftZ + halfWidth; z++) {
                if (!inside(chunkPosition, x, z)) {
                    continue;
                }
                for (int y = minY; y <= maxY; y++) {
                    mutable.set(x, y, z);
                    final BlockState current = chunk.getBlockState(mutable);
                    if (utility == OsrsUtilityKind.DOCK_BUOY && !current.getFluidState().isEmpty()) {
                        // Dock buoys leave fluid cells untouched.
                        continue;
                    }
                    // Skipping furnace blocks keeps the fill from overwriting the controller
                    // placed above, so the controller must be placed before this loop runs.
                    if (current == clearTarget
                            || (furnace && current.is(ModBlocks.OSRS_FURNACE.get()))) {
                        continue;
                    }
                    final boolean sameUtilityTarget = current
                            .is(ModBlocks.OSRS_UTILITY.get())
                            && current.getValue(OsrsUtilityBlock.KIND)
                            == clearTarget.getValue(OsrsUtilityBlock.KIND);
                    // Only air, replaceable blocks, map traversal and collision markers, or
                    // utility blocks of the same kind are overwritten. Any other solid block is
                    // kept.
                    if (!current.isAir() && !current.canBeReplaced()
                            && !current.is(ModBlocks.OSRS_MAP_TRAVERSAL.get())
                            && !current.is(ModBlocks.OSRS_MAP_COLLISION.get())
                            && !sameUtilityTarget) {
                        continue;
                    }
                    chunk.setBlockState(mutable, clearTarget, false);
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Prayer altars are recognized from the object profile; every other
     * utility is looked up by object id and name.
     */
    private static OsrsUtilityKind utilityKind(
            final int objectId, final OsrsMapData.ObjectProfile profile) {
        // The altar flag is checked before the id and name lookup, so it takes precedence.
        if (profile.prayerAltar()) {
            return OsrsUtilityKind.PRAYER_ALTAR;
        }
        // Null when no utility kind matches.
        return OsrsUtilityKind.fromObject(objectId, profile.name()).orElse(null);
    }

    private static boolean placeResourceInteraction(
            final ChunkAccess chunk, final ChunkPos chunkPosition, final int doubledX,
            final int doubledZ, final int baseY, final OsrsResourceKind resource) {
        final int minecraftX = Math.floorDiv(doubledX, 2);
        final int minecraftZ = Math.floorDiv(doubledZ, 2);
        // Placed only when the centre column lies in this chunk.
        if (!inside(chunkPosition, minecraftX, minecraftZ)) {
            return false;
        }
        boolean changed = placeInteractionAtOrAbove(
                chunk, minecraftX, baseY, minecraftZ,
                ModBlocks.OSRS_RESOURCE.get().defaultBlockState()
                .setValue(OsrsResourceBlock.KIND, resource));
        // Non-tree resources and persistent minigame resources need no upper trunk half.
        if (!resource.isTree() || resource.isPersistentMinigameResource()) {
            return changed;
        }
        // Restore the upper half above the first matching lower trunk.
        for (int y = Math.max(
                chunk.getMinBuildHeight() + 1, baseY);
                y <= Math.min(
                        chunk.getMaxBuildHeight() - 1,
                        baseY + 2);
                y++) {
            final BlockPos possibleLower = new BlockPos(minecraftX, y, minecraftZ);
            final BlockState possibleState = chunk.getBlockState(possibleLower);
            if (OsrsResourceBlock.isTrunk(possibleState)
                    && possibleState.getValue(OsrsResourceBlock.KIND) == resource
                    && possibleState.getValue(OsrsResourceBlock.HALF)
                    == DoubleBlockHalf.LOWER) {
                // Only the first matching lower trunk within the same three layers gets its upper
                // half restored.
                changed |= OsrsTreeTrunks.restoreUpper(chunk, possibleLower);
                break;
            }
        }
        return changed;
    }

    /**
     * Tries the base and the two layers above it, bottom up, and places the state in the first
     * usable cell. Returns false when all three cells are occupied.
     */
    private static boolean placeInteractionAtOrAbove(
            final ChunkAccess chunk, final int minecraftX, final int baseY,
            final int minecraftZ, final BlockState desired) {
        final int minY = Math.max(
                chunk.getMinBuildHeight() + 1, baseY);
        final int maxY = Math.min(
                chunk.getMaxBuildHeight() - 1,
                baseY + 2);
        final BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        for (int y = minY; y <= maxY; y++) {
            mutable.set(minecraftX, y, minecraftZ);
            final BlockState current = chunk.getBlockState(mutable);
            // A block of the same family in another state may be overwritten. Every desired state
            // that is not a resource, fairy ring or furnace is compared against the utility block.
            final boolean sameTarget = desired.is(ModBlocks.OSRS_RESOURCE.get())
                    ? current.is(ModBlocks.OSRS_RESOURCE.get())
                    : desired.is(ModBlocks.OSRS_FAIRY_RING.get())
                    ? current.is(ModBlocks.OSRS_FAIRY_RING.get())
                    : desired.is(ModBlocks.OSRS_FURNACE.get())
                    ? current.is(ModBlocks.OSRS_FURNACE.get())
                    : current.is(ModBlocks.OSRS_UTILITY.get());
            // This check comes before the occupancy check, so an exact copy found on the way stops
            // the search with no change. Running the same chunk again therefore adds nothing.
            if (current == desired) {
                return false;
            }
            if (!current.isAir() && !current.canBeReplaced()
                    && !current.is(ModBlocks.OSRS_MAP_TRAVERSAL.get())
                    && !current.is(ModBlocks.OSRS_MAP_COLLISION.get())
                    && !sameTarget) {
                // Occupied by something else; try the next height.
                continue;
            }
            chunk.setBlockState(mutable, desired, false);
            return true;
        }
        return false;
    }

    /**
     * Minecraft base Y of an object, derived from the heights of the tiles
     * around the centre of its footprint.
     */
    static int objectBaseY(
            final OsrsMapData data, final int plane, final int centerX,
            final int centerY, final int sizeX, final int sizeY) {
        // floorDiv rounds half blocks toward negative infinity: 205 gives 102 and -63 gives -32,
        // where plain division would give -31.
        return Math.floorDiv(objectBaseY2(data, plane, centerX, centerY, sizeX, sizeY), 2);
    }

    /**
     * Same base as {@link #objectBaseY}, kept at half-block precision.
     */
    public static double reconstructedObjectBaseY(
            final OsrsMapData data, final int plane, final int centerX,
            final int centerY, final int sizeX, final int sizeY) {
        // Keeps the odd half block: 205 gives 102.5.
        return objectBaseY2(data, plane, centerX, centerY, sizeX, sizeY) / 2.0;
    }

    /**
     * Object base in half blocks: the average height of the (up to four) tiles
     * at the footprint centre, or the terrain surface when none are loaded.
     */
    private static int objectBaseY2(
            final OsrsMapData data, final int plane, final int centerX,
            final int centerY, final int sizeX, final int sizeY) {
        // For even sizes both offsets are equal, so one tile is sampled twice; for odd sizes two
        // neighbouring tiles are. Offsets: size 1 gives 0 and 1, size 2 gives 1 and 1, size 3
        // gives 1 and 2.
        final int leftX = centerX + (sizeX >> 1);
        final int rightX = centerX + ((sizeX + 1) >> 1);
        final int southY = centerY + (sizeY >> 1);
        final int northY = centerY + ((sizeY + 1) >> 1);
        long sample = 0;
        int count = 0;
        for (final int x : new int[]{leftX, rightX}) {
            for (final int y : new int[]{southY, northY}) {
                final OsrsMapData.Tile tile = data.tileAt(plane, x, y).orElse(null);
                if (tile != null) {
                    sample += tile.height();
                    count++;
                }
            }
        }
        if (count > 0) {
            final double average = (double) sample / count;
            // Tile heights count upward as negative values, so the sign is flipped; 16 height
            // units make one half block. Example: average -480 gives a lift of 30 half blocks.
            final int compressedLift = (int) Math.round(-average / 16.0);
            // Underground areas use a lower ground level than the surface.
            final boolean cave = data.isUndergroundMapCoordinate(centerX, centerY);
            // Ground levels in half blocks: 100 (block 50) on the surface, -64 (block -32)
            // underground.
            final int groundY = cave ? -32 * 2 : 50 * 2;
            final int target = groundY + compressedLift;
            // Underground surfaces are capped at 72 half blocks.
            final int aligned = cave ? Math.min(72, target) : target;
            // Never below ground level: heights above zero would give a negative lift, which is
            // clamped to groundY.
            final int safeSurface = Math.max(groundY, aligned);
            // Adds one block (two half blocks) above the clamped surface. Example on the surface:
            // average -480 gives target 130, so this returns 132 and objectBaseY gives 66.
            return safeSurface + 2;
        }
        // Reached only when none of the sampled tiles is loaded. Uses the centre tile's terrain
        // surface, or block 50 when that is missing too, then converts to half blocks one block
        // higher: (50 + 1) * 2 = 102.
        final OsrsMapData.Tile center = data.tileAt(plane, centerX, centerY).orElse(null);
        final int fallbackSurface = center == null
                ? 50
                : terrainSurfaceY(data, plane, centerX, centerY, center);
        return (fallbackSurface + 1) * 2;
    }

    /**
     * Fills the free cells of a magical wheat footprint with slowdown wheat.
     */
    private static boolean placePuroWheatSlowdown(
            final ChunkAccess chunk, final ChunkPos chunkPosition, final int anchorX,
            final int anchorY, final int sizeX, final int sizeY, final int baseY) {
        final int minX = OsrsMapData.minecraftX(anchorX);
        final int maxX = OsrsMapData.minecraftX(anchorX + sizeX) - 1;
        // Z runs opposite to OSRS y: the farthest row (anchorY + sizeY - 1) gives minZ, and the
        // anchor row's start plus 2 gives maxZ, a three-block row.
        final int minZ = OsrsMapData.minecraftZ(anchorY + sizeY - 1);
        final int maxZ = OsrsMapData.minecraftZ(anchorY)
                + 3 - 1;
        final int minY = Math.max(chunk.getMinBuildHeight() + 1, baseY);
        final int maxY = Math.min(chunk.getMaxBuildHeight() - 1,
                baseY + 3 - 1);
        final BlockState crop = ModBlocks.PURO_PURO_WHEAT.get().defaultBlockState();
        final BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        boolean changed = false;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                if (!inside(chunkPosition, x, z)) {
                    continue;
                }
                for (int y = minY; y <= maxY; y++) {
                    mutable.set(x, y, z);
                    final BlockState current = chunk.getBlockState(mutable);
                    // Existing wheat is left in place, so a repeated run reports no change.
                    if (current.is(ModBlocks.PURO_PURO_WHEAT.get())) {
                        continue;
                    }
                    // Light blocks and collision markers are replaced as well as air and
                    // replaceable blocks.
                    if (!current.isAir() && !current.canBeReplaced()
                            && !current.is(Blocks.LIGHT)
                            && !current.is(ModBlocks.OSRS_MAP_COLLISION.get())) {
                        continue;
                    }
                    chunk.setBlockState(mutable, crop, false);
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Re-places wheat slowdown blocks for magical wheat locations near the
     * given chunk.
     */
    private static boolean repairPuroWheat(
            final ChunkAccess chunk, final ChunkPos chunkPosition, final OsrsMapData data) {
        // The window extends 16 tiles past the chunk, so objects anchored outside it whose
        // footprint reaches in are still found. Z runs opposite to OSRS y, so the largest Z gives
        // the smallest y.
        final int minOsrsX = OsrsMapData.osrsX(chunkPosition.getMinBlockX())
                - 16;
        final int maxOsrsX = OsrsMapData.osrsX(chunkPosition.getMaxBlockX())
                + 16;
        final int minOsrsY = OsrsMapData.osrsY(chunkPosition.getMaxBlockZ())
                - 16;
        final int maxOsrsY = OsrsMapData.osrsY(chunkPosition.getMinBlockZ())
                + 16;
        boolean changed = false;
        for (int regionX = Math.floorDiv(minOsrsX, 64);
                regionX <= Math.floorDiv(maxOsrsX, 64);
                regionX++) {
            for (int regionY = Math.floorDiv(minOsrsY, 64);
                    regionY <= Math.floorDiv(maxOsrsY, 64);
                    regionY++) {
                final OsrsMapData.RegionData region = data.region(regionX, regionY).orElse(null);
                if (region == null) {
                    continue;
                }
                for (final OsrsMapData.MapLocation location : region.locations()) {
                    // Absolute tile = region index * 64 + local offset; regions span 64 tiles,
                    // which is why the loop bounds use floorDiv.
                    final int anchorX = region.regionX() * 64
                            + location.localX();
                    final int anchorY = region.regionY() * 64
                            + location.localY();
                    if (!PuroPuro.isMagicalWheat(
                            location.objectId(), anchorX, anchorY)) {
                        continue;
                    }
                    final OsrsMapData.ObjectProfile profile = data.object(location.objectId());
                    // Odd rotations swap the footprint axes, and each side is at least 1. Example:
                    // a 2x1 profile at rotation 1 becomes width 1, depth 2.
                    final int rotation = location.orientation();
                    final int width = Math.max(
                            1, (rotation & 1) == 0 ? profile.sizeX() : profile.sizeY());
                    final int depth = Math.max(
                            1, (rotation & 1) == 0 ? profile.sizeY() : profile.sizeX());
                    final int baseY = objectBaseY(data, location.plane(), anchorX, anchorY,
                            width, depth);
                    if (placePuroWheatSlowdown(chunk, chunkPosition, anchorX, anchorY,
                            width, depth, baseY)) {
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Decides from the cache object data whether an object blocks movement.
     */
    private static boolean hasCacheCollision(
            final int objectId, final OsrsMapData.ObjectProfile profile,
            final int type, final OsrsMapData.ObjectGeometry geometry) {
        // Checks run in order and the first match wins. For example, agility surfaces collide even
        // when a later rule would have said walk-through.
        if (OsrsAgilityTeleports.supportsCacheSurface(objectId)) {
            return true;
        }
        if (PuroPuro.isMagicalWheatObject(objectId)) {
            // Magical wheat gets its own slowdown blocks instead.
            return false;
        }
        if (isWalkThroughObject(objectId, profile)) {
            return false;
        }
        if (isNonBlockingVegetation(profile.name())) {
            return false;
        }
        if (isClimbableObject(objectId, profile.name())) {
            return false;
        }
        if (isMaritimeCollisionObject(objectId, profile)) {
            return true;
        }
        if (DukeVentCollision.isVentObject(objectId)) {
            return true;
        }
        if (hasWalkableStairCollision(objectId, profile.name())) {
            return true;
        }
        // Hollow objects lose collision only after the maritime, vent and stair rules above have
        // had their say.
        if (profile.hollow()) {
            return false;
        }
        if (type >= 4 && type <= 8) {
            return containsTranslucentVoxel(geometry);
        }
        if (type == 22) {
            return false;
        }
        return profile.interactType() != 0
                || profile.obstructsGround()
                || OsrsMapData.isStructuralWallType(type)
                || OsrsMapData.isRoofLocationType(type);
    }

    /**
     * Type-22 ground decorations that are ramps or decks resting on terrain:
     * the Keldagrim ramp tiles and the Ham Hideout platform.
     */
    private static boolean isTerrainSupportedRampDecoration(
            final OsrsMapData.MapLocation location, final int x, final int y) {
        // && binds tighter than ||, so this reads (799 and type 22 and a ramp tile) or a Ham
        // platform deck.
        return location.objectId() == 799
                && location.type() == 22
                && KeldagrimBlastFurnace.isRampTile(location.plane(), x, y)
                || isHamPlatformDeck(location, x, y);
    }

    /**
     * Object 4255 as a type-22 decoration on plane 1 over a Ham Hideout
     * platform tile.
     */
    private static boolean isHamPlatformDeck(
            final OsrsMapData.MapLocation location, final int x, final int y) {
        return location.objectId() == 4255
                && location.type() == 22
                && location.plane() == 1
                && HamHideoutPlatform.isPlatformTile(x, y);
    }

    private static boolean isMaritimeCollisionObject(
            final int objectId, final OsrsMapData.ObjectProfile profile) {
        return MaritimeStructureClassifier.isMaritimeStructure(
                objectId, profile.name(), profile.modelIds());
    }

    private static boolean requiresFullBlockModelCollision(
            final int objectId, final OsrsMapData.ObjectProfile profile) {
        return OsrsMapData.isTutorialIslandSpiralStairObject(objectId)
                || DukeVentCollision.requiresFullBlockCollision(objectId)
                || MaritimeStructureClassifier.requiresSolidDeckCollision(
                objectId, profile.name(), profile.modelIds());
    }

    /**
     * Clears moved door collision and closed door flags, repairs the swing of
     * every interactive door near the chunk and rebuilds the object assets
     * when any door was found.
     */
    private static boolean repairDoorSwings(
            final ChunkAccess chunk, final ChunkPos chunkPosition, final OsrsMapData data) {
        // Moved door collision and closed door flags are cleared across the whole chunk before
        // swings are re-applied below.
        boolean changed = clearMovedDoorCollision(chunk, chunkPosition);
        changed |= clearClosedDoorFlags(chunk, chunkPosition);
        boolean foundDoor = false;
        final int minOsrsX = OsrsMapData.osrsX(chunkPosition.getMinBlockX())
                - 16;
        final int maxOsrsX = OsrsMapData.osrsX(chunkPosition.getMaxBlockX())
                + 16;
        final int minOsrsY = OsrsMapData.osrsY(chunkPosition.getMaxBlockZ())
                - 16;
        final int maxOsrsY = OsrsMapData.osrsY(chunkPosition.getMinBlockZ())
                + 16;
        for (int regionX = Math.floorDiv(minOsrsX, 64);
                regionX <= Math.floorDiv(maxOsrsX, 64);
                regionX++) {
            for (int regionY = Math.floorDiv(minOsrsY, 64);
                    regionY <= Math.floorDiv(maxOsrsY, 64);
                    regionY++) {
                final OsrsMapData.RegionData region = data.region(regionX, regionY).orElse(null);
                if (region == null) {
                    continue;
                }
                for (final OsrsMapData.MapLocation location : region.locations()) {
                    final int anchorX = region.regionX() * 64
                            + location.localX();
                    final int anchorY = region.regionY() * 64
                            + location.localY();
                    final OsrsMapData.ObjectProfile profile = data.object(location.objectId());
                    // Walk-through doorways get no swing, but they still count toward the asset
                    // rebuild.
                    if (!isInteractiveDoor(profile)) {
                        // Walk-through doorways also trigger an asset rebuild.
                        foundDoor |= isWalkThroughObject(
                                location.objectId(), profile)
                                && isDoorway(profile.name().toLowerCase(Locale.ROOT));
                        continue;
                    }
                    final OsrsMapData.ObjectGeometry geometry =
                            profile.geometryFor(location.type());
                    // Doors with no voxels for this placement type are skipped and do not count as
                    // found.
                    if (geometry == null || geometry.voxels().length == 0) {
                        continue;
                    }
                    foundDoor = true;
                    // The rotation is masked to 0..3 before it is passed on.
                    final int rotation = location.orientation() & 3;
                    final int sizeX = Math.max(1, (rotation & 1) == 0
                            ? profile.sizeX() : profile.sizeY());
                    final int sizeY = Math.max(1, (rotation & 1) == 0
                            ? profile.sizeY() : profile.sizeX());
                    final int actualBaseY2 = objectBaseY2(data, location.plane(), anchorX, anchorY,
                            sizeX, sizeY);
                    // Footprint centre: X adds 1.5 blocks per tile (size 2 gives +3.0). Z starts
                    // 1.5 in and moves back 1.5 per extra tile (size 3 gives -1.5).
                    final double originX = OsrsMapData.minecraftX(anchorX)
                            + sizeX * 3 / 2.0;
                    final double originZ = OsrsMapData.minecraftZ(anchorY)
                            + 1.5
                            - (sizeY - 1) * 3 / 2.0;
                    if (repairModelDoorSwing(chunk, chunkPosition, data, location.plane(),
                            actualBaseY2, rotation, geometry, profile.id(),
                            OsrsDoorSwing.opensPositive(profile.rotated()), originX, originZ)) {
                        changed = true;
                    }
                }
            }
        }
        // The asset rebuild runs at most once per call, after every door is handled, and always
        // reports a change.
        if (foundDoor) {
            buildObjectAssets(chunk, chunkPosition, data);
            changed = true;
        }
        return changed;
    }

    /**
     * Places the threshold blocks of every interactive door near the chunk.
     */
    private static boolean repairDoorThresholds(
            final ChunkAccess chunk, final ChunkPos chunkPosition, final OsrsMapData data) {
        boolean changed = false;
        final int minOsrsX = OsrsMapData.osrsX(chunkPosition.getMinBlockX())
                - 16;
        final int maxOsrsX = OsrsMapData.osrsX(chunkPosition.getMaxBlockX())
                + 16;
        final int minOsrsY = OsrsMapData.osrsY(chunkPosition.getMaxBlockZ())
                - 16;
        final int maxOsrsY = OsrsMapData.osrsY(chunkPosition.getMinBlockZ())
                + 16;
        for (int regionX = Math.floorDiv(minOsrsX, 64);
                regionX <= Math.floorDiv(maxOsrsX, 64);
                regionX++) {
            for (int regionY = Math.floorDiv(minOsrsY, 64);
                    regionY <= Math.floorDiv(maxOsrsY, 64);
                    regionY++) {
                final OsrsMapData.RegionData region = data.region(regionX, regionY).orElse(null);
                if (region == null) {
                    continue;
                }
                for (final OsrsMapData.MapLocation location : region.locations()) {
                    // Suppressed objects and planes outside 0..3 are ignored.
                    if (OsrsMapData.isSuppressedStaticObject(location.objectId())
                            || location.plane() < 0
                            || location.plane() > 3) {
                        continue;
                    }
                    final int anchorX = region.regionX() * 64
                            + location.localX();
                    final int anchorY = region.regionY() * 64
                            + location.localY();
                    if (CoxRaidLayout.isSourceTemplateCoordinate(anchorX, anchorY)) {
                        continue;
                    }
                    // Door status is judged on the active variant's profile, not the raw object
                    // id.
                    final int loadedObjectId =
                            OsrsResourceWallVariants.activeObjectId(location.objectId());
                    final OsrsMapData.ObjectProfile profile = data.object(loadedObjectId);
                    if (!isInteractiveDoor(profile)) {
                        continue;
                    }
                    final OsrsMapData.ObjectGeometry geometry =
                            profile.geometryFor(location.type());
                    if (geometry == null || geometry.voxels().length == 0) {
                        continue;
                    }
                    final int rotation = location.orientation();
                    final int sizeX = Math.max(1, (rotation & 1) == 0
                            ? profile.sizeX() : profile.sizeY());
                    final int sizeY = Math.max(1, (rotation & 1) == 0
                            ? profile.sizeY() : profile.sizeX());
                    final int actualBaseY2 = objectBaseY2(data, location.plane(),
                            anchorX, anchorY, sizeX, sizeY);
                    final double originX = OsrsMapData.minecraftX(anchorX)
                            + sizeX * 3 / 2.0;
                    final double originZ = OsrsMapData.minecraftZ(anchorY)
                            + 1.5
                            - (sizeY - 1) * 3 / 2.0;
                    // |= keeps placing the remaining thresholds after one has changed the chunk.
                    changed |= placeDoorThreshold(chunk, chunkPosition, actualBaseY2,
                            rotation, geometry, originX, originZ);
                }
            }
        }
        return changed;
    }

    /**
     * Removes every map collision block in the chunk that belongs to a door
     * and is flagged as moved.
     */
    private static boolean clearMovedDoorCollision(
            final ChunkAccess chunk, final ChunkPos chunkPosition) {
        boolean changed = false;
        final BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        // Scans every column over the full build height. Only door collision blocks flagged as
        // moved are removed.
        for (int x = chunkPosition.getMinBlockX(); x <= chunkPosition.getMaxBlockX(); x++) {
            for (int z = chunkPosition.getMinBlockZ(); z <= chunkPosition.getMaxBlockZ(); z++) {
                for (int y = chunk.getMinBuildHeight();
                        y < chunk.getMaxBuildHeight();
                        y++) {
                    mutable.set(x, y, z);
                    final BlockState state = chunk.getBlockState(mutable);
                    if (!state.is(ModBlocks.OSRS_MAP_COLLISION.get())
                            || !state.getValue(OsrsMapCollisionBlock.DOOR)
                            || !state.getValue(OsrsMapCollisionBlock.MOVED)) {
                        continue;
                    }
                    chunk.setBlockState(mutable, Blocks.AIR.defaultBlockState(), false);
                    changed = true;
                }
            }
        }
        return changed;
    }

}
