/*
 * Static stage rules for the raid, where stage 18 is Olm and floors begin at stages 0, 6 and 12;
 * creative mode bypasses the Olm entry check.
 */
package com.alsavia.anotherscape.arena;

final class CoxRaidProgression {
	static final int OLM_STAGE = 18;
	private static final int FLOOR_THREE_END_STAGE = 17;

	private CoxRaidProgression() {}

	static boolean canEnterOlm(boolean creativeMode, int currentStage, int nextPassage, int clearedStage) {
		return creativeMode
				|| (currentStage == FLOOR_THREE_END_STAGE && nextPassage == OLM_STAGE && clearedStage == FLOOR_THREE_END_STAGE);
	}

	static int unlockedFloorStart(int nextPassage) {
		// Clamped to 0..18 first, so 9 yields 6, 25 yields 18 and -3 yields 0.
		int progress = Math.max(0, Math.min(OLM_STAGE, nextPassage));
		if (progress >= OLM_STAGE) {
			return OLM_STAGE;
		}
		if (progress >= 12) {
			return 12;
		}
		if (progress >= 6) {
			return 6;
		}
		return 0;
	}
}
