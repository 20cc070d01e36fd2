/*
 * Works out which blocks a placed house furniture model should collide in, and how much of each
 * block it fills. Collision voxels come from a gzip table loaded from the server's resources;
 * objects missing from that table use the map data's own geometry. Each voxel is turned into a
 * box, rotated by the instance orientation and cut into per-block cells. Overlapping boxes in the
 * same block are combined into a single bound. A bound is a three-digit code whose digits index
 * the quarter-block interval tables: the ones digit is x, the tens digit y and the hundreds digit
 * z.
 */
package com.alsavia.anotherscape.poh;

import com.alsavia.anotherscape.AnotherScape;
import com.alsavia.anotherscape.block.entity.OsrsMapAssetBlockEntity;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;

public final class PohFurnitureCollision {
    /**
     * Index i stands for the interval MIN[i]/4 to MAX[i]/4 inside a block, and the ten pairs cover
     * every non-empty quarter interval from 0 to 4. For example, index 3 is 0..1 and index 6 is
     * 0.25..1, so code 333 is a full cube.
     */
    private static final int[] MIN = {0, 0, 0, 0, 1, 1, 1, 2, 2, 3};
    private static final int[] MAX = {1, 2, 3, 4, 2, 3, 4, 3, 4, 4};
    /**
     * This is the resource manager the table was last read from. It is compared by identity, so a
     * null value forces a load on the first call.
     */
    private static ResourceManager loadedResources;
    /**
     * Maps object id to location type to geometry. It stays empty after a failed load.
     */
    private static Map<Integer, Map<Integer, OsrsMapData.ObjectGeometry>> geometries = Map.of();

    private PohFurnitureCollision() {
    }

    /**
     * Returns each block the instance occupies with its bound code. The controller cell is always
     * a key: it gets a fallback bound when nothing else was found, or the 1000 marker otherwise.
     */
    public static Map<BlockPos, Integer> cells(
            ServerLevel level,
            BlockPos anchor,
            OsrsMapAssetBlockEntity.Instance instance,
            BlockPos controller) {
        OsrsMapData.ObjectGeometry geometry = geometry(level, instance.objectId(), instance.type());
        Map<BlockPos, Integer> result = new LinkedHashMap<>();
        if (geometry != null) {
            // Instance offsets are in half blocks, so x2 = 5 puts the origin 2.5 blocks past the
            // anchor.
            double originX = anchor.getX() + instance.x2() / 2.0;
            double originY = anchor.getY() + instance.y2() / 2.0;
            double originZ = anchor.getZ() + instance.z2() / 2.0;
            for (int index = 0; index < geometry.voxels().length; index++) {
                long voxel = geometry.voxels()[index];
                // Each voxel packs x in bits 0–11 and z in bits 12–23, both biased by 2048, and y
                // in bits 24–33, biased by 512. The extra 1.5 shift is applied to x and z only,
                // not to y.
                double x = (int) (voxel & 0xfffL) - 2048 - 1.5;
                double z = (int) (voxel >>> 12 & 0xfffL) - 2048 - 1.5;
                double y = (int) (voxel >>> 24 & 0x3ffL) - 512;
                // Geometry with fewer bound entries than voxels treats the extra voxels as full
                // cubes.
                int bounds = index < geometry.collisionBounds().length
                        ? geometry.collisionBounds()[index] : 333;

                // The code is split into its digits. For example, 605 gives x index 5
                // (0.25..0.75), y index 0 (0..0.25) and z index 6 (0.25..1).
                double x1 = x + MIN[bounds % 10] / 4.0;
                double x2 = x + MAX[bounds % 10] / 4.0;
                double y1 = originY + y + MIN[bounds / 10 % 10] / 4.0;
                double y2 = originY + y + MAX[bounds / 10 % 10] / 4.0;
                double z1 = z + MIN[bounds / 100] / 4.0;
                double z2 = z + MAX[bounds / 100] / 4.0;
                // Each quarter turn maps the x and z ranges to (-z, x). For example, x 0..1 and z
                // 2..3 become x -3..-2 and z 0..1.
                for (int turn = 0; turn < (instance.orientation() & 3); turn++) {
                    double previousX1 = x1;
                    double previousX2 = x2;
                    x1 = -z2;
                    x2 = -z1;
                    z1 = previousX1;
                    z2 = previousX2;
                }

                // The box is only offset by the origin after rotation, so the rotation pivots
                // around the instance origin.
                addBox(result, originX + x1, y1, originZ + z1, originX + x2, y2, originZ + z2);
            }
        }

        // Used when no geometry exists or every voxel produced no cell.
        if (result.isEmpty()) {
            int fallback = switch (instance.objectId()) {
                case 13683, 41126, 41128, 41130 -> 303; // full width, bottom quarter only
                default -> 333; // fully solid 1x1x1 bounds
            };
            result.put(controller, fallback);
        } else {
            result.putIfAbsent(controller, 1000); // marker cell without bounds of its own
        }
        return result;
    }

    private static OsrsMapData.ObjectGeometry geometry(
            ServerLevel level,
            int objectId,
            int type) {
        // Reload the collision table whenever the server's resource manager changes.
        ResourceManager resources = level.getServer().getResourceManager();
        // The whole table is rebuilt whenever the server hands out a different resource manager
        // instance.
        if (resources != loadedResources) {
            Map<Integer, Map<Integer, OsrsMapData.ObjectGeometry>> loaded = new HashMap<>();
            ResourceLocation path = ResourceLocation.fromNamespaceAndPath(
                    "anotherscape", "poh_collision.bin.gz");
            try (InputStream raw = resources.open(path);
                 DataInputStream in = new DataInputStream(new BufferedInputStream(
                         new GZIPInputStream(raw)))) {
                // The file must start with the magic int followed by format version 1, or the load
                // fails.
                if (in.readInt() != 0x41535043 || in.readInt() != 1) {
                    throw new IOException("Invalid POH collision header");
                }
                // Objects, variants per object and voxels per variant are all capped, so a corrupt
                // count cannot cause huge allocations.
                int count = checkedCount(in.readInt(), 4096);
                for (int object = 0; object < count; object++) {
                    int id = in.readInt();
                    int variants = checkedCount(in.readUnsignedShort(), 256);
                    Map<Integer, OsrsMapData.ObjectGeometry> byType = new HashMap<>();
                    for (int variant = 0; variant < variants; variant++) {
                        int locationType = in.readUnsignedByte();
                        int size = checkedCount(in.readInt(), 262_144);
                        long[] voxels = new long[size];
                        int[] bounds = new int[size];
                        for (int cell = 0; cell < size; cell++) {
                            voxels[cell] = in.readLong();
                            // Bound codes above 999 fail the load, which keeps every code within
                            // three digits.
                            bounds[cell] = checkedCount(in.readUnsignedShort(), 999);
                        }
                        byType.put(locationType, new OsrsMapData.ObjectGeometry(
                                locationType, voxels, bounds));
                    }
                    loaded.put(id, Map.copyOf(byType));
                }
                geometries = Map.copyOf(loaded);
            } catch (IOException exception) {
                geometries = Map.of();
                AnotherScape.LOGGER.error("Could not load house furniture collision", exception);
            }
            loadedResources = resources;
        }
        // Location types 5–8 share the geometry of type 4, and type 11 shares type 10. For
        // example, type 7 looks up 4.
        int compatibleType = type >= 5 && type <= 8 ? 4 : type == 11 ? 10 : type;
        OsrsMapData.ObjectGeometry result = geometries.getOrDefault(objectId, Map.of())
                .get(compatibleType);
        // The map data fallback receives the original type, not the remapped one.
        return result != null ? result
                : OsrsMapData.forServer(level.getServer()).object(objectId).geometryFor(type);
    }

    /**
     * Accepts values from 0 to maximum inclusive and raises IOException otherwise, so the caller's
     * load fails and falls back to an empty table.
     */
    private static int checkedCount(int value, int maximum) throws IOException {
        if (value < 0 || value > maximum) {
            throw new IOException("Invalid POH collision count: " + value);
        }
        return value;
    }

    private static void addBox(
            Map<BlockPos, Integer> cells,
            double x1,
            double y1,
            double z1,
            double x2,
            double y2,
            double z2) {
        // Visits every block the box overlaps. A box spanning x 0.5..2.0 visits blocks 0 and 1,
        // because the upper bound 2 is excluded.
        for (int x = (int) Math.floor(x1); x < Math.ceil(x2); x++) {
            for (int y = (int) Math.floor(y1); y < Math.ceil(y2); y++) {
                for (int z = (int) Math.floor(z1); z < Math.ceil(z2); z++) {
                    // The box is measured relative to each visited block. For x1 = 0.5 in block 0,
                    // interval(0.5, ...) starts at quarter 2.
                    int bounds = interval(x1 - x, x2 - x)
                            + interval(y1 - y, y2 - y) * 10
                            + interval(z1 - z, z2 - z) * 100;
                    // A block already filled by an earlier voxel keeps the hull of both bounds.
                    cells.merge(new BlockPos(x, y, z), bounds,
                            PohFurnitureCollision::merge);
                }
            }
        }
    }

    /**
     * Per axis, returns the smallest interval covering both codes, and the marker 1000 leaves the
     * other code unchanged. For example, 0 (x 0..0.25) merged with 7 (x 0.5..0.75) gives x index 2
     * (0..0.75), so the result is 2.
     */
    static int merge(int first, int second) {
        if (first == 1000) {
            return second;
        }
        if (second == 1000) {
            return first;
        }
        int result = 0;
        for (int divisor : new int[] {100, 10, 1}) {
            int firstIndex = first / divisor % 10;
            int secondIndex = second / divisor % 10;
            result += interval(Math.min(MIN[firstIndex], MIN[secondIndex]) / 4.0,
                    Math.max(MAX[firstIndex], MAX[secondIndex]) / 4.0) * divisor;
        }
        return result;
    }

    private static int interval(double minimum, double maximum) {
        // Values are rounded outward to quarters and clamped to the block. For example, 0.3..0.9
        // becomes 1..4, which is index 6.
        int min = Math.max(0, (int) Math.floor(minimum * 4));
        int max = Math.min(4, (int) Math.ceil(maximum * 4));
        for (int index = 0; index < MIN.length; index++) {
            if (MIN[index] == min && MAX[index] == max) {
                return index;
            }
        }
        // Reached when the rounded interval has no width, because no index has MIN equal to MAX.
        throw new IllegalArgumentException("Empty furniture collision interval");
    }
}
