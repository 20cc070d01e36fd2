/*
 * Maps the three protection prayer ids to a texture location and pixel size for HUD drawing. Any
 * other id, including null, yields null, which isProtectionPrayer turns into false.
 */
package com.alsavia.anotherscape.client;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

public final class ProtectionPrayerIcons {
	/**
	 * Equals the melee icon's 30x30 size, the largest of the three.
	 */
	public static final int HUD_BOX_SIZE = 30;

	private ProtectionPrayerIcons() {
	}

	private static final Icon MAGIC = icon("protect_from_magic", 27, 27);
	private static final Icon MISSILES = icon("protect_from_missiles", 24, 24);
	private static final Icon MELEE = icon("protect_from_melee", 30, 30);

	@Nullable
	public static Icon icon(String prayerId) {
		if (prayerId == null) return null;
		return switch (prayerId) {
			case "protect_from_magic" -> MAGIC;
			case "protect_from_missiles" -> MISSILES;
			case "protect_from_melee" -> MELEE;
			default -> null;
		};
	}

	public static boolean isProtectionPrayer(String prayerId) {
		return icon(prayerId) != null;
	}

	/**
	 * Textures resolve to anotherscape:textures/gui/prayer/<name>.png.
	 */
	private static Icon icon(String name, int width, int height) {
		return new Icon(
			ResourceLocation.fromNamespaceAndPath("anotherscape", "textures/gui/prayer/" + name + ".png"),
			width,
			height
		);
	}

	public record Icon(ResourceLocation texture, int width, int height) {
	}
}
