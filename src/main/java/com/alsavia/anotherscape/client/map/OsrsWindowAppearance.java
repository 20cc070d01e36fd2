package com.alsavia.anotherscape.client.map;

import java.util.Locale;

/** Derives translucent window materials from object names and their model tints. */
final class OsrsWindowAppearance {
	/** Alpha for clear window glass. */
	static final int CLEAR_GLASS_ALPHA = 47;
	/** Somewhat more opaque than clear glass. */
	static final int STAINED_GLASS_ALPHA = 95;

	private OsrsWindowAppearance() {
	}

	enum Style { NONE, CLEAR, STAINED }

	/**
	 * Matching ignores case. The name must contain "window", and "stained glass" selects the
	 * stained style.
	 */
	static Style styleForName(String objectName) {
		if (objectName == null) return Style.NONE;
		String name = objectName.toLowerCase(Locale.ROOT);
		if (!name.contains("window")) return Style.NONE;
		return name.contains("stained glass") ? Style.STAINED : Style.CLEAR;
	}

	/**
	 * Applies only to nearly-opaque untextured vertical panes whose colour looks like glass; every
	 * other face keeps its authored alpha.
	 */
	static int alpha(Style style, int authoredAlpha, int rgb, int textureId, float normalY) {
		// Only faces with alpha 250 or more, no texture and |normalY| at most 0.25 (near-vertical)
		// are changed.
		if (authoredAlpha < 250 || style == Style.NONE || textureId >= 0 || Math.abs(normalY) > 0.25F) {
			return authoredAlpha;
		}
		int red = (rgb >> 16) & 0xFF;
		int green = (rgb >> 8) & 0xFF;
		int blue = rgb & 0xFF;
		int maximum = Math.max(red, Math.max(green, blue));
		int minimum = Math.min(red, Math.min(green, blue));
		// Pale and nearly grey. For example, 0xA0A8B0 has minimum 160 and spread 16, so it counts
		// as clear glass.
		boolean clearGlass = minimum >= 145 && maximum - minimum <= 24;
		boolean coolTintedGlass = blue >= 110 && blue - red >= 28 && blue - green >= 18;
		if (style == Style.CLEAR) {
			return clearGlass || coolTintedGlass ? CLEAR_GLASS_ALPHA : authoredAlpha;
		}
		// Only stained windows also accept strongly coloured panes.
		boolean colouredGlass = maximum >= 80 && maximum - minimum >= 36;
		return clearGlass || coolTintedGlass || colouredGlass ? STAINED_GLASS_ALPHA : authoredAlpha;
	}
}
