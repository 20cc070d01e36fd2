/*
 * Decides whether a player carries a clue whose active step is a search at a given block of the
 * OSRS map dimension, with the matching map object nearby. shouldExposeCollision wraps
 * activeObjectAt for collision queries. activeObjectAt turns the block position into map
 * coordinates, scans the inventory for a qualifying search step, and looks through nearby chunks'
 * asset block entities for an instance with that step's object id and location type. The object id
 * of the first qualifying step is returned.
 */
package com.alsavia.anotherscape.item;

import com.alsavia.anotherscape.block.entity.OsrsMapAssetBlockEntity;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;

import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;

/**
 * Decides whether clue furniture collision is exposed to a player carrying a matching search clue.
 */
public final class ClueFurnitureSearch {
    /**
     * These constants define the search box around an instance's center: 2.5 blocks on X and on Z,
     * and 0 to 7.5 blocks above the center on Y.
     */
    private static final double MAX_HORIZONTAL_OFFSET = 2.5;
    private static final double MIN_VERTICAL_OFFSET = 0.0;
    private static final double MAX_VERTICAL_OFFSET = 7.5;

    private ClueFurnitureSearch() {
    }

    public static boolean shouldExposeCollision(BlockGetter level, BlockPos collisionPos, CollisionContext context) {
        // The check needs a full Level and a collision context holding a player; anything else
        // never exposes the collision.
        if (!(level instanceof Level world) || !(context instanceof EntityCollisionContext entity)
                || !(entity.getEntity() instanceof Player player)) {
            return false;
        }
        return activeObjectAt(world, player, collisionPos).isPresent();
    }

    public static OptionalInt activeObjectAt(Level level, Player player, BlockPos collisionPos) {
        // Outside the map dimension no clue object is ever active.
        if (!level.dimension().equals(OsrsMapDimension.OSRS_LEVEL)) return OptionalInt.empty();
        int osrsX = OsrsMapData.osrsX(collisionPos.getX());
        // The block's Z coordinate feeds the map's Y coordinate.
        int osrsY = OsrsMapData.osrsY(collisionPos.getZ());
        // Slots are scanned in index order. When several clues qualify, the earliest slot decides
        // the returned object id.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            Optional<ClueStepCatalog.Step> active = ClueScrollItem.activeActionStep(stack);
            if (active.isEmpty()) continue;
            ClueStepCatalog.Step step = active.get();
            // Only search steps that have a target, and whose location contains this map position,
            // are considered.
            if (step.action() != ClueStepCatalog.Action.SEARCH || step.searchTarget() == null
                    || !step.location().contains(osrsX, osrsY)) {
                continue;
            }
            int objectId = step.searchTarget().objectId();
            int locationType = step.searchTarget().locationType();
            if (hasNearbyInstance(level, collisionPos, objectId, locationType)) {
                return OptionalInt.of(objectId);
            }
        }
        return OptionalInt.empty();
    }

    private static boolean hasNearbyInstance(Level level, BlockPos collisionPos, int objectId, int locationType) {
        ChunkPos clickedChunk = new ChunkPos(collisionPos);
        // The 3x3 block of chunks around the position lets furniture stored in a neighbouring
        // chunk's asset entity still count.
        for (int chunkX = clickedChunk.x - 1; chunkX <= clickedChunk.x + 1; chunkX++) {
            for (int chunkZ = clickedChunk.z - 1; chunkZ <= clickedChunk.z + 1; chunkZ++) {
                // Chunks that are not loaded are skipped rather than loaded.
                if (!level.hasChunk(chunkX, chunkZ)) continue;
                // Each chunk's assets live in a block entity at the chunk's minimum X/Z corner,
                // one block above the build bottom. For example, chunk (3, -2) with bottom -64
                // gives (48, -63, -32).
                BlockPos anchor = new BlockPos(chunkX << 4, level.getMinBuildHeight() + 1, chunkZ << 4);
                if (!(level.getBlockEntity(anchor) instanceof OsrsMapAssetBlockEntity assets)) continue;
                for (OsrsMapAssetBlockEntity.Instance instance : assets.instances()) {
                    if (instance.objectId() == objectId && instance.type() == locationType
                            && insideFurnitureBounds(anchor, instance, collisionPos)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean insideFurnitureBounds(
            BlockPos anchor,
            OsrsMapAssetBlockEntity.Instance instance,
            BlockPos collisionPos
    ) {
        // The center is the anchor plus half of x2/y2/z2, and it is compared with the block's
        // center. For example, anchor x 48 with x2 10 gives center 53; block x 54 gives dx = 54.5
        // − 53 = 1.5, which is inside 2.5.
        double centerX = anchor.getX() + instance.x2() / 2.0;
        double centerY = anchor.getY() + instance.y2() / 2.0;
        double centerZ = anchor.getZ() + instance.z2() / 2.0;
        double dx = collisionPos.getX() + 0.5 - centerX;
        double dy = collisionPos.getY() + 0.5 - centerY;
        double dz = collisionPos.getZ() + 0.5 - centerZ;
        // Because dy must be non-negative, only blocks at or above the instance center height can
        // match.
        return Math.abs(dx) <= MAX_HORIZONTAL_OFFSET
                && Math.abs(dz) <= MAX_HORIZONTAL_OFFSET
                && dy >= MIN_VERTICAL_OFFSET
                && dy <= MAX_VERTICAL_OFFSET;
    }
}
