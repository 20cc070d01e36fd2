/*
 * Handles the /slayertower command, which looks for the nearest adventure island without stalling
 * the server. start checks the world, the player's cooldown and the queue size, then builds a list
 * of candidate chunks sorted nearest first and appends a Search to the shared PENDING queue.
 * onTick takes the head search each tick, checks one candidate with findAt, and either reports the
 * entrance or puts the search back at the tail. This round-robin gives every queued search a turn.
 * PENDING and COOLDOWNS are static, keyed by player, and emptied when the server stops.
 */
package com.alsavia.anotherscape.world.islands;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "anotherscape")
public final class AdventureIslandLocator {
	/**
	 * Radius in blocks for both the grid bounds and the circular filter in candidates; the chat
	 * messages spell out 4,096 separately.
	 */
	static final int SEARCH_RADIUS = 4096;
	/**
	 * Limit on queued searches across all players, not per player.
	 */
	private static final int MAX_PENDING = 8;
	/**
	 * Thirty seconds in nanoseconds, compared against System.nanoTime differences.
	 */
	private static final long COOLDOWN_NANOS = 30_000_000_000L;
	/**
	 * With N queued searches, each one gets a single candidate checked every N ticks.
	 */
	private static final ArrayDeque<Search> PENDING = new ArrayDeque<>();
	private static final Map<UUID, Long> COOLDOWNS = new HashMap<>();

	/**
	 * candidates is consumed from the front, nearest chunk first.
	 */
	private record Search(ServerPlayer player, ServerLevel level, BlockPos origin, HolderSet<Structure> structures, ArrayDeque<ChunkPos> candidates) {}

	record Found(ResourceLocation id, BlockPos entrance) {}

	@SubscribeEvent
	public static void registerCommands(RegisterCommandsEvent event) {
		// The requires check ensures the source entity is a ServerPlayer, which the casts in start
		// and cancel rely on.
		event.getDispatcher().register(Commands.literal("slayertower")
				.requires(source -> source.getEntity() instanceof ServerPlayer)
				.executes(context -> start(context.getSource()))
				.then(Commands.literal("cancel").executes(context -> cancel(context.getSource()))));
	}

	private static int start(CommandSourceStack source) {
		ServerPlayer player = (ServerPlayer)source.getEntity();
		ServerLevel level = source.getLevel();
		// Only noise-based Overworld or Nether generators that have structures enabled can hold
		// the placement being searched.
		if (!(level.dimension().equals(Level.OVERWORLD) || level.dimension().equals(Level.NETHER))
				|| !(level.getChunkSource().getGenerator() instanceof NoiseBasedChunkGenerator)
				|| !level.structureManager().shouldGenerateStructures()) {
			source.sendFailure(Component.literal("Island searches work in a normal Overworld or Nether with structures enabled. Flat showcases have their own travel menu."));
			return 0;
		}
		// Each player may have only one search queued at a time.
		if (hasPending(player.getUUID())) {
			source.sendSuccess(() -> Component.literal("Still looking for a nearby island. Use /slayertower cancel to stop."), false);
			return 0;
		}
		long now = System.nanoTime();
		// A missing entry defaults to now, so remaining is 0 and no wait applies. The message
		// rounds up: 1.2 s left gives (1_200_000_000 + 999_999_999) / 1e9 = 2 seconds.
		long remaining = COOLDOWNS.getOrDefault(player.getUUID(), now) - now;
		if (remaining > 0) {
			source.sendFailure(Component.literal("Try /slayertower again in " +
					((remaining + 999_999_999L) / 1_000_000_000L) + " seconds."));
			return 0;
		}
		if (PENDING.size() >= MAX_PENDING) {
			source.sendFailure(Component.literal("Island searches are busy. Please try again shortly."));
			return 0;
		}
		String dimension = level.dimension().equals(Level.NETHER) ? "nether" : "overworld";
		StructureSet set = level.registryAccess().registryOrThrow(Registries.STRUCTURE_SET).get(
				ResourceLocation.fromNamespaceAndPath("anotherscape", "adventure_islands_" + dimension));
		if (set == null || !(set.placement() instanceof RandomSpreadStructurePlacement placement)) {
			source.sendFailure(Component.literal("The adventure island generation data is unavailable."));
			return 0;
		}
		ChunkGeneratorStructureState state = level.getChunkSource().getGeneratorState();
		// Keeps only structures whose placements in this generator include this set's placement,
		// which drops islands the world has disabled.
		HolderSet.Direct<Structure> structures = HolderSet.direct(set.structures().stream()
				.map(StructureSet.StructureSelectionEntry::structure)
				.filter(holder -> state.getPlacementsForStructure(holder).contains(placement)).toList());
		if (structures.size() == 0) {
			source.sendFailure(Component.literal("This world's generator has no adventure islands enabled."));
			return 0;
		}
		BlockPos origin = BlockPos.containing(source.getPosition());
		// Candidates outside the world border are removed before queuing.
		List<ChunkPos> candidates = candidates(placement, level.getSeed(), origin).stream()
				.filter(level.getWorldBorder()::isWithinBounds).toList();
		PENDING.addLast(new Search(player, level, origin, structures, new ArrayDeque<>(candidates)));
		// The cooldown starts when the search is queued, not when it ends.
		COOLDOWNS.put(player.getUUID(), now + COOLDOWN_NANOS);
		source.sendSuccess(() -> Component.literal("Looking for an island within 4,096 blocks in the " +
				(dimension.equals("nether") ? "Nether" : "Overworld") + "... You can keep exploring."), false);
		return 1;
	}

	private static int cancel(CommandSourceStack source) {
		ServerPlayer player = (ServerPlayer)source.getEntity();
		boolean removed = PENDING.removeIf(search -> search.player().getUUID().equals(player.getUUID()));
		source.sendSuccess(() -> Component.literal(removed ? "Island search cancelled." : "No island search is running."), false);
		return removed ? 1 : 0;
	}

	static boolean hasPending(UUID player) {
		return PENDING.stream().anyMatch(search -> search.player().getUUID().equals(player));
	}

	/**
	 * Converts the radius to chunk coordinates and then to placement-cell indices. Each cell
	 * yields one potential chunk, kept if its middle lies within the circle. For example, origin
	 * x=0 with spacing 32 gives floorDiv(-256,32)=-8 to 8, so 17×17 = 289 cells. Spacing 8 gives
	 * -32 to 32, so 65×65 = 4225 cells, which exceeds the limit and returns an empty list.
	 */
	static List<ChunkPos> candidates(RandomSpreadStructurePlacement placement, long seed, BlockPos origin) {
		int spacing = placement.spacing();
		int minX = Math.floorDiv(Math.floorDiv(origin.getX() - SEARCH_RADIUS, 16), spacing);
		int maxX = Math.floorDiv(Math.floorDiv(origin.getX() + SEARCH_RADIUS, 16), spacing);
		int minZ = Math.floorDiv(Math.floorDiv(origin.getZ() - SEARCH_RADIUS, 16), spacing);
		int maxZ = Math.floorDiv(Math.floorDiv(origin.getZ() + SEARCH_RADIUS, 16), spacing);
		// Give up when the placement grid has too many cells to scan.
		if ((long)(maxX - minX + 1) * (maxZ - minZ + 1) > 4096L) return List.of();
		ArrayList<ChunkPos> result = new ArrayList<>();
		for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) {
			ChunkPos chunk = placement.getPotentialStructureChunk(seed, x * spacing, z * spacing);
			if (distanceSquared(origin, chunk.getMiddleBlockPosition(0)) <= SEARCH_RADIUS * (double)SEARCH_RADIUS)
				result.add(chunk);
		}
		result.sort(Comparator.comparingDouble(chunk -> distanceSquared(origin, chunk.getMiddleBlockPosition(0))));
		return result;
	}

	/**
	 * Asks the generator for the nearest island with radius 0 around the candidate's middle, which
	 * limits the lookup to that placement cell. It returns null when there is no island or its
	 * start is invalid, and the caller then moves on.
	 */
	static Found findAt(ServerLevel level, HolderSet<Structure> structures, ChunkPos candidate) {
		var found = level.getChunkSource().getGenerator().findNearestMapStructure(level, structures,
				candidate.getMiddleBlockPosition(0), 0, false);
		if (found == null || !(found.getSecond().value() instanceof AdventureIslandStructure island)) return null;
		ChunkPos chunkPos = new ChunkPos(found.getFirst());
		// Loading to STRUCTURE_STARTS can generate the chunk up to that stage; the start cannot be
		// read before it exists.
		ChunkAccess chunk = level.getChunk(chunkPos.x, chunkPos.z, ChunkStatus.STRUCTURE_STARTS);
		StructureStart start = level.structureManager().getStartForStructure(SectionPos.bottomOf(chunk), island, chunk);
		if (start == null || !start.isValid()) return null;
		for (var piece : start.getPieces()) if (piece instanceof AdventureIslandPiece template) {
			StructurePlaceSettings settings = template.placeSettings();
			// The entrance is template-local, so it gets the piece's own mirror, rotation and
			// pivot before being offset by the template position.
			BlockPos entrance = template.templatePosition().offset(StructureTemplate.transform(
					island.entrance(), settings.getMirror(), settings.getRotation(), settings.getRotationPivot()));
			return new Found(island.templateId(), entrance);
		}
		return null;
	}

	@SubscribeEvent
	public static void onTick(ServerTickEvent.Post event) {
		// Expired cooldowns are purged every tick, comparing by difference as nanoTime values
		// require.
		COOLDOWNS.entrySet().removeIf(entry -> entry.getValue() - System.nanoTime() <= 0);
		if (PENDING.isEmpty()) return;
		// The search is removed here and goes back on the queue only when a candidate misses, so
		// every early return below ends it.
		Search search = PENDING.removeFirst();
		ServerPlayer player = search.player();
		// If the player list no longer holds this exact player object, the search is dropped
		// without a message.
		if (event.getServer().getPlayerList().getPlayer(player.getUUID()) != player) return;
		if (player.serverLevel() != search.level()) {
			player.sendSystemMessage(Component.literal("Island search cancelled after changing dimension. Use /slayertower here to search again."));
			return;
		}
		// This also covers the case where candidates returned nothing because the grid was too
		// large.
		if (search.candidates().isEmpty()) {
			player.sendSystemMessage(Component.literal("No island found within 4,096 blocks of your search position. Explore farther into new terrain and try /slayertower again."));
			return;
		}
		Found found = findAt(search.level(), search.structures(), search.candidates().removeFirst());
		if (found == null) {
			PENDING.addLast(search);
			return;
		}
		BlockPos pos = found.entrance();
		// Distance is horizontal and measured from where the player stands now, not from the
		// search origin.
		int distance = (int)Math.round(Math.sqrt(distanceSquared(player.blockPosition(), pos)));
		String coordinates = pos.getX() + " " + pos.getY() + " " + pos.getZ();
		MutableComponent location = Component.literal("[" + coordinates + "]").withStyle(style -> style
				.withColor(ChatFormatting.GREEN)
				.withClickEvent(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, coordinates))
				.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("Click to copy entrance coordinates"))));
		player.sendSystemMessage(Component.literal(title(found.id()) + " entrance: ").withStyle(ChatFormatting.GOLD)
				.append(location)
				.append(Component.literal(" - " + distance + " blocks " + direction(player.blockPosition(), pos) +
						" (" + (search.level().dimension().equals(Level.NETHER) ? "Nether" : "Overworld") + ")")
						.withStyle(ChatFormatting.WHITE)));
	}

	/**
	 * Title-cases the last path segment: "x/slayer_tower" becomes "Slayer Tower".
	 */
	private static String title(ResourceLocation id) {
		String name = id.getPath().substring(id.getPath().lastIndexOf('/') + 1);
		return Arrays.stream(name.split("_"))
				.map(word -> Character.toUpperCase(word.charAt(0)) + word.substring(1))
				.collect(Collectors.joining(" "));
	}

	/**
	 * Horizontal distance only, since Y is ignored; the doubles prevent int overflow on large
	 * coordinates.
	 */
	static double distanceSquared(BlockPos a, BlockPos b) {
		double dx = (double)a.getX() - b.getX();
		double dz = (double)a.getZ() - b.getZ();
		return dx * dx + dz * dz;
	}

	/**
	 * Targets within 4 blocks (squared distance under 16) are reported as "away". atan2(dx, -dz)
	 * puts north (-Z) at 0 and increases toward east. For a target 10 blocks west, atan2(-10, 0) =
	 * -π/2, giving -2 and floorMod 6, which is "west".
	 */
	static String direction(BlockPos from, BlockPos to) {
		if (distanceSquared(from, to) < 16) return "away";
		int octant = Math.floorMod((int)Math.round(Math.atan2(to.getX() - from.getX(), from.getZ() - to.getZ()) / (Math.PI / 4)), 8);
		return new String[] {"north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest"}[octant];
	}

	@SubscribeEvent
	public static void onStop(ServerStoppedEvent event) {
		// Clears the static state so the next server started in the same JVM begins with no
		// searches or cooldowns.
		PENDING.clear();
		COOLDOWNS.clear();
	}
}
