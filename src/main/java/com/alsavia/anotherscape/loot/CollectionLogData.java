/*
 * Keeps a per-player collection log inside the player's persistent NBT, in one compound with three
 * parts: item counts per drop source, kill counts and best kill times per boss, and the start tick
 * of any boss attempt still open. Boss damage opens an attempt. The NPC drop, kill-only, raid and
 * activity paths all feed `recordReward`. That method adds up trackable items, turns an open
 * attempt into a personal best, announces first unlocks, stores the compound and syncs a fresh
 * snapshot to the client. Login and player cloning copy the data across and resend it.
 * `isTrackable` decides which drops are log slots, both when writing and when building the
 * snapshot.
 */
package com.alsavia.anotherscape.loot;

import com.alsavia.anotherscape.advancement.AnotherScapeAdvancements;
import com.alsavia.anotherscape.arena.RaidRewards;
import com.alsavia.anotherscape.combat.CombatAchievementData;
import com.alsavia.anotherscape.diary.DiaryData;
import com.alsavia.anotherscape.entity.GreatOlmEncounter;
import com.alsavia.anotherscape.entity.LeagueEchoBosses;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedBossMechanics;
import com.alsavia.anotherscape.item.BossPetItem;
import com.alsavia.anotherscape.item.PetTransmogItem;
import com.alsavia.anotherscape.item.WeaponRarityTier;
import com.alsavia.anotherscape.leaderboard.LeaderboardService;
import com.alsavia.anotherscape.quest.QuestData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CollectionLogData {
	/**
	 * Key of the compound in the player's persistent data; `root` and `store` are the only places
	 * that read or write it directly.
	 */
	public static final String PLAYER_TAG = "AnotherscapeCollectionLog";
	/**
	 * Paths in the anotherscape namespace that `isBoss` accepts even when no generated boss
	 * mechanics profile exists for them.
	 */
	public static final Set<String> ADDITIONAL_BOSSES = Set.of(
			"obor", "bryophyta", "lowerniel_drakan", "ahrim_the_blighted", "dharok_the_wretched",
			"guthan_the_infested", "karil_the_tainted", "torag_the_corrupted", "verac_the_defiled");
	private static final String ENTRIES_TAG = "Entries";
	private static final String BOSSES_TAG = "Bosses";
	private static final String ATTEMPTS_TAG = "Attempts";
	private static final String KILLS_TAG = "Kills";
	private static final String BEST_TICKS_TAG = "BestTicks";
	// Attempts older than this are discarded so a stale start time cannot produce a personal best.
	private static final long MAX_ATTEMPT_TICKS = 20L * 60L * 60L;

	private CollectionLogData() {
	}

	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		// Only server players are synced, because the snapshot goes out as a packet to that
		// player.
		if (event.getEntity() instanceof ServerPlayer player) sync(player);
	}

	@SubscribeEvent
	public static void onClone(PlayerEvent.Clone event) {
		// Type 10 is the NBT compound type. The log is copied onto the new entity so that both
		// deaths and dimension returns keep it.
		if (event.getOriginal().getPersistentData().contains(PLAYER_TAG, 10)) {
			event.getEntity().getPersistentData().put(PLAYER_TAG,
					event.getOriginal().getPersistentData().getCompound(PLAYER_TAG).copy());
		}
		if (event.getEntity() instanceof ServerPlayer player) sync(player);
	}

	@SubscribeEvent
	public static void onBossDamage(LivingDamageEvent.Post event) {
		// Only positive damage dealt by a server player to a mod NPC can open an attempt; for
		// example, a zero-damage hit or damage from a mob is ignored.
		if (event.getNewDamage() <= 0f
				|| !(event.getEntity() instanceof OsrsNpcEntity boss)
				|| !(event.getSource().getEntity() instanceof ServerPlayer player)) return;
		ResourceLocation sourceId = sourceId(boss);
		if (!isBoss(sourceId)) return;
		// Overworld game time is the one clock used for every attempt and kill, so times compare
		// across dimensions.
		long now = player.server.overworld().getGameTime();
		CompoundTag root = root(player);
		CompoundTag attempts = root.getCompound(ATTEMPTS_TAG);
		// An absent key reads as 0, which means no attempt is open.
		long started = attempts.getLong(sourceId.toString());
		// Keep the first damage time until the attempt expires.
		if (started <= 0L || now < started || now - started > MAX_ATTEMPT_TICKS) {
			// A new attempt replaces a missing one, one dated in the future, or one older than an
			// hour; for example, started=1000 and now=80000 gives 79000 > 72000, so the start
			// resets.
			attempts.putLong(sourceId.toString(), now);
			root.put(ATTEMPTS_TAG, attempts);
			// Storing is needed because `root` returns a detached compound when the player has no
			// log yet.
			store(player, root);
		}
	}

	public static void recordNpcDrops(OsrsNpcEntity npc, LivingDropsEvent event) {
		if (RaidRewards.isFinalBoss(npc)) return; // Final raid bosses are recorded through recordRaidReward.
		// Credit goes to the kill-credit player first and falls back to the player who dealt the
		// killing blow; if neither is a server player, nothing is recorded.
		ServerPlayer recipient = npc.getKillCredit() instanceof ServerPlayer player ? player
				: event.getSource().getEntity() instanceof ServerPlayer attacker ? attacker : null;
		ResourceLocation sourceId = sourceId(npc);
		if (recipient == null || sourceId == null) return;
		CombatAchievementData.recordNpcKill(recipient, npc);
		// Stacks are copied out of the dropped entities and empty ones are removed, so only real
		// items are counted.
		List<ItemStack> drops = new ArrayList<>(event.getDrops().stream().map(ItemEntity::getItem)
				.filter(stack -> !stack.isEmpty()).map(ItemStack::copy).toList());
		// The raid completion reward is appended to the drops so it is counted like any other
		// drop.
		ItemStack guaranteedReward = RaidRewards.guaranteedCompletionReward(npc);
		if (!guaranteedReward.isEmpty()) drops.add(guaranteedReward);
		// Whether this counts as a boss kill depends only on `isBoss` for the mapped source id.
		recordReward(recipient, sourceId, drops, isBoss(sourceId), recipient.server.overworld().getGameTime());
	}

	public static boolean isBoss(ResourceLocation id) {
		// Only ids in the anotherscape namespace can be bosses, and null gives false.
		return id != null && "anotherscape".equals(id.getNamespace())
				&& (ADDITIONAL_BOSSES.contains(id.getPath())
				|| OsrsGeneratedBossMechanics.profileFor(id) != null);
	}

	/** Records a boss kill without any item drops. */
	public static void recordBossKillOnly(ServerPlayer player, OsrsNpcEntity boss) {
		ResourceLocation sourceId = sourceId(boss);
		// An empty drop list still raises the kill count, settles the attempt time and advances
		// quest and diary progress.
		if (sourceId != null) recordReward(player, sourceId, List.of(), true, player.server.overworld().getGameTime());
	}

	public static void recordRaidReward(ServerPlayer player, OsrsNpcEntity boss, Collection<ItemStack> drops) {
		ResourceLocation sourceId = sourceId(boss);
		if (sourceId == null) return;
		// Raid rewards bypass LivingDrops, but still count as a boss kill.
		CombatAchievementData.recordNpcKill(player, boss);
		// The kill is recorded before the raid completion, and both happen after the combat
		// achievement kill count.
		recordReward(player, sourceId, drops, true, player.server.overworld().getGameTime());
		CombatAchievementData.recordRaidCompletion(player);
	}

	public static void recordActivityReward(ServerPlayer player, ResourceLocation sourceId,
			Collection<ItemStack> rewards) {
		// Ids that the activity catalog does not know are ignored, and activity rewards never
		// count as a boss kill.
		if (ActivityLootCatalog.find(sourceId) != null) {
			recordReward(player, sourceId, rewards, false, player.server.overworld().getGameTime());
		}
	}

	public static List<OsrsNpcDrops.DisplayDrop> displayDrops(ResourceLocation sourceId) {
		ActivityRewardSources.Source activity = ActivityLootCatalog.find(sourceId);
		// An activity entry wins over an NPC drop table that has the same id.
		return activity == null ? OsrsNpcDrops.displayDrops(sourceId) : activity.drops();
	}

	public static boolean isTrackable(OsrsNpcDrops.DisplayDrop drop) {
		// Checks run in order: empty or non-mod items and coins are rejected, pets and transmogs
		// are accepted, then unique or component groups and notes are accepted, then clue groups
		// are rejected, and last, rarity and component rules decide.
		if (drop == null || drop.stack().isEmpty()) return false;
		ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(drop.stack().getItem());
		if (itemId == null || !"anotherscape".equals(itemId.getNamespace())) return false;
		String path = itemId.getPath();
		// Currencies are never tracked; boss pets and pet transmogs always are.
		if (path.equals("coins") || path.startsWith("coins_")) return false;
		if (drop.stack().getItem() instanceof BossPetItem || drop.stack().getItem() instanceof PetTransmogItem) return true;
		String group = drop.group().toLowerCase(Locale.ROOT);
		String note = drop.note().toLowerCase(Locale.ROOT);
		if (group.contains("unique") || group.contains("component")
				|| note.contains("completion reward") || note.contains("boss pet")
				|| note.contains("pet transmog")) return true;
		// Clue supply and clue bonus groups are routine drops and are not tracked.
		if (group.equals("clue_supplies") || group.equals("clue_bonus")) return false;
		WeaponRarityTier tier = WeaponRarityTier.forStack(drop.stack());
		boolean routineMetalGear = path.startsWith("bronze_") || path.startsWith("iron_") || path.startsWith("steel_")
				|| path.startsWith("mithril_") || path.startsWith("adamant_") || path.startsWith("rune_");
		// Equipment must be unstackable and not made of a common metal; for example, a RARE rune
		// item at 1/100 is rejected, while a RARE non-metal item at 1/50 is accepted.
		boolean importantEquipment = drop.stack().getMaxStackSize() == 1 && !routineMetalGear
				&& ((tier == WeaponRarityTier.RARE && drop.oneIn() >= 50)
				|| tier == WeaponRarityTier.EPIC || tier == WeaponRarityTier.EXOTIC
				|| tier == WeaponRarityTier.LEGENDARY);
		// Component-like names need a drop rate of 1 in 50 or rarer; a `_hilt` item at 1/20 is
		// rejected.
		boolean importantComponent = drop.oneIn() >= 50 && isImportantComponentPath(path);
		return importantEquipment || importantComponent;
	}

	public static void sync(ServerPlayer player) {
		// The leaderboard and the client log are refreshed together on every sync.
		LeaderboardService.syncPlayer(player);
		PacketDistributor.sendToPlayer(player, snapshot(player));
	}

	private static void recordReward(ServerPlayer player, ResourceLocation sourceId, Collection<ItemStack> drops,
			boolean bossKill, long now) {
		CompoundTag root = root(player);
		// Expected drops are the trackable entries of the source's display table; any other item
		// in the drops is ignored.
		List<OsrsNpcDrops.DisplayDrop> expectedDrops = displayDrops(sourceId).stream()
				.filter(CollectionLogData::isTrackable).toList();

		Map<ResourceLocation, OsrsNpcDrops.DisplayDrop> expected = new LinkedHashMap<>();
		for (OsrsNpcDrops.DisplayDrop drop : expectedDrops) {
			// Keyed by item id. When a table lists the same item twice, the first entry supplies
			// `oneIn` and the chance text.
			expected.putIfAbsent(BuiltInRegistries.ITEM.getKey(drop.stack().getItem()), drop);
		}
		CompoundTag entries = root.getCompound(ENTRIES_TAG);
		CompoundTag sourceEntries = entries.getCompound(sourceId.toString());
		for (ItemStack stack : drops) {
			ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
			OsrsNpcDrops.DisplayDrop definition = expected.get(itemId);
			if (definition == null || stack.isEmpty()) continue; // Ignore items unrelated to this table.
			long previous = Math.max(0L, sourceEntries.getLong(itemId.toString()));
			// A stack count below 1 still counts as one drop.
			long added = Math.max(1, stack.getCount());
			// The add saturates; for example, previous = Long.MAX_VALUE - 2 plus 5 stays at
			// Long.MAX_VALUE.
			long updated = Long.MAX_VALUE - previous < added ? Long.MAX_VALUE : previous + added;
			sourceEntries.putLong(itemId.toString(), updated);
			// The unlock is announced only when the stored count was zero, so a second stack of
			// the same item in one call does not announce again.
			if (previous == 0L) announceUnlock(player, sourceId, stack, definition);
		}
		// Nested compounds are put back because `getCompound` returns a detached empty compound
		// when the key is missing.
		entries.put(sourceId.toString(), sourceEntries);
		root.put(ENTRIES_TAG, entries);

		if (bossKill) {
			CompoundTag bosses = root.getCompound(BOSSES_TAG);
			CompoundTag record = bosses.getCompound(sourceId.toString());
			record.putLong(KILLS_TAG, saturatedIncrement(record.getLong(KILLS_TAG)));
			CompoundTag attempts = root.getCompound(ATTEMPTS_TAG);
			long started = attempts.getLong(sourceId.toString());
			// A personal best needs an attempt that is open, not in the future and not older than
			// an hour; an elapsed time of 0 in the same tick is raised to 1.
			if (started > 0L && now >= started && now - started <= MAX_ATTEMPT_TICKS) {
				long elapsed = Math.max(1L, now - started);
				long best = record.getLong(BEST_TICKS_TAG);
				if (best <= 0L || elapsed < best) {
					record.putLong(BEST_TICKS_TAG, elapsed);
					player.sendSystemMessage(Component.literal("New " + displayName(sourceId)
							+ " personal best: " + formatTicks(elapsed)).withStyle(ChatFormatting.AQUA));
				}
			}
			// The attempt is cleared on every kill, even one without a valid time, so the next
			// damage starts a new attempt.
			attempts.remove(sourceId.toString());
			root.put(ATTEMPTS_TAG, attempts);
			bosses.put(sourceId.toString(), record);
			root.put(BOSSES_TAG, bosses);
			QuestData.record(player, "defeat_boss", 1);
			DiaryData.record(player, "boss_kills", 1L);
		}
		// The root is stored before the slot count is taken from it and before the snapshot is
		// sent.
		store(player, root);
		if (bossKill) CombatAchievementData.recordBossKill(player);
		AnotherScapeAdvancements.recordCollectionLogProgress(player, collectedSlots(root));
		// Every record sends the whole log again, not just the part that changed.
		sync(player);
	}

	public static long totalBossKills(Player player) {
		// Sums kill counts over every boss. Negative stored values count as zero and the sum stops
		// at Long.MAX_VALUE.
		CompoundTag bosses = root(player).getCompound(BOSSES_TAG);
		long total = 0L;
		for (String bossKey : bosses.getAllKeys()) {
			long kills = Math.max(0L, bosses.getCompound(bossKey).getLong(KILLS_TAG));
			total = Long.MAX_VALUE - total < kills ? Long.MAX_VALUE : total + kills;
		}
		return total;
	}

	public static long fastestBossTicks(Player player) {
		// Returns the smallest positive best time over all bosses, or 0 if no boss has one.
		CompoundTag bosses = root(player).getCompound(BOSSES_TAG);
		long fastest = 0L;
		for (String bossKey : bosses.getAllKeys()) {
			long ticks = Math.max(0L, bosses.getCompound(bossKey).getLong(BEST_TICKS_TAG));
			if (ticks > 0L && (fastest == 0L || ticks < fastest)) fastest = ticks;
		}
		return fastest;
	}

	private static void announceUnlock(ServerPlayer player, ResourceLocation sourceId, ItemStack stack,
			OsrsNpcDrops.DisplayDrop definition) {
		ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
		// Tell the client about the new unlock, then send the chat messages.
		if (itemId != null) PacketDistributor.sendToPlayer(player,
				new CollectionLogUnlockPayload(sourceId, itemId));
		Component personal = Component.literal("Collection Log: ").withStyle(ChatFormatting.GOLD)
				.append(stack.getHoverName().copy().withStyle(ChatFormatting.YELLOW))
				.append(Component.literal(" from " + displayName(sourceId)).withStyle(ChatFormatting.GRAY));
		player.sendSystemMessage(personal);
		if (definition.oneIn() >= 50 || stack.getItem() instanceof BossPetItem) {
			Component broadcast = Component.literal("[Collection Log] ").withStyle(ChatFormatting.GOLD)
					.append(player.getDisplayName().copy().withStyle(ChatFormatting.YELLOW))
					.append(Component.literal(" received ").withStyle(ChatFormatting.GRAY))
					.append(stack.getHoverName().copy().withStyle(ChatFormatting.AQUA))
					.append(Component.literal(" from " + displayName(sourceId)
							+ " (" + definition.chanceText() + ")").withStyle(ChatFormatting.GRAY));
			// `false` sends the broadcast as a chat message rather than as an action-bar overlay.
			player.server.getPlayerList().broadcastSystemMessage(broadcast, false);
		}
	}

	/**
	 * Rebuilds the whole log from NBT. Keys that fail to parse and items that are no longer
	 * trackable are skipped but left in storage, and negative values are clamped to 0.
	 */
	static CollectionLogPayload snapshot(Player player) {
		CompoundTag root = root(player);
		List<CollectionLogPayload.CollectedEntry> entries = new ArrayList<>();
		CompoundTag savedEntries = root.getCompound(ENTRIES_TAG);
		for (String sourceKey : savedEntries.getAllKeys()) {
			ResourceLocation sourceId = ResourceLocation.tryParse(sourceKey);
			if (sourceId == null) continue;
			CompoundTag sourceEntries = savedEntries.getCompound(sourceKey);
			for (String itemKey : sourceEntries.getAllKeys()) {
				ResourceLocation itemId = ResourceLocation.tryParse(itemKey);
				long count = Math.max(0L, sourceEntries.getLong(itemKey));
				// Skip entries that are no longer trackable without deleting the saved records.
				if (itemId != null && count > 0L && isTrackable(sourceId, itemId)) {
					entries.add(new CollectionLogPayload.CollectedEntry(sourceId, itemId, count));
				}
			}
		}
		List<CollectionLogPayload.BossRecord> bosses = new ArrayList<>();
		CompoundTag savedBosses = root.getCompound(BOSSES_TAG);
		for (String bossKey : savedBosses.getAllKeys()) {
			ResourceLocation bossId = ResourceLocation.tryParse(bossKey);
			if (bossId == null) continue;
			CompoundTag record = savedBosses.getCompound(bossKey);
			bosses.add(new CollectionLogPayload.BossRecord(bossId,
					Math.max(0L, record.getLong(KILLS_TAG)), Math.max(0L, record.getLong(BEST_TICKS_TAG))));
		}
		return new CollectionLogPayload(entries, bosses);
	}

	/**
	 * Returns null for entity types outside the mod's namespace. Otherwise it resolves the reward
	 * key through the Great Olm and League echo mappings, then folds all hydra phases into phase 4
	 * and Kalphite Queen into stage 2.
	 */
	private static ResourceLocation sourceId(OsrsNpcEntity npc) {
		ResourceLocation actual = BuiltInRegistries.ENTITY_TYPE.getKey(npc.getType());
		if (actual == null || !"anotherscape".equals(actual.getNamespace())) return null;
		ResourceLocation reward = LeagueEchoBosses.rewardKey(GreatOlmEncounter.rewardKey(npc, actual));
		return switch (reward.getPath()) {
			case "alchemical_hydra", "alchemical_hydra_phase_2",
					"alchemical_hydra_phase_3" -> ResourceLocation.fromNamespaceAndPath(
					"anotherscape", "alchemical_hydra_phase_4");
			// Kalphite Queen kills are recorded under stage two.
			case "kalphite_queen" -> ResourceLocation.fromNamespaceAndPath(
					"anotherscape", "kalphite_queen_stage_2");
			default -> reward;
		};
	}

	/**
	 * Counts source and item pairs with a positive, still-trackable count, so the same item
	 * collected from two sources fills two slots.
	 */
	private static int collectedSlots(CompoundTag root) {
		int count = 0;
		CompoundTag entries = root.getCompound(ENTRIES_TAG);
		for (String sourceKey : entries.getAllKeys()) {
			ResourceLocation sourceId = ResourceLocation.tryParse(sourceKey);
			if (sourceId == null) continue;
			CompoundTag sourceEntries = entries.getCompound(sourceKey);
			for (String itemKey : sourceEntries.getAllKeys()) {
				ResourceLocation itemId = ResourceLocation.tryParse(itemKey);
				if (itemId != null && sourceEntries.getLong(itemKey) > 0L && isTrackable(sourceId, itemId)) count++;
			}
		}
		return count;
	}

	/**
	 * Scans the source's whole display table on each call, so the snapshot and slot counts cost
	 * entries times table size.
	 */
	private static boolean isTrackable(ResourceLocation sourceId, ResourceLocation itemId) {
		return displayDrops(sourceId).stream().anyMatch(drop ->
				itemId.equals(BuiltInRegistries.ITEM.getKey(drop.stack().getItem())) && isTrackable(drop));
	}

	private static boolean isImportantComponentPath(String path) {
		return path.endsWith("_head") || path.endsWith("_hilt") || path.endsWith("_sigil")
				|| path.endsWith("_visage") || path.endsWith("_vestige") || path.endsWith("_synapse")
				|| path.endsWith("_tentacle") || path.endsWith("_ornament_kit")
				|| path.endsWith("_weapon_seed") || path.endsWith("_armour_seed")
				// The ordinary crystal shard is excluded.
				|| (path.endsWith("_crystal") && !path.equals("crystal_shard"))
				|| (path.endsWith("_shard") && !path.equals("crystal_shard"))
				|| (path.endsWith("_fang") && !path.equals("lizardman_fang"))
				|| path.endsWith("_claw") || path.endsWith("_lure") || path.endsWith("_horn")
				|| path.endsWith("_icon") || path.startsWith("bludgeon_") || path.startsWith("hydra_")
				|| path.startsWith("hydras_") || path.startsWith("noxious_") || path.startsWith("voidwaker_")
				|| path.equals("black_mask") || path.equals("black_tourmaline_core")
				|| path.equals("tormented_synapse");
	}

	private static long saturatedIncrement(long value) {
		// Negative values restart from zero, so -5 becomes 1; at Long.MAX_VALUE the value stays
		// put.
		return value >= Long.MAX_VALUE ? Long.MAX_VALUE : Math.max(0L, value) + 1L;
	}

	public static String displayName(ResourceLocation id) {
		ActivityRewardSources.Source activity = ActivityLootCatalog.find(id);
		if (activity != null) return activity.name();
		EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
		// Falls back to the id path with spaces; for example, an unregistered `lowerniel_drakan`
		// shows as "lowerniel drakan".
		return type == null ? id.getPath().replace('_', ' ') : type.getDescription().getString();
	}

	private static String formatTicks(long ticks) {
		// Halving ticks gives tenths of a second at 20 ticks per second; for example, 1234 ticks
		// becomes 617 tenths, shown as "1:01.7", and 50 ticks shows as "2.5s". An odd tick is
		// truncated.
		long totalTenths = Math.max(0L, ticks) / 2L;
		long minutes = totalTenths / 600L;
		long seconds = (totalTenths / 10L) % 60L;
		long tenths = totalTenths % 10L;
		return minutes > 0L ? String.format("%d:%02d.%d", minutes, seconds, tenths)
				: String.format("%d.%ds", seconds, tenths);
	}

	private static CompoundTag root(Player player) {
		CompoundTag persistent = player.getPersistentData();
		// When the tag exists, the live compound is returned; otherwise a new unattached one is
		// returned that persists only after `store`.
		return persistent.contains(PLAYER_TAG, 10) ? persistent.getCompound(PLAYER_TAG) : new CompoundTag();
	}

	private static void store(Player player, CompoundTag root) {
		player.getPersistentData().put(PLAYER_TAG, root);
	}
}
