/*
 * Reshapes ground decorations (type 22) and static, non-door cave-wall objects so their vertices
 * follow the terrain beneath them, and caches each result. geometry filters out ineligible
 * instances and reloads the footprint table, clearing the cache, whenever a different resource
 * manager instance is passed. It then derives the footprint corner in map coordinates and picks a
 * plane from the anchor height. The base positions and every animation frame go through the same
 * surface sampler. An ineligible instance, one without a footprint, or a cave wall on a surface
 * coordinate comes back as the same source geometry.
 */
package com.alsavia.anotherscape.client.map;

import com.alsavia.anotherscape.block.entity.OsrsMapAssetBlockEntity;
import com.alsavia.anotherscape.world.osrs.OsrsGroundContour;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.packs.resources.ResourceManager;

final class OsrsGroundDecorationContour
{
    // Small lift above the rendered terrain surface for surface decorations.
    static final double SURFACE_CLEARANCE = 1.0 / 256.0;
    /**
     * Compared by identity; a new resource manager invalidates both the footprints and the cache.
     */
    private static ResourceManager lastResources;
    private static Map<Integer, OsrsGroundContour.Footprint> footprints = Map.of();
    /**
     * An access-ordered LinkedHashMap acting as an LRU cache: once it holds more than 4096
     * entries, the least recently read or written entry is evicted.
     */
    private static final Map<Key, OsrsObjectAsset.Geometry> CACHE =
            new LinkedHashMap<>(256, 0.75F, true)
            {
                @Override
                protected boolean removeEldestEntry(
                        Map.Entry<Key, OsrsObjectAsset.Geometry> eldest)
                {
                    return size() > 4096;
                }
            };

    private OsrsGroundDecorationContour()
    {
    }

    static OsrsObjectAsset.Geometry geometry(
            ResourceManager resources,
            BlockPos anchor,
            OsrsMapAssetBlockEntity.Instance instance,
            OsrsObjectAsset.Geometry source)
    {
        boolean groundDecoration = instance.type() == 22;
        // Besides ground decorations, only static, non-door cave walls are contoured.
        if (!groundDecoration
                && (!isCaveWallType(instance.type()) || instance.door()
                || instance.animationId() >= 0 || source.animationFrames().length != 0))
        {
            return source;
        }
        if (lastResources != resources)
        {
            CACHE.clear();
            footprints = OsrsGroundContour.load(resources);
            lastResources = resources;
        }
        OsrsGroundContour.Footprint footprint = footprints.get(instance.objectId());
        // Objects without a registered footprint are rendered unchanged.
        if (footprint == null)
        {
            return source;
        }

        Key key = new Key(anchor, instance, source);
        OsrsObjectAsset.Geometry cached = CACHE.get(key);
        if (cached != null)
        {
            return cached;
        }

        // The pivot is the anchor plus half of the instance's x2, y2 and z2 offsets.
        double ox = anchor.getX() + instance.x2() / 2.0;
        double oy = anchor.getY() + instance.y2() / 2.0;
        double oz = anchor.getZ() + instance.z2() / 2.0;
        // Only the low two bits of orientation count, and odd rotations swap width and depth.
        // Example: a 2 by 1 footprint at rotation 1 becomes width 1, depth 2; with ox 100.5 and oz
        // 50.0 the corner is osrsX(99) and osrsY(50).
        int rotation = instance.orientation() & 3;
        int width = (rotation & 1) == 0 ? footprint.width() : footprint.depth();
        int depth = (rotation & 1) == 0 ? footprint.depth() : footprint.width();
        int x = OsrsMapData.osrsX((int) Math.round(ox - width * 1.5));
        int y = OsrsMapData.osrsY((int) Math.round(oz - 1.5 + (depth - 1) * 1.5));
        if (!groundDecoration && OsrsTerrainRegionLoader.isSurfaceCoordinate(x, y))
        {
            return source;
        }
        // A missing tile gives NaN rather than a height.
        OsrsGroundContour.HeightSampler heights = (samplePlane, sx, sy) ->
        {
            OsrsTerrainRegionLoader.Tile tile = OsrsTerrainRegionLoader.tile(
                    resources, samplePlane, sx, sy);
            return tile == null ? Double.NaN : OsrsTerrainRegionLoader.floorY(
                    sx, sy, tile.height());
        };
        int plane = OsrsGroundContour.plane(heights, oy, x, y, width, depth);
        boolean surfaceDecoration = groundDecoration
                && OsrsTerrainRegionLoader.isSurfaceCoordinate(x, y);
        // A surface ground decoration sits SURFACE_CLEARANCE above the rendered surface when that
        // height is finite. Cave walls, and any non-finite render height, fall back to the contour
        // height on the chosen plane.
        OsrsGroundContour.SurfaceSampler surface = (sx, sz) ->
        {
            double rendered = surfaceDecoration
                    ? OsrsTerrainRegionLoader.renderSurfaceY(resources, plane, sx, sz)
                    : Double.NaN;
            return Double.isFinite(rendered)
                    ? rendered + SURFACE_CLEARANCE
                    : OsrsGroundContour.heightAt(heights, plane, sx, sz);
        };
        OsrsObjectAsset.AnimationFrame[] frames =
                new OsrsObjectAsset.AnimationFrame[source.animationFrames().length];
        for (int i = 0; i < frames.length; i++)
        {
            OsrsObjectAsset.AnimationFrame frame = source.animationFrames()[i];
            frames[i] = new OsrsObjectAsset.AnimationFrame(
                    frame.durationTicks(),
                    OsrsGroundContour.positions(
                            frame.positions(), rotation, ox, oy, oz, surface),
                    frame.faceAlphas());
        }
        // Faces, frame durations and frame alphas are reused; only positions are rebuilt.
        OsrsObjectAsset.Geometry result = new OsrsObjectAsset.Geometry(
                OsrsGroundContour.positions(source.positions(), rotation, ox, oy, oz, surface),
                source.faces(),
                frames);
        CACHE.put(key, result);
        return result;
    }

    private static boolean isCaveWallType(int type)
    {
        return (type >= 0 && type <= 3) || type == 9 || type == 10 || type == 11;
    }

    private record Key(
            BlockPos anchor,
            OsrsMapAssetBlockEntity.Instance instance,
            OsrsObjectAsset.Geometry source)
    {
    }
}
