/*
 * Server-side event handlers that decide which nearby chests should show a loot beam to each
 * player and send that list to the client. Chests a player places are tagged at placement so they
 * never get a beam. On a staggered ten-tick cycle per player, onPlayerTick scans loaded chunks
 * within a 96-block sphere and ranks each chest's contents. The contents come from a Lootr
 * per-player inventory, a seeded preview roll of a loot table that has not been opened yet, or the
 * real inventory of a chest whose loot was generated. It folds double-chest halves onto one
 * position, overlays the player's personal raid beams and sends a position-sorted
 * ChestLootBeamPayload.
 */
package com.alsavia.anotherscape.loot;

import com.alsavia.anotherscape.arena.RaidRewards;
import com.alsavia.anotherscape.item.WeaponRarityTier;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ChestLootBeamEvents {
	private static final int SYNC_INTERVAL_TICKS = 10;
	private static final int RENDER_RADIUS = 96;
	/**
	 * Cast before multiplying so the square is computed in double; comparing squared distances
	 * avoids a square root.
	 */
	private static final double RENDER_RADIUS_SQUARED = (double) RENDER_RADIUS * RENDER_RADIUS;
	private static final String PLAYER_PLACED_TAG = "anotherscape_player_placed";
	private static final String GENERATED_LOOT_TAG = "anotherscape_generated_loot";

	private ChestLootBeamEvents() {
	}

	/**
	 * Lowest priority, so this runs after every higher-priority listener on the place event.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
		if (!(event.getEntity() instanceof Player) || !(event.getLevel() instanceof ServerLevel level) || !isChest(event.getPlacedBlock())) {
			return;
		}
		BlockEntity blockEntity = level.getBlockEntity(event.getPos());
		if (blockEntity == null) {
			return;
		}
		// The placed tag makes classify return -1; clearing the generated tag stops a reused block
		// entity from falling back to inventory-based classification.
		blockEntity.getPersistentData().putBoolean(PLAYER_PLACED_TAG, true);
		blockEntity.getPersistentData().remove(GENERATED_LOOT_TAG);
		blockEntity.setChanged();
	}

	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		// Adding the entity id staggers players across ticks: a player with id 7 fires when
		// tickCount is 3, 13, 23 and so on, while a player with id 8 fires on 2, 12, 22.
		if (!(event.getEntity() instanceof ServerPlayer player) || (player.tickCount + player.getId()) % SYNC_INTERVAL_TICKS != 0) {
			return;
		}

		ServerLevel level = (ServerLevel) player.level();
		Map<BlockPos, Integer> classified = new HashMap<>();
		BlockPos center = player.blockPosition();
		// The + binds tighter than >>, and the arithmetic shift floors, so x = -5 gives (-101) >>
		// 4 = -7, the chunk covering -112..-97.
		int minChunkX = center.getX() - RENDER_RADIUS >> 4;
		int maxChunkX = center.getX() + RENDER_RADIUS >> 4;
		int minChunkZ = center.getZ() - RENDER_RADIUS >> 4;
		int maxChunkZ = center.getZ() + RENDER_RADIUS >> 4;
		for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
			for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
				// Only chunks that are already loaded are read; hasChunk keeps the scan from
				// loading or generating terrain.
				if (!level.hasChunk(chunkX, chunkZ)) {
					continue;
				}
				LevelChunk chunk = level.getChunk(chunkX, chunkZ);
				for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
					BlockPos pos = blockEntity.getBlockPos();
					// The chunk range is a square, and this cuts it to a true 3D sphere measured
					// between block centres, so height counts too.
					if (center.distToCenterSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > RENDER_RADIUS_SQUARED) {
						continue;
					}
					if (!isChest(blockEntity.getBlockState())) {
						continue;
					}
					int kind = classify(blockEntity, player, level);
					if (kind >= 0) {
						// Both halves of a double chest share one key and the higher rank wins,
						// for example halves ranked 0 and 2 yield 2.
						classified.merge(canonicalChestPos(blockEntity.getBlockState(), pos), kind, Math::max);
					}
				}
			}
		}

		// Raid beams go in after the scan and use put, so they replace any scanned rank at the
		// same position.
		addPersonalRaidBeam(classified, center, RaidRewards.personalCoxLootBeam(player));
		addPersonalRaidBeam(classified, center, RaidRewards.personalToaLootBeam(player));
		addPersonalRaidBeam(classified, center, RaidRewards.personalToaPartyRareBeam(player));
		addPersonalRaidBeam(classified, center, RaidRewards.personalTobLootBeam(player));

		List<ChestLootBeamPayload.Beam> beams = new ArrayList<>(classified.size());
		// Sorting by x, then y, then z gives the same beam order on every sync for the same set of
		// chests.
		classified.entrySet().stream()
				.sorted(Map.Entry.comparingByKey(Comparator.comparingInt(BlockPos::getX)
						.thenComparingInt(BlockPos::getY)
						.thenComparingInt(BlockPos::getZ)))
				.forEach(entry -> beams.add(new ChestLootBeamPayload.Beam(entry.getKey(), entry.getValue())));
		PacketDistributor.sendToPlayer(player, new ChestLootBeamPayload(level.dimension().location(), beams));
	}

	private static void addPersonalRaidBeam(Map<BlockPos, Integer> classified, BlockPos center, ChestLootBeamPayload.Beam beam) {
		if (beam == null || center.distToCenterSqr(beam.pos().getX() + 0.5, beam.pos().getY() + 0.5, beam.pos().getZ() + 0.5) > RENDER_RADIUS_SQUARED) {
			return;
		}
		classified.put(beam.pos(), beam.kind());
	}

	/**
	 * Ender chests are excluded; any other block counts if it extends ChestBlock or its registry
	 * path ends in "chest".
	 */
	private static boolean isChest(BlockState state) {
		if (state.is(Blocks.ENDER_CHEST)) {
			return false;
		}
		ResourceLocation key = BuiltInRegistries.BLOCK.getKey(state.getBlock());
		return state.getBlock() instanceof ChestBlock || key.getPath().endsWith("chest");
	}

	/**
	 * Single chests and non-ChestBlock blocks keep their own position; for a double chest the half
	 * with the lower x, then lower z, is used, so halves at x=10 and x=11 both map to x=10.
	 */
	private static BlockPos canonicalChestPos(BlockState state, BlockPos pos) {
		if (!(state.getBlock() instanceof ChestBlock) || !state.hasProperty(ChestBlock.TYPE) || state.getValue(ChestBlock.TYPE) == ChestType.SINGLE) {
			return pos.immutable();
		}
		BlockPos connected = pos.relative(ChestBlock.getConnectedDirection(state));
		if (connected.getX() < pos.getX() || (connected.getX() == pos.getX() && connected.getZ() < pos.getZ())) {
			return connected.immutable();
		}
		return pos.immutable();
	}

	private static int classify(BlockEntity blockEntity, ServerPlayer player, ServerLevel level) {
		if (blockEntity.getPersistentData().getBoolean(PLAYER_PLACED_TAG)) {
			return -1;
		}

		ResourceLocation blockKey = BuiltInRegistries.BLOCK.getKey(blockEntity.getBlockState().getBlock());
		// Lootr blocks are ranked only when Lootr is loaded, using the inventory that player would
		// see; a null inventory means no beam.
		if ("lootr".equals(blockKey.getNamespace()) && ModList.get().isLoaded("lootr")) {
			Container inventory = LootrChestLootCompat.inventoryFor(blockEntity, player);
			return inventory == null ? -1 : classify(inventory);
		}

		// While a loot table is still pending, the chest is marked as generated so that its real
		// inventory is ranked once the table is cleared by opening.
		if (blockEntity instanceof RandomizableContainerBlockEntity randomizable && randomizable.getLootTable() != null) {
			markGeneratedLoot(blockEntity);
			return classifyPreview(randomizable, player, level);
		}

		if (blockEntity.getPersistentData().getBoolean(GENERATED_LOOT_TAG) && blockEntity instanceof Container container) {
			return classify(container);
		}
		return -1;
	}

	private static void markGeneratedLoot(BlockEntity blockEntity) {
		if (!blockEntity.getPersistentData().getBoolean(GENERATED_LOOT_TAG)) {
			blockEntity.getPersistentData().putBoolean(GENERATED_LOOT_TAG, true);
			blockEntity.setChanged();
		}
	}

	private static int classifyPreview(RandomizableContainerBlockEntity chest, ServerPlayer player, ServerLevel level) {
		ResourceKey<LootTable> lootTableKey = chest.getLootTable();
		if (lootTableKey == null) {
			return -1;
		}

		// The table is rolled into a throwaway container of the same size, leaving the chest's own
		// slots untouched.
		SimpleContainer preview = new SimpleContainer(chest.getContainerSize());
		LootParams params = new LootParams.Builder(level)
				.withParameter(LootContextParams.ORIGIN, chest.getBlockPos().getCenter())
				.withParameter(LootContextParams.THIS_ENTITY, player)
				.withLuck(player.getLuck())
				.create(LootContextParamSets.CHEST);
		long seed = chest.getLootTableSeed();
		// A zero seed is treated as unset; a random seed is stored on the chest so later previews
		// for it reuse the same seed.
		if (seed == 0L) {
			seed = level.getRandom().nextLong();
			chest.setLootTableSeed(seed);
			chest.setChanged();
		}
		level.getServer().reloadableRegistries()
				.getLootTable(lootTableKey)
				.fill(preview, params, seed);
		return classify(preview);
	}

	/**
	 * Returns -1 when every slot is empty, STANDARD when any stack is present, and HIGH_VALUE when
	 * any stack is high value. It returns MEGA_RARE at the first mega-rare stack without scanning
	 * the rest.
	 */
	private static int classify(Container inventory) {
		int kind = -1;
		for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
			ItemStack stack = inventory.getItem(slot);
			if (stack.isEmpty()) {
				continue;
			}
			kind = Math.max(kind, ChestLootBeamPayload.STANDARD);
			if (WeaponRarityTier.isMegaRareWeapon(stack)) {
				return ChestLootBeamPayload.MEGA_RARE;
			}
			if (WeaponRarityTier.isHighValueLoot(stack)) {
				kind = ChestLootBeamPayload.HIGH_VALUE;
			}
		}
		return kind;
	}
}
