/*
 * Keeps clickable Interaction markers at the ToA and ToB doorways and forwards clicks on them to
 * each raid's flow. About once a second, a player assigned to one of these raids triggers
 * ensureNear, which places or refreshes a marker on the reconstructed floor of each nearby
 * doorway. Markers carry the raid and doorway ids in persistent data, and their translatable name
 * is how isMarker recognises them. Clicks are cancelled at highest priority and checked again in
 * interact before they reach ToaRaidFlow or TobRaidFlow.
 */
package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.world.osrs.OsrsMapChunkMaterializer;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Clickable doorway markers for the ToA and ToB raid entrances. */
@EventBusSubscriber(modid = "anotherscape")
public final class RaidDoorwayMarkers {
	private static final String RAID_TAG = "anotherscapeDoorwayRaid";
	private static final String DOORWAY_TAG = "anotherscapeDoorwayId";
	private static final String NAME_KEY = "anotherscape.raid_doorway";
	/**
	 * Per-axis limit, so ensureNear covers a square 144 blocks wide centred on the player.
	 */
	private static final double LOAD_DISTANCE = 72.0D;

	private RaidDoorwayMarkers() {
	}

	public record Doorway(String id, String label, int osrsX, int osrsY, int plane) {
	}

	static List<Doorway> doorways(RaidDestination raid) {
		return switch (raid) {
			case TOMBS_OF_AMASCUT -> ToaRaidFlow.doorways();
			case THEATRE_OF_BLOOD -> TobRaidFlow.doorways();
			default -> List.of();
		};
	}

	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		// Server players only, on every 20th of their ticks.
		if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 20 != 0) {
			return;
		}
		RaidDimension.assignedDestination(player)
				.filter(raid -> RaidDimension.isAssignedTo(player, raid))
				.ifPresent(raid -> ensureNear(player, raid));
	}

	static void ensureNear(ServerPlayer player, RaidDestination raid) {
		ServerLevel level = player.serverLevel();
		for (Doorway doorway : doorways(raid)) {
			int x = OsrsMapData.minecraftCenterX(doorway.osrsX());
			int z = OsrsMapData.minecraftCenterZ(doorway.osrsY());
			// Doorways out of range or in an unloaded chunk get no marker on this pass.
			if (Math.abs(player.getX() - x) > LOAD_DISTANCE || Math.abs(player.getZ() - z) > LOAD_DISTANCE
					|| !level.hasChunkAt(new BlockPos(x, player.getBlockY(), z))) {
				continue;
			}
			int floor = OsrsMapChunkMaterializer.reconstructedSurfaceYAtBlock(
					OsrsMapData.forServer(level.getServer()), doorway.plane(), x, z);
			// Integer.MIN_VALUE means no floor was found. Otherwise the marker sits centred on the
			// column one block above the floor, so floor 64 at x 10, z 20 gives (10.5, 65, 20.5).
			if (floor != Integer.MIN_VALUE) {
				ensureAt(level, raid, doorway, new Vec3(x + 0.5D, floor + 1.0D, z + 0.5D));
			}
		}
	}

	/**
	 * Reuses the first tagged marker within 8 blocks of the target block, or creates one, and
	 * returns null only if creation fails. Position and name are set again on every call, so the
	 * marker follows a changed floor.
	 */
	static Interaction ensureAt(ServerLevel level, RaidDestination raid, Doorway doorway, Vec3 position) {
		if (raid != RaidDestination.TOMBS_OF_AMASCUT && raid != RaidDestination.THEATRE_OF_BLOOD) {
			throw new IllegalArgumentException("Doorway markers only belong to ToA and ToB");
		}
		AABB search = new AABB(BlockPos.containing(position)).inflate(8.0D);
		List<Interaction> matches = level.getEntitiesOfClass(Interaction.class, search,
				entity -> raid.raidId().equals(entity.getPersistentData().getString(RAID_TAG))
						&& doorway.id().equals(entity.getPersistentData().getString(DOORWAY_TAG)));
		Interaction marker = matches.isEmpty() ? EntityType.INTERACTION.create(level) : matches.getFirst();
		if (marker == null) {
			return null;
		}
		if (matches.isEmpty()) {
			// The 2.4 by 3.0 size and the response flag are set by saving the entity's data,
			// editing it and loading it back.
			CompoundTag data = marker.saveWithoutId(new CompoundTag());
			data.putFloat("width", 2.4F);
			data.putFloat("height", 3.0F);
			data.putBoolean("response", true);
			marker.load(data);
			marker.setInvulnerable(true);
			marker.setNoGravity(true);
			marker.getPersistentData().putString(RAID_TAG, raid.raidId());
			marker.getPersistentData().putString(DOORWAY_TAG, doorway.id());
		}
		marker.setPos(position);
		// The name must stay translatable with NAME_KEY, because isMarker matches on that key
		// alone.
		marker.setCustomName(Component.translatableWithFallback(NAME_KEY, "%s — Right-click", doorway.label())
				.withStyle(ChatFormatting.GREEN));
		if (matches.isEmpty()) {
			level.addFreshEntity(marker);
		}
		// Extra matches are discarded, leaving one marker per raid and doorway in the search box.
		matches.stream().skip(1).forEach(Entity::discard);
		return marker;
	}

	public static boolean isMarker(Entity entity) {
		Component name = entity.getCustomName();
		return entity instanceof Interaction && name != null
				&& name.getContents() instanceof TranslatableContents translation
				&& NAME_KEY.equals(translation.getKey());
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onInteract(PlayerInteractEvent.EntityInteract event) {
		if (handleInteraction(event, event.getTarget())) {
			event.setCanceled(true);
			event.setCancellationResult(InteractionResult.SUCCESS);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
		if (handleInteraction(event, event.getTarget())) {
			event.setCanceled(true);
			event.setCancellationResult(InteractionResult.SUCCESS);
		}
	}

	/**
	 * Returns true for every marker, so off-hand and client-side clicks are cancelled too, but
	 * only a main-hand click by a server player reaches interact.
	 */
	private static boolean handleInteraction(PlayerInteractEvent event, Entity target) {
		if (!isMarker(target)) {
			return false;
		}
		if (event.getHand() == InteractionHand.MAIN_HAND && event.getEntity() instanceof ServerPlayer player) {
			interact(player, target);
		}
		return true;
	}

	static boolean interact(ServerPlayer player, Entity target) {
		// The 0.5 passed to canInteractWithEntity is extra reach margin. The stored ids are then
		// checked against the player's assignment and the raid's current doorway list before
		// dispatch.
		if (!(target instanceof Interaction) || target.isRemoved() || target.level() != player.level()
				|| !player.isAlive() || !player.canInteractWithEntity(target, 0.5D)) {
			return false;
		}
		CompoundTag data = target.getPersistentData();
		RaidDestination raid = RaidDestination.byRaidId(data.getString(RAID_TAG)).orElse(null);
		if (raid == null || !RaidDimension.isAssignedTo(player, raid) || player.isSpectator()) {
			return false;
		}
		String id = data.getString(DOORWAY_TAG);
		if (doorways(raid).stream().noneMatch(doorway -> doorway.id().equals(id))) {
			return false;
		}
		return switch (raid) {
			case TOMBS_OF_AMASCUT -> ToaRaidFlow.interactDoorway(player, id);
			case THEATRE_OF_BLOOD -> TobRaidFlow.interactDoorway(player, id);
			default -> false;
		};
	}
}
