/*
 * Round-trips leaderboard data: a temporary world is written holding one player record with an
 * overall score, LeaderboardSavedData is loaded from it, and SavedDataFiles checks that saving
 * writes back the same stored text.
 */
package com.alsavia.anotherscape.leaderboard;

import static com.alsavia.anotherscape.SavedDataFiles.A;

import com.alsavia.anotherscape.SavedDataFiles;
import java.nio.file.Path;
import java.util.Map;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LeaderboardSavedDataTest {
	@Test
	void storedScoresSurviveLoadAndSave(@TempDir Path root) throws Exception {
		Map<String, String> stored = Map.of("anotherscape_leaderboards", "{Players:[{Id:" + A + ",Name:\"Player\",Scores:{overall:5L}}]}");
		MinecraftServer server = SavedDataFiles.world(root, stored);
		SavedDataFiles.assertSavedBack(server, stored, LeaderboardSavedData.get(server));
	}
}
