/*
 * Runs timed redwood chopping on the Woodcutting Guild nodes of the OSRS map dimension. Left
 * clicks, main-hand right clicks and block breaks on node bark are cancelled and routed to start,
 * which checks reach, an axe and Woodcutting level 90, then stores one Session per player in a map
 * kept per server. Each server tick, advance drives every session: it ends the session on
 * movement, tool change, sneaking, damage or depletion, and otherwise grants a harvest once the
 * session's next tick is reached. Depletion state lives in RedwoodGatheringData, and every 20
 * ticks the tick handler copies it onto each loaded bark cell's DEPLETED property.
 */
package com.alsavia.anotherscape.world.osrs;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.block.RedwoodBarkBlock;
import com.alsavia.anotherscape.daily.DailyQuestData;
import com.alsavia.anotherscape.expansion.CrystalToolItem;
import com.alsavia.anotherscape.expansion.ExpansionData;
import com.alsavia.anotherscape.expansion.ExpansionEquipment;
import com.alsavia.anotherscape.skill.GatheringToolBenefits;
import com.alsavia.anotherscape.skill.GatheringToolRules;
import com.alsavia.anotherscape.skill.SkillProgress;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Durable-per-node redwood woodcutting. */
@EventBusSubscriber(modid = "anotherscape")
public final class RedwoodGatheringEvents {
	/**
	 * Base ticks between harvests; in survival, harvestTicks shortens it by the level's speed
	 * bonus.
	 */
	static final int HARVEST_TICKS = 100;
	/**
	 * Weak keys let a stopped server's sessions be collected; inner maps are keyed by player UUID,
	 * so each player has at most one session.
	 */
	private static final Map<MinecraftServer, Map<UUID, Session>> SESSIONS = new WeakHashMap<>();
	/** Earliest game time of the next 3rd age axe harvest, kept per server and player UUID. */
	private static final Map<MinecraftServer, Map<UUID, Long>> THIRD_AGE_READY = new WeakHashMap<>();

	private RedwoodGatheringEvents() {
	}

	/**
	 * HIGHEST priority runs this before normal handlers, so block mining is cancelled first. Only
	 * the START action opens a session; later actions of the same click are just cancelled.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void leftClick(PlayerInteractEvent.LeftClickBlock event) {
		if (!(event.getEntity() instanceof ServerPlayer player) ||
			node(player, event.getPos()) == null) {
			return;
		}
		event.setCanceled(true);
		if (event.getAction() == PlayerInteractEvent.LeftClickBlock.Action.START) {
			start(player, event.getPos());
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void rightClick(PlayerInteractEvent.RightClickBlock event) {
		// Only the main-hand event starts chopping; off-hand events pass through untouched.
		if (event.getHand() != InteractionHand.MAIN_HAND ||
			!(event.getEntity() instanceof ServerPlayer player) ||
			node(player, event.getPos()) == null) {
			return;
		}
		event.setCanceled(true);
		event.setCancellationResult(InteractionResult.SUCCESS);
		start(player, event.getPos());
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void breakBlock(BlockEvent.BreakEvent event) {
		// Breaking a cell that belongs to a node is cancelled even when start refuses, so bark
		// cannot be broken here.
		if (event.getPlayer() instanceof ServerPlayer player &&
			node(player, event.getPos()) != null) {
			event.setCanceled(true);
			start(player, event.getPos());
		}
	}

	/**
	 * Returns null unless the player is in the OSRS map dimension, the target's chunk is a guild
	 * redwood chunk and the block is redwood bark; only then is the node looked up in the server's
	 * map data.
	 */
	static WoodcuttingGuildRedwoods.Node node(ServerPlayer player, BlockPos target) {
		if (!player.level().dimension().equals(OsrsMapDimension.OSRS_LEVEL) ||
			!WoodcuttingGuildRedwoods.contains(new ChunkPos(target))) {
			return null;
		}
		BlockState state = player.level().getBlockState(target);
		if (!state.is(ModBlocks.REDWOOD_BARK.get())) {
			return null;
		}
		return WoodcuttingGuildRedwoods.nodeAt(OsrsMapData.forServer(player.server), target);
	}

	static boolean reachable(ServerPlayer player, BlockPos target) {
		// 36 is 6 blocks squared, measured from the eyes to the block centre.
		if (player.getEyePosition().distanceToSqr(Vec3.atCenterOf(target)) > 36.0) {
			return false;
		}
		VoxelShape shape = player.level().getBlockState(target).getCollisionShape(player.level(), target);
		if (shape.isEmpty()) {
			return false;
		}
		// Aims at the centre of the collision box in world coordinates; the first colliding block
		// on that ray must be the target itself, so other blocks in the way block chopping.
		Vec3 aim = shape.bounds().getCenter().add(Vec3.atLowerCornerOf(target));
		BlockHitResult hit = player.level().clip(new ClipContext(player.getEyePosition(), aim,
			ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
		return hit.getType() == HitResult.Type.BLOCK && target.equals(hit.getBlockPos());
	}

	static boolean start(ServerPlayer player, BlockPos target) {
		WoodcuttingGuildRedwoods.Node node = node(player, target);
		if (node == null || player.isSpectator() || !player.isAlive() ||
			!reachable(player, target)) {
			return false;
		}
		if (!(player.getMainHandItem().getItem() instanceof AxeItem)) {
			tell(player, "You need an axe to chop redwood bark.");
			return false;
		}
		if (SkillProgress.level(player, "woodcutting") < 90) {
			tell(player, "You need Woodcutting level 90 to chop redwoods.");
			return false;
		}
		long now = player.serverLevel().getGameTime();
		RedwoodGatheringData data = RedwoodGatheringData.get(player.serverLevel());
		if (data.depleted(node.key(), now)) {
			// Rounds ticks up to whole seconds: 21 remaining ticks give (21 + 19) / 20 = 2.
			tell(player, "This redwood section is depleted. It regrows in " +
				((data.remaining(node.key(), now) + 19L) / 20L) + " seconds.");
			return false;
		}
		var sessions = SESSIONS.computeIfAbsent(player.server, ignored -> new HashMap<>());
		Session current = sessions.get(player.getUUID());
		// A repeated click on the same node, with the same stack instance and within 0.2 blocks of
		// the start spot, keeps the running session and its timer instead of restarting them.
		if (current != null && current.node.equals(node.key()) &&
			current.tool == player.getMainHandItem() &&
			player.position().distanceToSqr(current.start) <= 0.04) {
			return true;
		}
		Session session = new Session(player, node.key(), target, now);
		sessions.put(player.getUUID(), session);
		// The 3rd age axe harvests at once because its session starts with next equal to now,
		// unless its last harvest was under 20 ticks ago. If that first harvest fails, the session
		// is dropped.
		if (ExpansionData.is(session.tool, "3rd_age_axe")) {
			// thirdAgeReady gives Long.MIN_VALUE when no cooldown is recorded, so max picks now;
			// if the cooldown lies ahead, advance only waits and returns true, and the tick
			// handler harvests later.
			session.next = Math.max(now, thirdAgeReady(player));
			if (advance(player, session)) {
				return true;
			}
			sessions.remove(player.getUUID());
			return false;
		}
		tell(player, "Chopping redwood... Move, sneak, or switch tools to stop.");
		return true;
	}

	@SubscribeEvent
	public static void tick(ServerTickEvent.Post event) {
		ServerLevel level = event.getServer().getLevel(OsrsMapDimension.OSRS_LEVEL);
		// Unloaded cells are skipped, and setBlock runs only where the property differs from the
		// saved state.
		if (level != null && level.getGameTime() % 20L == 0L) {
			RedwoodGatheringData data = RedwoodGatheringData.get(level);
			for (WoodcuttingGuildRedwoods.Node node :
				WoodcuttingGuildRedwoods.nodes(OsrsMapData.forServer(event.getServer()))) {
				boolean depleted = data.depleted(node.key(), level.getGameTime());
				for (BlockPos cell : node.cells().keySet()) {
					if (!level.hasChunkAt(cell)) {
						continue;
					}
					BlockState state = level.getBlockState(cell);
					if (state.is(ModBlocks.REDWOOD_BARK.get()) &&
						state.getValue(RedwoodBarkBlock.DEPLETED) != depleted) {
						level.setBlock(cell, state.setValue(RedwoodBarkBlock.DEPLETED,
							depleted), Block.UPDATE_ALL);
					}
				}
			}
		}
		var sessions = SESSIONS.get(event.getServer());
		if (sessions == null) {
			return;
		}
		Iterator<Map.Entry<UUID, Session>> iterator = sessions.entrySet().iterator();
		while (iterator.hasNext()) {
			var entry = iterator.next();
			ServerPlayer player = event.getServer().getPlayerList().getPlayer(entry.getKey());
			// Removes the session when the player is offline or advance returns false, which
			// covers both a stop condition and a harvest that depleted the node.
			if (player == null || !advance(player, entry.getValue())) {
				iterator.remove();
			}
		}
	}

	static boolean advance(ServerPlayer player, Session session) {
		// Repeats start's checks every tick and adds sneaking, recent damage, movement over 0.2
		// blocks and a different main-hand stack instance; any of them ends the session.
		if (!player.isAlive() || player.isSpectator() || player.isShiftKeyDown() ||
			player.hurtTime > 0 ||
			player.position().distanceToSqr(session.start) > 0.04 ||
			player.getMainHandItem() != session.tool ||
			!(session.tool.getItem() instanceof AxeItem) ||
			SkillProgress.level(player, "woodcutting") < 90 ||
			node(player, session.target) == null ||
			!reachable(player, session.target)) {
			return false;
		}
		long now = player.serverLevel().getGameTime();
		RedwoodGatheringData data = RedwoodGatheringData.get(player.serverLevel());
		if (data.depleted(session.node, now)) {
			tell(player, "This redwood section is depleted. Choose another section or wait for regrowth.");
			return false;
		}
		boolean thirdAgeAxe = ExpansionData.is(session.tool, "3rd_age_axe");
		// Swings on the harvest tick, and for other axes also once a second while waiting, so the
		// arm keeps moving during the wait.
		if (now >= session.next || (!thirdAgeAxe && now % 20L == 0L)) {
			player.swing(InteractionHand.MAIN_HAND, true);
		}
		if (now < session.next) {
			return true;
		}
		ItemStack drop = OsrsResourceGatheringEvents.harvestDrop(player, OsrsResourceKind.REDWOOD);
		// Checked before add, so a full inventory stops chopping before any logs are added.
		if (!canFit(player, drop)) {
			tell(player, "Your inventory is full. Redwood chopping stopped.");
			return false;
		}
		// The count is read before add, since add can shrink the stack it is given.
		int gathered = drop.getCount();
		if (!player.getInventory().add(drop)) {
			return false;
		}
		// Recorded only after the logs are in the inventory, so a failed add never counts toward
		// depletion.
		data.harvested(session.node, now);
		if (thirdAgeAxe) {
			// Sets the 20-tick cooldown that a new 3rd age axe session reads through
			// thirdAgeReady.
			THIRD_AGE_READY.computeIfAbsent(player.server, ignored -> new HashMap<>())
				.put(player.getUUID(), now + 20L);
		}
		SkillProgress.addExperience(player, "woodcutting",
			OsrsResourceKind.REDWOOD.experience());
		DailyQuestData.record(player, "resource:redwood", gathered, session.target);
		DailyQuestData.record(player, "logs", gathered, session.target);
		GatheringToolBenefits.hurtTool(session.tool, 1, player, EquipmentSlot.MAINHAND);
		if (ExpansionEquipment.isCrystal(session.tool)) {
			CrystalToolItem.consume(session.tool);
		}
		player.inventoryMenu.broadcastChanges();
		player.serverLevel().playSound(null, session.target, SoundEvents.WOOD_HIT,
			SoundSource.BLOCKS, 0.6F, 0.8F);
		player.serverLevel().sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
			Blocks.SPRUCE_LOG.defaultBlockState()), session.target.getX() + 0.5,
			session.target.getY() + 0.5, session.target.getZ() + 0.5, 8, 0.2, 0.2, 0.2,
			0.02);
		// When this harvest depleted the node, all its bark cells are flagged at once rather than
		// at the next 20-tick sync, and the session ends.
		if (data.depleted(session.node, now)) {
			WoodcuttingGuildRedwoods.Node node = node(player, session.target);
			for (BlockPos cell : node.cells().keySet()) {
				BlockState state = player.serverLevel().getBlockState(cell);
				if (state.is(ModBlocks.REDWOOD_BARK.get())) {
					player.serverLevel().setBlock(cell, state.setValue(
						RedwoodBarkBlock.DEPLETED, true), Block.UPDATE_ALL);
				}
			}
			tell(player, "You cut some redwood logs. This section is now depleted.");
			return false;
		}
		tell(player, "You cut some redwood logs.");
		// The next harvest is 20 ticks away for the 3rd age axe, otherwise harvestTicks from now.
		session.next = now + (thirdAgeAxe ? 20 : harvestTicks(player));
		return true;
	}

	private static boolean canFit(ServerPlayer player, ItemStack drop) {
		int remaining = drop.getCount();
		// Scans only the main item list. Each empty slot counts as a full stack of the drop and
		// each matching stack by its free space; a drop of 3 with a matching stack at 63 of 64
		// leaves 2, which the next empty slot covers.
		for (ItemStack slot : player.getInventory().items) {
			if (slot.isEmpty()) {
				remaining -= drop.getMaxStackSize();
			} else if (ItemStack.isSameItemSameComponents(slot, drop)) {
				remaining -= slot.getMaxStackSize() - slot.getCount();
			}
			if (remaining <= 0) {
				return true;
			}
		}
		return false;
	}

	private static long thirdAgeReady(ServerPlayer player) {
		Map<UUID, Long> ready = THIRD_AGE_READY.get(player.server);
		Long at = ready == null ? null : ready.get(player.getUUID());
		// Long.MIN_VALUE stands for no cooldown, so Math.max in start picks the current time.
		return at == null ? Long.MIN_VALUE : at;
	}

	private static void tell(ServerPlayer player, String message) {
		// true shows the message above the hotbar rather than in chat.
		player.displayClientMessage(Component.literal(message), true);
	}

	static int harvestTicks(ServerPlayer player) {
		// Outside survival the base 100 ticks apply with no level bonus.
		if (player.gameMode.getGameModeForPlayer() != GameType.SURVIVAL) {
			return HARVEST_TICKS;
		}
		double speed = GatheringToolRules.speedBonus(
			SkillProgress.level(player, "woodcutting"));
		// Rounds up, so a speed bonus of 0.25 gives ceil(100 / 1.25) = 80 ticks.
		return (int) Math.ceil(HARVEST_TICKS / (1.0 + speed));
	}

	/**
	 * One player's chopping state: target is the clicked cell, node the key position used by
	 * RedwoodGatheringData.
	 */
	static final class Session {
		final BlockPos node;
		final BlockPos target;
		final Vec3 start;
		/**
		 * Kept as the exact stack instance; advance compares it with ==, so swapping or replacing
		 * the main-hand stack ends the session.
		 */
		final ItemStack tool;
		long next;

		Session(ServerPlayer player, BlockPos node, BlockPos target, long now) {
			this.node = node.immutable();
			this.target = target.immutable();
			this.start = player.position();
			this.tool = player.getMainHandItem();
			// 3rd age axe sessions are due at once; start then raises next to the cooldown if one
			// is pending.
			this.next = ExpansionData.is(tool, "3rd_age_axe") ? now :
				now + harvestTicks(player);
		}
	}
}
