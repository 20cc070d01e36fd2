/*
 * Client-side holder for the latest skilling project payload: accept replaces it, state reads it,
 * and open shows the screen that uses it.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.skill.SkillingProjectPayload;

import net.minecraft.client.Minecraft;

public final class SkillingProjectClient {
	/**
	 * These defaults are shown until the first payload arrives.
	 */
	private static SkillingProjectPayload state = new SkillingProjectPayload("Wheat", 0, 16, 0, "Starter Home", 0, 64, 0);

	private SkillingProjectClient() {
	}

	public static void accept(SkillingProjectPayload payload) {
		state = payload;
	}

	public static void open() {
		Minecraft.getInstance().setScreen(new SkillingProjectScreen());
	}

	public static SkillingProjectPayload state() {
		return state;
	}
}
