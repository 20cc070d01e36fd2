/*
 * Decides which ground-plane placements act as underground boundaries, judged by the object's
 * profile rather than its id, and loads a catalog of integer ids from the mod's resources. The
 * catalog is a plain text file with one id per line.
 */
package com.alsavia.anotherscape.world.osrs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

final class UndergroundMapGeometry {
    static final int BOUNDARY_HEIGHT = 4;

    private UndergroundMapGeometry() {
    }

    // Ground-plane solid placements built from the single model 834 act as underground boundaries.
    static boolean isBoundary(OsrsMapData.ObjectProfile profile, int type, int plane) {
        return plane == 0
                && type == 10
                && profile.interactType() == 2
                && !profile.hollow()
                && profile.modelIds().length == 1
                && profile.modelIds()[0] == 834;
    }

    static Set<Integer> loadRestoredWalls(ResourceManager resources) {
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath(
                "anotherscape",
                "osrs_map/restored_walls.txt"
        );
        // A missing resource is not an error and yields an empty set.
        Optional<Resource> resource = resources.getResource(location);
        if (resource.isEmpty()) {
            return Set.of();
        }

        Set<Integer> ids = new HashSet<>();
        // try-with-resources closes the stream on both success and failure.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                resource.get().open(),
                StandardCharsets.UTF_8
        ))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines and lines starting with # are skipped. Other lines are stripped and
                // then parsed, so a comment indented with spaces reaches parseInt and fails.
                if (!line.isBlank() && !line.startsWith("#")) {
                    ids.add(Integer.parseInt(line.strip()));
                }
            }
            // Duplicates collapse in the HashSet, and Set.copyOf returns an unmodifiable copy.
            return Set.copyOf(ids);
        } catch (IOException | NumberFormatException exception) {
            // Both read errors and malformed numbers become an unchecked exception, so a bad
            // catalog stops the caller instead of yielding a partial set.
            throw new IllegalStateException("Cannot read restored cache wall catalog", exception);
        }
    }
}
