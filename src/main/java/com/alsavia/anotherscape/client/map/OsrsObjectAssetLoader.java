/*
 * Decodes per-object model assets from gzip-compressed binary resources and keeps them in a
 * bounded cache keyed by object id that all callers share. load decodes on a miss through
 * loadUncached, while cached and isPrepared only read the cache. Every entry point first hands its
 * ResourceManager to useResourceManager, which empties the cache whenever a different manager
 * shows up. Missing or undecodable assets are stored as empty Optionals, so an id is not fetched
 * again until its entry is evicted or the cache is cleared.
 */
package com.alsavia.anotherscape.client.map;

import com.alsavia.anotherscape.AnotherScape;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public final class OsrsObjectAssetLoader {
	private static final int MAGIC = 0x41534F41;
	private static final int MIN_VERSION = 1;
	private static final int MAX_VERSION = 4;
	private static final int MAX_GEOMETRIES = 256, MAX_VERTICES = 2_000_000, MAX_FACES = 4_000_000;
	private static final int MAX_ANIMATION_FRAMES = 2048;
	private static final int MAX_CACHED_ASSETS = 1024;
	/**
	 * Access-ordered LinkedHashMap used as an LRU cache: each get or computeIfAbsent moves the
	 * entry to the end, and when an insert takes the size past MAX_CACHED_ASSETS (1024) the least
	 * recently used entry is dropped.
	 */
	private static final Map<Integer, Optional<OsrsObjectAsset>> CACHE = Collections.synchronizedMap(new LinkedHashMap<>(512, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<Integer, Optional<OsrsObjectAsset>> eldest) {
			return size() > MAX_CACHED_ASSETS;
		}
	});
	/**
	 * Each flag lets its log line fire once per run instead of once per object.
	 */
	private static final AtomicBoolean FIRST_LOAD_LOGGED = new AtomicBoolean();
	private static final AtomicBoolean FIRST_MISSING_LOGGED = new AtomicBoolean();

	/**
	 * Manager the cached entries were loaded from; it is compared by identity, not equality.
	 */
	private static ResourceManager cachedResourceManager;

	private OsrsObjectAssetLoader() { }

	public static OsrsObjectAsset load(ResourceManager resources, int objectId) {
		useResourceManager(resources);
		// The Optional wrapper is needed because computeIfAbsent stores nothing for a null result.
		// A failed load is therefore cached as empty and still returns null here. The synchronized
		// map runs the whole decode under its lock.
		return CACHE.computeIfAbsent(objectId, ignored -> Optional.ofNullable(loadUncached(resources, objectId))).orElse(null);
	}

	/**
	 * Returns an already-decoded object without triggering resource loading.
	 * A {@code null} result can therefore mean either "still missing" or "not yet prepared".
	 */
	public static OsrsObjectAsset cached(ResourceManager resources, int objectId) {
		useResourceManager(resources);
		Optional<OsrsObjectAsset> cached = CACHE.get(objectId);
		return cached == null ? null : cached.orElse(null);
	}

	/**
	 * Also true for ids whose load found nothing, because their cached value is an empty Optional.
	 */
	static boolean isPrepared(ResourceManager resources, int objectId) {
		useResourceManager(resources);
		return CACHE.containsKey(objectId);
	}

	/**
	 * The unlocked check is a fast path for the usual unchanged manager. The second check under
	 * the lock makes sure only the first thread that sees a new manager clears the cache.
	 */
	private static void useResourceManager(ResourceManager resources) {
		if (resources == cachedResourceManager) {
			return;
		}
		synchronized (CACHE) {
			if (resources != cachedResourceManager) {
				CACHE.clear();
				cachedResourceManager = resources;
			}
		}
	}

	private static OsrsObjectAsset loadUncached(ResourceManager resources, int objectId) {
		// Objects are grouped into folders of 256 ids. For example, id 12345 resolves to
		// osrs_map/objects/48/o12345.bin.gz.
		ResourceLocation location = ResourceLocation.fromNamespaceAndPath("anotherscape", "osrs_map/objects/" + (objectId >>> 8) + "/o" + objectId + ".bin.gz");
		Optional<Resource> resource = resources.getResource(location);
		if (resource.isEmpty()) {
			if (FIRST_MISSING_LOGGED.compareAndSet(false, true)) {
				AnotherScape.LOGGER.error("OSRS cache-object asset resource is missing: {}", location);
			}
			return null;
		}
		// Reading past the end of the stream throws, so a truncated file ends up in the catch
		// below.
		try (InputStream raw = resource.get().open(); DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(raw, 65536)))) {
			int magic = in.readInt();
			int version = in.readInt();
			int storedObjectId = in.readInt();
			// The stored id has to match the requested one, so a file placed under the wrong name
			// is rejected.
			if (magic != MAGIC || version < MIN_VERSION || version > MAX_VERSION || storedObjectId != objectId) {
				throw new IllegalStateException("Invalid object asset header");
			}
			int geometryCount = in.readUnsignedShort();
			if (geometryCount > MAX_GEOMETRIES) {
				throw new IllegalStateException("Invalid geometry count " + geometryCount);
			}
			Map<Integer, OsrsObjectAsset.Geometry> geometries = new HashMap<>(geometryCount);
			for (int geometryIndex = 0; geometryIndex < geometryCount; geometryIndex++) {
				int type = in.readUnsignedByte();
				int vertexCount = checkedCount(in.readInt(), MAX_VERTICES, "vertex");
				// Each vertex has three floats. With the 2,000,000 cap the array length stays at
				// most 6,000,000, well within int range.
				float[] positions = new float[vertexCount * 3];
				for (int index = 0; index < positions.length; index++) {
					positions[index] = in.readFloat();
				}
				int faceCount = checkedCount(in.readInt(), MAX_FACES, "face");
				OsrsObjectAsset.Face[] faces = new OsrsObjectAsset.Face[faceCount];
				for (int face = 0; face < faceCount; face++) {
					int first = in.readInt();
					int second = in.readInt();
					int third = in.readInt();
					int rgb = in.readInt() & 0xFFFFFF;
					int alpha = in.readUnsignedByte();
					// Versions before 2 have no texture field, and their faces count as untextured
					// (-1).
					int textureId = version >= 2 ? in.readInt() : -1;
					float firstU = 0.0F, firstV = 0.0F, secondU = 0.0F, secondV = 0.0F, thirdU = 0.0F, thirdV = 0.0F;
					// UVs are present only for textured faces; untextured faces keep all six at 0.
					if (textureId >= 0) { firstU = in.readFloat(); firstV = in.readFloat(); secondU = in.readFloat(); secondV = in.readFloat(); thirdU = in.readFloat(); thirdV = in.readFloat(); }
					faces[face] = new OsrsObjectAsset.Face(first, second, third, rgb, alpha, textureId, firstU, firstV, secondU, secondV, thirdU, thirdV);
				}
				OsrsObjectAsset.AnimationFrame[] animationFrames;
				if (version >= 3) {
					// Only version 4 stores this flag; for version 3 the short-circuit keeps the
					// byte from being read.
					boolean alphaAnimated = version >= 4 && in.readBoolean();
					int frameCount = checkedCount(in.readUnsignedShort(), MAX_ANIMATION_FRAMES, "animation frame");
					animationFrames = new OsrsObjectAsset.AnimationFrame[frameCount];
					for (int frame = 0; frame < frameCount; frame++) {
						// A stored duration of 0 is raised to 1 tick.
						int durationTicks = Math.max(1, in.readUnsignedShort());
						// Each frame replaces every vertex position, so its array is the same
						// length as the rest positions.
						float[] framePositions = new float[positions.length];
						for (int index = 0; index < framePositions.length; index++) {
							framePositions[index] = in.readFloat();
						}
						byte[] faceAlphas = alphaAnimated ? in.readNBytes(faceCount) : new byte[0];
						// readNBytes returns a shorter array at end of stream instead of throwing,
						// so the length has to be checked here.
						if (faceAlphas.length != (alphaAnimated ? faceCount : 0)) {
							throw new IllegalStateException("Truncated animated face-alpha table");
						}
						animationFrames[frame] = new OsrsObjectAsset.AnimationFrame(durationTicks, framePositions, faceAlphas);
					}
				} else {
					animationFrames = new OsrsObjectAsset.AnimationFrame[0];
				}
				// Geometries are keyed by type, so a later entry with the same type replaces an
				// earlier one.
				geometries.put(type, new OsrsObjectAsset.Geometry(positions, faces, animationFrames));
			}
			OsrsObjectAsset asset = new OsrsObjectAsset(objectId, geometries);
			if (FIRST_LOAD_LOGGED.compareAndSet(false, true)) {
				AnotherScape.LOGGER.info("OSRS cache-object asset decoded: object={} variants={}", objectId, geometries.size());
			}
			return asset;
		} catch (Exception exception) {
			AnotherScape.LOGGER.error("Could not load OSRS map object asset {}", objectId, exception);
			return null;
		}
	}

	private static int checkedCount(int count, int maximum, String kind) {
		if (count < 0 || count > maximum) {
			throw new IllegalStateException("Invalid " + kind + " count " + count);
		}
		return count;
	}
}
