/*
 * Tracks a lid animation and a reward light colour for each raid chest object id, in two static
 * maps. start registers both, openness advances a chest through opening, held-open and closing
 * phases and drops it once closed, and stop drops the animation early. Light colours stay until
 * start is called with an id of 0 or less.
 */
package com.alsavia.anotherscape.client.map;

import com.alsavia.anotherscape.arena.ToaRewardRoom;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

/** Client-side lid animation timing and reward light colours for raid reward chests. */
public final class RaidChestClientAnimation {
	private static final Map<Integer, AnimationState> ANIMATIONS = new HashMap<>();
	private static final Map<Integer, Integer> LIGHT_COLORS = new HashMap<>();

	private RaidChestClientAnimation() { }

	public static void start(int objectId, int lightRgb) {
		if (objectId <= 0) {
			// Ids of 0 or less act as a reset that clears every animation and light colour.
			ANIMATIONS.clear();
			LIGHT_COLORS.clear();
			return;
		}
		LIGHT_COLORS.put(objectId, lightRgb & 0xFFFFFF);
		// Putting a fresh state restarts any animation already running for this id.
		ANIMATIONS.put(objectId, new AnimationState());
	}

	/**
	 * Lid openness: the lid opens first, stays open while a container screen is shown, and closes
	 * once that screen is gone.
	 */
	public static float openness(int objectId, double animationTime) {
		AnimationState state = ANIMATIONS.get(objectId);
		if (state == null) return 0.0F;
		// The start time is fixed by the first query, not by start, so elapsed begins at 0 on the
		// first frame that asks.
		float elapsed = state.elapsed(animationTime);
		boolean containerOpen = Minecraft.getInstance().screen instanceof AbstractContainerScreen<?>;
		if (containerOpen) state.containerSeen = true;
		float opening = ToaRewardRoom.lidOpeningOpenness(elapsed);
		if (opening < 1.0F) return opening;
		if (containerOpen) {
			state.closeStartedAt = Double.NaN;
			return 1.0F;
		}
		// After a container screen has been seen, closing starts when that screen goes away and
		// runs on its own clock. The state is dropped once the lid is fully shut.
		if (state.containerSeen) {
			if (Double.isNaN(state.closeStartedAt)) state.closeStartedAt = animationTime;
			float openness = ToaRewardRoom.lidClosingOpenness((float) (animationTime - state.closeStartedAt));
			if (openness <= 0.0F) ANIMATIONS.remove(objectId);
			return openness;
		}
		float openness = ToaRewardRoom.lidOpenness(elapsed);
		// The elapsed > 0 guard keeps the state from being dropped on the very first query, when
		// openness may still be 0.
		if (openness <= 0.0F && elapsed > 0.0F) ANIMATIONS.remove(objectId);
		return openness;
	}

	public static float elapsed(int objectId, double animationTime) {
		AnimationState state = ANIMATIONS.get(objectId);
		// Returns -1 when the id has no animation, which tells it apart from a chest that has just
		// started at 0.
		return state == null ? -1.0F : state.elapsed(animationTime);
	}

	public static void stop(int objectId) {
		ANIMATIONS.remove(objectId);
	}

	public static int rewardLightRgb(int objectId) {
		// Returns -1 when no colour has been recorded. stop and finished animations leave the
		// colour in place.
		return LIGHT_COLORS.getOrDefault(objectId, -1);
	}

	private static final class AnimationState {
		private double startedAt = Double.NaN;
		private double closeStartedAt = Double.NaN;
		private boolean containerSeen;

		private float elapsed(double animationTime) {
			if (Double.isNaN(startedAt)) startedAt = animationTime;
			return (float) Math.max(0.0D, animationTime - startedAt);
		}
	}
}
