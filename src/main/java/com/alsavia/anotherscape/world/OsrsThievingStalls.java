/*
 * Spawns invisible interaction entities over the catalogued stall objects in the map dimension and
 * runs a repeating steal session for each player who clicks one. Once a second, the server tick
 * scans the 3x3 chunks around every player in that level. It finds stall instances on each chunk's
 * asset block entity and makes sure each footprint tile has a target, keyed by a name-derived UUID
 * so that rescans reuse targets instead of duplicating them. A main-hand click stores a Session
 * per server and player. Every tick, advance re-checks the player and the stall, and once the
 * delay has passed it calls steal to grant loot, coins and experience. Attacking, using blocks or
 * items, interacting with other entities and logging out end the session.
 */
package com.alsavia.anotherscape.world;

import com.alsavia.anotherscape.block.entity.OsrsMapAssetBlockEntity;
import com.alsavia.anotherscape.economy.ThievingRewards;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class OsrsThievingStalls {
	/**
	 * Marks spawned targets and also seeds their UUIDs, so changing it means targets that already
	 * exist are no longer found by UUID lookup or by isTarget.
	 */
	static final String TAG = "anotherscapeThievingStall";
	static final String RESTOCK = "anotherscapeStallRestocks";
	/**
	 * Sessions are grouped per server, then per player UUID. Weak server keys let a discarded
	 * server's map be collected, and serverStopped also removes it explicitly.
	 */
	private static final Map<MinecraftServer, Map<UUID, Session>> SESSIONS = new WeakHashMap<>();
	private static boolean registered;

	private OsrsThievingStalls() {}

	/**
	 * The registered flag makes repeated calls register the handlers only once.
	 */
	public static void install() {
		if (!registered) {
			NeoForge.EVENT_BUS.register(OsrsThievingStalls.class);
			registered = true;
		}
	}

	/**
	 * Clears the sessions of every server, and resets the flag even if nothing was registered.
	 */
	public static void uninstall() {
		if (registered) {
			NeoForge.EVENT_BUS.unregister(OsrsThievingStalls.class);
		}
		registered = false;
		SESSIONS.clear();
	}

	@SubscribeEvent
	public static void tick(ServerTickEvent.Post event) {
		// Targets are rescanned every 20 ticks while sessions advance every tick, so a stall that
		// comes into range can take up to a second to get its target.
		if (event.getServer().getTickCount() % 20 == 0) {
			refresh(event.getServer());
		}
		Map<UUID, Session> sessions = SESSIONS.get(event.getServer());
		if (sessions == null) {
			return;
		}
		// An explicit iterator lets a session be removed during the loop when its player is
		// offline or advance returns false.
		var iterator = sessions.entrySet().iterator();
		while (iterator.hasNext()) {
			var entry = iterator.next();
			ServerPlayer player = event.getServer().getPlayerList().getPlayer(entry.getKey());
			if (player == null || !advance(player, entry.getValue())) {
				iterator.remove();
			}
		}
	}

	@SubscribeEvent
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) stop(player);
	}

	@SubscribeEvent
	public static void serverStopped(ServerStoppedEvent event) {
		SESSIONS.remove(event.getServer());
	}

	/**
	 * receiveCanceled means the session still stops when another handler has already cancelled the
	 * attack.
	 */
	@SubscribeEvent(receiveCanceled = true)
	public static void attack(AttackEntityEvent event) {
		if (event.getEntity() instanceof ServerPlayer player) stop(player);
	}

	@SubscribeEvent(receiveCanceled = true)
	public static void useBlock(PlayerInteractEvent.RightClickBlock event) {
		if (event.getEntity() instanceof ServerPlayer player) stop(player);
	}

	@SubscribeEvent(receiveCanceled = true)
	public static void useItem(PlayerInteractEvent.RightClickItem event) {
		if (event.getEntity() instanceof ServerPlayer player) stop(player);
	}

	@SubscribeEvent(receiveCanceled = true)
	public static void breakBlock(PlayerInteractEvent.LeftClickBlock event) {
		if (event.getEntity() instanceof ServerPlayer player) stop(player);
	}

	static void stop(ServerPlayer player) {
		Map<UUID, Session> sessions = SESSIONS.get(player.server);
		if (sessions != null) sessions.remove(player.getUUID());
	}

	/**
	 * Returns the number of targets newly spawned on this pass. Already existing targets are
	 * refreshed but not counted.
	 */
	public static int refresh(MinecraftServer server) {
		ServerLevel level = server.getLevel(OsrsMapDimension.OSRS_LEVEL);
		if (level == null) return 0;
		// Neighbouring players' 3x3 areas overlap, and this set makes sure each chunk is scanned
		// only once per pass.
		Set<Long> visited = new HashSet<>();
		int added = 0;
		for (ServerPlayer player : level.players()) {
			// Shifting right by 4 floors toward negative infinity, so block x -1 maps to chunk -1,
			// not 0.
			int cx = player.blockPosition().getX() >> 4, cz = player.blockPosition().getZ() >> 4;
			for (int x = cx - 1; x <= cx + 1; x++) {
				for (int z = cz - 1; z <= cz + 1; z++) {
					long key = ChunkPos.asLong(x, z);
					// getChunkNow yields null for chunks that are not loaded, so the scan never
					// forces a chunk to load.
					if (!visited.add(key) || level.getChunkSource().getChunkNow(x, z) == null) continue;
					// Each chunk's asset block entity is looked for at its minimum corner, one
					// block above the build floor. Terrain clones are ignored.
					BlockPos anchor = new BlockPos(x << 4, level.getMinBuildHeight() + 1, z << 4);
					if (!(level.getBlockEntity(anchor) instanceof OsrsMapAssetBlockEntity assets) || assets.isTerrainClone()) continue;
					for (OsrsMapAssetBlockEntity.Instance instance : assets.instances()) {
						if (OsrsThievingStallCatalog.type(instance.objectId()) >= 0)
							added += ensureTargets(level, assets, instance);
					}
				}
			}
		}
		return added;
	}

	/**
	 * Identifies an instance by its object id and its three offsets. For example, object 12 at
	 * offsets 4, 2, 6 gives "12_4_2_6". Two instances that match in all four values share a key.
	 */
	static String key(OsrsMapAssetBlockEntity.Instance instance) {
		return instance.objectId() + "_" + instance.x2() + "_" + instance.y2() + "_" + instance.z2();
	}

	static int ensureTargets(ServerLevel level, OsrsMapAssetBlockEntity assets, OsrsMapAssetBlockEntity.Instance instance) {
		OsrsMapData.ObjectProfile profile = OsrsMapData.forServer(level.getServer()).object(instance.objectId());
		// An odd orientation swaps the footprint axes. For example, a 2 by 3 profile with
		// orientation 1 gives width 3 and depth 2.
		int width = (instance.orientation() & 1) == 0 ? profile.sizeX() : profile.sizeY();
		int depth = (instance.orientation() & 1) == 0 ? profile.sizeY() : profile.sizeX();
		// Footprints smaller than 1 or larger than 4 on either axis get no targets at all.
		if (width < 1 || width > 4 || depth < 1 || depth > 4) return 0;

		BlockPos anchor = assets.getBlockPos();
		// Instance offsets are halved before being added to the anchor, so an x2 of 5 puts the
		// centre 2.5 blocks east of the anchor.
		double centerX = anchor.getX() + instance.x2() / 2.0, centerZ = anchor.getZ() + instance.z2() / 2.0;
		double y = anchor.getY() + instance.y2() / 2.0;
		String clientLevelTag = "anotherscapeThievingStallLevel:" + OsrsThievingStallCatalog.number(OsrsThievingStallCatalog.type(instance.objectId()), 1);
		int count = 0;
		for (int dx = 0; dx < width; dx++) {
			for (int dz = 0; dz < depth; dz++) {
				// The same anchor, instance and tile always produce the same name-based UUID,
				// across rescans and server restarts alike.
				String identity = anchor.asLong() + ":" + key(instance) + ":" + dx + ":" + dz;
				UUID uuid = UUID.nameUUIDFromBytes((TAG + identity).getBytes(StandardCharsets.UTF_8));
				Entity existing = level.getEntity(uuid);
				if (existing != null) {
					// Refresh the client-facing level tag and metadata on an already spawned target.
					existing.addTag(clientLevelTag);
					existing.setCustomName(Component.literal(OsrsThievingStallCatalog.clientMetadata(OsrsThievingStallCatalog.type(instance.objectId()))));
					existing.setCustomNameVisible(false);
					continue;
				}
				// Tiles sit 3 blocks apart around the centre. A width of 2 puts them at -1.5 and
				// +1.5, and a width of 3 at -3, 0 and +3.
				double x = centerX + (dx + 0.5 - width / 2.0) * 3.0;
				double z = centerZ + (dz + 0.5 - depth / 2.0) * 3.0;
				// A tile whose position falls in an unloaded chunk is skipped here, and a later
				// refresh tries it again.
				if (level.getChunkSource().getChunkNow((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4) == null) {
					continue;
				}
				Interaction target = createTarget(level, anchor, instance, uuid, x, y, z);
				if (level.addFreshEntity(target)) count++;
			}
		}
		return count;
	}

	/**
	 * Builds a 3-wide, 2.5-tall interaction box, whose width matches the 3-block tile spacing. The
	 * UUID and position are applied after loading the size tag.
	 */
	static Interaction createTarget(ServerLevel level, BlockPos anchor, OsrsMapAssetBlockEntity.Instance instance,
		UUID uuid, double x, double y, double z) {
		Interaction target = new Interaction(EntityType.INTERACTION, level);
		CompoundTag nbt = new CompoundTag();
		nbt.putFloat("width", 3.0f);
		nbt.putFloat("height", 2.5f);
		nbt.putBoolean("response", true);
		target.load(nbt);
		target.refreshDimensions();
		target.setUUID(uuid);
		target.moveTo(x, y, z, 0, 0);
		target.addTag(TAG);
		int type = OsrsThievingStallCatalog.type(instance.objectId());
		target.addTag("anotherscapeThievingStallLevel:" + OsrsThievingStallCatalog.number(type, 1));
		target.setCustomName(Component.literal(OsrsThievingStallCatalog.clientMetadata(type)));
		target.setCustomNameVisible(false);
		// The anchor and key stored here are what resolve later uses to find the stall again from
		// a clicked target.
		CompoundTag meta = target.getPersistentData();
		meta.putLong("StallAnchor", anchor.asLong());
		meta.putString("StallKey", key(instance));
		meta.putInt("StallObject", instance.objectId());
		return target;
	}

	/**
	 * At highest priority, a click on a target is cancelled with SUCCESS for both hands, but only
	 * the main hand starts stealing, so one click does not start twice. Clicking any other entity
	 * stops the session.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void interactAt(PlayerInteractEvent.EntityInteractSpecific event) {
		if (event.getEntity() instanceof ServerPlayer player && isTarget(event.getTarget())) {
			event.setCanceled(true);
			event.setCancellationResult(InteractionResult.SUCCESS);
			if (event.getHand() == InteractionHand.MAIN_HAND) use(player, event.getTarget());
		} else if (event.getEntity() instanceof ServerPlayer player) {
			stop(player);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void interact(PlayerInteractEvent.EntityInteract event) {
		if (event.getEntity() instanceof ServerPlayer player && isTarget(event.getTarget())) {
			event.setCanceled(true);
			event.setCancellationResult(InteractionResult.SUCCESS);
			if (event.getHand() == InteractionHand.MAIN_HAND) use(player, event.getTarget());
		} else if (event.getEntity() instanceof ServerPlayer player) {
			stop(player);
		}
	}

	static boolean isTarget(Entity target) {
		return target instanceof Interaction && target.getTags().contains(TAG);
	}

	static void use(ServerPlayer player, Entity target) {
		start(player, target);
	}

	/**
	 * Returns true if a session is running afterwards. On any refusal it returns false and the old
	 * session is dropped.
	 */
	static boolean start(ServerPlayer player, Entity target) {
		Stall stall = resolve(player, target);
		if (stall == null || player.isShiftKeyDown() || player.hurtTime > 0 || player.containerMenu != player.inventoryMenu) {
			stop(player);
			return false;
		}
		if (SkillProgress.level(player, "thieving") < OsrsThievingStallCatalog.number(stall.type, 1)) {
			stop(player);
			message(player, "You need Thieving level " + OsrsThievingStallCatalog.number(stall.type, 1) + " to steal from this stall.", ChatFormatting.RED);
			return false;
		}
		Map<UUID, Session> sessions = SESSIONS.computeIfAbsent(player.server, ignored -> new HashMap<>());
		Session current = sessions.get(player.getUUID());
		// Clicking the same stall again without moving more than 0.2 blocks, since 0.04 is that
		// distance squared, keeps the running session and its timer rather than resetting them.
		if (current != null && current.anchor.equals(stall.assets.getBlockPos()) && current.key.equals(stall.key)
			&& player.position().distanceToSqr(current.start) <= 0.04) return true;
		sessions.put(player.getUUID(), new Session(player, target, stall));
		message(player, "Stealing from " + OsrsThievingStallCatalog.TYPES[stall.type][0] + " every 4 seconds. Move or sneak to stop.", ChatFormatting.GOLD);
		return true;
	}

	static Session session(ServerPlayer player) {
		Map<UUID, Session> sessions = SESSIONS.get(player.server);
		return sessions == null ? null : sessions.get(player.getUUID());
	}

	/**
	 * Returning false ends the session in tick. The 0.04 squared-distance limit means any movement
	 * over 0.2 blocks from the start point stops it.
	 */
	static boolean advance(ServerPlayer player, Session session) {
		if (!player.isAlive() || player.isSpectator() || player.isCreative() || player.isShiftKeyDown()
			|| player.hurtTime > 0 || player.containerMenu != player.inventoryMenu
			|| player.position().distanceToSqr(session.start) > 0.04
			|| !player.level().dimension().equals(OsrsMapDimension.OSRS_LEVEL)) return false;
		Entity target = player.serverLevel().getEntity(session.target);
		if (!isTarget(target) || target.isRemoved() || !player.canInteractWithEntity(target, 0.5)) return false;
		// Overworld game time is the single clock here, matching how Session sets next.
		long now = player.server.overworld().getGameTime();
		// While waiting for the delay, only the cheap checks above run, and the stall is not
		// resolved again.
		if (now < session.next) return true;
		Stall stall = resolve(player, target);
		// Resolving again catches a target that now points to a different anchor or key, and a
		// level requirement the player no longer meets.
		if (stall == null || !stall.assets.getBlockPos().equals(session.anchor) || !stall.key.equals(session.key)
			|| SkillProgress.level(player, "thieving") < OsrsThievingStallCatalog.number(stall.type, 1)) return false;
		if (!steal(player, stall.assets, stall.key, stall.type)) return false;
		player.swing(InteractionHand.MAIN_HAND, true);
		// Column 3 of the catalog is the delay in ticks between attempts.
		session.next = now + OsrsThievingStallCatalog.number(stall.type, 3);
		return true;
	}

	/**
	 * Returns null whenever the target cannot be used right now: wrong dimension, out of reach,
	 * chunk unloaded, or the asset missing.
	 */
	private static Stall resolve(ServerPlayer player, Entity target) {
		if (!isTarget(target) || target.isRemoved() || player.isSpectator()
			|| player.isCreative()
			|| !player.isAlive() || player.level() != target.level()
			|| !player.level().dimension().equals(OsrsMapDimension.OSRS_LEVEL)
			|| !player.canInteractWithEntity(target, 0.5)) return null;
		CompoundTag meta = target.getPersistentData();
		BlockPos anchor = BlockPos.of(meta.getLong("StallAnchor"));
		if (player.serverLevel().getChunkSource().getChunkNow(anchor.getX() >> 4, anchor.getZ() >> 4) == null) return null;
		if (!(player.level().getBlockEntity(anchor) instanceof OsrsMapAssetBlockEntity assets) || assets.isTerrainClone()) return null;
		String key = meta.getString("StallKey");
		OsrsMapAssetBlockEntity.Instance instance = assets.instances().stream().filter(i -> key(i).equals(key)).findFirst().orElse(null);
		// If the stall instance has vanished from the asset, its target is discarded, so stale
		// targets clean themselves up.
		if (instance == null) {
			target.discard();
			return null;
		}
		int type = OsrsThievingStallCatalog.type(instance.objectId());
		return type < 0 ? null : new Stall(assets, key, type);
	}

	private record Stall(OsrsMapAssetBlockEntity assets, String key, int type) {}

	/**
	 * Holds one player's active stealing run. It records the target's UUID, the stall identity
	 * used to check that it is still the same stall, the position that must not change, and the
	 * game tick of the next attempt.
	 */
	static final class Session {
		final UUID target;
		final BlockPos anchor;
		final String key;
		final Vec3 start;
		long next;

		Session(ServerPlayer player, Entity target, Stall stall) {
			this.target = target.getUUID();
			this.anchor = stall.assets.getBlockPos().immutable();
			this.key = stall.key;
			this.start = player.position();
			// The first steal comes only after one full delay from the click, not immediately.
			this.next = player.server.overworld().getGameTime() + OsrsThievingStallCatalog.number(stall.type, 3);
		}
	}

	/**
	 * Makes every check that can fail before calling ThievingRewards.beginAttempt, and grants
	 * nothing if any of them fails.
	 */
	static boolean steal(ServerPlayer player, OsrsMapAssetBlockEntity assets, String key, int type) {
		int required = OsrsThievingStallCatalog.number(type, 1);
		if (SkillProgress.level(player, "thieving") < required) {
			message(player, "You need Thieving level " + required + " to steal from this stall.", ChatFormatting.RED);
			return false;
		}

		int coins = OsrsThievingStallCatalog.number(type, 4);
		ItemStack loot = ItemStack.EMPTY;
		String[] row = OsrsThievingStallCatalog.TYPES[type];
		String id = OsrsThievingStallCatalog.lootItem(type, player.getRandom());
		if (id != null) {
			loot = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(id)), OsrsThievingStallCatalog.lootCount(id, player.getRandom()));
			// An unknown item id resolves to air, which fails the attempt instead of giving an
			// empty item.
			if (loot.isEmpty() || loot.is(Items.AIR)) return false;
			if (!fits(player, loot)) {
				message(player, "You need inventory space to steal from this stall.", ChatFormatting.RED);
				return false;
			}
		}

		if (!ThievingRewards.beginAttempt(player)) return false;
		// Rewards are only granted once every failure path above has been checked.
		if (!loot.isEmpty()) {
			player.addItem(loot);
		}
		ThievingRewards.awardCoins(player, coins);
		// The reported gain is the measured change in experience, not the catalog amount from
		// column 2.
		long before = SkillProgress.experience(player, "thieving");
		SkillProgress.addExperience(player, "thieving", OsrsThievingStallCatalog.number(type, 2));
		long gained = SkillProgress.experience(player, "thieving") - before;
		message(player, "Stole from " + row[0] + (coins > 0 ? ": " + coins + " coins" : "") + (gained > 0L ? " (+" + gained + " Thieving XP)." : "."), ChatFormatting.GOLD);
		return true;
	}

	/**
	 * Adds up free room in the main inventory list only. Example: 5 items next to a matching stack
	 * of 62 out of 64 leaves 3, then an empty slot takes off a full stack, giving true.
	 */
	private static boolean fits(ServerPlayer player, ItemStack loot) {
		int remaining = loot.getCount();
		for (ItemStack stack : player.getInventory().items) {
			if (stack.isEmpty()) remaining -= loot.getMaxStackSize();
			else if (ItemStack.isSameItemSameComponents(stack, loot)) remaining -= Math.max(0, stack.getMaxStackSize() - stack.getCount());
			if (remaining <= 0) return true;
		}
		return false;
	}

	/**
	 * The true flag shows the message on the action bar, not in chat.
	 */
	private static void message(ServerPlayer player, String text, ChatFormatting color) {
		player.displayClientMessage(Component.literal(text).withStyle(color), true);
	}
}
