package com.alsavia.anotherscape;

import host.Launcher;
import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.network.handling.IPayloadContext;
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

	/** A new player logged in by the host; payloads sent to it after login are kept in {@link #sent}. */
	public static ServerPlayer join(String name) {
		MinecraftServer server = server();
		ServerPlayer player = Launcher.join(name);
		player.connection = new Recording(server, player);
		return player;
	}

	/** Runs a command line as the player and returns what the player was told. */
	public static String run(ServerPlayer player, String line) {
		server();
		return String.join("\n", Launcher.run(player, line));
	}

	/** Sends a payload from the player: encoded and decoded by its registered codec, then given to its registered handler. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static void send(ServerPlayer player, CustomPacketPayload payload) {
		server();
		PayloadRegistrar.Registration registration = Launcher.payloads.getRegistrars().stream()
				.flatMap(registrar -> registrar.getRegistrations().stream())
				.filter(r -> r.type().equals(payload.type()) && r.direction() == PayloadRegistrar.Direction.TO_SERVER)
				.findFirst().orElseThrow(() -> new AssertionError("no playToServer registration for " + payload.type()));
		RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.getServer().registryAccess());
		registration.codec().encode(buffer, payload);
		CustomPacketPayload decoded = (CustomPacketPayload) registration.codec().decode(buffer);
		if (buffer.isReadable()) throw new AssertionError(buffer.readableBytes() + " bytes left unread of " + payload.type());
		registration.handler().handle(decoded, new IPayloadContext() {
			@Override
			public Player player() {
				return player;
			}

			@Override
			public CompletableFuture<Void> enqueueWork(Runnable task) {
				task.run();
				return CompletableFuture.completedFuture(null);
			}
		});
	}

	public static List<CustomPacketPayload> sent(ServerPlayer player) {
		return ((Recording) player.connection).sent;
	}

	private static final class Recording extends ServerGamePacketListenerImpl {
		final List<CustomPacketPayload> sent = new ArrayList<>();

		Recording(MinecraftServer server, ServerPlayer player) {
			super(server, null, player, null);
		}

		@Override
		public void send(Packet<?> packet, PacketSendListener listener) {
			if (packet instanceof ClientboundCustomPayloadPacket custom) sent.add(custom.payload());
			super.send(packet, listener);
		}
	}
}
