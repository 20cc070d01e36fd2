/*
 * Runs OSRS-style woodcutting and mining on OSRS resource blocks. onBreak screens the block-break
 * event by kind, trunk shape, tool and skill level, then harvestResource gives the drop,
 * experience and daily-quest progress and depletes the resource. Depletion swaps the nearest
 * rendered map-asset instance within a 3x3 chunk area for a depleted variant and schedules its
 * return in OsrsResourceRespawnSavedData, which onServerTick drains every server tick. Essence is
 * routed through RuneEssenceMiningEvents, which comes back through harvestEssence.
 */
package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.block.OsrsDepletedResourceBlock;
import com.alsavia.anotherscape.block.OsrsResourceBlock;
import com.alsavia.anotherscape.block.entity.OsrsMapAssetBlockEntity;
import com.alsavia.anotherscape.daily.DailyQuestData;
import com.alsavia.anotherscape.expansion.CrystalToolItem;
import com.alsavia.anotherscape.expansion.ExpansionEquipment;
import com.alsavia.anotherscape.player.GroupIronmanDropRules;
import com.alsavia.anotherscape.skill.GatheringToolBenefits;
import com.alsavia.anotherscape.skill.SkillProgress;

import java.util.Comparator;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class OsrsResourceGatheringEvents {
	private OsrsResourceGatheringEvents() {
	}

	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onBreak(BlockEvent.BreakEvent event) {
		// Only server players in a ServerLevel breaking OSRS_RESOURCE blocks are handled; every
		// other break passes through untouched.
		if (!(event.getPlayer() instanceof ServerPlayer player) || !(event.getLevel() instanceof ServerLevel level)
				|| !event.getState().is(ModBlocks.OSRS_RESOURCE.get())) return;
		OsrsResourceKind kind = event.getState().getValue(OsrsResourceBlock.KIND);
		if (RuneEssenceMiningEvents.isEssence(kind)) {
			// The vanilla break is cancelled and essence mining is handed to
			// RuneEssenceMiningEvents.start instead.
			event.setCanceled(true);
			RuneEssenceMiningEvents.start(player, event.getPos());
			return;
		}
		if (kind == OsrsResourceKind.REDWOOD
				&& WoodcuttingGuildRedwoods.contains(new ChunkPos(event.getPos()))) {
			event.setCanceled(true);
			return;
		}
		// Minigame resources leave the event uncancelled and run no harvest here.
		if (kind.isPersistentMinigameResource()) return;
		// Any part of a tree is normalised to its base; if that base is not a lower-half trunk of
		// the same kind, the break is refused, so a stray upper half cannot be harvested.
		BlockPos resourcePos = OsrsResourceBlock.trunkBase(event.getState(), event.getPos());
		if (kind.isTree()) {
			BlockState base = level.getBlockState(resourcePos);
			if (!OsrsResourceBlock.isTrunk(base)
					|| base.getValue(OsrsResourceBlock.KIND) != kind
					|| base.getValue(OsrsResourceBlock.HALF) != DoubleBlockHalf.LOWER) {
				event.setCanceled(true);
				return;
			}
		}

		ItemStack tool = player.getMainHandItem();
		boolean correctTool = kind.isTree() ? tool.getItem() instanceof AxeItem : tool.getItem() instanceof PickaxeItem;
		if (!correctTool) {
			event.setCanceled(true);
			player.displayClientMessage(Component.literal(kind.isTree()
					? "You need an axe to chop this tree."
					: "You need a pickaxe to mine these rocks.").withStyle(ChatFormatting.RED), true);
			return;
		}
		int levelValue = SkillProgress.level(player, kind.skill());
		if (levelValue < kind.requiredLevel()) {
			event.setCanceled(true);
			player.displayClientMessage(Component.literal("You need " + displaySkill(kind)
					+ " level " + kind.requiredLevel() + " to gather this resource.")
					.withStyle(ChatFormatting.RED), true);
			return;
		}
		if (kind == OsrsResourceKind.DRAMEN
				&& !DramenTreeSpiritEncounter.allowHarvest(player, resourcePos)) {
			event.setCanceled(true);
			return;
		}
		// Cancelling when harvestResource returns true stops vanilla from removing the block it
		// has just replaced; on false, an ordinary rock with no depleted block, the normal break
		// goes ahead.
		if (harvestResource(player, level, resourcePos, kind)) {
			event.setCanceled(true);
		}
	}

	static boolean harvestEssence(ServerPlayer player, BlockPos pos, OsrsResourceKind kind) {
		if (!RuneEssenceMiningEvents.isEssence(kind)) return false;
		return harvestEssence(player, pos, kind, harvestDrop(player, kind));
	}

	/**
	 * Every precondition is re-checked: live non-spectator player, OSRS dimension, loaded chunk,
	 * pickaxe, mining level, same resource kind still at pos and inventory room. Any failure
	 * returns false with nothing changed.
	 */
	static boolean harvestEssence(ServerPlayer player, BlockPos pos, OsrsResourceKind kind, ItemStack drop) {
		ServerLevel level = player.serverLevel();
		if (!RuneEssenceMiningEvents.isEssence(kind) || !player.isAlive() || player.isRemoved() || player.isSpectator()
				|| !level.dimension().equals(OsrsMapDimension.OSRS_LEVEL) || !level.hasChunkAt(pos)
				|| !(player.getMainHandItem().getItem() instanceof PickaxeItem)
				|| SkillProgress.level(player, "mining") < kind.requiredLevel()) return false;
		BlockState state = level.getBlockState(pos);
		if (!state.is(ModBlocks.OSRS_RESOURCE.get()) || state.getValue(OsrsResourceBlock.KIND) != kind
				|| !RuneEssenceMiningEvents.canFit(player, drop)) return false;
		harvestResource(player, level, pos, kind, drop);
		return true;
	}

	private static boolean harvestResource(ServerPlayer player, ServerLevel level, BlockPos resourcePos,
			OsrsResourceKind kind) {
		return harvestResource(player, level, resourcePos, kind, harvestDrop(player, kind));
	}

	private static boolean harvestResource(ServerPlayer player, ServerLevel level, BlockPos resourcePos,
			OsrsResourceKind kind, ItemStack drop) {
		ItemStack tool = player.getMainHandItem();
		OsrsResourceRespawnSavedData respawns = OsrsResourceRespawnSavedData.get(level.getServer());
		// Rocks deplete on every harvest; a tree depletes only when recordTreeHarvest, given the
		// drop count, returns true, so one tree can be chopped several times first.
		boolean depleted = !kind.isTree() || respawns.recordTreeHarvest(resourcePos, kind, drop.getCount());
		boolean leaveDepleted = false;
		if (depleted) {
			RemovedAsset removed = depleteRenderedInstance(level, resourcePos, kind);
			// The restore time is an absolute game time: at tick 1000 with respawnTicks 400 it
			// becomes 1400.
			respawns.schedule(resourcePos, kind, removed.anchor(), removed.activeInstance(),
					removed.depletedInstance(), level.getGameTime() + kind.respawnTicks());
			// Kinds with a depleted map instance, plus essence, amethyst and pay dirt, become an
			// OsrsDepletedResourceBlock; other trees become air; other rocks keep their block for
			// vanilla to break.
			leaveDepleted = removed.depletedInstance() != null
					|| kind == OsrsResourceKind.RUNE_ESSENCE
					|| kind == OsrsResourceKind.DENSE_ESSENCE
					|| kind == OsrsResourceKind.AMETHYST
					|| kind == OsrsResourceKind.PAY_DIRT;
			if (kind.isTree() || leaveDepleted) {
				level.setBlock(resourcePos, leaveDepleted
						? ModBlocks.OSRS_DEPLETED_RESOURCE.get().defaultBlockState()
								.setValue(OsrsDepletedResourceBlock.KIND, kind)
						: Blocks.AIR.defaultBlockState(), 3);
			}
		}
		if (kind.isTree() || leaveDepleted) {
			// The tool loses 1 durability here only when this method replaced the block itself.
			GatheringToolBenefits.hurtTool(tool, 1, player, EquipmentSlot.MAINHAND);
		}
		GatheringToolBenefits.resourceHarvested(player, resourcePos);
		// The count is read before addItem, since adding to the inventory can shrink the stack;
		// whatever cannot be added is dropped at the player and marked as an owned drop.
		int dailyGatheredCount = drop.getCount();
		if (!player.addItem(drop)) {
			GroupIronmanDropRules.markOwnedDrop(player.spawnAtLocation(drop), player);
		}
		SkillProgress.addExperience(player, kind.skill(), kind.experience());
		DailyQuestData.record(player, "resource:" + kind.getSerializedName(), dailyGatheredCount, resourcePos);
		// Burnt trees, bark and dramen count only toward their own resource quest, not the shared
		// logs quest.
		if (kind.isTree() && kind != OsrsResourceKind.BURNT_TREE && kind != OsrsResourceKind.BARK
				&& kind != OsrsResourceKind.DRAMEN)
			DailyQuestData.record(player, "logs", dailyGatheredCount, resourcePos);
		if (ExpansionEquipment.isCrystal(tool)) CrystalToolItem.consume(tool);
		if (!kind.isTree()) TutorialIslandQuest.recordObjective(player, "mine_tutorial_ore", 1);
		// True means the block was already replaced, so onBreak must cancel the event.
		return kind.isTree() || leaveDepleted;
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		// Runs after every server tick and restores each scheduled resource whose time has come.
		OsrsResourceRespawnSavedData.get(event.getServer()).restoreReady(event.getServer());
	}

	private static String displaySkill(OsrsResourceKind kind) {
		return kind.isTree() ? "Woodcutting" : "Mining";
	}

	/**
	 * Builds the base drop from the kind, replaces essence counts with
	 * RuneEssenceMiningEvents.harvestAmount, then applies Fortune from the main-hand tool through
	 * OsrsFortuneDrops.
	 */
	static ItemStack harvestDrop(ServerPlayer player, OsrsResourceKind kind) {
		ItemStack drop = kind.createDrop(player.getRandom());
		if (RuneEssenceMiningEvents.isEssence(kind)) {
			drop.setCount(RuneEssenceMiningEvents.harvestAmount(kind, player.getMainHandItem()));
		}
		drop.setCount(OsrsFortuneDrops.adjustedCount(
				kind.getSerializedName(),
				drop.getCount(),
				fortuneLevel(player, player.getMainHandItem()),
				player.getRandom()::nextInt));
		return drop;
	}

	private static int fortuneLevel(ServerPlayer player, ItemStack tool) {
		// Fortune counts as 0 when the registry has no Fortune holder.
		return player.registryAccess().registryOrThrow(Registries.ENCHANTMENT)
				.getHolder(Enchantments.FORTUNE)
				.map(enchantment -> EnchantmentHelper.getItemEnchantmentLevel(enchantment, tool))
				.orElse(0);
	}

	/**
	 * When no rendered instance is near, the anchor falls back to the chunk's minimum X/Z at
	 * minBuildHeight + 1, the same spot where nearestRenderedInstance looks for asset block
	 * entities. For x=37, z=-5 that is chunk (2,-1), anchor (32, min+1, -16).
	 */
	private static RemovedAsset depleteRenderedInstance(ServerLevel level, BlockPos resourcePos, OsrsResourceKind kind) {
		// Essence rocks skip the rendered map-object search; when the search below finds no rendered
		// resource instance, ordinary rocks mine normally.
		if (kind == OsrsResourceKind.RUNE_ESSENCE || kind == OsrsResourceKind.DENSE_ESSENCE)
			return new RemovedAsset(resourcePos, null, null);
		OsrsMapData data = OsrsMapData.forServer(level.getServer());
		AssetCandidate nearest = nearestRenderedInstance(level, resourcePos, kind, data);
		if (nearest == null) {
			ChunkPos resourceChunk = new ChunkPos(resourcePos);
			BlockPos fallback = new BlockPos(resourceChunk.getMinBlockX(), level.getMinBuildHeight() + 1,
					resourceChunk.getMinBlockZ());
			return new RemovedAsset(fallback, null, null);
		}
		OsrsMapAssetBlockEntity.Instance active = nearest.instance();
		// Only ids whose map object has a renderable asset of the active instance's type count; if
		// none qualifies, depleted is null and that null is passed to replaceInstance.
		int depletedObjectId = OsrsResourceDepletedVariants.depletedObjectId(active.objectId(), kind,
				objectId -> data.object(objectId).hasRenderableAssetFor(active.type()));
		OsrsMapAssetBlockEntity.Instance depleted = depletedObjectId < 0 ? null
				: withObjectId(active, depletedObjectId);
		nearest.assets().replaceInstance(active, depleted);
		return new RemovedAsset(nearest.anchor(), active, depleted);
	}

	public static String displayName(ServerLevel level, BlockPos resourcePos, OsrsResourceKind kind) {
		// Only TREE and PAY_DIRT take the nearby map object's name; a null or blank name falls
		// back to the kind's own name.
		if (kind != OsrsResourceKind.TREE && kind != OsrsResourceKind.PAY_DIRT) return kind.displayName();
		resourcePos = OsrsResourceBlock.trunkBase(level.getBlockState(resourcePos), resourcePos);
		OsrsMapData data = OsrsMapData.forServer(level.getServer());
		AssetCandidate nearest = nearestRenderedInstance(level, resourcePos, kind, data);
		if (nearest == null) return kind.displayName();
		String objectName = data.object(nearest.instance().objectId()).name();
		return objectName == null || objectName.isBlank() ? kind.displayName() : objectName;
	}

	private static AssetCandidate nearestRenderedInstance(ServerLevel level, BlockPos resourcePos,
			OsrsResourceKind kind, OsrsMapData data
	) {
		ChunkPos resourceChunk = new ChunkPos(resourcePos);
		AssetCandidate nearest = null;
		// Scans the 3x3 chunks around the resource, skipping unloaded chunks and chunks without an
		// asset block entity at their anchor, so nothing gets loaded by this search.
		for (int chunkX = resourceChunk.x - 1; chunkX <= resourceChunk.x + 1; chunkX++)
			for (int chunkZ = resourceChunk.z - 1; chunkZ <= resourceChunk.z + 1; chunkZ++) {
				if (level.getChunkSource().getChunkNow(chunkX, chunkZ) == null) continue;
				BlockPos anchor = new BlockPos(chunkX << 4, level.getMinBuildHeight() + 1, chunkZ << 4);
				if (!(level.getBlockEntity(anchor) instanceof OsrsMapAssetBlockEntity assets)) continue;
				// A candidate is an instance whose object id and name classify as this same kind;
				// the closest one in each chunk competes for the overall nearest.
				Optional<OsrsMapAssetBlockEntity.Instance> candidate = assets.instances().stream()
						.filter(instance -> OsrsResourceKind.fromObject(instance.objectId(),
								data.object(instance.objectId()).name())
								.filter(kind::equals).isPresent())
						.min(Comparator.comparingDouble(instance ->
								distanceSquared(anchor, instance, resourcePos)));
				if (candidate.isEmpty()) continue;
				double distance = distanceSquared(anchor, candidate.get(), resourcePos);
				if (nearest == null || distance < nearest.distanceSquared()) {
					nearest = new AssetCandidate(anchor, assets, candidate.get(), distance);
				}
			}
		// 36.0 is a squared distance, so matches farther than 6 blocks are ignored.
		return nearest == null || nearest.distanceSquared() > 36.0 ? null : nearest;
	}

	private static OsrsMapAssetBlockEntity.Instance withObjectId(
			OsrsMapAssetBlockEntity.Instance instance, int objectId
	) {
		// Copies every field except the object id, so position, orientation and animation stay as
		// they were.
		return new OsrsMapAssetBlockEntity.Instance(objectId, instance.type(), instance.orientation(),
				instance.x2(), instance.y2(), instance.z2(), instance.door(), instance.controlX(),
				instance.controlY(), instance.controlZ(), instance.doubleSided(), instance.animationId(),
				instance.animationMode(), instance.animationCycleTicks());
	}

	private static double distanceSquared(
			BlockPos anchor, OsrsMapAssetBlockEntity.Instance instance, BlockPos resourcePos
	) {
		// The instance's x2/y2/z2 values are halved onto the anchor, so x2 = 10 puts it 5 blocks
		// along X. The distance is taken from the centre of resourcePos.
		double x = anchor.getX() + instance.x2() / 2.0;
		double y = anchor.getY() + instance.y2() / 2.0;
		double z = anchor.getZ() + instance.z2() / 2.0;
		return resourcePos.distToCenterSqr(x, y, z);
	}

	/**
	 * Carries what restoration needs: the asset anchor and the active and depleted instances. The
	 * instances are null when no rendered instance was changed.
	 */
	private record RemovedAsset(
			BlockPos anchor,
			OsrsMapAssetBlockEntity.Instance activeInstance,
			OsrsMapAssetBlockEntity.Instance depletedInstance
	) {
	}

	/**
	 * Remembers where the nearest match was found and its squared distance, so chunks can be
	 * compared.
	 */
	private record AssetCandidate(
			BlockPos anchor,
			OsrsMapAssetBlockEntity assets,
			OsrsMapAssetBlockEntity.Instance instance,
			double distanceSquared
	) {
	}
}
