/*
 * Places and maintains right-click exits for boss rooms and raids, each made of an Interaction
 * hitbox and a TextDisplay label above it. Both entities carry a route string and the anchor
 * block's packed position in persistent data. ensureAt finds them again by those two tags within
 * four blocks, so repeated calls update one pair in place and discard any duplicates. Boss exits
 * with a doorway placement sit on that threshold and replace stale exits for the same room, while
 * other exits go behind the arrival facing through positionBehind. interact reads the route back
 * and hands off to the Brutus challenge, the boss district return or the raid leave.
 */
package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;
import com.alsavia.anotherscape.world.osrs.OsrsMapTraversal;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Exit interaction entities for boss rooms and raids.
 */
final class BossRoomExit {
	/**
	 * Route values handled here are boss:<id>, raid:<raidId> and challenge:brutus, all read back
	 * by interact.
	 */
	static final String ROUTE_TAG = "anotherscapeBossRoomExit";
	/**
	 * Stores the anchor's BlockPos.asLong value, so an exit only matches the anchor it was created
	 * for.
	 */
	private static final String ANCHOR_TAG = "anotherscapeBossRoomExitAnchor";

	private BossRoomExit() {
	}

	static void ensureNaturalExitsNear(ServerPlayer player) {
		if (!player.level().dimension().equals(OsrsMapDimension.OSRS_LEVEL)) {
			return;
		}
		for (String id : EmeraldBossDistrict.ids()) {
			BossRoomExitPlacement doorway = BossRoomExitPlacement.forBoss(id);
			// Skips ids with no doorway and ids that are not their room's own id, so a shared room
			// is handled once. It also skips doorways more than 18 blocks from the player on x or
			// z.
			if (doorway == null || !id.equals(BossRoomExitPlacement.roomId(id))
					|| (Math.abs(player.getX() - OsrsMapData.minecraftCenterX(doorway.x())) > 18.0
						|| Math.abs(player.getZ() - OsrsMapData.minecraftCenterZ(doorway.y())) > 18.0)) {
				continue;
			}
			ensureBoss(player.serverLevel(), player.blockPosition(), player.getYRot(), id);
		}
	}

	static void ensureBoss(ServerLevel level, BlockPos arrival, float yaw, String bossId) {
		BossRoomExitPlacement doorway = BossRoomExitPlacement.forBoss(bossId);
		if (doorway == null) {
			// With no doorway, the exit is placed behind the arrival facing and keyed by the boss
			// id itself.
			ensure(level, arrival, yaw, "boss:" + bossId);
			return;
		}
		BlockPos threshold = OsrsMapTraversal.tryPrepareCoordinate(
				level, doorway.x(), doorway.y(), doorway.plane()).orElse(null);
		// If the doorway coordinate cannot be prepared, no exit is placed and any stale exits are
		// left in place.
		if (threshold == null) {
			return;
		}
		// Keyed by room id, so bosses that share a room share a single exit.
		String route = "boss:" + BossRoomExitPlacement.roomId(bossId);
		List<Entity> obsolete = new ArrayList<>();
		for (Entity entity : level.getAllEntities()) {
			String savedRoute = entity.getPersistentData().getString(ROUTE_TAG);
			// An entity is stale when its boss route maps to this room but its route or anchor
			// differs; substring(5) drops the boss: prefix. Entities are discarded after the loop,
			// so the collection is not changed while it is being iterated.
			if ((entity instanceof Interaction || entity instanceof Display.TextDisplay)
					&& savedRoute.startsWith("boss:")
					&& BossRoomExitPlacement.roomId(savedRoute.substring(5))
						.equals(BossRoomExitPlacement.roomId(bossId))
					&& (!savedRoute.equals(route)
						|| entity.getPersistentData().getLong(ANCHOR_TAG) != threshold.asLong())) {
				obsolete.add(entity);
			}
		}
		obsolete.forEach(Entity::discard);
		ensureAt(level, threshold, Vec3.atBottomCenterOf(threshold), route);
	}

	static void ensureRaid(ServerLevel level, BlockPos arrival, float yaw, RaidDestination destination) {
		ensure(level, arrival, yaw, "raid:" + destination.raidId());
	}

	static Interaction ensure(ServerLevel level, BlockPos arrival, float yaw, String route) {
		Vec3 spawn = Vec3.atBottomCenterOf(arrival);
		Vec3 position = positionBehind(level, spawn, yaw);
		return ensureAt(level, arrival, position, route);
	}

	static Interaction ensureAt(ServerLevel level, BlockPos arrival, Vec3 position, String route) {
		return ensureAt(level, arrival, position, route,
				Component.literal("Exit\nRight-click to leave").withStyle(ChatFormatting.AQUA));
	}

	static Interaction ensureAt(ServerLevel level, BlockPos arrival,
			Vec3 position, String route, Component labelText) {
		Vec3 spawn = Vec3.atBottomCenterOf(arrival);
		// Matching is by tags rather than exact position, so a pair anywhere within four blocks of
		// the anchor is reused.
		AABB search = new AABB(arrival).inflate(4.0);
		List<Interaction> exits = level.getEntitiesOfClass(
				Interaction.class, search, entity -> matches(entity, arrival, route));
		Interaction exit = exits.isEmpty()
				? EntityType.INTERACTION.create(level)
				: exits.getFirst();
		if (exit == null) {
			// A null hitbox is fatal here, whereas a null label below is simply skipped.
			throw new IllegalStateException("Cannot create boss room exit");
		}
		// The width is 0.2 when the exit is less than half a block from the spawn but not on it,
		// as with the 0.1 fallback from positionBehind (0.01 < 0.25). On the spawn itself, as with
		// doorway thresholds, or farther away, it is 0.8.
		float width = !position.equals(spawn) && position.distanceToSqr(spawn) < 0.25 ? 0.2F : 0.8F;
		// Size and response are set through NBT by saving, editing and loading the entity.
		// configure runs after load, so its position and tags are the final values.
		CompoundTag hitbox = exit.saveWithoutId(new CompoundTag());
		hitbox.putFloat("width", width);
		hitbox.putFloat("height", 2.0F);
		hitbox.putBoolean("response", true);
		exit.load(hitbox);
		configure(exit, position, arrival, route);
		if (exits.isEmpty()) {
			level.addFreshEntity(exit);
		}
		// Keeps the first match and discards every further duplicate.
		exits.stream().skip(1).forEach(Entity::discard);

		List<Display.TextDisplay> labels = level.getEntitiesOfClass(Display.TextDisplay.class,
				search, entity -> matches(entity, arrival, route));
		Display.TextDisplay label = labels.isEmpty()
				? EntityType.TEXT_DISPLAY.create(level)
				: labels.getFirst();
		// If the label cannot be created, the exit gets no text but is still returned.
		if (label != null) {
			CompoundTag text = label.saveWithoutId(new CompoundTag());
			text.putString("text", Component.Serializer.toJson(
					labelText, level.registryAccess()));
			text.putString("billboard", "center");
			CompoundTag brightness = new CompoundTag();
			// Fixed block and sky light of 15 keeps the label lit whatever the surrounding light
			// is.
			brightness.putInt("block", 15);
			brightness.putInt("sky", 15);
			text.put("brightness", brightness);
			label.load(text);
			// The label floats 1.3 blocks above the hitbox base and carries the same route and
			// anchor, so the same lookup finds it.
			configure(label, position.add(0.0, 1.3, 0.0), arrival, route);
			if (labels.isEmpty()) {
				level.addFreshEntity(label);
			}
		}
		labels.stream().skip(1).forEach(Entity::discard);
		return exit;
	}

	static Vec3 positionBehind(ServerLevel level, Vec3 spawn, float yaw) {
		// With pitch 0, directionFromRotation gives the horizontal facing, and negating it points
		// behind. With yaw 0 that facing is +z, so the first candidate is the spawn plus (0, 0,
		// -2).
		Vec3 backward = Vec3.directionFromRotation(0.0F, yaw).scale(-1.0);
		for (double distance : new double[] { 2.0, 1.5, 1.0, 0.5, 0.1 }) {
			Vec3 candidate = spawn.add(backward.scale(distance));
			// The 0.1 candidate uses a thinner body with a 0.1 half-width.
			double radius = distance < 0.5 ? 0.1 : 0.4;
			AABB body = new AABB(
					candidate.x - radius, candidate.y + 0.01, candidate.z - radius,
					candidate.x + radius, candidate.y + 2.0, candidate.z + radius);
			// The path box spans the body both at the candidate and at the spawn, so the strip
			// between them must be free of blocks and liquid. The floor box 0.15 below the
			// candidate must hit a collision shape.
			AABB path = body.minmax(body.move(spawn.subtract(candidate)));
			AABB floor = new AABB(
					candidate.x - 0.1, candidate.y - 0.15, candidate.z - 0.1,
					candidate.x + 0.1, candidate.y, candidate.z + 0.1);
			if (!level.getBlockCollisions(null, path).iterator().hasNext()
					&& !level.containsAnyLiquid(path)
					&& level.getBlockCollisions(null, floor).iterator().hasNext()) {
				return candidate;
			}
		}
		// When no distance passes, the 0.1 offset is used without any checks.
		return spawn.add(backward.scale(0.1));
	}

	private static boolean matches(Entity entity, BlockPos arrival, String route) {
		CompoundTag data = entity.getPersistentData();
		return route.equals(data.getString(ROUTE_TAG))
				&& data.getLong(ANCHOR_TAG) == arrival.asLong();
	}

	private static void configure(Entity entity, Vec3 position, BlockPos arrival, String route) {
		entity.setPos(position);
		entity.setInvulnerable(true);
		entity.setNoGravity(true);
		entity.getPersistentData().putString(ROUTE_TAG, route);
		entity.getPersistentData().putLong(ANCHOR_TAG, arrival.asLong());
	}

	static boolean interact(ServerPlayer player, Entity target) {
		// Only tagged Interaction entities in the player's level within 6 blocks (36 squared)
		// count; for anything else the method returns false.
		if (!(target instanceof Interaction)
				|| !target.getPersistentData().contains(ROUTE_TAG)
				|| target.level() != player.level()
				|| player.distanceToSqr(target) > 36.0) {
			return false;
		}
		String route = target.getPersistentData().getString(ROUTE_TAG);
		if ("challenge:brutus".equals(route)) {
			BrutusChallenge.challenge(player);
			return true;
		}
		// Any tagged exit returns true, even when the return fails and only the message is shown.
		boolean returned = false;
		if (route.startsWith("boss:")) {
			returned = EmeraldBossDistrict.returnFromExit(
					player, route.substring("boss:".length()));
		} else if (route.startsWith("raid:")) {
			RaidDestination destination = RaidDestination.byRaidId(
					route.substring("raid:".length())).orElse(null);
			// Raid exits only act for players assigned to that raid.
			if (destination != null && RaidDimension.isAssignedTo(player, destination)) {
				returned = RaidDimension.leaveRaidAndReturn(player);
			}
		}
		if (!returned) {
			player.displayClientMessage(Component.literal(
					"This exit belongs to a different encounter."), true);
		}
		return true;
	}
}
