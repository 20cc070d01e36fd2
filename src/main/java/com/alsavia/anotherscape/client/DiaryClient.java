/*
 * Keeps the latest diary state from a payload in static fields that accept replaces wholesale, and
 * screens read it through progress and completed. Until a payload arrives both are empty, so every
 * task reads 0 and no region is complete.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.diary.DiaryRegion;
import com.alsavia.anotherscape.diary.DiaryStatePayload;
import com.alsavia.anotherscape.diary.DiaryTask;

import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;

/**
 * Stores the Achievement Diary progress received by the current client and
 * provides accessor methods for screens.
 */
public final class DiaryClient {
	private static List<Long> progress = List.of();
	private static Set<String> completed = Set.of();

	private DiaryClient() {
	}

	public static void accept(DiaryStatePayload payload) {
		// List.copyOf and Set.copyOf give unmodifiable collections.
		progress = List.copyOf(payload.progress());
		completed = Set.copyOf(payload.completedRegions());
	}

	public static void open() {
		Minecraft.getInstance().setScreen(new AchievementDiaryScreen());
	}

	public static long progress(DiaryTask task) {
		int index = task.ordinal();
		// Progress is indexed by task ordinal; indices past the list read 0 and negative values
		// clamp to 0.
		return index < progress.size() ? Math.max(0L, progress.get(index)) : 0L;
	}

	public static boolean completed(DiaryRegion region) {
		return completed.contains(region.id());
	}
}
