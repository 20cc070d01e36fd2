package com.alsavia.anotherscape.client;

import host.ClientStart;
import host.Launcher;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;

/** The mod started once per client test JVM as the host joins it with -Dside=client. */
final class StartedClient {
	private static boolean started;

	private StartedClient() {
	}

	static synchronized void start() {
		if (!started) {
			started = true;
			Launcher.start(Dist.CLIENT);
			Launcher.tick();
		}
	}

	/** After a test: the server's menu and the client's screen closed, and what they printed read. */
	static void closeScreens() {
		Launcher.player.closeContainer();
		Minecraft.getInstance().setScreen(null);
		line("/quests");
	}

	/** Runs a console line as the launcher does and returns what it prints after it. */
	static List<String> line(String line) {
		start();
		List<String> printed = new ArrayList<>(Launcher.run(Launcher.player, line));
		Launcher.tick();
		printed.addAll(ClientStart.report());
		return printed;
	}
}
