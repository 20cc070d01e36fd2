package com.alsavia.anotherscape.client.map;

/**
 * Once the raid's completion state is visible, the exit crystal is hidden and
 * the sealed chest is drawn as the ancient chest.
 */
final class CoxRewardObjectSwap {
	private static final int EXIT_CRYSTAL_OBJECT_ID = 30018;
	private static final int SEALED_CHEST_OBJECT_ID = 30027;
	private static final int ANCIENT_CHEST_OBJECT_ID = 30028;

	private CoxRewardObjectSwap() {
	}

	/**
	 * Returns -1 when the object has no replacement asset; only the sealed chest has one.
	 */
	static int replacementAssetId(int objectId) {
		return objectId == SEALED_CHEST_OBJECT_ID ? ANCIENT_CHEST_OBJECT_ID : -1;
	}

	static boolean isCompletionObject(int objectId) {
		return objectId == EXIT_CRYSTAL_OBJECT_ID || objectId == SEALED_CHEST_OBJECT_ID;
	}

	/**
	 * Returns -1 when the object must not be drawn. Before completion every ID passes through
	 * unchanged.
	 */
	static int renderedObjectId(int objectId, boolean completionStateVisible) {
		if (!completionStateVisible) {
			return objectId;
		}
		if (objectId == EXIT_CRYSTAL_OBJECT_ID) {
			return -1;
		}
		int replacement = replacementAssetId(objectId);
		return replacement >= 0 ? replacement : objectId;
	}
}
