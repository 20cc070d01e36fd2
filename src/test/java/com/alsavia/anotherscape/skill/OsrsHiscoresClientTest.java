package com.alsavia.anotherscape.skill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;
import hiscores.HiscoresServer;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class OsrsHiscoresClientTest {
	private static HttpServer hiscores;

	// The client reads anotherscape.hiscoresBase when it is first loaded, so it is set before any call.
	@BeforeAll
	static void pointTheClientAtTheStandInHiscores() throws IOException {
		hiscores = HiscoresServer.start(0, Path.of("stubs/src/main/java/hiscores/players.json"));
		System.setProperty("anotherscape.hiscoresBase", "http://127.0.0.1:" + hiscores.getAddress().getPort() + "/m=");
	}

	@AfterAll
	static void stopTheStandInHiscores() {
		hiscores.stop(0);
	}

	@Test
	void fetchKeepsTheServicesSpellingAndReadsOverallSkillsAndActivities() throws Exception {
		OsrsHiscoresClient.Snapshot snapshot = OsrsHiscoresClient.fetch(" stand   in ", OsrsHiscoresClient.Mode.MAIN)
				.get(20, TimeUnit.SECONDS);
		assertEquals("Stand In", snapshot.displayName());
		assertEquals(192, snapshot.overallLevel());
		assertEquals(180034L, snapshot.overallExperience());
		assertEquals(Set.of("attack", "defence", "strength", "hitpoints", "runecrafting"), snapshot.skills().keySet());
		assertEquals(new OsrsHiscoresClient.SkillStat(35, 22406L, 402117), snapshot.skills().get("runecrafting"));
		assertEquals(new OsrsHiscoresClient.ActivityStat(-1L, -1), snapshot.activities().get("Zulrah"));
		assertEquals(2, snapshot.activities().size());
	}

	@Test
	void aNameTheModesHiscoresDoNotListIsNotFound() {
		assertNotFound("Nobody", OsrsHiscoresClient.Mode.MAIN, "Main");
		// Stand In is on the main hiscores only.
		assertNotFound("Stand In", OsrsHiscoresClient.Mode.IRONMAN, "Ironman");
	}

	private static void assertNotFound(String name, OsrsHiscoresClient.Mode mode, String modeName) {
		ExecutionException failure = assertThrows(ExecutionException.class,
				() -> OsrsHiscoresClient.fetch(name, mode).get(20, TimeUnit.SECONDS));
		assertInstanceOf(IllegalArgumentException.class, failure.getCause());
		assertEquals("That public Hiscores profile was not found in " + modeName + ".", failure.getCause().getMessage());
	}
}
