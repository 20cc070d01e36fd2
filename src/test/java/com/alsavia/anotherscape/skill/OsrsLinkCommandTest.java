package com.alsavia.anotherscape.skill;

import static com.alsavia.anotherscape.StartedHost.join;
import static com.alsavia.anotherscape.StartedHost.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import hiscores.HiscoresServer;
import host.Launcher;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /osrs link as a player links, in the README's flow, against the stand-in hiscores server on a free local port. */
class OsrsLinkCommandTest {
	private static HttpServer hiscores;

	// The hiscores client reads anotherscape.hiscoresBase when it is first loaded, at the first /osrs link. Tests run in a
	// folder of their own: the players file is found from the project's folder, which surefire names in basedir.
	@BeforeAll
	static void pointTheLinkAtTheStandInHiscores() throws IOException {
		hiscores = HiscoresServer.start(0, Path.of(System.getProperty("basedir", "."), "stubs/src/main/java/hiscores/players.json"));
		System.setProperty("anotherscape.hiscoresBase", "http://127.0.0.1:" + hiscores.getAddress().getPort() + "/m=");
	}

	@AfterAll
	static void stopTheStandInHiscores() {
		hiscores.stop(0);
	}

	/** Runs the line, then ticks the server until the reply read in the background is told; returns all that was told. */
	private static String linkAndWait(ServerPlayer player, String line) throws InterruptedException {
		List<Component> told = player.getReceivedMessages();
		int before = told.size();
		String reading = run(player, line);
		for (int wait = 0; wait < 200 && told.size() == before + 1; wait++) {
			Thread.sleep(100);
			Launcher.tick();
		}
		return reading + "\n" + String.join("\n", told.subList(before + 1, told.size()).stream().map(Component::getString).toList());
	}

	@Test
	void aPlayerLinksThePublicProfileAndConfirmsIt() throws InterruptedException {
		ServerPlayer player = join("Linker");
		String preview = linkAndWait(player, "osrs link stand   in");
		assertTrue(preview.startsWith("Reading the public Main Hiscores for stand in"), preview);
		assertTrue(preview.contains("Found Stand In (Main): overall 192, 5 skills, 2 activities."), preview);
		assertTrue(run(player, "osrs status").startsWith("OSRS profile: not linked."));
		assertTrue(run(player, "osrs confirm").startsWith("Linked public OSRS profile Stand In (Main)."));
		String status = run(player, "osrs status");
		assertTrue(status.startsWith("OSRS profile: Stand In (Main) — overall 192") && status.contains("2 activity records"), status);
		assertEquals(22406L, SkillProgress.experience(player, "runecrafting"));
	}

	@Test
	void aRefreshThatArrivesAfterAnUnlinkDoesNotLinkThePlayerAgain() throws InterruptedException {
		ServerPlayer player = join("Unlinker");
		linkAndWait(player, "osrs link Iron Stand");
		assertTrue(run(player, "osrs confirm").startsWith("Linked public OSRS profile Iron Stand (Main)."));
		// The server's stop clears the wait that the preview's request put on a refresh.
		OsrsAccountLinkService.clearTransientState();
		run(player, "osrs refresh");
		assertTrue(run(player, "osrs unlink").startsWith("Unlinked Iron Stand."));
		for (int wait = 0; wait < 30; wait++) {
			Thread.sleep(100);
			Launcher.tick();
		}
		assertTrue(run(player, "osrs status").startsWith("OSRS profile: not linked."));
	}

	@Test
	void aNameTheHiscoresDoNotListIsNotFoundAndLeavesNothingToConfirm() throws InterruptedException {
		ServerPlayer player = join("Unlisted");
		assertTrue(linkAndWait(player, "osrs link Nobody")
				.endsWith("Could not read that public Hiscores profile: That public Hiscores profile was not found in Main."));
		assertEquals("No current OSRS preview. Use /osrs link <display name> first.", run(player, "osrs confirm"));
	}
}
