/*
 * Keeps the server's record of which players are emoting, in a static map keyed by UUID that every
 * handler shares. A request starts an emote, joins the nearest matching performer, or stops, and
 * each change goes out as a state payload. Entries are dropped on each server tick once the emote
 * finishes, the player drifts, changes dimension or no longer meets canStart. They are also
 * dropped on attack, real damage or logout. New trackers receive the current playback tick so late
 * observers stay in step.
 */
package com.alsavia.anotherscape.emote;

import com.alsavia.anotherscape.item.ClueScrollItem;
import com.alsavia.anotherscape.item.ClueStepCatalog;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class PlayerEmoteServerState {
	/**
	 * This is a squared distance, so 0.0004 allows 0.02 blocks of drift from the origin.
	 */
	private static final double MOVEMENT_CANCEL_DISTANCE_SQUARED = 0.0004D;
	private static final double SYNC_RADIUS_SQUARED = 16.0D * 16.0D;
	private static final Map<UUID, ActiveEmote> ACTIVE = new HashMap<>();

	private PlayerEmoteServerState() {
	}

	/**
	 * A blank id stops the emote and replies even if the player was idle. An unknown id sends a
	 * stop only to the requester.
	 */
	public static void handleRequest(ServerPlayer player, String emoteId, boolean syncWithNearby, boolean looping) {
		if (emoteId == null || emoteId.isBlank()) {
			stop(player, true);
			return;
		}
		PlayerEmote.byId(emoteId).ifPresentOrElse(emote -> {
			if (syncWithNearby) {
				syncWithNearest(player, emote);
			} else {
				start(player, emote, looping);
			}
		}, () -> PacketDistributor.sendToPlayer(player, PlayerEmoteStatePayload.stopped(player.getUUID())));
	}

	/**
	 * On refusal, only the requester is told it stopped. On success, the stored origin and start
	 * tick are what later checks in isStillActive compare against.
	 */
	private static void start(ServerPlayer player, PlayerEmote emote, boolean looping) {
		if (!canStart(player)) {
			PacketDistributor.sendToPlayer(player, PlayerEmoteStatePayload.stopped(player.getUUID()));
			return;
		}
		ACTIVE.put(player.getUUID(), new ActiveEmote(
				emote,
				player.level().dimension(),
				player.position(),
				player.getServer().getTickCount(),
				looping
		));
		ClueScrollItem.handleAction(player, ClueStepCatalog.Action.EMOTE,
				emote.id(), player.blockPosition());
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(
				player,
				new PlayerEmoteStatePayload(player.getUUID(), emote.id(), 0, looping)
		);
	}

	/**
	 * Scans other active entries for the same emote in the same dimension that are still active,
	 * then joins the closest one.
	 */
	private static void syncWithNearest(ServerPlayer player, PlayerEmote emote) {
		if (!canStart(player)) {
			stop(player, true);
			return;
		}
		int serverTick = player.getServer().getTickCount();
		ServerPlayer nearest = null;
		ActiveEmote nearestActive = null;
		// Starting from the squared radius means only performers within 16 blocks can win. Because
		// the test is <=, a tie goes to whichever entry the map yields later.
		double nearestDistance = SYNC_RADIUS_SQUARED;
		for (Map.Entry<UUID, ActiveEmote> entry : ACTIVE.entrySet()) {
			if (entry.getKey().equals(player.getUUID())) {
				continue;
			}
			ActiveEmote active = entry.getValue();
			if (active.emote() != emote || !active.dimension().equals(player.level().dimension())) {
				continue;
			}
			ServerPlayer performer = player.getServer().getPlayerList().getPlayer(entry.getKey());
			if (performer == null || !isStillActive(performer, active, serverTick)) {
				continue;
			}
			double distance = player.position().distanceToSqr(performer.position());
			if (distance <= nearestDistance) {
				nearest = performer;
				nearestActive = active;
				nearestDistance = distance;
			}
		}
		// With no partner found, the player's own state is resent so the client can resync.
		if (nearest == null || nearestActive == null) {
			player.displayClientMessage(Component.translatable("message.anotherscape.emote.no_nearby"), true);
			acknowledgeCurrentState(player, serverTick);
			return;
		}
		// The start tick and looping flag are copied from the performer, so both stay aligned
		// afterwards; the request's own looping flag is not used. For a looping crab dance started
		// at tick 100, at tick 170 elapsed is 70, giving 6 + 64 % 48 = 22.
		int elapsedTicks = emote.playbackTick(elapsedTicks(serverTick, nearestActive), nearestActive.looping());
		ACTIVE.put(player.getUUID(), new ActiveEmote(
				emote,
				player.level().dimension(),
				player.position(),
				nearestActive.startedServerTick(),
				nearestActive.looping()
		));
		ClueScrollItem.handleAction(player, ClueStepCatalog.Action.EMOTE,
				emote.id(), player.blockPosition());
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(
				player,
				new PlayerEmoteStatePayload(player.getUUID(), emote.id(), elapsedTicks, nearestActive.looping())
		);
		player.displayClientMessage(Component.translatable("message.anotherscape.emote.synced", nearest.getDisplayName()), true);
	}

	/**
	 * Resends the player's current emote state, or a stop if no emote is still active.
	 */
	private static void acknowledgeCurrentState(ServerPlayer player, int serverTick) {
		ActiveEmote active = ACTIVE.get(player.getUUID());
		if (active == null || !isStillActive(player, active, serverTick)) {
			stop(player, true);
			return;
		}
		PacketDistributor.sendToPlayer(player, new PlayerEmoteStatePayload(
				player.getUUID(),
				active.emote().id(),
				active.emote().playbackTick(elapsedTicks(serverTick, active), active.looping()),
				active.looping()
		));
	}

	private static boolean canStart(ServerPlayer player) {
		return player.isAlive()
				&& !player.isSpectator()
				&& !player.isPassenger()
				&& !player.isFallFlying()
				&& !player.isSleeping()
				&& !player.isUsingItem()
				&& player.onGround();
	}

	/**
	 * A player with an entry has the stop broadcast to trackers and themselves. An idle player
	 * gets a stop only when acknowledgeIfIdle is set.
	 */
	private static void stop(ServerPlayer player, boolean acknowledgeIfIdle) {
		if (ACTIVE.remove(player.getUUID()) != null) {
			PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, PlayerEmoteStatePayload.stopped(player.getUUID()));
		} else if (acknowledgeIfIdle) {
			PacketDistributor.sendToPlayer(player, PlayerEmoteStatePayload.stopped(player.getUUID()));
		}
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		int serverTick = event.getServer().getTickCount();
		// The iterator's remove allows deletion during the scan. Players not found are dropped
		// with no packet.
		var iterator = ACTIVE.entrySet().iterator();
		while (iterator.hasNext()) {
			var entry = iterator.next();
			ServerPlayer player = event.getServer().getPlayerList().getPlayer(entry.getKey());
			ActiveEmote active = entry.getValue();
			if (player == null) {
				iterator.remove();
				continue;
			}
			if (!isStillActive(player, active, serverTick)) {
				iterator.remove();
				PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, PlayerEmoteStatePayload.stopped(player.getUUID()));
			}
		}
	}

	private static boolean isStillActive(ServerPlayer player, ActiveEmote active, int serverTick) {
		return !active.emote().isFinished(elapsedTicks(serverTick, active), active.looping())
				&& canStart(player)
				&& player.level().dimension().equals(active.dimension())
				&& player.position().distanceToSqr(active.origin()) <= MOVEMENT_CANCEL_DISTANCE_SQUARED;
	}

	/**
	 * Clamped so a start tick ahead of the server tick counts as zero.
	 */
	private static int elapsedTicks(int serverTick, ActiveEmote active) {
		return Math.max(0, serverTick - active.startedServerTick());
	}

	@SubscribeEvent
	public static void onAttack(AttackEntityEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			stop(player, false);
		}
	}

	@SubscribeEvent
	public static void onDamaged(LivingDamageEvent.Post event) {
		// Only damage that actually lands, above zero, interrupts.
		if (event.getEntity() instanceof ServerPlayer player && event.getNewDamage() > 0.0F) {
			stop(player, false);
		}
	}

	@SubscribeEvent
	public static void onStartTracking(PlayerEvent.StartTracking event) {
		if (!(event.getEntity() instanceof ServerPlayer observer) || !(event.getTarget() instanceof ServerPlayer performer)) {
			return;
		}
		ActiveEmote active = ACTIVE.get(performer.getUUID());
		if (active == null) {
			return;
		}
		int serverTick = observer.getServer().getTickCount();
		if (!isStillActive(performer, active, serverTick)) {
			return;
		}
		PacketDistributor.sendToPlayer(observer, new PlayerEmoteStatePayload(
				performer.getUUID(),
				active.emote().id(),
				active.emote().playbackTick(elapsedTicks(serverTick, active), active.looping()),
				active.looping()
		));
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		// Dropped without any packet.
		ACTIVE.remove(event.getEntity().getUUID());
	}

	private record ActiveEmote(PlayerEmote emote, ResourceKey<Level> dimension, Vec3 origin, int startedServerTick, boolean looping) {
	}
}
