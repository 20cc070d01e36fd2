/*
 * Catalogue of emotes, each with a network id, a length in ticks and a loop window. Callers use
 * playbackTick to map elapsed time onto the clip and isFinished to end emotes that do not loop.
 */
package com.alsavia.anotherscape.emote;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public enum PlayerEmote {
	YES("yes", 36),
	WAVE("wave", 48),
	CRAB_DANCE("crab_dance", 60, 6, 54),
	PARTY_DANCE("party_dance", 64),
	SMOOTH_DANCE("smooth_dance", 80, 6, 70),
	NO("no", 36),
	GANGNAM_STYLE("gangnam_style", 160, 6, 150),
	SALUTE("salute", 44);

	/**
	 * A fixed, immutable order returned by wheelEntries, separate from the declaration order.
	 */
	private static final List<PlayerEmote> WHEEL_ENTRIES = List.of(WAVE, CRAB_DANCE, YES, NO, SALUTE, SMOOTH_DANCE, PARTY_DANCE, GANGNAM_STYLE);

	private final String id;
	private final int durationTicks;
	private final int loopStartTick;
	private final int loopEndTick;

	/**
	 * Without explicit bounds, the loop window covers the whole clip, from 0 to the duration.
	 */
	PlayerEmote(String id, int durationTicks) {
		this(id, durationTicks, 0, durationTicks);
	}

	PlayerEmote(String id, int durationTicks, int loopStartTick, int loopEndTick) {
		this.id = id;
		this.durationTicks = durationTicks;
		this.loopStartTick = loopStartTick;
		this.loopEndTick = loopEndTick;
	}

	public String id() {
		return id;
	}

	public int durationTicks() {
		return durationTicks;
	}

	public int loopStartTick() {
		return loopStartTick;
	}

	public int loopEndTick() {
		return loopEndTick;
	}

	/**
	 * Looping emotes never finish on their own; others finish once their duration has elapsed.
	 */
	public boolean isFinished(int elapsedTicks, boolean looping) {
		return !looping && elapsedTicks >= durationTicks;
	}

	/**
	 * Negative time clamps to 0. Once a looping emote passes the loop end, time wraps inside the
	 * window. For CRAB_DANCE (6 to 54), elapsed 60 gives 6 + (54 % 48) = 12. Emotes that do not
	 * loop return the elapsed time unchanged.
	 */
	public int playbackTick(int elapsedTicks, boolean looping) {
		int elapsed = Math.max(0, elapsedTicks);
		if (looping && elapsed >= loopEndTick) {
			return loopStartTick + ((elapsed - loopStartTick) % (loopEndTick - loopStartTick));
		}
		return elapsed;
	}

	public String translationKey() {
		return "emote.anotherscape." + id;
	}

	public static List<PlayerEmote> wheelEntries() {
		return WHEEL_ENTRIES;
	}

	/**
	 * Null or blank ids give empty. Any other id must match exactly, including case.
	 */
	public static Optional<PlayerEmote> byId(String id) {
		if (id == null || id.isBlank()) {
			return Optional.empty();
		}
		return Arrays.stream(values()).filter(emote -> emote.id.equals(id)).findFirst();
	}
}
