package com.alsavia.anotherscape.emote;

/**
 * Ignores a cancel input that is already held when the gate begins, until it has been released once.
 */
public final class EmoteInputReleaseGate {
	private boolean armed;

	public void begin(boolean cancelInputDown) {
		armed = !cancelInputDown;
	}

	/**
	 * While unarmed, input is ignored until a call sees it released. That call arms the gate but
	 * still returns false.
	 */
	public boolean shouldCancel(boolean cancelInputDown) {
		if (!armed) {
			armed = !cancelInputDown;
			return false;
		}
		return cancelInputDown;
	}

	public void reset() {
		armed = false;
	}
}
