/*
 * Decides which distant layers a chunk draws: terrain only when the chunk is beyond nearDistance
 * or not tracked, and objects in those cases or whenever no live asset block entity exists.
 */
package com.alsavia.anotherscape.client.map;

final class OsrsDistantMeshPolicy {
	private OsrsDistantMeshPolicy() {
	}

	static Layers distantLayers(double distanceSquared, int nearDistance,
			boolean trackedChunk, boolean hasLiveAssets) {
		boolean nearby = distanceSquared <= (double) nearDistance * nearDistance;
		boolean nearbyTerrain = nearby && trackedChunk;
		boolean objects = !nearbyTerrain || !hasLiveAssets;
		return new Layers(!nearbyTerrain, objects);
	}

	record Layers(boolean terrain, boolean objects) {
		boolean any() {
			return terrain || objects;
		}
	}
}
