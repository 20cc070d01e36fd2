/*
 * Decides, from a player's position and the run's stage counters, whether they stay in their
 * current room, advance to the next stage, or must be returned. Room bounds come from
 * CoxRaidLayout.
 */
package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.world.osrs.CoxRaidLayout;

import java.util.List;

import net.minecraft.core.BlockPos;

final class CoxRoomBoundary {
	enum Action {
		STAY,
		ADVANCE,
		RETURN
	}

	private CoxRoomBoundary() {}

	static Action evaluate(int stage, int nextPassage, int clearedStage, BlockPos position) {
		if (stage < 0 || stage > CoxRaidProgression.OLM_STAGE) {
			return Action.RETURN;
		}
		if (CoxRaidLayout.room(stage).containsTarget(position)
				|| (stage == 0 && CoxRaidLayout.entryLobby().containsTarget(position))
				|| (stage == 17 && nextPassage == 18 && CoxRaidLayout.floorThreeEnd().containsTarget(position))) {
			return Action.STAY;
		}
		// Advancing needs the current stage both reached and cleared; stage 17 leads to the
		// floor-three end room rather than to room 18.
		if (stage < CoxRaidProgression.OLM_STAGE && nextPassage == stage && clearedStage == stage) {
			CoxRaidLayout.Room next = stage == 17 ? CoxRaidLayout.floorThreeEnd() : CoxRaidLayout.room(stage + 1);
			if (next.containsTarget(position) || isFloorChange(stage, position)) {
				return Action.ADVANCE;
			}
		}
		return Action.RETURN;
	}

	// Stages 5 and 11 end a floor; the player may stand in either floor's connecting room.
	private static boolean isFloorChange(int stage, BlockPos position) {
		if (stage != 5 && stage != 11) {
			return false;
		}
		// Integer division maps stage 5 to floor 0 and stage 11 to floor 1, so the check covers
		// that floor's last room and the next floor's first.
		int floor = stage / 6;
		return ((CoxRaidLayout.Room) ((List) CoxRaidLayout.floorRoutes().get(floor)).getLast()).containsTarget(position)
				|| ((CoxRaidLayout.Room) ((List) CoxRaidLayout.floorRoutes().get(floor + 1)).getFirst())
						.containsTarget(position);
	}
}
