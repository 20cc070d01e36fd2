/*
 * Keeps each player's daily quest state in a compound inside the player's persistent data. ensure
 * rolls that compound over to a new day, assigning four quests from a seed built from the UUID,
 * the day and the overworld seed, and reassigns slots whose quest no longer resolves or has the
 * wrong tier. record advances matching quests, reroll swaps one unfinished quest once per day, and
 * claim turns a finished quest into XP for a randomly chosen skill. Every public action goes
 * through ensure first and edits the compound it returns.
 */
package com.alsavia.anotherscape.daily;

import com.alsavia.anotherscape.quest.QuestData;
import com.alsavia.anotherscape.quest.QuestType;
import com.alsavia.anotherscape.skill.OsrsAccountLinkData;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.skill.SkillsBookData;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapDimension;

import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class DailyQuestData {
	public static final String TAG = "AnotherscapeDailyQuests";
	private DailyQuestData() {}
	public static long today() { return DailyQuestCatalog.day(System.currentTimeMillis()); }
	public static boolean playing(final ServerPlayer player) {
		return player.isAlive() && !player.isCreative() && !player.isSpectator();
	}
	/**
	 * Leaving Tutorial Island grants access on its own. Otherwise the player must have completed
	 * the Tutorial Island quest and not be in creative mode, because && binds tighter than ||.
	 */
	static boolean osrsAccess(final ServerPlayer player) {
		return QuestData.hasDepartedTutorialIsland(player) || !player.isCreative()
				&& QuestData.isCompleted(player, QuestType.TUTORIAL_ISLAND);
	}
	public static CompoundTag ensure(final ServerPlayer player) {
		return ensure(player, today());
	}
	static CompoundTag ensure(final ServerPlayer player, final long day) {
		final CompoundTag root = player.getPersistentData().getCompound(TAG);
		CompoundTag next = root;
		// The compound is rebuilt only when no day is stored or the stored day is earlier. A later
		// stored day is kept as it is and also skips the repair pass. A rebuild discards the old
		// progress, claims and the Rerolled flag.
		if (!next.contains("Day") || next.getLong("Day") < day) {
			next = new CompoundTag(); next.putLong("Day", day);
			// XOR of the two UUID halves, the day and the world seed means the same player, day
			// and levels always produce the same four quests.
			final List<DailyQuestCatalog.Quest> assigned = DailyQuestCatalog.assign(skill ->
					SkillProgress.earnedLevel(player, skill), osrsAccess(player),
					player.getUUID().getMostSignificantBits() ^ player.getUUID().getLeastSignificantBits()
							^ day ^ player.server.overworld().getSeed());
			for (int slot = 0; slot < assigned.size(); slot++) {
				if (assigned.get(slot) != null) next.put("Slot" + slot, assignment(assigned.get(slot)));
			}
			player.getPersistentData().put(TAG, next);
		}
		// Repair pass: any slot whose id resolves to no quest, or to a quest of another tier, gets
		// a replacement.
		if (next.getLong("Day") == day) {
			for (int slot = 0; slot < 4; slot++) {
				final DailyQuestCatalog.Quest current = quest(next, slot);
				if (current == null || current.tier() != DailyQuestCatalog.tierForSlot(slot)) {
					// Works on a copy and keeps every key except Id and Progress, such as Claimed
					// and the reward fields.
					final CompoundTag entry = next.getCompound("Slot" + slot).copy();
					entry.remove("Id"); entry.remove("Progress");
					// Seeded from the low UUID bits, the day and the slot, without the world seed,
					// so each slot's replacement is fixed for that day.
					final DailyQuestCatalog.Quest replacement = DailyQuestCatalog.choose(
							DailyQuestCatalog.candidates(slot, skill -> SkillProgress.earnedLevel(player, skill),
									osrsAccess(player), Set.of()),
							new Random(player.getUUID().getLeastSignificantBits() ^ day ^ slot));
					if (replacement != null) {
						entry.putString("Id", replacement.id());
						// Already-claimed slots keep counting as complete under the replacement quest.
						if (entry.getBoolean("Claimed")) entry.putInt("Progress", replacement.target());
					}
					// When there is no replacement and nothing else was stored, the slot is
					// dropped instead of being left as an empty compound.
					if (entry.isEmpty()) next.remove("Slot" + slot); else next.put("Slot" + slot, entry);
				}
			}
		}
		return next;
	}
	static CompoundTag assignment(final DailyQuestCatalog.Quest quest) {
		final CompoundTag entry = new CompoundTag();
		entry.putString("Id", quest.id());
		return entry;
	}
	public static DailyQuestCatalog.Quest quest(final CompoundTag root, final int slot) {
		return DailyQuestCatalog.byId(root.getCompound("Slot" + slot).getString("Id"));
	}
	public static void record(final ServerPlayer player, final String action, final int amount, final BlockPos source) {
		// Players whose daily compound was never created are ignored, so recording never starts
		// daily state; ensure can still roll an existing compound over to today.
		if (!playing(player) || amount <= 0 || !player.getPersistentData().contains(TAG)) return;
		final CompoundTag root = ensure(player); if (root.getLong("Day") != today()) return;
		final boolean osrs = player.level().dimension().equals(OsrsMapDimension.OSRS_LEVEL);
		// Block coordinates are read only inside the OSRS dimension, where they are converted to
		// OSRS map coordinates; elsewhere both stay 0 and guild is false.
		final int x = osrs ? OsrsMapData.osrsX(source.getX()) : 0, y = osrs ? OsrsMapData.osrsY(source.getZ()) : 0;
		final boolean guild = osrs && x >= 1565 && x <= 1578 && y >= 3479 && y <= 3496;
		for (int slot = 0; slot < 4; slot++) {
			final DailyQuestCatalog.Quest quest = quest(root, slot);
			final CompoundTag entry = root.getCompound("Slot" + slot);
			// A single action can advance several slots at once; claimed quests, other actions and
			// rejected locations are skipped.
			if (quest == null || entry.getBoolean("Claimed") || !quest.action().equals(action)
					|| !quest.location().accepts(osrs, guild)) continue;
			final int old = entry.getInt("Progress");
			// The sum is taken in long and capped at target, so a huge amount cannot overflow. For
			// example, target 16, old 14 and amount 5 give 16.
			final int progress = (int) Math.min(quest.target(), (long) old + amount);
			entry.putInt("Progress", progress);
			// The message is sent only on the step that reaches target; later calls start at
			// target and send nothing.
			if (old < quest.target() && progress == quest.target()) {
				player.sendSystemMessage(Component.literal("Daily complete: " + quest.title()
						+ ". Claim your random skill XP at the Spawn Hub board.")
						.withStyle(net.minecraft.ChatFormatting.GOLD));
			}
		}
	}
	public static boolean reroll(final ServerPlayer player, final int slot, final String expectedId, final long expectedDay) {
		// expectedId and expectedDay must match the current quest and day, so a request made
		// before a day change or an earlier reroll is refused.
		if (!playing(player) || slot < 0 || slot > 3 || expectedDay != today()) return false;
		final CompoundTag root = ensure(player); final DailyQuestCatalog.Quest quest = quest(root, slot);
		final CompoundTag entry = root.getCompound("Slot" + slot);
		// Rerolled sits on the day compound that ensure replaces at rollover, which allows one
		// reroll per day; claimed or finished quests cannot be rerolled.
		if (root.getLong("Day") != expectedDay || root.getBoolean("Rerolled") || quest == null || !quest.id().equals(expectedId)
				|| entry.getBoolean("Claimed") || entry.getInt("Progress") >= quest.target()) return false;
		final DailyQuestCatalog.Quest replacement = DailyQuestCatalog.choose(DailyQuestCatalog.candidates(slot,
				skill -> SkillProgress.earnedLevel(player, skill), osrsAccess(player), Set.of(quest.id())),
				new Random(player.getRandom().nextLong()));
		if (replacement == null) {
			player.sendSystemMessage(Component.literal("No other " + quest.tier().label + " daily is unlocked yet."));
			return false;
		}
		// The fresh assignment replaces the whole entry, which resets progress to zero.
		root.put("Slot" + slot, assignment(replacement)); root.putBoolean("Rerolled", true); return true;
	}
	/** The reward skill is rolled at claim time, then the XP is scaled to that skill's level. */
	public static boolean claim(final ServerPlayer player, final int slot, final String expectedId, final long expectedDay) {
		if (!playing(player) || slot < 0 || slot > 3 || expectedDay != today()) return false;
		final CompoundTag root = ensure(player); final DailyQuestCatalog.Quest quest = quest(root, slot);
		final CompoundTag entry = root.getCompound("Slot" + slot);
		if (root.getLong("Day") != expectedDay || quest == null || !quest.id().equals(expectedId)
				|| entry.getBoolean("Claimed") || entry.getInt("Progress") < quest.target()) return false;
		final java.util.Set<String> used = new java.util.HashSet<>();
		for (int i = 0; i < 4; i++) used.add(root.getCompound("Slot" + i).getString("RewardSkill"));
		// Skills blocked by the OSRS account link, or already at level 99, cannot receive the
		// reward.
		List<SkillsBookData.SkillEntry> eligible = SkillsBookData.SKILLS.stream().filter(skill ->
				!OsrsAccountLinkData.blocksLocalExperience(player, skill.id())
						&& SkillProgress.earnedLevel(player, skill.id()) < 99).toList();
		// Prefer skills that have not yet been rewarded today.
		List<SkillsBookData.SkillEntry> fresh = eligible.stream().filter(skill -> !used.contains(skill.id())).toList();
		// Falls back to every eligible skill once all of them have been used today.
		if (!fresh.isEmpty()) eligible = fresh;
		// Returning here leaves Claimed unset, so the player can try to claim again later.
		if (eligible.isEmpty()) {
			player.sendSystemMessage(Component.literal("No skills can receive XP right now. Your reward remains unclaimed.").withStyle(net.minecraft.ChatFormatting.YELLOW));
			return false;
		}
		final SkillsBookData.SkillEntry skill = eligible.get(player.getRandom().nextInt(eligible.size()));
		final int xp = DailyQuestCatalog.rewardXp(quest.tier(), SkillProgress.earnedLevel(player, skill.id()));
		entry.putBoolean("Claimed", true); entry.putString("RewardSkill", skill.id());
		final long before = SkillProgress.experience(player, skill.id());
		SkillProgress.addRewardExperience(player, skill.id(), xp);
		// Stores the measured change in experience rather than the requested xp.
		final int awarded = (int) (SkillProgress.experience(player, skill.id()) - before);
		entry.putInt("RewardXp", awarded);
		player.sendSystemMessage(Component.literal("Daily reward: +" + awarded + " " + skill.title() + " XP!")
				.withStyle(net.minecraft.ChatFormatting.GOLD));
		return true;
	}
}
