/*
 * Decides whether one player may hurt another and cancels the attack or incoming damage when
 * `canFight` refuses, judging by dimension and position: the overworld spawn radius and
 * combat-level band, and the OSRS map dimension's wilderness with its level-dependent range. An
 * accepted `/duel` pairing overrides those area rules anywhere in the same level. Duel state lives
 * in static maps keyed by player UUID: offers are keyed by target, and active duels are stored in
 * both directions. Lethal damage or death during a duel becomes a full heal that ends the pairing.
 * A periodic player tick announces area changes and pushes combat levels to tracking clients,
 * while logout and server stop empty the shared maps.
 */
package com.alsavia.anotherscape.world;

import com.mojang.brigadier.CommandDispatcher;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class WorldSpawnPvpProtection {
	/**
	 * Radius in blocks around the overworld shared spawn inside which PvP is refused; it is also
	 * printed in the area message.
	 */
	public static final int VANILLA_SPAWN_SAFE_RADIUS = 48;
	/**
	 * Minimum game-time gap between blocked-attack notices for one attacker: 40 ticks, two seconds
	 * at the usual 20 ticks per second.
	 */
	private static final long MESSAGE_COOLDOWN_TICKS = 40L;
	/**
	 * Offers lapse 1200 server ticks after they are sent, which is one minute at 20 ticks per
	 * second.
	 */
	private static final long DUEL_OFFER_TICKS = 20L * 60L;
	/**
	 * Game time of the last blocked notice per attacker, read by `showBlockedNotice` for its
	 * cooldown.
	 */
	private static final Map<UUID, Long> LAST_NOTICE_TICK = new HashMap<>();
	/**
	 * Last area reported to each player, so `onPlayerTick` only speaks when the area changes.
	 */
	private static final Map<UUID, PvpArea> LAST_AREA = new HashMap<>();
	/**
	 * Keyed by the target's UUID, so a target holds at most one pending offer and a newer
	 * challenge replaces the older one.
	 */
	private static final Map<UUID, DuelOffer> DUEL_OFFERS = new HashMap<>();
	/**
	 * Each duel is stored twice, A to B and B to A; `areDueling` needs both entries and `endDuel`
	 * removes both.
	 */
	private static final Map<UUID, UUID> ACTIVE_DUELS = new HashMap<>();

	private WorldSpawnPvpProtection() {
	}

	@SubscribeEvent
	public static void registerCommands(RegisterCommandsEvent event) {
		CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
		// `/duel <player>` sends an offer; `accept` and `decline` name the challenger; `forfeit`
		// ends the caller's own duel. Only player sources may run it.
		dispatcher.register(Commands.literal("duel")
			.requires(CommandSourceStack::isPlayer)
			.then(Commands.literal("accept")
				.then(Commands.argument("player", EntityArgument.player())
					.executes(context -> acceptDuel(context.getSource().getPlayerOrException(), EntityArgument.getPlayer(context, "player")))))
			.then(Commands.literal("decline")
				.then(Commands.argument("player", EntityArgument.player())
					.executes(context -> declineDuel(context.getSource().getPlayerOrException(), EntityArgument.getPlayer(context, "player")))))
			.then(Commands.literal("forfeit")
				.executes(context -> forfeitDuel(context.getSource().getPlayerOrException())))
			.then(Commands.argument("player", EntityArgument.player())
				.executes(context -> offerDuel(context.getSource().getPlayerOrException(), EntityArgument.getPlayer(context, "player")))));
	}

	@SubscribeEvent
	public static void onAttackEntity(AttackEntityEvent event) {
		// Catches direct melee swings; indirect damage such as projectiles or owned pets goes
		// through `onIncomingDamage` instead.
		if (event.getEntity() instanceof ServerPlayer attacker
			&& event.getTarget() instanceof ServerPlayer victim
			&& !canFight(attacker, victim)) {
			event.setCanceled(true);
			showBlockedNotice(attacker, victim);
		}
	}

	@SubscribeEvent
	public static void onIncomingDamage(LivingIncomingDamageEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer victim)) {
			return;
		}
		// Resolves who is really behind the damage, so an arrow or tamed pet is judged by its
		// owner's PvP rights. Damage with no player behind it passes untouched.
		ServerPlayer attacker = attackingPlayer(event.getSource().getEntity(), event.getSource().getDirectEntity());
		if (attacker != null && !canFight(attacker, victim)) {
			event.setCanceled(true);
			showBlockedNotice(attacker, victim);
		}
	}

	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		// Runs once every 10 ticks per player. The combat-level sync below fires on every second
		// of these checks, because 20 is a multiple of 10.
		if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 10 != 0) {
			return;
		}
		PvpArea current = pvpArea(player);
		if (player.tickCount % 20 == 0) {
			syncCombatLevel(player);
		}
		// `put` returns the old value. On the first check after login it returns null, which never
		// equals `current`, so the player is told their area straight away.
		PvpArea previous = LAST_AREA.put(player.getUUID(), current);
		if (previous == current) {
			return;
		}

		Component message = switch (current) {
			case SAFE -> Component.literal("SAFE AREA: PvP is disabled. Consensual duels still work with /duel.")
				.withStyle(ChatFormatting.GREEN);
			// The wilderness level comes from the OSRS y coordinate, which is derived from the
			// block Z.
			case WILDERNESS -> Component.literal("WILDERNESS: PvP is enabled here. Wilderness level "
				+ PvpRegionModel.wildernessLevel(OsrsMapData.osrsY(player.getBlockZ())) + '.')
				.withStyle(ChatFormatting.RED);
			case VANILLA_SPAWN_SAFE -> Component.literal("VANILLA SPAWN: PvP is disabled within " + VANILLA_SPAWN_SAFE_RADIUS + " blocks.")
				.withStyle(ChatFormatting.GREEN);
			case VANILLA_OPEN -> Component.literal("VANILLA SURVIVAL: PvP is enabled outside the spawn safe zone for players within +/-15 combat levels.")
				.withStyle(ChatFormatting.RED);
		};
		// The true flag puts the text on the action bar rather than in chat.
		player.displayClientMessage(message, true);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onPlayerDamage(LivingDamageEvent.Post event) {
		// `!(health > 0)` also treats a NaN health as a defeat. Whichever of this handler and
		// `onPlayerDeath` runs first ends the duel, and the other then sees `isDueling` return
		// false.
		if (event.getEntity() instanceof ServerPlayer player
			&& isDueling(player)
			&& !(player.getHealth() > 0.0F)) {
			finishFriendlyDuel(player);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onPlayerDeath(LivingDeathEvent event) {
		if (event.getEntity() instanceof ServerPlayer player && isDueling(player)) {
			// Cancelling the death keeps the duel loser alive, so nothing is dropped or reset.
			event.setCanceled(true);
			finishFriendlyDuel(player);
		}
	}

	private static void finishFriendlyDuel(ServerPlayer player) {
		// Clears every lingering hazard (fire, freezing, air loss, fall distance) so the healed
		// loser is not killed again straight after the duel.
		player.setHealth(player.getMaxHealth());
		player.clearFire();
		player.setTicksFrozen(0);
		player.setAirSupply(player.getMaxAirSupply());
		player.fallDistance = 0.0F;
		endDuel(player, player.getGameProfile().getName() + " was defeated. Friendly duel: no items, XP, or coins were lost.");
	}

	@SubscribeEvent
	public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) {
			// Tells the opponent first, then drops offers sent by or to this player and the
			// per-player caches so a later login starts fresh.
			endDuel(player, player.getGameProfile().getName() + " left the duel.");
			clearOffersFor(player.getUUID());
			LAST_AREA.remove(player.getUUID());
			LAST_NOTICE_TICK.remove(player.getUUID());
		}
	}

	@SubscribeEvent
	public static void onStartTracking(PlayerEvent.StartTracking event) {
		if (event.getEntity() instanceof ServerPlayer observer && event.getTarget() instanceof ServerPlayer target) {
			// Sends the target's combat level once, as soon as tracking begins, so the observer
			// does not wait for the next 20-tick sync.
			PacketDistributor.sendToPlayer(observer, combatState(target));
		}
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		// These maps are static and outlive a server in the same JVM, so they are emptied to keep
		// stale UUIDs from leaking into the next server.
		LAST_NOTICE_TICK.clear();
		LAST_AREA.clear();
		DUEL_OFFERS.clear();
		ACTIVE_DUELS.clear();
	}

	public static boolean canFight(ServerPlayer attacker, ServerPlayer victim) {
		// Self-hits and cross-level pairs are refused before any duel or area check.
		if (attacker == victim || attacker.serverLevel() != victim.serverLevel()) {
			return false;
		}
		if (areDueling(attacker, victim)) {
			return true;
		}
		if (attacker.serverLevel().dimension().equals(Level.OVERWORLD)) {
			// Either player standing in the spawn radius is enough to refuse, so an attacker
			// cannot shoot into or out of spawn.
			if (isInsideVanillaSpawn(attacker) || isInsideVanillaSpawn(victim)) {
				return false;
			}
			// Outside spawn, the two combat levels are compared with the victim's level passed
			// first.
			return PvpRegionModel.isInVanillaCombatRange(
				SkillProgress.combatLevel(victim),
				SkillProgress.combatLevel(attacker)
			);
		}
		// Any dimension other than the overworld and the OSRS map (including the spawn hub)
		// refuses PvP unless a duel is active.
		if (!attacker.serverLevel().dimension().equals(OsrsMapDimension.OSRS_LEVEL)) {
			return false;
		}
		if (!isInWilderness(attacker) || !isInWilderness(victim)) {
			return false;
		}
		// The range widens with the victim's wilderness level, not the attacker's, so it is judged
		// at the victim's position.
		int victimWildernessLevel = PvpRegionModel.wildernessLevel(OsrsMapData.osrsY(victim.getBlockZ()));
		return PvpRegionModel.isInCombatRange(
			SkillProgress.combatLevel(victim),
			SkillProgress.combatLevel(attacker),
			victimWildernessLevel
		);
	}

	public static boolean isDueling(ServerPlayer player) {
		// Checks only this player's own entry; `areDueling` is the two-way check for a specific
		// pair.
		return player != null && ACTIVE_DUELS.containsKey(player.getUUID());
	}

	public static boolean isInWilderness(ServerPlayer player) {
		return player != null
			&& player.serverLevel().dimension().equals(OsrsMapDimension.OSRS_LEVEL)
			&& PvpRegionModel.isWilderness(OsrsMapData.osrsX(player.getBlockX()), OsrsMapData.osrsY(player.getBlockZ()));
	}

	public static boolean isInsideVanillaSpawn(ServerPlayer player) {
		if (player == null || !player.serverLevel().dimension().equals(Level.OVERWORLD)) {
			return false;
		}
		// Only the X and Z of the shared spawn are compared, so height does not matter.
		BlockPos spawn = player.serverLevel().getSharedSpawnPos();
		return PvpRegionModel.insideRadius(
			player.getBlockX(), player.getBlockZ(),
			spawn.getX(), spawn.getZ(),
			VANILLA_SPAWN_SAFE_RADIUS
		);
	}

	public static boolean isInsideSpawnHub(ServerPlayer player) {
		if (player == null || !player.serverLevel().dimension().equals(SpawnHubDimension.SPAWN_LEVEL)) {
			return false;
		}
		WorldSpawnHubSavedData data = WorldSpawnHubSavedData.get(player.serverLevel().getServer());
		// True only after the hub data has started and has an origin; the footprint uses a radius
		// of 84 blocks (28 * 3) around that origin.
		return data.hasStarted()
			&& data.origin() != null
			&& insideHubFootprint(player, data.origin());
	}

	private static int offerDuel(ServerPlayer challenger, ServerPlayer target) {
		if (challenger == target) {
			challenger.sendSystemMessage(Component.literal("You cannot duel yourself.").withStyle(ChatFormatting.RED));
			return 0;
		}
		// Existing offers are not checked, so re-challenging simply replaces the target's pending
		// offer and restarts its expiry.
		if (ACTIVE_DUELS.containsKey(challenger.getUUID()) || ACTIVE_DUELS.containsKey(target.getUUID())) {
			challenger.sendSystemMessage(Component.literal("One of you is already in a duel.").withStyle(ChatFormatting.RED));
			return 0;
		}

		// Expiry uses the server tick counter, the same clock `acceptDuel` compares against.
		long expiresAt = challenger.getServer().getTickCount() + DUEL_OFFER_TICKS;
		DUEL_OFFERS.put(target.getUUID(), new DuelOffer(challenger.getUUID(), expiresAt));
		challenger.sendSystemMessage(Component.literal("Duel request sent to " + target.getGameProfile().getName() + '.')
			.withStyle(ChatFormatting.GOLD));
		target.sendSystemMessage(Component.literal(challenger.getGameProfile().getName()
				+ " challenged you to a duel anywhere. Use /duel accept " + challenger.getGameProfile().getName()
				+ " or /duel decline " + challenger.getGameProfile().getName() + '.')
			.withStyle(ChatFormatting.YELLOW));
		return 1;
	}

	private static int acceptDuel(ServerPlayer target, ServerPlayer challenger) {
		DuelOffer offer = DUEL_OFFERS.get(target.getUUID());
		long now = target.getServer().getTickCount();
		// The offer must exist, name this challenger and not be past `expiresAt`. An offer checked
		// on exactly its expiry tick is still accepted because the test is strict `<`.
		if (offer == null || !offer.challenger().equals(challenger.getUUID()) || offer.expiresAt() < now) {
			// Only an expired offer is dropped; an offer from a different challenger stays
			// pending.
			if (offer != null && offer.expiresAt() < now) {
				DUEL_OFFERS.remove(target.getUUID());
			}
			target.sendSystemMessage(Component.literal("That duel request is missing or expired.").withStyle(ChatFormatting.RED));
			return 0;
		}
		// Checked again because either player may have entered another duel after the offer was
		// made.
		if (ACTIVE_DUELS.containsKey(target.getUUID()) || ACTIVE_DUELS.containsKey(challenger.getUUID())) {
			target.sendSystemMessage(Component.literal("One of you is already in a duel.").withStyle(ChatFormatting.RED));
			return 0;
		}

		DUEL_OFFERS.remove(target.getUUID());
		// Both directions are written so `areDueling` succeeds from either side.
		ACTIVE_DUELS.put(target.getUUID(), challenger.getUUID());
		ACTIVE_DUELS.put(challenger.getUUID(), target.getUUID());
		target.sendSystemMessage(Component.literal("Duel accepted. Only " + challenger.getGameProfile().getName()
			+ " may attack you. This is a friendly duel: defeat causes no item, XP, or coin loss.")
			.withStyle(ChatFormatting.RED));
		challenger.sendSystemMessage(Component.literal(target.getGameProfile().getName()
			+ " accepted your friendly duel. Fight! Defeat causes no item, XP, or coin loss.")
			.withStyle(ChatFormatting.RED));
		return 1;
	}

	private static int declineDuel(ServerPlayer target, ServerPlayer challenger) {
		DuelOffer offer = DUEL_OFFERS.get(target.getUUID());
		// No expiry check here, so a lapsed but unremoved offer can still be declined.
		if (offer == null || !offer.challenger().equals(challenger.getUUID())) {
			target.sendSystemMessage(Component.literal("There is no request from that player.").withStyle(ChatFormatting.RED));
			return 0;
		}
		DUEL_OFFERS.remove(target.getUUID());
		target.sendSystemMessage(Component.literal("Duel request declined.").withStyle(ChatFormatting.GRAY));
		challenger.sendSystemMessage(Component.literal(target.getGameProfile().getName() + " declined your duel.")
			.withStyle(ChatFormatting.GRAY));
		return 1;
	}

	private static int forfeitDuel(ServerPlayer player) {
		if (!ACTIVE_DUELS.containsKey(player.getUUID())) {
			player.sendSystemMessage(Component.literal("You are not in a duel.").withStyle(ChatFormatting.RED));
			return 0;
		}
		endDuel(player, player.getGameProfile().getName() + " forfeited the duel.");
		return 1;
	}

	private static boolean areDueling(ServerPlayer first, ServerPlayer second) {
		// Both directions must point at each other; a half-removed pair no longer counts as
		// dueling.
		return second.getUUID().equals(ACTIVE_DUELS.get(first.getUUID()))
			&& first.getUUID().equals(ACTIVE_DUELS.get(second.getUUID()));
	}

	private static void endDuel(ServerPlayer player, String reason) {
		// Returns quietly when the player is not dueling, which lets logout and defeat paths call
		// this without checking first.
		UUID opponentId = ACTIVE_DUELS.remove(player.getUUID());
		if (opponentId == null) {
			return;
		}
		// The two-argument `remove` deletes the opponent's entry only if it still points back at
		// this player.
		ACTIVE_DUELS.remove(opponentId, player.getUUID());
		player.sendSystemMessage(Component.literal(reason).withStyle(ChatFormatting.GOLD));
		// An opponent who is offline is null here and just gets no message; their entry was
		// already removed above.
		ServerPlayer opponent = player.getServer().getPlayerList().getPlayer(opponentId);
		if (opponent != null) {
			opponent.sendSystemMessage(Component.literal(reason).withStyle(ChatFormatting.GOLD));
		}
	}

	private static void clearOffersFor(UUID playerId) {
		DUEL_OFFERS.remove(playerId);
		// Removes offers the player sent to others, in addition to the one addressed to them
		// above.
		DUEL_OFFERS.entrySet().removeIf(entry -> entry.getValue().challenger().equals(playerId));
	}

	private static ServerPlayer attackingPlayer(Entity causingEntity, Entity directEntity) {
		// Checks in fixed order: causing player, direct player, projectile owner, then the owner
		// of an ownable causing or direct entity. The first match wins.
		if (causingEntity instanceof ServerPlayer causingPlayer) {
			return causingPlayer;
		}
		if (directEntity instanceof ServerPlayer directPlayer) {
			return directPlayer;
		}
		if (directEntity instanceof Projectile projectile && projectile.getOwner() instanceof ServerPlayer projectileOwner) {
			return projectileOwner;
		}
		if (causingEntity instanceof OwnableEntity causingOwnable && causingOwnable.getOwner() instanceof ServerPlayer causingOwner) {
			return causingOwner;
		}
		if (directEntity instanceof OwnableEntity directOwnable && directOwnable.getOwner() instanceof ServerPlayer directOwner) {
			return directOwner;
		}
		return null;
	}

	private static PvpArea pvpArea(ServerPlayer player) {
		// Wilderness is tested first. Everything else outside the overworld, including
		// non-wilderness parts of the OSRS map, counts as SAFE.
		if (isInWilderness(player)) {
			return PvpArea.WILDERNESS;
		}
		if (player.serverLevel().dimension().equals(Level.OVERWORLD)) {
			return isInsideVanillaSpawn(player) ? PvpArea.VANILLA_SPAWN_SAFE : PvpArea.VANILLA_OPEN;
		}
		return PvpArea.SAFE;
	}

	private static boolean insideHubFootprint(ServerPlayer player, BlockPos origin) {
		return PvpRegionModel.insideRadius(
			player.getBlockX(), player.getBlockZ(),
			origin.getX(), origin.getZ(),
			28 * 3
		);
	}

	private static void showBlockedNotice(ServerPlayer attacker, ServerPlayer victim) {
		long gameTime = attacker.serverLevel().getGameTime();
		long previous = LAST_NOTICE_TICK.getOrDefault(attacker.getUUID(), Long.MIN_VALUE);
		// Suppresses repeats within the cooldown. For example, a notice at tick 100 hides attempts
		// at ticks 101 to 139 and allows one at 140. If game time is lower than the stored value,
		// the notice is shown anyway.
		if (previous != Long.MIN_VALUE && gameTime >= previous && gameTime - previous < MESSAGE_COOLDOWN_TICKS) {
			return;
		}
		// The timestamp is updated only when a notice is actually shown, so constant spamming
		// cannot push the cooldown forward.
		LAST_NOTICE_TICK.put(attacker.getUUID(), gameTime);

		String text;
		if (attacker.serverLevel().dimension().equals(OsrsMapDimension.OSRS_LEVEL)) {
			if (!isInWilderness(attacker) || !isInWilderness(victim)) {
				text = "PvP requires both players to be inside the Wilderness.";
			} else {
				int wildernessLevel = PvpRegionModel.wildernessLevel(OsrsMapData.osrsY(victim.getBlockZ()));
				// Shows the victim's acceptable attacker levels at the victim's wilderness level,
				// matching the check in `canFight`.
				PvpRegionModel.CombatRange range = PvpRegionModel.combatRange(SkillProgress.combatLevel(victim), wildernessLevel);
				text = "You are outside " + victim.getGameProfile().getName() + "'s Wilderness combat range ("
					+ range.minimum() + '-' + range.maximum() + ").";
			}
		} else if (attacker.serverLevel().dimension().equals(Level.OVERWORLD)) {
			if (isInsideVanillaSpawn(attacker) || isInsideVanillaSpawn(victim)) {
				text = "Vanilla spawn is a PvP safe zone.";
			} else {
				// Uses a fixed 15 in place of a wilderness level to build the displayed range for
				// the overworld.
				PvpRegionModel.CombatRange range = PvpRegionModel.combatRange(SkillProgress.combatLevel(victim), 15);
				text = "You are outside " + victim.getGameProfile().getName() + "'s Minecraft combat range ("
					+ range.minimum() + '-' + range.maximum() + ").";
			}
		} else {
			text = "PvP is disabled here. Use /duel " + victim.getGameProfile().getName() + " to request a consensual duel.";
		}
		attacker.displayClientMessage(Component.literal(text).withStyle(ChatFormatting.GOLD), true);
	}

	private static void syncCombatLevel(ServerPlayer player) {
		// Goes to the player and to every client tracking them, so nameplates and similar displays
		// can show the current level.
		PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, combatState(player));
	}

	private static WildernessPlayerStatePayload combatState(ServerPlayer player) {
		// Carries only the player's UUID and combat level.
		return new WildernessPlayerStatePayload(player.getUUID(), SkillProgress.combatLevel(player));
	}

	/**
	 * Each value picks one of the action-bar messages in `onPlayerTick`.
	 */
	private enum PvpArea {
		SAFE,
		WILDERNESS,
		VANILLA_SPAWN_SAFE,
		VANILLA_OPEN
	}

	/**
	 * Holds the challenger's UUID and the server tick after which the offer can no longer be
	 * accepted.
	 */
	private record DuelOffer(UUID challenger, long expiresAt) {
	}
}
