/*
 * Holds an object's model geometry keyed by location type and returns the geometry for a requested
 * type, falling back to a shared type for some types. Building a Geometry from raw positions,
 * faces and frames precomputes a face draw order, per-face unit normals, a box that covers the
 * base pose and every animation frame, and whether any face is translucent. frameAt then picks the
 * animation frame for a game time. Positions are flat x, y, z triples, and faces index vertices in
 * them.
 */
package com.alsavia.anotherscape.client.map;

import java.util.Arrays;
import java.util.Map;

public record OsrsObjectAsset(int objectId, Map<Integer, OsrsObjectAsset.Geometry> geometries) {
	public OsrsObjectAsset {
		// Stores an immutable copy; Map.copyOf rejects null keys and values.
		geometries = Map.copyOf(geometries);
	}

	public Geometry geometryFor(int locationType) {
		Geometry exact = geometries.get(locationType);
		if (exact != null) {
			return exact;
		}
		// Types 5 to 8 fall back to type 4, and type 11 falls back to type 10; e.g. type 7 without
		// its own entry uses type 4's geometry, or null if that is missing too.
		int compatibleType = switch (locationType) {
			case 5, 6, 7, 8 -> 4;
			case 11 -> 10;
			default -> -1;
		};
		return compatibleType < 0 ? null : geometries.get(compatibleType);
	}

	/** Model geometry for one location type. */
	public record Geometry(float[] positions, Face[] faces, AnimationFrame[] animationFrames,
			int[] preparedFaceIndices, float[] faceNormals, Bounds bounds, boolean authoredTransparency) {
		/**
		 * The derived fields are computed from the three raw inputs, so callers never supply them.
		 */
		public Geometry(float[] positions, Face[] faces, AnimationFrame[] animationFrames) {
			this(positions, faces, animationFrames, prepareFaceIndices(positions, faces),
					calculateFaceNormals(positions, faces), calculateBounds(positions, animationFrames),
					hasAuthoredTransparency(faces, animationFrames));
		}

		/**
		 * True if any base face alpha or any per-frame face alpha is not opaque; frame alphas are
		 * read as unsigned bytes, 0 to 255.
		 */
		private static boolean hasAuthoredTransparency(Face[] faces, AnimationFrame[] animationFrames) {
			for (Face face : faces) {
				if (!OsrsFaceAlpha.isOpaque(face.alpha())) {
					return true;
				}
			}
			for (AnimationFrame frame : animationFrames) {
				for (byte alpha : frame.faceAlphas()) {
					if (!OsrsFaceAlpha.isOpaque(Byte.toUnsignedInt(alpha))) {
						return true;
					}
				}
			}
			return false;
		}

		public AnimationFrame frameAt(double gameTime, int phaseSeed) {
			if (animationFrames.length == 0) {
				return null;
			}
			int cycleTicks = 0;
			for (AnimationFrame frame : animationFrames) {
				// Durations below 1 count as 1, so every frame lasts at least one tick and the
				// cycle is positive.
				cycleTicks += Math.max(1, frame.durationTicks());
			}
			if (cycleTicks <= 0) {
				return null;
			}
			// The seed shifts the cycle. E.g. durations 3 and 5 give a cycle of 8; at game time
			// 10.7 with seed 1, ticks is (10 + 1) mod 8 = 3, which passes the first frame and
			// lands in the second.
			int phase = Math.floorMod(phaseSeed, cycleTicks);
			int ticks = Math.floorMod((int) Math.floor(gameTime) + phase, cycleTicks);
			for (AnimationFrame frame : animationFrames) {
				int duration = Math.max(1, frame.durationTicks());
				if (ticks < duration) {
					return frame;
				}
				ticks -= duration;
			}
			return null;
		}

		private static int[] prepareFaceIndices(float[] positions, Face[] source) {
			// A trailing incomplete triple is not counted as a vertex.
			int vertexCount = positions.length / 3;
			int[] preparedIndices = new int[source.length];
			int count = 0;
			// Untextured faces first, then textured faces; faces with invalid vertices are dropped.
			for (int textured = 0; textured < 2; textured++) {
				for (int faceIndex = 0; faceIndex < source.length; faceIndex++) {
					Face face = source[faceIndex];
					if ((face.textureId() >= 0) != (textured == 1)
							|| !validVertex(face.first(), vertexCount)
							|| !validVertex(face.second(), vertexCount)
							|| !validVertex(face.third(), vertexCount)) {
						continue;
					}
					preparedIndices[count++] = faceIndex;
				}
			}
			// Trimmed to the faces that were kept.
			return Arrays.copyOf(preparedIndices, count);
		}

		private static float[] calculateFaceNormals(float[] positions, Face[] faces) {
			int vertexCount = positions.length / 3;
			float[] normals = new float[faces.length * 3];
			for (int index = 0; index < faces.length; index++) {
				Face face = faces[index];
				if (!validVertex(face.first(), vertexCount)
						|| !validVertex(face.second(), vertexCount)
						|| !validVertex(face.third(), vertexCount)) {
					// Invalid faces keep a 0,0,0 normal, but every normal stays at its original
					// face index, so lookups by face index still line up.
					continue;
				}
				int a = face.first() * 3;
				int b = face.second() * 3;
				int c = face.third() * 3;
				// The normal is the cross product of edges AB and AC, so its direction follows the
				// winding order of the three vertices.
				float ux = positions[b] - positions[a];
				float uy = positions[b + 1] - positions[a + 1];
				float uz = positions[b + 2] - positions[a + 2];
				float vx = positions[c] - positions[a];
				float vy = positions[c + 1] - positions[a + 1];
				float vz = positions[c + 2] - positions[a + 2];
				float nx = uy * vz - uz * vy;
				float ny = uz * vx - ux * vz;
				float nz = ux * vy - uy * vx;
				float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
				// Degenerate faces whose edges give a near-zero cross product get a straight-up
				// normal.
				if (length > 1.0E-6F) {
					nx /= length;
					ny /= length;
					nz /= length;
				} else {
					nx = 0.0F;
					ny = 1.0F;
					nz = 0.0F;
				}
				int offset = index * 3;
				normals[offset] = nx;
				normals[offset + 1] = ny;
				normals[offset + 2] = nz;
			}
			return normals;
		}

		private static Bounds calculateBounds(float[] positions, AnimationFrame[] frames) {
			float min_x = Float.POSITIVE_INFINITY;
			float min_y = Float.POSITIVE_INFINITY;
			float min_z = Float.POSITIVE_INFINITY;
			float max_x = Float.NEGATIVE_INFINITY;
			float max_y = Float.NEGATIVE_INFINITY;
			float max_z = Float.NEGATIVE_INFINITY;
			// The base pose comes first, then each frame's positions, so the box holds every
			// animated pose.
			float[][] positionSets = new float[frames.length + 1][];
			positionSets[0] = positions;
			for (int index = 0; index < frames.length; index++) {
				positionSets[index + 1] = frames[index].positions();
			}
			for (float[] set : positionSets) {
				// The offset + 2 bound skips a trailing incomplete triple.
				for (int offset = 0; offset + 2 < set.length; offset += 3) {
					min_x = Math.min(min_x, set[offset]);
					min_y = Math.min(min_y, set[offset + 1]);
					min_z = Math.min(min_z, set[offset + 2]);
					max_x = Math.max(max_x, set[offset]);
					max_y = Math.max(max_y, set[offset + 1]);
					max_z = Math.max(max_z, set[offset + 2]);
				}
			}
			// With no vertices at all the minimum stays infinite, and a zero-size box at the
			// origin is returned instead.
			if (!Float.isFinite(min_x)) {
				return new Bounds(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
			}
			return new Bounds(min_x, min_y, min_z, max_x, max_y, max_z);
		}

		private static boolean validVertex(int index, int vertexCount) {
			return index >= 0 && index < vertexCount;
		}
	}

	public record Bounds(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
	}

	public record AnimationFrame(int durationTicks, float[] positions, byte[] faceAlphas) {
	}

	/** Triangle vertex indices with colour, alpha, texture id and per-vertex UVs. */
	public record Face(int first, int second, int third, int rgb, int alpha, int textureId,
			float firstU, float firstV, float secondU, float secondV, float thirdU, float thirdV) {
	}
}
