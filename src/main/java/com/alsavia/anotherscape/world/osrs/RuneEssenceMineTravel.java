/*
 * Places gold blocks on fixed map tiles while chunks are built and turns them into portals between
 * five entrances and the rune essence mine, triggered by right-clicking or standing on one.
 * Entering through an entrance portal records that entrance's id in the player's persistent data.
 * Entering through enterFromNpc or enterFromTeleport instead saves the exact departure spot. Using
 * any mine exit goes back to the saved departure spot if there is one, otherwise to the remembered
 * entrance's arrival tile. Break and explosion handlers keep placed portal blocks from being
 * destroyed.
 */
package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.escape.EscapeCrystalEvents;
import com.alsavia.anotherscape.magic.TeleportBlockData;
import com.alsavia.anotherscape.quest.QuestData;
import com.alsavia.anotherscape.quest.QuestType;
import com.alsavia.anotherscape.world.WorldSpawnPvpProtection;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Portal;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Two-way gold-block rune essence portals. */
@EventBusSubscriber(modid = "anotherscape")
public final class RuneEssenceMineTravel {
	/**
	 * Persistent-data key for the id of the last entrance used; read by returnEntrance only when
	 * no departure position is stored.
	 */
	private static final String RETURN_TAG = "anotherscapeRuneEssenceEntrance";
	/**
	 * Persistent-data key for a compound holding dimension, packed block position, yaw and pitch;
	 * while present, it takes priority over the entrance id on exit.
	 */
	private static final String RETURN_POSITION_TAG = "anotherscapeRuneEssenceReturn";
	/**
	 * Map tile that teleport and NPC entry land on, the same tile as the southwest exit's arrival
	 * (2889, 4817).
	 */
	public static final int MINE_X = 2889;
	public static final int MINE_Y = 4817;

	/** OSRS marker tiles and the tiles each portal lands on. */
	static final List<Marker> ENTRANCES = List.of(
			new Marker("aubury", "Aubury's Rune Shop", 3254, 3401, 3253, 3401),
			new Marker("wizards_tower", "Wizards' Tower basement", 3105, 9571, 3105, 9570),
			new Marker("cromperty", "Wizard Cromperty's house", 2682, 3325, 2681, 3325),
			new Marker("wizards_guild", "Wizards' Guild", 2591, 3087, 2592, 3087),
			new Marker("brimstail", "Brimstail's cave", 2407, 9815, 2407, 9814));
	/**
	 * First exit; its label is shown as the destination for teleport and NPC entry.
	 */
	static final Marker MINE_EXIT = new Marker("mine", "Rune essence mine", 2911, 4831, 2911, 4832);
	/**
	 * Order matters: mineArrivalForEntrance picks exits by index, so 1 is northwest, 2 southwest,
	 * 3 northeast and 4 southeast.
	 */
	static final List<Marker> MINE_EXITS = List.of(MINE_EXIT,
			new Marker("mine_northwest", "Rune essence mine northwest", 2887, 4850, 2887, 4851),
			new Marker("mine_southwest", "Rune essence mine southwest", 2889, 4816, 2889, 4817),
			new Marker("mine_northeast", "Rune essence mine northeast", 2931, 4851, 2930, 4850),
			new Marker("mine_southeast", "Rune essence mine southeast", 2933, 4818, 2933, 4819));
	/**
	 * Entrances and exits together, scanned by both build and markerAt.
	 */
	private static final List<Marker> MARKERS = Stream.concat(
			ENTRANCES.stream(), MINE_EXITS.stream()).toList();

	private RuneEssenceMineTravel() {
	}

	/**
	 * Returns true only if at least one gold block was written, so calling this again on a built
	 * chunk returns false because existing gold blocks are skipped.
	 */
	static boolean build(ChunkAccess chunk, OsrsMapData data) {
		boolean changed = false;
		for (Marker marker : MARKERS) {
			int x = OsrsMapData.minecraftCenterX(marker.osrsX());
			int z = OsrsMapData.minecraftCenterZ(marker.osrsY());
			// Only markers whose center column lies inside this chunk are handled, so each marker
			// is placed by exactly one chunk.
			if (x >= chunk.getPos().getMinBlockX() && x <= chunk.getPos().getMaxBlockX()
					&& z >= chunk.getPos().getMinBlockZ() && z <= chunk.getPos().getMaxBlockZ()) {
				BlockPos pos = marker.position(data);
				// Markers without a reconstructed surface get no block.
				if (pos == null)
					continue;
				BlockState state = chunk.getBlockState(pos);
				// The spot must be air or a light block, have room per hasRoom, and have a
				// non-colliding block two above; otherwise it is left alone instead of overwriting
				// terrain.
				if (state.is(Blocks.GOLD_BLOCK) || (!state.isAir() && !state.is(Blocks.LIGHT))
						|| !OsrsMapTraversal.hasRoom(chunk, pos)
						|| !chunk.getBlockState(pos.above(2)).getCollisionShape(chunk, pos.above(2)).isEmpty())
					continue;
				chunk.setBlockState(pos, Blocks.GOLD_BLOCK.defaultBlockState(), false);
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Matches on the full position, including the surface-derived Y, so a gold block placed
	 * elsewhere in a marker's column is not a portal; always null outside the map dimension.
	 */
	static Marker markerAt(OsrsMapData data, ResourceKey<Level> dimension, BlockPos pos) {
		if (!dimension.equals(OsrsMapDimension.OSRS_LEVEL))
			return null;
		for (Marker marker : MARKERS) {
			if (pos.getX() == OsrsMapData.minecraftCenterX(marker.osrsX())
					&& pos.getZ() == OsrsMapData.minecraftCenterZ(marker.osrsY())
					&& pos.equals(marker.position(data)))
				return marker;
		}
		return null;
	}

	/**
	 * Requires the gold block to actually be present, so a marker whose block was never placed or
	 * was replaced does nothing.
	 */
	private static Marker activeMarker(ServerLevel level, BlockPos pos) {
		return level.dimension().equals(OsrsMapDimension.OSRS_LEVEL) && level.getBlockState(pos).is(Blocks.GOLD_BLOCK)
				? markerAt(OsrsMapData.forServer(level.getServer()), level.dimension(), pos) : null;
	}

	/**
	 * Cancelling with SUCCESS stops the block's normal use and reports the click as handled.
	 */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onRightClick(PlayerInteractEvent.RightClickBlock event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || player.isSpectator())
			return;
		Marker marker = activeMarker(player.serverLevel(), event.getPos());
		if (marker == null)
			return;
		event.setCanceled(true);
		event.setCancellationResult(InteractionResult.SUCCESS);
		travel(player, marker);
	}

	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || player.isSpectator() || !player.onGround())
			return;
		// Probes 0.05 below the feet to find the block the player stands on, so walking onto a
		// portal triggers it.
		BlockPos support = BlockPos.containing(player.getX(), player.getY() - 0.05, player.getZ());
		Marker marker = activeMarker(player.serverLevel(), support);
		if (marker != null)
			travel(player, marker);
	}

	private static void travel(ServerPlayer player, Marker marker) {
		// Exits only need teleporting to be allowed; entrances must also pass the quest, combat
		// and duel checks in canEnter.
		boolean exit = MINE_EXITS.contains(marker);
		if (!player.isAlive() || player.isSpectator()
				|| !OsrsMapTraversal.beginIntermapContact(player.getPersistentData(), player.serverLevel().getGameTime())
				|| (exit ? !TeleportBlockData.allowTeleport(player) : !canEnter(player)))
			return;
		if (exit) {
			ReturnPosition origin = returnPosition(player.getPersistentData());
			if (origin != null) {
				returnToOrigin(player, origin);
				return;
			}
			Marker entrance = returnEntrance(player.getPersistentData());
			OsrsMapTraversal.teleportToTravelDestination(player, entrance.arrivalX(), entrance.arrivalY(),
					0, entrance.label(), "Rune essence portal");
		} else {
			Marker destination = mineArrivalForEntrance(marker);
			if (OsrsMapTraversal.teleportToTravelDestination(player, destination.arrivalX(), destination.arrivalY(),
					0, destination.label(), "Rune essence portal"))
				rememberEntrance(player.getPersistentData(), marker);
		}
	}

	/**
	 * Picks the mine exit an entrance lands on; entrances without their own
	 * tile land at the southwest exit.
	 */
	static Marker mineArrivalForEntrance(Marker entrance) {
		// Example: cromperty maps to index 3, the northeast exit, landing on (2930, 4850); aubury
		// and brimstail fall to the default southwest tile (2889, 4817).
		return switch (entrance.id()) {
			case "wizards_tower" -> MINE_EXITS.get(1);
			case "cromperty" -> MINE_EXITS.get(3);
			case "wizards_guild" -> MINE_EXITS.get(4);
			default -> MINE_EXITS.get(2);
		};
	}

	static void rememberEntrance(CompoundTag tag, Marker marker) {
		// Exit markers are ignored. Removing the saved position makes the next exit use this
		// entrance rather than an older departure point.
		if (ENTRANCES.contains(marker)) {
			tag.putString(RETURN_TAG, marker.id());
			tag.remove(RETURN_POSITION_TAG);
		}
	}

	public static boolean enterFromNpc(ServerPlayer player, Entity source) {
		// The NPC must be alive, in the same level and within 8 blocks (64 is the squared
		// distance).
		if (source == null || !source.isAlive() || source.level() != player.level() || player.distanceToSqr(source) > 64.0)
			return false;
		return enterFromTeleport(player);
	}

	public static boolean enterFromTeleport(ServerPlayer player) {
		if (!canEnter(player))
			return false;
		ServerLevel source = player.serverLevel();
		// Teleporting while already in the mine saves no new origin, so any earlier departure
		// point is kept.
		boolean alreadyInMine = isInMine(source.dimension(), player.blockPosition());
		BlockPos feet = alreadyInMine ? null : findReturnFeet(source, player.blockPosition());
		if (!alreadyInMine && feet == null) {
			player.sendSystemMessage(Component.literal(
					"Stand on clear, solid ground before travelling to the rune essence mine.")
					.withStyle(ChatFormatting.RED));
			return false;
		}
		// Yaw and pitch are captured here, before the teleport changes them.
		ReturnPosition origin = feet == null ? null : new ReturnPosition(source.dimension(), feet,
				player.getYRot(), player.getXRot());
		if (!OsrsMapTraversal.beginIntermapContact(player.getPersistentData(), source.getGameTime()))
			return false;
		if (!OsrsMapTraversal.teleportToTravelDestination(player, MINE_X, MINE_Y, 0, MINE_EXIT.label(),
				"Rune essence teleport"))
			return false;
		// The origin is stored only once the teleport has succeeded.
		if (origin != null)
			rememberReturnPosition(player.getPersistentData(), origin);
		return true;
	}

	private static boolean canEnter(ServerPlayer player) {
		if (!player.isAlive() || player.isSpectator() || !TeleportBlockData.allowTeleport(player))
			return false;
		// Creative players skip the Tutorial Island requirement but not the combat and duel check
		// below.
		if (!player.isCreative() && !QuestData.isCompleted(player, QuestType.TUTORIAL_ISLAND)) {
			player.sendSystemMessage(Component.literal(
					"Complete Tutorial Island before travelling to the rune essence mine.")
					.withStyle(ChatFormatting.RED));
			return false;
		}
		if (EscapeCrystalEvents.combatSecondsRemaining(player) > 0 || WorldSpawnPvpProtection.isDueling(player)) {
			player.sendSystemMessage(Component.literal(
					"You cannot teleport to the rune essence mine during combat or a duel.")
					.withStyle(ChatFormatting.RED));
			return false;
		}
		return true;
	}

	/**
	 * Tests the 64x64 region containing the tile. Example: tile (2889, 4817) gives 2889/64 = 45
	 * and 4817/64 = 75, so every mine marker, spanning x 2887–2933 and y 4816–4851, falls inside
	 * region (45, 75).
	 */
	static boolean isInMine(ResourceKey<Level> dimension, BlockPos pos) {
		return dimension.equals(OsrsMapDimension.OSRS_LEVEL)
				&& Math.floorDiv(OsrsMapData.osrsX(pos.getX()), 64) == 45
				&& Math.floorDiv(OsrsMapData.osrsY(pos.getZ()), 64) == 75;
	}

	/**
	 * Overwrites any earlier saved origin; the position is stored as BlockPos.asLong and restored
	 * with BlockPos.of.
	 */
	static void rememberReturnPosition(CompoundTag tag, ReturnPosition origin) {
		CompoundTag saved = new CompoundTag();
		saved.putString("dimension", origin.dimension().location().toString());
		saved.putLong("position", origin.feet().asLong());
		saved.putFloat("yaw", origin.yaw());
		saved.putFloat("pitch", origin.pitch());
		tag.put(RETURN_POSITION_TAG, saved);
	}

	static ReturnPosition returnPosition(CompoundTag tag) {
		CompoundTag saved = tag.getCompound(RETURN_POSITION_TAG);
		ResourceLocation dimension = ResourceLocation.tryParse(saved.getString("dimension"));
		// Returns null when the stored dimension does not parse or no position was stored, which
		// sends exit travel to the entrance fallback.
		if (dimension == null || !saved.contains("position"))
			return null;
		return new ReturnPosition(ResourceKey.create(Registries.DIMENSION, dimension),
				BlockPos.of(saved.getLong("position")), saved.getFloat("yaw"), saved.getFloat("pitch"));
	}

	private static void returnToOrigin(ServerPlayer player, ReturnPosition origin) {
		// The dimension may not be loaded, and the saved spot may have become blocked since
		// departure, so a safe nearby spot is searched again.
		ServerLevel level = player.server.getLevel(origin.dimension());
		BlockPos feet = level == null ? null : findReturnFeet(level, origin.feet());
		if (feet == null) {
			player.sendSystemMessage(Component.literal(
					"Your return location is obstructed or unavailable. Clear it or use /spawn.")
					.withStyle(ChatFormatting.RED));
			// On failure the saved origin is kept and the player stays in the mine.
			return;
		}
		// Dismounting, zeroing velocity and clearing fall distance stop momentum or fall damage
		// from carrying over to the destination.
		player.stopRiding();
		player.teleportTo(level, feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5, origin.yaw(), origin.pitch());
		player.setDeltaMovement(0, 0, 0);
		player.fallDistance = 0;
		OsrsMapTraversal.recordArrival(player.getPersistentData(), level.getGameTime());
		player.sendSystemMessage(Component.literal("Rune essence portal: returned to your departure point.")
				.withStyle(ChatFormatting.GREEN));
	}

	/**
	 * Searches square rings of radius 0 to 3, and within each ring tries vertical offsets 0, +1,
	 * -1, +2, -2. Example: the origin itself, then one above, one below, two above and two below,
	 * all come before any of the eight cells at radius 1.
	 */
	private static BlockPos findReturnFeet(ServerLevel level, BlockPos origin) {
		OsrsMapData data = level.dimension().equals(OsrsMapDimension.OSRS_LEVEL)
				? OsrsMapData.forServer(level.getServer()) : null;
		for (int radius = 0; radius <= 3; radius++) {
			for (int dy : new int[] { 0, 1, -1, 2, -2 }) {
				for (int dx = -radius; dx <= radius; dx++)
					for (int dz = -radius; dz <= radius; dz++) {
						// Keeps only cells on the ring's edge, so inner cells are not checked
						// twice.
						if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
						BlockPos feet = origin.offset(dx, dy, dz);
						if (level.isOutsideBuildHeight(feet) || level.isOutsideBuildHeight(feet.above())
								|| !level.getWorldBorder().isWithinBounds(feet)) continue;
						AABB bounds = EntityType.PLAYER.getDimensions().makeBoundingBox(
								feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5);
						if (safeReturnFeet(level, feet) && level.noCollision(bounds)
								&& (data == null || markerAt(data, level.dimension(), feet.below()) == null))
							return feet;
					}
			}
		}
		return null;
	}

	/**
	 * The block underneath may be an invalid-spawn-inside block, since the player stands on it;
	 * the feet and head cells may not. Danger, fire and portal blocks are rejected in all three
	 * cells.
	 */
	static boolean safeReturnFeet(BlockGetter level, BlockPos feet) {
		if (!OsrsMapTraversal.hasRoom(level, feet) || OsrsMapTraversal.isIntermapTrigger(level, feet))
			return false;
		for (BlockPos cell : List.of(feet.below(), feet, feet.above())) {
			BlockState state = level.getBlockState(cell);
			if (EntityType.PLAYER.isBlockDangerous(state) || state.getBlock() instanceof BaseFireBlock
					|| (!cell.equals(feet.below()) && state.is(BlockTags.INVALID_SPAWN_INSIDE))
					|| state.getBlock() instanceof Portal)
				return false;
		}
		return true;
	}

	record ReturnPosition(ResourceKey<Level> dimension, BlockPos feet, float yaw, float pitch) {
	}

	/**
	 * Falls back to the first entrance, Aubury's Rune Shop, when no id is stored or the id matches
	 * no entrance.
	 */
	static Marker returnEntrance(CompoundTag tag) {
		String id = tag.getString(RETURN_TAG);
		return ENTRANCES.stream().filter(marker -> marker.id().equals(id)).findFirst().orElse(ENTRANCES.getFirst());
	}

	/**
	 * Runs at highest priority so a placed portal block cannot be broken.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onBreak(BlockEvent.BreakEvent event) {
		if (event.getLevel() instanceof ServerLevel level && activeMarker(level, event.getPos()) != null)
			event.setCanceled(true);
	}

	/**
	 * Runs last, after other handlers have changed the affected list, and then strips portal
	 * blocks from it.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onExplosion(ExplosionEvent.Detonate event) {
		if (event.getLevel() instanceof ServerLevel level && level.dimension().equals(OsrsMapDimension.OSRS_LEVEL))
			event.getAffectedBlocks().removeIf(pos -> activeMarker(level, pos) != null);
	}

	/**
	 * osrsX and osrsY are the map tile holding the gold block; arrivalX and arrivalY are the tile
	 * this portal's travellers land on.
	 */
	record Marker(String id, String label, int osrsX, int osrsY, int arrivalX, int arrivalY) {
		BlockPos position(OsrsMapData data) {
			int x = OsrsMapData.minecraftCenterX(osrsX);
			int z = OsrsMapData.minecraftCenterZ(osrsY);
			int floor = OsrsMapChunkMaterializer.reconstructedSurfaceYAtBlock(data, 0, x, z);
			// Integer.MIN_VALUE means no surface height is known; otherwise the block sits one
			// above the surface.
			return floor == Integer.MIN_VALUE ? null : new BlockPos(x, floor + 1, z);
		}
	}
}
