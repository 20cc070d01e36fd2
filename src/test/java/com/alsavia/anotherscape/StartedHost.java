package com.alsavia.anotherscape;

import host.ClientStart;
import host.Launcher;
import java.util.List;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** The mod started once per test JVM as the host joins it, with fresh players logged in for tests that change state. */
public final class StartedHost {
	private static boolean started;

	private StartedHost() {
	}

	public static synchronized MinecraftServer server() {
		if (!started) {
			started = true;
			Launcher.start(Dist.DEDICATED_SERVER);
			// The host ticks the server between console lines; the first tick builds the spawn hub.
			Launcher.tick();
		}
		return Launcher.server;
	}

	/** A new player logged in by the host; its connection keeps the payloads sent to it, in {@link #sent}. */
	public static ServerPlayer join(String name) {
		server();
		return Launcher.join(name);
	}

	/** Runs a command line as the player and returns what the player was told. */
	public static String run(ServerPlayer player, String line) {
		server();
		return String.join("\n", Launcher.run(player, line));
	}

	/** Sends a payload from the player: encoded and decoded by its registered codec, then given to its registered handler. */
	public static void send(ServerPlayer player, CustomPacketPayload payload) {
		server();
		ClientStart.handle(payload, PayloadRegistrar.Direction.TO_SERVER, player);
	}

	public static List<CustomPacketPayload> sent(ServerPlayer player) {
		return player.connection.sent;
	}
}
