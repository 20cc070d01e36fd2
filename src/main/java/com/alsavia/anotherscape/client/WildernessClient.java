/*
 * Caches combat levels per player UUID from server payloads. The cache is cleared whenever the
 * client's level instance changes, so entries never outlive a world switch.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.world.WildernessPlayerStatePayload;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

public final class WildernessClient {

	private static final Map<UUID, Integer> COMBAT_LEVELS = new HashMap<>();
	private static ClientLevel cachedLevel;

	private WildernessClient() {}

	public static void accept(WildernessPlayerStatePayload payload) {
		ensureLevel();
		COMBAT_LEVELS.put(payload.playerId(), payload.combatLevel());
	}

	public static int combatLevel(UUID playerId) {
		ensureLevel();
		// 0 means no payload has arrived for this player since the current level was loaded.
		return COMBAT_LEVELS.getOrDefault(playerId, 0);
	}

	private static void ensureLevel() {
		ClientLevel current = Minecraft.getInstance().level;
		if (cachedLevel != current) {
			COMBAT_LEVELS.clear();
			cachedLevel = current;
		}
	}
}
