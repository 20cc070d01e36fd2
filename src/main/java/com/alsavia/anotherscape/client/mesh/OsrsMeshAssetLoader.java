/*
 * Loads an animated triangle mesh for a named asset from the "anotherscape" resource namespace and
 * turns it into an OsrsMeshAsset. A JSON manifest gives counts, flags and file names; a
 * little-endian mesh file supplies UVs, indices and optional RGBA vertex colours, and an animation
 * file supplies per-frame vertex positions. After byte-count and finiteness checks, the index list
 * passes through a fixed chain of face filters: face-count truncation, listed, colour-based and
 * overhead faces, hitbox guides, detached horizontal planes, then topological and geometric
 * degeneracy. Bounds, scale, offsets, per-frame normals and ground anchors are then derived from
 * the surviving faces only. Results are cached per asset name and dropped whenever a different
 * ResourceManager is passed in.
 */
package com.alsavia.anotherscape.client.mesh;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.alsavia.anotherscape.AnotherScape;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.StreamSupport;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Static-only loader; the private constructor keeps it from being instantiated, and all state
 * lives in the two static fields below.
 */
public final class OsrsMeshAssetLoader {
    private static final Gson GSON = new Gson();
    /**
     * Keyed by asset name. computeIfAbsent records no mapping when the loader returns null, so a
     * failed or missing asset is tried again on every call.
     */
    private static final Map<String, OsrsMeshAsset> CACHE = new ConcurrentHashMap<>();
    /**
     * Compared by reference in load; any different instance, even one serving the same packs,
     * empties the cache.
     */
    private static ResourceManager cachedResourceManager;

    private OsrsMeshAssetLoader() {
    }

    /**
     * Returns the cached asset, or decodes it on first request, or null when the manifest,
     * texture, mesh or animation cannot be read or validated.
     */
    public static OsrsMeshAsset load(ResourceManager resourceManager, String asset) {
        // Never carry decoded geometry across a ResourceManager identity change.
        if (resourceManager != cachedResourceManager) {
            CACHE.clear();
            cachedResourceManager = resourceManager;
        }
        // The whole decode runs inside the mapping function, so the first caller for a name pays
        // the full parse and filter cost.
        return CACHE.computeIfAbsent(asset, name -> loadUncached(resourceManager, name));
    }

    /**
     * Any exception, including a missing required manifest key, a non-numeric JSON value or an
     * ArithmeticException from the size checks, ends in the catch at the bottom and yields null.
     */
    private static OsrsMeshAsset loadUncached(ResourceManager resourceManager, String asset) {
        try {
            // Every file of an asset lives under meshsets/<asset>/; the manifest names the other
            // three files relative to that folder.
            ResourceLocation manifestLocation = ResourceLocation.fromNamespaceAndPath("anotherscape", "meshsets/" + asset + "/manifest.json");
            Optional<Resource> manifestResource = resourceManager.getResource(manifestLocation);
            if (manifestResource.isEmpty()) {
                AnotherScape.LOGGER.warn("Missing OSRS mesh manifest {}", manifestLocation);
                return null;
            }

            JsonObject manifest;
            try (InputStream in = manifestResource.get().open();
                 InputStreamReader reader = new InputStreamReader(in)) {
                manifest = GSON.fromJson(reader, JsonObject.class);
            }

            // These three keys are required; a missing one makes get return null and the following
            // call fails, which the outer catch turns into a null result.
            int vertexCount = manifest.get("vertexCount").getAsInt();
            int indexCount = manifest.get("indexCount").getAsInt();
            int frameCount = manifest.get("frameCount").getAsInt();
            // Indices are consumed as triangles, so the count must be a positive multiple of
            // three; for example 299 indices is rejected.
            if (vertexCount <= 0 || indexCount <= 0 || indexCount % 3 != 0 || frameCount <= 0) {
                throw new IllegalArgumentException(
                        "Invalid mesh counts: vertices=" + vertexCount + ", indices=" + indexCount + ", frames=" + frameCount);
            }
            // Absent means no truncation; a negative value is clamped to 0, which later truncates
            // the index list to nothing.
            int renderFaceCount = manifest.has("renderFaceCount")
                    ? Math.max(0, manifest.get("renderFaceCount").getAsInt())
                    : Integer.MAX_VALUE;
            float fps = manifest.has("fps") ? manifest.get("fps").getAsFloat() : 20.0F;
            boolean hasVertexColors = manifest.has("hasVertexColors") && manifest.get("hasVertexColors").getAsBoolean();
            // Unlike the other flags, interpolation defaults to true and is only off when the
            // manifest sets it false.
            boolean interpolateFrames = !manifest.has("interpolateFrames") || manifest.get("interpolateFrames").getAsBoolean();
            boolean transparent = manifest.has("transparent") && manifest.get("transparent").getAsBoolean();
            boolean discardWhiteBoxFaces = manifest.has("discardWhiteBoxFaces") && manifest.get("discardWhiteBoxFaces").getAsBoolean();
            boolean discardPaleBoxFaces = manifest.has("discardPaleBoxFaces") && manifest.get("discardPaleBoxFaces").getAsBoolean();
            boolean discardHitboxGuideFaces = manifest.has("discardHitboxGuideFaces") && manifest.get("discardHitboxGuideFaces").getAsBoolean();
            boolean preserveDetachedHorizontalPlanes = manifest.has("preserveDetachedHorizontalPlanes")
                    && manifest.get("preserveDetachedHorizontalPlanes").getAsBoolean();
            long[] discardFaceColors = readDiscardFaceColors(manifest);
            int[] discardFaceIndices = readDiscardFaceIndices(manifest);
            boolean discardOverheadIndicatorFaces = manifest.has("discardOverheadIndicatorFaces")
                    && manifest.get("discardOverheadIndicatorFaces").getAsBoolean();
            // Positive infinity disables the overhead test, because isOverheadIndicatorFace
            // returns false for any non-finite threshold.
            float overheadIndicatorMinAverageY = manifest.has("overheadIndicatorMinAverageY")
                    ? manifest.get("overheadIndicatorMinAverageY").getAsFloat()
                    : Float.POSITIVE_INFINITY;
            String textureFile = manifest.get("texture").getAsString();
            String meshFile = manifest.get("mesh").getAsString();
            String animationFile = manifest.get("animation").getAsString();

            ResourceLocation texturePath = ResourceLocation.fromNamespaceAndPath("anotherscape", "meshsets/" + asset + "/" + textureFile);
            // The texture is only checked for presence here; it is never opened, and its location
            // is passed on as-is.
            if (resourceManager.getResource(texturePath).isEmpty()) {
                if (!"maggot_king".equals(asset) || !hasVertexColors) {
                    AnotherScape.LOGGER.warn("Missing OSRS mesh texture {}", texturePath);
                    return null;
                }
                // Only the vertex-coloured maggot_king falls back to Minecraft's white texture.
                AnotherScape.LOGGER.warn("Missing OSRS mesh texture {}; using vanilla white until resources reload", texturePath);
                texturePath = ResourceLocation.withDefaultNamespace("textures/misc/white.png");
            }

            byte[] meshBytes = readResource(resourceManager, ResourceLocation.fromNamespaceAndPath("anotherscape", "meshsets/" + asset + "/" + meshFile));
            byte[] animationBytes = readResource(resourceManager, ResourceLocation.fromNamespaceAndPath("anotherscape", "meshsets/" + asset + "/" + animationFile));
            // readResource has already logged the cause, so this just abandons the load.
            if (meshBytes == null || animationBytes == null) {
                return null;
            }
            // Each vertex carries eight floats (two UV, three normal, three base position) plus
            // four colour bytes when colours are present. Example: 100 vertices, 300 indices, with
            // colours gives 100*8*4 + 300*4 + 100*4 = 4800 bytes.
            long expectedMeshBytes = vertexCount * 8L * Float.BYTES
                    + indexCount * (long) Integer.BYTES
                    + (hasVertexColors ? vertexCount * 4L : 0L);
            // Three floats of 4 bytes per vertex per frame; 10 frames of 100 vertices must be
            // exactly 12000 bytes. multiplyExact throws on overflow, which the outer catch turns
            // into a failed load.
            long expectedAnimationBytes = Math.multiplyExact(Math.multiplyExact((long) frameCount, vertexCount), 12L);
            if (meshBytes.length != expectedMeshBytes) {
                throw new IllegalArgumentException("Mesh byte count " + meshBytes.length
                        + " does not match manifest byte count " + expectedMeshBytes);
            }
            if (animationBytes.length != expectedAnimationBytes) {
                throw new IllegalArgumentException("Animation byte count " + animationBytes.length
                        + " does not match manifest byte count " + expectedAnimationBytes);
            }

            // Read order must match the file layout: all UVs, all normals, all indices, all base
            // positions, then colours; reordering these loops would misread every later section.
            ByteBuffer meshBuffer = ByteBuffer.wrap(meshBytes).order(ByteOrder.LITTLE_ENDIAN);
            float[] uvs = new float[vertexCount * 2];
            for (int i = 0; i < uvs.length; i++) {
                uvs[i] = readFiniteFloat(meshBuffer, "UV");
            }
            // Stored normals are validated and skipped; normals are recomputed per frame below.
            for (int i = 0; i < vertexCount * 3; i++) {
                // The stored normals are read only to advance the buffer and to reject NaN or
                // infinite values.
                readFiniteFloat(meshBuffer, "normal");
            }
            int[] indices = new int[indexCount];
            for (int i = 0; i < indices.length; i++) {
                // Indices are not range-checked while reading; out-of-range values survive the
                // early filters and are dropped by filterTopologicallyDegenerateFaces.
                indices[i] = meshBuffer.getInt();
            }
            for (int i = 0; i < vertexCount * 3; i++) {
                // Base positions are likewise only validated and skipped; all geometry below comes
                // from the animation frames.
                readFiniteFloat(meshBuffer, "base position");
            }
            byte[] colors = null;
            if (hasVertexColors) {
                colors = new byte[vertexCount * 4];
                // Four bytes per vertex, interpreted by the colour helpers as red, green, blue,
                // alpha in that order.
                meshBuffer.get(colors);
            }

            ByteBuffer animationBuffer = ByteBuffer.wrap(animationBytes).order(ByteOrder.LITTLE_ENDIAN);
            float[][] framePositions = new float[frameCount][vertexCount * 3];
            for (int frame = 0; frame < frameCount; frame++) {
                float[] positions = framePositions[frame];
                for (int i = 0; i < positions.length; i++) {
                    positions[i] = readFiniteFloat(animationBuffer, "animation position");
                }
            }
            // Keeps only the leading faces; with 300 indices (100 faces) and renderFaceCount 40,
            // the first 120 indices remain.
            if (renderFaceCount < indices.length / 3) {
                indices = Arrays.copyOf(indices, renderFaceCount * 3);
            }
            // Runs after truncation, so face ordinals in discardFaceIndices count from the start
            // of the kept list. All position-based tests use frame 0 only.
            indices = filterDiscardedFaces(indices, framePositions[0], colors, discardWhiteBoxFaces, discardPaleBoxFaces,
                    discardFaceColors, discardFaceIndices,
                    discardOverheadIndicatorFaces, overheadIndicatorMinAverageY);
            if (discardHitboxGuideFaces) {
                indices = filterHitboxGuideFaces(indices, framePositions[0], vertexCount, colors);
            }
            if (!preserveDetachedHorizontalPlanes) {
                // This value picks which span a flat component needs before it is removed: at or
                // below it the span is 16, above it 96. Negative infinity means no finite
                // component qualifies for the smaller span, so those assets always need 96.
                float smallFlightHelperMaxY = switch (asset) {
                    case "crimson_swift", "golden_warbler", "copper_longtail", "cerulean_twitch", "tropical_wagtail" -> 8.0F;
                    default -> asset.endsWith("_impling") || asset.equals("sunlight_moth") || asset.equals("moonlight_moth")
                            ? 1.0F
                            : Float.NEGATIVE_INFINITY;
                };
                indices = filterDetachedHorizontalHelperPlanes(indices, framePositions[0], vertexCount, smallFlightHelperMaxY);
            }
            // Also removes any face with an index outside 0..vertexCount-1, which guarantees valid
            // offsets for the geometric filter that follows.
            indices = filterTopologicallyDegenerateFaces(indices, vertexCount);
            // Clips are read before the geometric filter because looping clips let a face survive
            // on the wrap from last to first frame.
            Map<String, OsrsMeshAsset.Clip> clips = readClips(manifest, fps);
            indices = filterGeometricallyDegenerateFaces(indices, framePositions, clips);
            // From here on indexCount describes the filtered list, not the manifest value.
            indexCount = indices.length;
            boolean[] activeVertices = activeVertices(indices, vertexCount);
            int[] activeVertexIndices = activeVertexIndices(activeVertices);
            // Bounds cover every frame but only vertices still referenced by a face, so stripped
            // helper geometry no longer affects size or centring.
            Bounds bounds = bounds(framePositions, activeVertices);
            Bounds scaleBounds = scaleBounds(manifest, clips, framePositions, activeVertices, bounds);
            GroundAnchors groundAnchors = computeFrameGroundAnchors(framePositions, frameCount, activeVertices);
            // Used when renderHeight is absent, non-finite or not positive.
            float defaultHeight = "goblin".equals(asset) ? 1.8F : 2.0F;
            float desiredHeight = manifest.has("renderHeight")
                    ? manifest.get("renderHeight").getAsFloat()
                    : defaultHeight;
            if (!Float.isFinite(desiredHeight) || desiredHeight <= 0.0F) {
                desiredHeight = defaultHeight;
            }
            float extentY = Math.max(0.0F, scaleBounds.maxY - scaleBounds.minY);
            // Example: a scale extent of 50 model units with desired height 2.0 gives scale 0.04.
            // Extents of 0.001 or less fall back to 1 rather than dividing by near zero.
            float scale = extentY > 0.001F ? desiredHeight / extentY : 1.0F;
            if (!Float.isFinite(scale) || scale <= 0.0F) {
                scale = 1.0F;
            }
            // Offsets are the negated centre of the scale bounds in X and Z and the negated
            // minimum Y, so applying them puts the model centred on X/Z with its lowest point at
            // zero.
            float offsetX = -((scaleBounds.minX + scaleBounds.maxX) * 0.5F);
            float offsetY = -scaleBounds.minY;
            float offsetZ = -((scaleBounds.minZ + scaleBounds.maxZ) * 0.5F);
            // Normals are computed from the final index list, so vertices no longer used by any
            // face get the upward fallback from normalize.
            return new OsrsMeshAsset(scale, desiredHeight, offsetX, offsetY, offsetZ, texturePath, vertexCount, indexCount, frameCount, fps,
                    uvs, indices, activeVertexIndices, framePositions, computeFrameNormals(framePositions, indices, frameCount, vertexCount),
                    groundAnchors.frameGroundY(), groundAnchors.framePercentileGroundY(),
                    colors, clips, interpolateFrames, transparent);
        } catch (Exception exception) {
            AnotherScape.LOGGER.error("Failed to load OSRS mesh asset {}", asset, exception);
            return null;
        }
    }

    /**
     * Reads the next four bytes as a float and advances the buffer; NaN or infinity throws and
     * aborts the whole asset load.
     */
    private static float readFiniteFloat(ByteBuffer buffer, String fieldName) {
        float value = buffer.getFloat();
        if (!Float.isFinite(value)) {
            throw new IllegalArgumentException("Mesh contains a non-finite " + fieldName);
        }
        return value;
    }

    /**
     * Drops faces that reference an out-of-range vertex or repeat a vertex, such as (4, 4, 7). A
     * trailing incomplete triple is dropped as well. When nothing is removed the original array is
     * returned rather than a copy.
     */
    static int[] filterTopologicallyDegenerateFaces(int[] indices, int vertexCount) {
        int[] filtered = new int[indices.length];
        int output = 0;
        for (int i = 0; i + 2 < indices.length; i += 3) {
            int i0 = indices[i];
            int i1 = indices[i + 1];
            int i2 = indices[i + 2];
            if (!validVertex(i0, vertexCount)
                    || !validVertex(i1, vertexCount)
                    || !validVertex(i2, vertexCount)
                    || i0 == i1 || i1 == i2 || i0 == i2) {
                continue;
            }
            filtered[output++] = i0;
            filtered[output++] = i1;
            filtered[output++] = i2;
        }
        return output == indices.length ? indices : Arrays.copyOf(filtered, output);
    }

    /**
     * Removes triangles that have no area in any frame, between any two
     * consecutive frames, or across a looping clip's end-to-start wrap.
     */
    static int[] filterGeometricallyDegenerateFaces(
            int[] indices,
            float[][] framePositions,
            Map<String, OsrsMeshAsset.Clip> clips
    ) {
        int[] filtered = new int[indices.length];
        int count = 0;
        for (int face = 0; face < indices.length; face += 3) {
            // Vertex indices become offsets into the flat xyz arrays; the topological filter
            // already guaranteed they are in range.
            int a = indices[face] * 3;
            int b = indices[face + 1] * 3;
            int c = indices[face + 2] * 3;
            boolean visible = false;
            for (int frame = 0; frame < framePositions.length && !visible; frame++) {
                // Passing the same frame twice tests that frame alone; passing the previous frame
                // with this one tests the midpoint between them, which catches faces that collapse
                // in both frames but open up while interpolating.
                visible = triangleHasArea(framePositions[frame], framePositions[frame], a, b, c)
                        || (frame > 0 && triangleHasArea(framePositions[frame - 1], framePositions[frame], a, b, c));
            }
            if (!visible) {
                for (OsrsMeshAsset.Clip clip : clips.values()) {
                    // Clip bounds are checked here because readClips stores start and end without
                    // validation.
                    if (clip.loop()
                            && clip.start() >= 0
                            && clip.end() < framePositions.length
                            && triangleHasArea(framePositions[clip.end()], framePositions[clip.start()], a, b, c)) {
                        visible = true;
                        break;
                    }
                }
            }
            if (visible) {
                filtered[count++] = indices[face];
                filtered[count++] = indices[face + 1];
                filtered[count++] = indices[face + 2];
            }
        }
        return count == indices.length ? indices : Arrays.copyOf(filtered, count);
    }

    /**
     * Averages each edge vector across the two frames, i.e. measures the triangle at the halfway
     * pose, and takes the squared length of the cross product. That length is twice the area, so
     * the test passes for area above 5e-7; edges (1,0,0) and (0,1,0) give squared length 1.
     * Doubles avoid float cancellation on tiny edges.
     */
    private static boolean triangleHasArea(float[] first, float[] second, int a, int b, int c) {
        double ux = ((double) first[b] - first[a] + second[b] - second[a]) * 0.5D;
        double uy = ((double) first[b + 1] - first[a + 1] + second[b + 1] - second[a + 1]) * 0.5D;
        double uz = ((double) first[b + 2] - first[a + 2] + second[b + 2] - second[a + 2]) * 0.5D;
        double vx = ((double) first[c] - first[a] + second[c] - second[a]) * 0.5D;
        double vy = ((double) first[c + 1] - first[a + 1] + second[c + 1] - second[a + 1]) * 0.5D;
        double vz = ((double) first[c + 2] - first[a + 2] + second[c + 2] - second[a + 2]) * 0.5D;
        double nx = uy * vz - uz * vy;
        double ny = uz * vx - ux * vz;
        double nz = ux * vy - uy * vx;
        return nx * nx + ny * ny + nz * nz > 1.0e-12D;
    }

    /**
     * Entries that are not arrays or have fewer than three components are skipped; components are
     * clamped to 0..255 and alpha defaults to 255. Example: [255, 0, 0] packs to 0xFF0000FF, the
     * same packing vertexColor uses, so equality comparison works.
     */
    private static long[] readDiscardFaceColors(JsonObject manifest) {
        if (!manifest.has("discardFaceColors") || !manifest.get("discardFaceColors").isJsonArray()) {
            return new long[0];
        }
        ArrayList<Long> packedColors = new ArrayList<>();
        for (JsonElement element : manifest.getAsJsonArray("discardFaceColors")) {
            if (!element.isJsonArray()) {
                continue;
            }
            JsonArray components = element.getAsJsonArray();
            if (components.size() < 3) {
                continue;
            }
            int red = clampByte(components.get(0).getAsInt());
            int green = clampByte(components.get(1).getAsInt());
            int blue = clampByte(components.get(2).getAsInt());
            int alpha = components.size() >= 4 ? clampByte(components.get(3).getAsInt()) : 0xFF;
            packedColors.add(packColor(red, green, blue, alpha));
        }
        long[] colors = new long[packedColors.size()];
        for (int i = 0; i < packedColors.size(); i++) {
            colors[i] = packedColors.get(i);
        }
        return colors;
    }

    /**
     * Negative ordinals are dropped, and the result is sorted and deduplicated because
     * filterDiscardedFaces looks ordinals up with binary search. A non-numeric entry throws and
     * fails the asset load.
     */
    private static int[] readDiscardFaceIndices(JsonObject manifest) {
        if (!manifest.has("discardFaceIndices") || !manifest.get("discardFaceIndices").isJsonArray()) {
            return new int[0];
        }
        return StreamSupport.stream(manifest.getAsJsonArray("discardFaceIndices").spliterator(), false)
                .mapToInt(element -> element.getAsInt())
                .filter(index -> index >= 0)
                .sorted()
                .distinct()
                .toArray();
    }

    /**
     * start and end are required in every object-valued clip and are not range-checked here;
     * consumers check them. Non-object entries are skipped, and clips without their own fps
     * inherit the manifest rate.
     */
    private static Map<String, OsrsMeshAsset.Clip> readClips(JsonObject manifest, float defaultFps) {
        Map<String, OsrsMeshAsset.Clip> clips = new HashMap<>();
        if (!manifest.has("clips") || !manifest.get("clips").isJsonObject()) {
            return clips;
        }

        JsonObject clipObject = manifest.getAsJsonObject("clips");
        for (Map.Entry<String, JsonElement> entry : clipObject.entrySet()) {
            if (!entry.getValue().isJsonObject()) {
                continue;
            }
            JsonObject value = entry.getValue().getAsJsonObject();
            int start = value.get("start").getAsInt();
            int end = value.get("end").getAsInt();
            boolean loop = value.has("loop") && value.get("loop").getAsBoolean();
            float fps = value.has("fps") ? value.get("fps").getAsFloat() : defaultFps;
            clips.put(entry.getKey(), new OsrsMeshAsset.Clip(start, end, loop, fps));
        }
        return clips;
    }

    /**
     * Returns null after logging for a missing resource or any read error, so callers only need a
     * null check.
     */
    private static byte[] readResource(ResourceManager resourceManager, ResourceLocation location) {
        try {
            Optional<Resource> resource = resourceManager.getResource(location);
            if (resource.isEmpty()) {
                AnotherScape.LOGGER.warn("Missing OSRS mesh resource {}", location);
                return null;
            }
            try (InputStream in = resource.get().open()) {
                return in.readAllBytes();
            }
        } catch (Exception exception) {
            AnotherScape.LOGGER.error("Failed to read OSRS mesh resource {}", location, exception);
            return null;
        }
    }

    private static int[] filterDiscardedFaces(
            int[] indices,
            float[] framePositions,
            byte[] colors,
            boolean discardWhiteBoxFaces,
            boolean discardPaleBoxFaces,
            long[] discardFaceColors,
            int[] discardFaceIndices,
            boolean discardOverheadIndicatorFaces,
            float overheadIndicatorMinAverageY
    ) {
        // Returns early only when no colour rule can apply and no index or overhead rule is set.
        // When colour flags are set but colours are absent the loop still runs; the colour helpers
        // then return false for every face.
        if ((!discardWhiteBoxFaces && !discardPaleBoxFaces && discardFaceColors.length == 0) || colors == null) {
            if (discardFaceIndices.length == 0 && !discardOverheadIndicatorFaces) {
                return indices;
            }
        }
        int[] filtered = new int[indices.length];
        int output = 0;
        for (int i = 0; i + 2 < indices.length; i += 3) {
            // i / 3 is the face's ordinal within the current, possibly truncated, index list.
            if (Arrays.binarySearch(discardFaceIndices, i / 3) >= 0) {
                continue;
            }
            int i0 = indices[i];
            int i1 = indices[i + 1];
            int i2 = indices[i + 2];
            if (discardWhiteBoxFaces && isWhiteBoxFace(colors, i0, i1, i2)) {
                continue;
            }
            if (discardPaleBoxFaces && isPaleBoxFace(colors, i0, i1, i2)) {
                continue;
            }
            if (discardFaceColors.length > 0 && isDiscardFaceColor(colors, discardFaceColors, i0, i1, i2)) {
                continue;
            }
            if (discardOverheadIndicatorFaces && isOverheadIndicatorFace(framePositions, i0, i1, i2, overheadIndicatorMinAverageY)) {
                continue;
            }
            filtered[output++] = i0;
            filtered[output++] = i1;
            filtered[output++] = i2;
        }
        if (output == indices.length) {
            return indices;
        }
        return Arrays.copyOf(filtered, output);
    }

    /**
     * Removes flat horizontal components whose X and Z spans reach 16 units
     * when they lie at or below smallFlightHelperMaxY, otherwise 96 units.
     * Vertices at identical positions are joined into one component.
     */
    private static int[] filterDetachedHorizontalHelperPlanes(
            int[] indices,
            float[] positions,
            int vertexCount,
            float smallFlightHelperMaxY
    ) {
        // parent[v] == -1 marks a vertex not referenced by any face; such vertices are ignored in
        // every pass below.
        if (indices.length < 3 || vertexCount <= 0) {
            return indices;
        }

        int[] parent = new int[vertexCount];
        Arrays.fill(parent, -1);
        Map<MeshPoint, Integer> firstVertexAtPosition = new HashMap<>();

        for (int index : indices) {
            if (!validVertex(index, vertexCount)) {
                continue;
            }
            if (parent[index] < 0) {
                parent[index] = index;
            }
            int base = index * 3;
            if (!validPosition(positions, base)) {
                continue;
            }
            MeshPoint point = new MeshPoint(
                    Float.floatToIntBits(positions[base]),
                    Float.floatToIntBits(positions[base + 1]),
                    Float.floatToIntBits(positions[base + 2])
            );
            // Vertices whose positions have identical float bit patterns are merged, so seams
            // where a mesh duplicates vertices still form one component.
            Integer existing = firstVertexAtPosition.putIfAbsent(point, index);
            if (existing != null) {
                union(parent, index, existing);
            }
        }

        for (int i = 0; i + 2 < indices.length; i += 3) {
            int i0 = indices[i];
            int i1 = indices[i + 1];
            int i2 = indices[i + 2];
            if (!validVertex(i0, vertexCount) || !validVertex(i1, vertexCount) || !validVertex(i2, vertexCount)
                    || parent[i0] < 0 || parent[i1] < 0 || parent[i2] < 0) {
                continue;
            }
            // Two unions per triangle join all three corners into one component.
            union(parent, i0, i1);
            union(parent, i1, i2);
        }

        float[] minX = new float[vertexCount];
        float[] minY = new float[vertexCount];
        float[] minZ = new float[vertexCount];
        float[] maxX = new float[vertexCount];
        float[] maxY = new float[vertexCount];
        float[] maxZ = new float[vertexCount];
        Arrays.fill(minX, Float.POSITIVE_INFINITY);
        Arrays.fill(minY, Float.POSITIVE_INFINITY);
        Arrays.fill(minZ, Float.POSITIVE_INFINITY);
        Arrays.fill(maxX, Float.NEGATIVE_INFINITY);
        Arrays.fill(maxY, Float.NEGATIVE_INFINITY);
        Arrays.fill(maxZ, Float.NEGATIVE_INFINITY);

        // Accumulates a frame-0 bounding box per component, stored at the component's root slot.
        for (int vertex = 0; vertex < vertexCount; vertex++) {
            if (parent[vertex] < 0) {
                continue;
            }
            int base = vertex * 3;
            if (!validPosition(positions, base)) {
                continue;
            }
            int root = find(parent, vertex);
            minX[root] = Math.min(minX[root], positions[base]);
            minY[root] = Math.min(minY[root], positions[base + 1]);
            minZ[root] = Math.min(minZ[root], positions[base + 2]);
            maxX[root] = Math.max(maxX[root], positions[base]);
            maxY[root] = Math.max(maxY[root], positions[base + 1]);
            maxZ[root] = Math.max(maxZ[root], positions[base + 2]);
        }

        boolean[] discardComponent = new boolean[vertexCount];
        for (int root = 0; root < vertexCount; root++) {
            if (parent[root] < 0 || find(parent, root) != root || !Float.isFinite(minY[root])) {
                continue;
            }
            // Example: a component at Y = 5 that is 20 wide in X and Z, with smallFlightHelperMaxY
            // 8, needs span 16 and is removed; with the default threshold it needs 96 and stays.
            float minimumSpan = maxY[root] <= smallFlightHelperMaxY ? 16.0F : 96.0F;
            discardComponent[root] = maxY[root] - minY[root] <= 0.01F
                    && maxX[root] - minX[root] >= minimumSpan
                    && maxZ[root] - minZ[root] >= minimumSpan;
        }

        int[] filtered = new int[indices.length];
        int count = 0;
        for (int i = 0; i + 2 < indices.length; i += 3) {
            int i0 = indices[i];
            // Faces whose vertices were all valid were unioned together, so the first vertex's
            // component stands for the whole face.
            if (validVertex(i0, vertexCount) && parent[i0] >= 0 && discardComponent[find(parent, i0)]) {
                continue;
            }
            filtered[count++] = indices[i];
            filtered[count++] = indices[i + 1];
            filtered[count++] = indices[i + 2];
        }
        return count == indices.length ? indices : Arrays.copyOf(filtered, count);
    }

    /**
     * Bounds are taken over every vertex in frame 0, including ones no face uses, and colours are
     * required, so meshes without vertex colours are returned unchanged.
     */
    private static int[] filterHitboxGuideFaces(
            int[] indices,
            float[] positions,
            int vertexCount,
            byte[] colors
    ) {
        if (indices.length < 3 || positions == null || colors == null) {
            return indices;
        }
        float[] bounds = boundsXyz(positions);
        int[] filtered = new int[indices.length];
        int output = 0;
        for (int i = 0; i + 2 < indices.length; i += 3) {
            int i0 = indices[i];
            int i1 = indices[i + 1];
            int i2 = indices[i + 2];
            if (isHitboxGuideTriangle(i0, i1, i2, vertexCount, positions, colors, bounds)) {
                continue;
            }
            filtered[output++] = i0;
            filtered[output++] = i1;
            filtered[output++] = i2;
        }
        return output == indices.length ? indices : Arrays.copyOf(filtered, output);
    }

    /**
     * A face counts as a guide only if all of these hold: the average colour is at least 190 in
     * each of R, G and B; the whole model spans at least 16 in X and Z and 32 in Y; the face is
     * flat and lies at the bottom or top of the model; and every corner sits near a corner of the
     * X/Z footprint.
     */
    private static boolean isHitboxGuideTriangle(
            int i0,
            int i1,
            int i2,
            int vertexCount,
            float[] positions,
            byte[] colors,
            float[] bounds
    ) {
        if (!validVertex(i0, vertexCount) || !validVertex(i1, vertexCount) || !validVertex(i2, vertexCount)) {
            return false;
        }
        int[] color = averageColor(colors, i0, i1, i2);
        if (color[0] < 190 || color[1] < 190 || color[2] < 190) {
            return false;
        }
        float extentX = Math.max(0.0F, bounds[1] - bounds[0]);
        float extentY = Math.max(0.0F, bounds[3] - bounds[2]);
        float extentZ = Math.max(0.0F, bounds[5] - bounds[4]);
        if (extentX < 16.0F || extentY < 32.0F || extentZ < 16.0F) {
            return false;
        }
        float y0 = positions[i0 * 3 + 1];
        float y1 = positions[i1 * 3 + 1];
        float y2 = positions[i2 * 3 + 1];
        float triangleMinY = Math.min(y0, Math.min(y1, y2));
        float triangleMaxY = Math.max(y0, Math.max(y1, y2));
        // Example: a model 100 tall gives tolerance max(0.05, 0.2) = 0.2, so the face's Y spread
        // must be at most 0.2 and it must sit within 0.2 of the lowest or highest Y.
        float yTolerance = Math.max(0.05F, extentY * 0.002F);
        boolean horizontalAtEnd = triangleMaxY - triangleMinY <= yTolerance
                && (triangleMinY <= bounds[2] + yTolerance || triangleMaxY >= bounds[3] - yTolerance);
        if (!horizontalAtEnd) {
            return false;
        }
        // Example: a 50-wide model gives an X band of max(4, 11) = 11 from either X edge.
        float edgeBandX = Math.max(4.0F, extentX * 0.22F);
        float edgeBandZ = Math.max(4.0F, extentZ * 0.22F);
        return nearCorner(positions, i0, bounds, edgeBandX, edgeBandZ)
                && nearCorner(positions, i1, bounds, edgeBandX, edgeBandZ)
                && nearCorner(positions, i2, bounds, edgeBandX, edgeBandZ);
    }

    /**
     * True when the vertex lies within the band of either X edge and also within the band of
     * either Z edge, i.e. in one of the four corner regions of the footprint.
     */
    private static boolean nearCorner(float[] positions, int vertex, float[] bounds, float edgeBandX, float edgeBandZ) {
        float x = positions[vertex * 3];
        float z = positions[vertex * 3 + 2];
        return (Math.abs(x - bounds[0]) <= edgeBandX || Math.abs(bounds[1] - x) <= edgeBandX)
                && (Math.abs(z - bounds[4]) <= edgeBandZ || Math.abs(bounds[5] - z) <= edgeBandZ);
    }

    /**
     * Integer mean of the three vertices' red, green and blue bytes; alpha is ignored. An
     * out-of-range vertex yields black, which fails the 190 threshold.
     */
    private static int[] averageColor(byte[] colors, int i0, int i1, int i2) {
        int b0 = i0 * 4;
        int b1 = i1 * 4;
        int b2 = i2 * 4;
        if (b0 < 0 || b1 < 0 || b2 < 0
                || b0 + 2 >= colors.length
                || b1 + 2 >= colors.length
                || b2 + 2 >= colors.length) {
            return new int[]{0, 0, 0};
        }
        return new int[]{
                ((colors[b0] & 0xFF) + (colors[b1] & 0xFF) + (colors[b2] & 0xFF)) / 3,
                ((colors[b0 + 1] & 0xFF) + (colors[b1 + 1] & 0xFF) + (colors[b2 + 1] & 0xFF)) / 3,
                ((colors[b0 + 2] & 0xFF) + (colors[b1 + 2] & 0xFF) + (colors[b2 + 2] & 0xFF)) / 3
        };
    }

    /**
     * Returns {minX, maxX, minY, maxY, minZ, maxZ}; with no complete triple the mins stay positive
     * and the maxes negative infinity.
     */
    private static float[] boundsXyz(float[] positions) {
        float minX = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        float minZ = Float.POSITIVE_INFINITY;
        float maxZ = Float.NEGATIVE_INFINITY;
        for (int i = 0; i + 2 < positions.length; i += 3) {
            minX = Math.min(minX, positions[i]);
            maxX = Math.max(maxX, positions[i]);
            minY = Math.min(minY, positions[i + 1]);
            maxY = Math.max(maxY, positions[i + 1]);
            minZ = Math.min(minZ, positions[i + 2]);
            maxZ = Math.max(maxZ, positions[i + 2]);
        }
        return new float[]{minX, maxX, minY, maxY, minZ, maxZ};
    }

    /**
     * First walks to the root, then points every node on the path straight at it, so later lookups
     * are shorter. Callers must have set parent[v] = v for each vertex they pass.
     */
    private static int find(int[] parent, int vertex) {
        int root = vertex;
        while (parent[root] != root) {
            root = parent[root];
        }
        while (parent[vertex] != vertex) {
            int next = parent[vertex];
            parent[vertex] = root;
            vertex = next;
        }
        return root;
    }

    /**
     * Attaches the second root under the first; there is no rank or size balancing.
     */
    private static void union(int[] parent, int first, int second) {
        int firstRoot = find(parent, first);
        int secondRoot = find(parent, second);
        if (firstRoot != secondRoot) {
            parent[secondRoot] = firstRoot;
        }
    }

    /**
     * Marks every vertex referenced by the filtered index list; bounds and ground anchors consider
     * only these.
     */
    private static boolean[] activeVertices(int[] indices, int vertexCount) {
        boolean[] active = new boolean[Math.max(0, vertexCount)];
        for (int index : indices) {
            if (validVertex(index, vertexCount)) {
                active[index] = true;
            }
        }
        return active;
    }

    /**
     * Two passes: count, then fill, giving the active vertex numbers in ascending order.
     */
    private static int[] activeVertexIndices(boolean[] activeVertices) {
        int count = 0;
        for (boolean activeVertex : activeVertices) {
            if (activeVertex) {
                count++;
            }
        }
        int[] indices = new int[count];
        int output = 0;
        for (int vertex = 0; vertex < activeVertices.length; vertex++) {
            if (activeVertices[vertex]) {
                indices[output++] = vertex;
            }
        }
        return indices;
    }

    private static boolean isWhiteBoxFace(byte[] colors, int i0, int i1, int i2) {
        return colors != null && isWhiteVertex(colors, i0) && isWhiteVertex(colors, i1) && isWhiteVertex(colors, i2);
    }

    /**
     * Every corner must be pale; one saturated vertex keeps the face.
     */
    private static boolean isPaleBoxFace(byte[] colors, int i0, int i1, int i2) {
        return colors != null
                && isPaleBoxVertex(colors, i0)
                && isPaleBoxVertex(colors, i1)
                && isPaleBoxVertex(colors, i2);
    }

    /**
     * All three corners must share the same packed RGBA, and it must equal a listed colour. The -1
     * sentinel from vertexColor never matches, since packed colours are non-negative.
     */
    private static boolean isDiscardFaceColor(byte[] colors, long[] discardFaceColors, int i0, int i1, int i2) {
        long color0 = vertexColor(colors, i0);
        if (color0 < 0L || color0 != vertexColor(colors, i1) || color0 != vertexColor(colors, i2)) {
            return false;
        }
        for (long discardColor : discardFaceColors) {
            if (color0 == discardColor) {
                return true;
            }
        }
        return false;
    }

    private static boolean isWhiteVertex(byte[] colors, int vertex) {
        int base = vertex * 4;
        if (base < 0 || base + 3 >= colors.length) {
            return false;
        }
        int red = colors[base] & 0xFF;
        int green = colors[base + 1] & 0xFF;
        int blue = colors[base + 2] & 0xFF;
        int alpha = colors[base + 3] & 0xFF;
        // Near-white and mostly opaque: alpha at least 200 and each channel at least 248.
        return alpha >= 200 && red >= 248 && green >= 248 && blue >= 248;
    }

    private static boolean isPaleBoxVertex(byte[] colors, int vertex) {
        int base = vertex * 4;
        if (base < 0 || base + 3 >= colors.length) {
            return false;
        }
        int red = colors[base] & 0xFF;
        int green = colors[base + 1] & 0xFF;
        int blue = colors[base + 2] & 0xFF;
        int alpha = colors[base + 3] & 0xFF;
        int min = Math.min(red, Math.min(green, blue));
        int max = Math.max(red, Math.max(green, blue));
        // Light grey-ish: alpha and the smallest channel at least 180 with a channel spread of at
        // most 32. Example: (200, 210, 230) has spread 30 and qualifies; (180, 180, 220) has
        // spread 40 and does not.
        return alpha >= 180 && min >= 180 && max - min <= 32;
    }

    /**
     * Returns -1 for absent colours or an out-of-range vertex, which callers treat as "no colour".
     */
    private static long vertexColor(byte[] colors, int vertex) {
        if (colors == null) {
            return -1L;
        }
        int base = vertex * 4;
        if (base < 0 || base + 3 >= colors.length) {
            return -1L;
        }
        return packColor(colors[base] & 0xFF, colors[base + 1] & 0xFF, colors[base + 2] & 0xFF, colors[base + 3] & 0xFF);
    }

    /**
     * Built in a long so that a red value of 128 or more does not make the result negative and
     * collide with the -1 sentinel.
     */
    private static long packColor(int red, int green, int blue, int alpha) {
        return ((long) red << 24) | ((long) green << 16) | ((long) blue << 8) | alpha;
    }

    private static int clampByte(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /**
     * Uses frame-0 heights; a face whose mean corner Y is at or above the threshold is treated as
     * an overhead indicator. Example: Y values 30, 32, 34 average 32 and are removed with
     * threshold 32.
     */
    private static boolean isOverheadIndicatorFace(float[] framePositions, int i0, int i1, int i2, float minAverageY) {
        if (!Float.isFinite(minAverageY)) {
            return false;
        }
        int b0 = i0 * 3;
        int b1 = i1 * 3;
        int b2 = i2 * 3;
        if (!validPosition(framePositions, b0) || !validPosition(framePositions, b1) || !validPosition(framePositions, b2)) {
            return false;
        }
        float averageY = (framePositions[b0 + 1] + framePositions[b1 + 1] + framePositions[b2 + 1]) / 3.0F;
        return averageY >= minAverageY;
    }

    /**
     * True when all three coordinates starting at base lie inside the array.
     */
    private static boolean validPosition(float[] positions, int base) {
        return base >= 0 && base + 2 < positions.length;
    }

    private static Bounds bounds(float[][] framePositions, boolean[] activeVertices) {
        return bounds(framePositions, activeVertices, 0, framePositions.length - 1);
    }

    /**
     * Absent or non-primitive scaleBoundsClip means the all-frame bounds are used. A named clip
     * that is missing or out of range throws and fails the load. A clip with start after end
     * yields the origin-only bounds, giving zero height and thus scale 1.
     */
    private static Bounds scaleBounds(
            JsonObject manifest,
            Map<String, OsrsMeshAsset.Clip> clips,
            float[][] framePositions,
            boolean[] activeVertices,
            Bounds fallback
    ) {
        if (!manifest.has("scaleBoundsClip") || !manifest.get("scaleBoundsClip").isJsonPrimitive()) {
            return fallback;
        }
        String clipName = manifest.get("scaleBoundsClip").getAsString();
        OsrsMeshAsset.Clip clip = clips.get(clipName);
        if (clip == null || clip.start() < 0 || clip.end() >= framePositions.length) {
            throw new IllegalArgumentException("Invalid scaleBoundsClip '" + clipName + "'");
        }
        return bounds(framePositions, activeVertices, clip.start(), clip.end());
    }

    /**
     * The frame range is clamped to the available frames; when no active vertex is seen, the
     * result is a single point at the origin instead of infinite bounds.
     */
    private static Bounds bounds(float[][] framePositions, boolean[] activeVertices, int firstFrame, int lastFrame) {
        Bounds bounds = new Bounds();
        int first = Math.max(0, firstFrame);
        int last = Math.min(framePositions.length - 1, lastFrame);
        for (int frame = first; frame <= last; frame++) {
            float[] positions = framePositions[frame];
            for (int vertex = 0; vertex < activeVertices.length; vertex++) {
                if (!activeVertices[vertex]) {
                    continue;
                }
                int base = vertex * 3;
                if (!validPosition(positions, base)) {
                    continue;
                }
                bounds.accept(positions[base], positions[base + 1], positions[base + 2]);
            }
        }
        return bounds.valid ? bounds : Bounds.empty();
    }

    /**
     * Each face adds its unnormalized cross product to its three corners, so larger faces weigh
     * more; each vertex sum is then normalized. Winding order decides the direction of each face's
     * contribution.
     */
    private static float[][] computeFrameNormals(float[][] framePositions, int[] indices, int frameCount, int vertexCount) {
        float[][] normals = new float[frameCount][vertexCount * 3];
        for (int frame = 0; frame < frameCount; frame++) {
            float[] positions = framePositions[frame];
            float[] frameNormals = normals[frame];
            for (int i = 0; i + 2 < indices.length; i += 3) {
                int i0 = indices[i];
                int i1 = indices[i + 1];
                int i2 = indices[i + 2];
                if (!validVertex(i0, vertexCount) || !validVertex(i1, vertexCount) || !validVertex(i2, vertexCount)) {
                    continue;
                }
                int b0 = i0 * 3;
                int b1 = i1 * 3;
                int b2 = i2 * 3;
                float ax = positions[b1] - positions[b0];
                float ay = positions[b1 + 1] - positions[b0 + 1];
                float az = positions[b1 + 2] - positions[b0 + 2];
                float bx = positions[b2] - positions[b0];
                float by = positions[b2 + 1] - positions[b0 + 1];
                float bz = positions[b2 + 2] - positions[b0 + 2];
                float nx = ay * bz - az * by;
                float ny = az * bx - ax * bz;
                float nz = ax * by - ay * bx;
                addNormal(frameNormals, b0, nx, ny, nz);
                addNormal(frameNormals, b1, nx, ny, nz);
                addNormal(frameNormals, b2, nx, ny, nz);
            }
            for (int vertex = 0; vertex < vertexCount; vertex++) {
                int base = vertex * 3;
                normalize(frameNormals, base);
            }
        }
        return normals;
    }

    /**
     * Per frame, collects Y of active vertices, sorts them, and stores the stable ground anchor
     * plus the values at the 1, 2, 5 and 10 percent positions. Rows of framePercentileGroundY
     * follow the order of supportedPercentiles. Frames without any active vertex get 0 everywhere.
     */
    private static GroundAnchors computeFrameGroundAnchors(
            float[][] framePositions,
            int frameCount,
            boolean[] activeVertices
    ) {
        float[] frameGroundY = new float[frameCount];
        float[][] framePercentileGroundY = new float[4][frameCount];
        float[] supportedPercentiles = {0.01F, 0.02F, 0.05F, 0.10F};
        // One scratch array reused for every frame; only its first count entries are sorted and
        // read.
        float[] yValues = new float[Math.max(1, activeVertices.length)];
        for (int frame = 0; frame < frameCount; frame++) {
            float[] positions = framePositions[frame];
            int count = 0;
            for (int vertex = 0; vertex < activeVertices.length; vertex++) {
                if (!activeVertices[vertex]) {
                    continue;
                }
                int base = vertex * 3;
                if (validPosition(positions, base)) {
                    float y = positions[base + 1];
                    if (Float.isFinite(y)) {
                        yValues[count++] = y;
                    }
                }
            }
            if (count <= 0) {
                frameGroundY[frame] = 0.0F;
                for (float[] percentileAnchors : framePercentileGroundY) {
                    percentileAnchors[frame] = 0.0F;
                }
                continue;
            }
            Arrays.sort(yValues, 0, count);
            frameGroundY[frame] = stableGroundAnchorY(yValues, count);
            for (int percentileIndex = 0; percentileIndex < supportedPercentiles.length; percentileIndex++) {
                int groundIndex = percentileGroundIndex(count, supportedPercentiles[percentileIndex]);
                framePercentileGroundY[percentileIndex][frame] = yValues[groundIndex];
            }
        }
        return new GroundAnchors(frameGroundY, framePercentileGroundY);
    }

    /**
     * Example: count 200 at 5 percent gives index 10; count 50 at 1 percent gives floor(0.5) = 0.
     */
    private static int percentileGroundIndex(int count, float percentile) {
        return Math.max(0, Math.min(count - 1, (int) Math.floor(count * percentile)));
    }

    /**
     * Requires values sorted ascending. With fewer than 200 values the 1 percent limit rounds down
     * to 0 and the minimum is returned.
     */
    public static float stableGroundAnchorY(float[] sortedYValues, int count) {
        if (count <= 0) {
            return 0.0F;
        }
        int supportLimit = Math.max(0, Math.min(count - 1, (int) Math.floor(count * 0.01F)));
        if (supportLimit == 0) {
            return sortedYValues[0];
        }
        // The core spans the 1st to 99th percentile; with 300 values that is index 3 to index 297.
        int upperCoreIndex = Math.max(supportLimit, Math.min(count - 1, (int) Math.floor(count * 0.99F)));
        float coreHeight = Math.max(0.0F, sortedYValues[upperCoreIndex] - sortedYValues[supportLimit]);
        // A large gap among the lowest one percent of vertices marks a detached
        // cluster below the model; the anchor is then placed above that gap.
        float detachedGapThreshold = Math.max(1.0F, coreHeight * 0.10F);
        float largestGap = 0.0F;
        int anchorIndex = 0;
        // Example: lowest values -20, 0, 0.1, 0.2 with core height 50 give threshold 5; the gap of
        // 20 at index 1 exceeds it, so the anchor is 0. On equal gaps the lowest one is kept
        // because the comparison is strict.
        for (int index = 1; index <= supportLimit; index++) {
            float gap = sortedYValues[index] - sortedYValues[index - 1];
            if (gap > largestGap) {
                largestGap = gap;
                anchorIndex = index;
            }
        }
        return largestGap > detachedGapThreshold ? sortedYValues[anchorIndex] : sortedYValues[0];
    }

    private record GroundAnchors(float[] frameGroundY, float[][] framePercentileGroundY) {
    }

    private static void addNormal(float[] normals, int base, float nx, float ny, float nz) {
        normals[base] += nx;
        normals[base + 1] += ny;
        normals[base + 2] += nz;
    }

    /**
     * Normalizes in place; a zero or near-zero sum, as for vertices used by no face, becomes the
     * up vector (0, 1, 0).
     */
    private static void normalize(float[] values, int base) {
        float nx = values[base];
        float ny = values[base + 1];
        float nz = values[base + 2];
        float lengthSquared = nx * nx + ny * ny + nz * nz;
        if (lengthSquared > 1.0e-12F) {
            float inverseLength = (float) (1.0D / Math.sqrt(lengthSquared));
            values[base] = nx * inverseLength;
            values[base + 1] = ny * inverseLength;
            values[base + 2] = nz * inverseLength;
        } else {
            values[base] = 0.0F;
            values[base + 1] = 1.0F;
            values[base + 2] = 0.0F;
        }
    }

    private static boolean validVertex(int index, int vertexCount) {
        return index >= 0 && index < vertexCount;
    }

    /**
     * Holds raw float bits so the record's equality and hash treat two positions as the same only
     * when their bit patterns match exactly.
     */
    private record MeshPoint(int x, int y, int z) {
    }

    /**
     * Starts with inverted infinite extents and valid false; each accept call widens the box and
     * marks it valid.
     */
    private static final class Bounds {
        private float minX = Float.POSITIVE_INFINITY;
        private float minY = Float.POSITIVE_INFINITY;
        private float minZ = Float.POSITIVE_INFINITY;
        private float maxX = Float.NEGATIVE_INFINITY;
        private float maxY = Float.NEGATIVE_INFINITY;
        private float maxZ = Float.NEGATIVE_INFINITY;
        private boolean valid;

        private void accept(float x, float y, float z) {
            valid = true;
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            minZ = Math.min(minZ, z);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
            maxZ = Math.max(maxZ, z);
        }

        /**
         * A single point at the origin, so extent and centre computations give zero rather than
         * infinities.
         */
        private static Bounds empty() {
            Bounds bounds = new Bounds();
            bounds.accept(0.0F, 0.0F, 0.0F);
            return bounds;
        }
    }
}
