/*
 * Picks the map-object id to show after a resource is gathered. A wall variant from
 * OsrsResourceWallVariants wins; otherwise trees get a stump chosen by kind and rocks one of three
 * depleted-rock ids chosen by the active id. The preferred id is then checked against an
 * availability predicate, with fallback to the generic stump or first depleted rock, or -1 when
 * neither passes.
 */
package com.alsavia.anotherscape.world.osrs;

import java.util.function.IntPredicate;

/**
 * Maps an OSRS active resource instance to a plausible depleted object id.
 */
final class OsrsResourceDepletedVariants {
	static final long RESPAWN_TICKS = 400L;
	private static final int TREE_STUMP = 1342;
	private static final int BURNT_TREE_STUMP = 1359;
	private static final int OAK_TREE_STUMP = 1356;
	private static final int ARCTIC_PINE_STUMP = 16266;
	private static final int DEPLETED_ROCKS_1 = 11390;
	private static final int DEPLETED_ROCKS_2 = 11391;
	private static final int DEPLETED_ROCKS_3 = 11392;

	private OsrsResourceDepletedVariants() {}

	static int depletedObjectId(int activeObjectId, OsrsResourceKind kind) {
		// Accepts every id, so the preferred id comes back unchanged, except -1 for persistent
		// minigame resources.
		return depletedObjectId(activeObjectId, kind, ignored -> true);
	}

	static int depletedObjectId(int activeObjectId, OsrsResourceKind kind, IntPredicate isAvailable) {
		if (kind.isPersistentMinigameResource()) return -1;
		int preferred = OsrsResourceWallVariants.depletedObjectId(activeObjectId);
		if (preferred < 0) {
			preferred = kind.isTree()
					? treeStumpObjectId(kind)
					: depletedRockObjectId(activeObjectId);
		}
		return availableObjectId(preferred, kind.isTree(), isAvailable);
	}

	private static int treeStumpObjectId(OsrsResourceKind kind) {
		return switch (kind) {
			case BURNT_TREE -> BURNT_TREE_STUMP;
			case OAK -> OAK_TREE_STUMP;
			case ARCTIC_PINE -> ARCTIC_PINE_STUMP;
			default -> TREE_STUMP;
		};
	}

	static int defaultTreeStumpObjectId() {
		return TREE_STUMP;
	}

	static int depletedRockObjectId(int activeObjectId) {
		if (activeObjectId == 11384) return DEPLETED_ROCKS_3;
		// && binds tighter than ||, so the range test needs an odd id: 11365 gives
		// DEPLETED_ROCKS_2, while 11366 falls through to DEPLETED_ROCKS_1.
		if (activeObjectId >= 11361 && activeObjectId <= 11381 && (activeObjectId & 1) == 1
				|| activeObjectId == 11383
				|| activeObjectId == 11387
				|| activeObjectId == 28597
				|| activeObjectId == 37945
				|| activeObjectId == 41548
				|| activeObjectId == 62394) {
			return DEPLETED_ROCKS_2;
		}
		return DEPLETED_ROCKS_1;
	}

	static int availableObjectId(int preferred, boolean tree, IntPredicate isAvailable) {
		if (isAvailable.test(preferred)) return preferred;
		// The fallback is tested too; if it is also unavailable the caller gets -1 and must handle
		// having no depleted id.
		int fallback = tree ? TREE_STUMP : DEPLETED_ROCKS_1;
		return isAvailable.test(fallback) ? fallback : -1;
	}
}
