/*
 * Keeps a per-level saved set of positions where players placed blocks, so dirt or grass at a flat
 * generator's soil layer heights can be told apart from the same blocks placed by a player.
 * onPlace records player placements in flat worlds, but only at Y levels whose generated layer is
 * soil. excludes is true only for dirt or grass at such a height that is not in the set. The set
 * lives in the level's data storage under a fixed name and is saved as a long array.
 */
package com.alsavia.anotherscape.structure;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Distinguishes original flat-world soil from later player placements.
 */
@EventBusSubscriber(modid = "anotherscape")
public final class FlatBuildGround extends SavedData {
	private static final SavedData.Factory<FlatBuildGround> FACTORY = new SavedData.Factory<>(FlatBuildGround::new, FlatBuildGround::load);
	private final LongOpenHashSet playerPlacements = new LongOpenHashSet();

	/**
	 * Creates an empty instance on first use, otherwise loads the stored one.
	 */
	public static FlatBuildGround get(ServerLevel level) { return level.getDataStorage().computeIfAbsent(FACTORY, "anotherscape_structure_ground_edits"); }

	public boolean excludes(List<BlockState> layers, int worldBottom, BlockPos pos, BlockState state) { return soil(state) && originalSoil(layers, worldBottom, pos.getY()) && !playerPlacements.contains(pos.asLong()); }

	/**
	 * The layer list is indexed from the world bottom. With worldBottom -64, y = -62 reads index
	 * 2. Indices out of range and null entries count as not soil.
	 */
	public static boolean originalSoil(List<BlockState> layers, int worldBottom, int y) {
		int index = y - worldBottom;
		return index >= 0 && index < layers.size() && layers.get(index) != null && soil(layers.get(index));
	}

	private static boolean soil(BlockState state) { return state.is(Blocks.DIRT) || state.is(Blocks.GRASS_BLOCK); }

	/**
	 * setDirty runs only when the position is new, so repeated placements do not trigger extra
	 * saves.
	 */
	public void placed(BlockPos position) { if (playerPlacements.add(position.asLong())) setDirty(); }

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onPlace(BlockEvent.EntityPlaceEvent event) {
		// Lowest priority runs after other listeners, so placements they cancel are not recorded.
		if (event.isCanceled()) return;
		if (!(event.getEntity() instanceof Player) || !(event.getLevel() instanceof ServerLevel level) || !(level.getChunkSource().getGenerator() instanceof FlatLevelSource flat)) return;
		// Multi-block placements record the position of each replaced snapshot rather than only
		// the event's main position.
		if (event instanceof BlockEvent.EntityMultiPlaceEvent multi) for (BlockSnapshot snapshot : multi.getReplacedBlockSnapshots()) remember(level, flat, snapshot.getPos());
		else remember(level, flat, event.getPos());
	}

	private static void remember(ServerLevel level, FlatLevelSource flat, BlockPos pos) {
		// The position is recorded whatever block was placed, as long as its height is a soil
		// layer height.
		if (originalSoil(flat.settings().getLayers(), level.getMinBuildHeight(), pos.getY())) get(level).placed(pos);
	}

	static FlatBuildGround load(CompoundTag tag, HolderLookup.Provider registries) {
		FlatBuildGround result = new FlatBuildGround();
		for (long position : tag.getLongArray("PlayerPlacements")) result.playerPlacements.add(position);
		return result;
	}

	/**
	 * Stored under the same key that load reads.
	 */
	@Override public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) { tag.putLongArray("PlayerPlacements", playerPlacements.toLongArray()); return tag; }
}
