/*
 * Turns banked reward rolls into real rewards for three minigame pools, and builds the drop list
 * shown for each pool. A container stack stores its roll count in custom data, and normalizeRolls
 * clamps that count to 1..20. use consumes one container and dispatches on the item's Pool to the
 * Tempoross, Wintertodt or Guardian opener; each opener hands out items through giveOrDrop,
 * records the collected stacks in the collection log and messages the player. Tempoross pulls can
 * also be banked in the player's persistent data, are added by addTemporossRewardPulls and are
 * spent all at once by claimTemporossRewardPool. displayDrops derives the Tempoross chances by
 * walking every index of the same tables the opener samples.
 */
package com.alsavia.anotherscape.item;

import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.advancement.AnotherScapeAdvancements;
import com.alsavia.anotherscape.economy.CoinPouchData;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.loot.ActivityRewardSources;
import com.alsavia.anotherscape.loot.CollectionLogData;
import com.alsavia.anotherscape.loot.OsrsNpcDrops;
import com.alsavia.anotherscape.magic.RuneType;
import com.alsavia.anotherscape.minigame.SkillingBossRewards;
import com.alsavia.anotherscape.minigame.TemporossRewardTable;
import com.alsavia.anotherscape.minigame.TemporossRewardTable.Drop;
import com.alsavia.anotherscape.minigame.TemporossRewardTable.Reward;
import com.alsavia.anotherscape.skill.SkillProgress;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

/** Banked minigame rolls. Tempoross Reward pulls are per-player banked rolls, not physical items. */
public final class MinigameRewardContainerItem extends Item {
	/**
	 * Upper bound on the rolls one container can hold. normalizeRolls applies it both when writing
	 * and when reading, so a tag holding 500 reads back as 20.
	 */
	public static final int MAX_ROLLS = 20;
	/**
	 * Largest count that giveOrDrop passes on for a single stack. Larger stacks are cut down to
	 * this before they reach the inventory.
	 */
	private static final int MAX_ITEM_QUANTITY_PER_ROLL = 30;
	/**
	 * Custom-data key on the container stack that holds its roll count.
	 */
	private static final String ROLLS_TAG = "AnotherscapeRewardRolls";
	/**
	 * Persistent-data key on the player for banked Tempoross pulls. It is stored apart from any
	 * container stack.
	 */
	private static final String TEMPOROSS_REWARD_PULLS = "AnotherscapeTemporossRewardPulls";
	/**
	 * Persistent-data key for the pearl balance; openGuardianCache adds to it with saturatedAdd.
	 */
	private static final String ABYSSAL_PEARLS = "AnotherscapeGotrPearls";
	/**
	 * Each Guardian search picks one of these twelve runes uniformly, so the display gives each
	 * one weight 12.
	 */
	private static final RuneType[] GUARDIAN_RUNES = {RuneType.AIR, RuneType.WATER, RuneType.EARTH, RuneType.FIRE, RuneType.MIND, RuneType.BODY, RuneType.COSMIC, RuneType.CHAOS, RuneType.NATURE, RuneType.LAW, RuneType.DEATH, RuneType.BLOOD};
	/**
	 * Item ids looked up in the registry; a name that does not resolve adds nothing, either to a
	 * roll or to the display.
	 */
	private static final String[] RAIMENT_REWARDS = {"hat_of_the_eye", "robe_top_of_the_eye", "robe_bottoms_of_the_eye", "boots_of_the_eye"};
	private static final String[] DYE_REWARDS = {"red_abyssal_dye", "green_abyssal_dye", "blue_abyssal_dye"};

	/**
	 * Selects which opener use calls; it is fixed for each constructed item.
	 */
	private final Pool pool;

	public MinigameRewardContainerItem(Pool pool, Properties properties) {
		super(properties);
		this.pool = pool;
	}

	/**
	 * Every Pool constant has a case, and List.copyOf returns an unmodifiable list. The Wintertodt
	 * rows mirror the 100-slot roll in openWintertodtContainer: slots 88-97 give the clue (10/100,
	 * so 1 in 10), slots 98-99 give the casket (2/100, so 1 in 50), and the pet is a single
	 * 1-in-300 roll per crate.
	 */
	public static List<OsrsNpcDrops.DisplayDrop> displayDrops(Pool pool) {
		List<OsrsNpcDrops.DisplayDrop> result = new ArrayList<>();
		switch (pool) {
			case TEMPOROSS -> addTemporossDisplayDrops(result);
			case WINTERTODT -> {
				// The fourth argument is a rounded one-in figure (100/45 ≈ 2, 100/25 = 4, 100/18 ≈
				// 6). The last string gives the exact percentage from the opener's thresholds.
				result.add(new OsrsNpcDrops.DisplayDrop(new ItemStack((ItemLike) ModItems.COINS.get()), 4_000, 12_000, 2, "Supplies", "Per stored roll; paid directly to the carried coin pouch.", "45%"));
				result.add(new OsrsNpcDrops.DisplayDrop(new ItemStack(Items.SPRUCE_LOG), 8, 24, 4, "Supplies", "Per stored reward roll.", "25%"));
				result.add(new OsrsNpcDrops.DisplayDrop(new ItemStack((ItemLike) ModItems.NATURE_RUNE.get()), 12, 30, 6, "Supplies", "Per stored reward roll.", "18%"));
				result.add(new OsrsNpcDrops.DisplayDrop(new ItemStack((ItemLike) ModItems.CLUE_SCROLL_EASY.get()), 1, 1, 10, "Treasure", "Per stored reward roll."));
				result.add(new OsrsNpcDrops.DisplayDrop(new ItemStack((ItemLike) ModItems.REWARD_CASKET_MEDIUM.get()), 1, 1, 50, "Treasure", "Per stored reward roll."));
				result.add(new OsrsNpcDrops.DisplayDrop(new ItemStack((ItemLike) OsrsGeneratedContent.PHOENIX_PET_ITEM.get()), 1, 1, 300, "Unique", "Bonus pet roll once per opened crate, regardless of stored rolls."));
			}
			case GUARDIANS_OF_THE_RIFT -> {
				for (RuneType rune : GUARDIAN_RUNES) {
					// The 12..30 range matches 12 + nextInt(19) in openGuardianCache.
					result.add(new OsrsNpcDrops.DisplayDrop(new ItemStack(rune.item()), 12, 30, GUARDIAN_RUNES.length, "Runes", "One rune type per stored search."));
				}
				// The 1..4 range matches 1 + nextInt(4) piles, worth 250 each.
				result.add(new OsrsNpcDrops.DisplayDrop(new ItemStack((ItemLike) ModItems.COINS_250.get()), 1, 4, 1, "Supplies", "250-1,000 GP per stored search, in 250-GP coin piles."));
				// Pearls are a balance rather than an item, so a renamed vanilla stack serves only
				// as the icon. The 1-in-7 chance and the 14..16 amount match the nextInt(7) and 14
				// + nextInt(3) rolls.
				ItemStack pearls = new ItemStack(Items.PRISMARINE_CRYSTALS);
				pearls.set(DataComponents.CUSTOM_NAME, Component.literal("Abyssal pearls"));
				result.add(new OsrsNpcDrops.DisplayDrop(pearls, 14, 16, 7, "Currency", "Per search. Added to your saved pearl balance; the icon represents currency, not an inventory item."));
				// One raiment roll in 18, times four pieces, gives each piece 1 in 72.
				addRegisteredDisplayDrops(result, RAIMENT_REWARDS, 18, "Independent raiment roll per search; one of four equally likely pieces.");
				addRegisteredDisplayDrops(result, DYE_REWARDS, 24, "Independent dye roll per search; one of three equally likely colours.");
			}
		}
		return List.copyOf(result);
	}

	/**
	 * Shows each piece at oneIn times the array length, because rollRegisteredReward first passes
	 * a 1-in-oneIn gate and then picks a name uniformly. Ids that are missing or resolve to air
	 * are skipped.
	 */
	private static void addRegisteredDisplayDrops(List<OsrsNpcDrops.DisplayDrop> result, String[] rewards, int oneIn, String note) {
		for (String reward : rewards) {
			BuiltInRegistries.ITEM.getOptional(ActivityRewardSources.id(reward)).filter(item -> item != Items.AIR).ifPresent(item -> result.add(new OsrsNpcDrops.DisplayDrop(new ItemStack(item), 1, 1, oneIn * rewards.length, "Unique", note)));
		}
	}

	/**
	 * The opener samples the same index ranges uniformly (8,000 rare, 160 primary, 880 supply,
	 * 3,600 fish). Walking every index therefore gives exact weights: a reward's chance is its
	 * weight divided by the range. The tables are chained, so primary odds are scaled by the
	 * rare-table miss rate, and supply odds are scaled again by the primary SUPPLY_TABLE share.
	 */
	private static void addTemporossDisplayDrops(List<OsrsNpcDrops.DisplayDrop> result) {
		Map<Reward, RewardSummary> rare = new EnumMap<>(Reward.class);
		int failedRare = 0;
		for (int roll = 0; roll < 8_000; roll++) {
			Drop drop = TemporossRewardTable.rareReward(roll);
			// NONE marks a rare-table miss; the miss count becomes the probability of reaching the
			// primary table.
			if (drop.reward() == Reward.NONE) failedRare++;
			else summarize(rare, drop);
		}
		for (Map.Entry<Reward, RewardSummary> entry : rare.entrySet()) {
			Reward reward = entry.getKey();
			String note = "Per Reward-pool pull.";
			// Matches openTemporossContainer, which swaps a duplicate barrel or tackle box for a
			// fixed 25-page drop.
			if (reward == Reward.FISH_BARREL || reward == Reward.TACKLE_BOX) note += " Once claimed, duplicate rolls give 25 soaked pages instead.";
			if (reward == Reward.SOAKED_PAGE) {
				// Page odds shift with claimed uniques, so the row uses a fixed one-in figure:
				// 8,000 / 149 ≈ 53.7, rounded to 54. The maximum is 25 because the duplicate
				// replacement pays 25 pages.
				result.add(new OsrsNpcDrops.DisplayDrop(new ItemStack(temporossItem(reward)), entry.getValue().minimum, 25, 54, "Supplies", "Normal page roll: 149/8,000 per pull for 5-9 pages. Each previously claimed fish barrel or tackle box adds a 1/400 replacement chance for 25 pages.", "Varies"));
				continue;
			}
			// Rare-table chance is weight / 8,000; a single-index reward shows as 1/8000.
			addTemporossDrop(result, reward, entry.getValue(), entry.getValue().weight / 8_000.0, "Unique", note, entry.getValue().maximum);
		}
		// Probability that a pull falls through to the primary table.
		double mainChance = failedRare / 8_000.0;
		Map<Reward, RewardSummary> primary = new EnumMap<>(Reward.class);
		for (int roll = 0; roll < 160; roll++) summarize(primary, TemporossRewardTable.primaryReward(roll));
		// Only these primary outcomes are shown directly; the SUPPLY_TABLE outcome is expanded
		// below, and FISH_TABLE is covered by the level bands.
		for (Reward reward : List.of(Reward.SPIRIT_FLAKES, Reward.REWARD_CASKET)) {
			RewardSummary summary = primary.get(reward);
			addTemporossDrop(result, reward, summary, mainChance * summary.weight / 160.0, "Supplies", "Per pull, after the rare table fails.", summary.maximum);
		}
		Map<Reward, RewardSummary> supplies = new EnumMap<>(Reward.class);
		for (int roll = 0; roll < 880; roll++) summarize(supplies, TemporossRewardTable.supplyReward(roll));
		// Example: if SUPPLY_TABLE held 40 of 160 primary indices, each supply reward would show
		// mainChance × 0.25 × weight / 880.
		double suppliesChance = mainChance * primary.get(Reward.SUPPLY_TABLE).weight / 160.0;
		for (Map.Entry<Reward, RewardSummary> entry : supplies.entrySet()) addTemporossDrop(result, entry.getKey(), entry.getValue(), suppliesChance * entry.getValue().weight / 880.0, "Supplies", "Per pull, including the main and supply table rolls.", entry.getValue().maximum);
		Map<Reward, RewardSummary> fish = new EnumMap<>(Reward.class);
		Map<Reward, List<String>> levelBands = new EnumMap<>(Reward.class);
		// One representative level per band, aligned index by index with the labels in bands.
		int[] levels = {1, 40, 46, 50, 76, 79, 81};
		String[] bands = {"below 40", "40-45", "46-49", "50-75", "76-78", "79-80", "81+"};
		for (int band = 0; band < levels.length; band++) {
			Map<Reward, RewardSummary> bandFish = new EnumMap<>(Reward.class);
			for (int roll = 0; roll < 3_600; roll++) {
				Drop drop = TemporossRewardTable.fishReward(levels[band], roll);
				// Each fish drop feeds both the all-level summary (for min/max) and the per-band
				// map (for availability).
				summarize(fish, drop); summarize(bandFish, drop);
			}
			// Records every band in which the fish appears at least once.
			for (Reward reward : bandFish.keySet()) levelBands.computeIfAbsent(reward, ignored -> new ArrayList<>()).add(bands[band]);
		}
		for (Map.Entry<Reward, RewardSummary> entry : fish.entrySet()) {
			RewardSummary summary = entry.getValue();
			// Fish odds depend on the player's level, so the row uses weight 1 and the text
			// "Varies".
			result.add(new OsrsNpcDrops.DisplayDrop(new ItemStack(temporossItem(entry.getKey())), summary.minimum, summary.maximum, 1, "Fish", "Quantity and chance depend on earned Fishing level. Available at levels " + String.join(", ", levelBands.get(entry.getKey())) + ".", "Varies"));
		}
	}

	private static void addTemporossDrop(List<OsrsNpcDrops.DisplayDrop> result, Reward reward, RewardSummary summary, double chance, String group, String note, int maximum) {
		// The one-in figure is round(1 / chance), with a floor of 1. The row shows "1/N" only when
		// chance × N equals 1 within 1e-6, and a three-decimal percentage otherwise. Example:
		// 1/8,000 gives N = 8,000 and "1/8000"; a chance of 0.3 gives N = 3, 0.3 × 3 = 0.9, so it
		// shows "30.000%".
		int oneIn = Math.max(1, (int) Math.round(1.0 / chance));
		String chanceText = Math.abs(chance * oneIn - 1.0) < 0.000001 ? "1/" + oneIn : String.format(Locale.ROOT, "%.3f%%", chance * 100.0);
		result.add(new OsrsNpcDrops.DisplayDrop(new ItemStack(temporossItem(reward)), summary.minimum, maximum, oneIn, group, note, chanceText));
	}

	/**
	 * Weight counts the table indices that yield this reward; minimum and maximum widen across
	 * those drops' quantity ranges.
	 */
	private static void summarize(Map<Reward, RewardSummary> summaries, Drop drop) {
		RewardSummary summary = summaries.computeIfAbsent(drop.reward(), ignored -> new RewardSummary());
		summary.weight++;
		summary.minimum = Math.min(summary.minimum, drop.minimumQuantity());
		summary.maximum = Math.max(summary.maximum, drop.maximumQuantity());
	}

	/**
	 * minimum starts at Integer.MAX_VALUE so the first summarized drop sets it; maximum and weight
	 * start at zero.
	 */
	private static final class RewardSummary {
		int minimum = Integer.MAX_VALUE;
		int maximum;
		int weight;
	}

	/**
	 * Builds a fresh one-item stack and writes the clamped count into its custom data:
	 * withRolls(0) stores 1 and withRolls(50) stores 20.
	 */
	public ItemStack withRolls(long rolls) {
		ItemStack stack = new ItemStack(this);
		CompoundTag data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		data.putInt(ROLLS_TAG, normalizeRolls(rolls));
		stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
		return stack;
	}

	/**
	 * A missing tag reads as 0 from getInt and is reported as 1, so an opened container always
	 * yields at least one roll.
	 */
	public static int storedRolls(ItemStack stack) {
		int rolls = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getInt(ROLLS_TAG);
		return normalizeRolls(rolls);
	}

	public static int temporossRewardPulls(Player player) {
		// A negative stored value is reported as zero.
		return Math.max(0, player.getPersistentData().getInt(TEMPOROSS_REWARD_PULLS));
	}

	/**
	 * The stacking rule belongs to SkillingBossRewards; the returned total is the value written
	 * back.
	 */
	public static int addTemporossRewardPulls(Player player, int earnedPulls) {
		int total = SkillingBossRewards.stackRewardPulls(temporossRewardPulls(player), earnedPulls);
		player.getPersistentData().putInt(TEMPOROSS_REWARD_PULLS, total);
		return total;
	}

	/**
	 * Writes only a positive balance, so a clone's existing value stays untouched when the
	 * original has none.
	 */
	public static void copyTemporossRewardPulls(Player original, Player clone) {
		int pulls = temporossRewardPulls(original);
		if (pulls > 0) clone.getPersistentData().putInt(TEMPOROSS_REWARD_PULLS, pulls);
	}

	/**
	 * The whole balance is removed before any roll, so every pending pull is spent in one claim,
	 * with no MAX_ROLLS cap. The method returns the number spent, or 0 with a gray message when
	 * the pool is empty.
	 */
	public static int claimTemporossRewardPool(ServerPlayer player) {
		int pulls = temporossRewardPulls(player);
		if (pulls <= 0) {
			player.sendSystemMessage(Component.literal("The Tempoross Reward pool is empty.").withStyle(ChatFormatting.GRAY));
			return 0;
		}
		player.getPersistentData().remove(TEMPOROSS_REWARD_PULLS);
		boolean rare = openTemporossContainer(player, pulls);
		player.level().playSound(null, player.blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.8F, rare ? 1.35F : 1.05F);
		return pulls;
	}

	@Override
	public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
		ItemStack container = player.getItemInHand(hand);
		// On the client the call returns success without reading or changing the stack; all
		// rolling happens on the server.
		if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResultHolder.success(container);

		// The count is read before shrinking, because shrink(1) empties a one-item stack. Creative
		// players keep the container.
		int rolls = storedRolls(container);
		if (!player.isCreative()) container.shrink(1);

		// rare only raises the sound pitch from 1.05 to 1.35.
		boolean rare = switch (pool) {
			case TEMPOROSS -> openTemporossContainer(serverPlayer, rolls);
			case WINTERTODT -> openWintertodtContainer(serverPlayer, rolls);
			case GUARDIANS_OF_THE_RIFT -> openGuardianCache(serverPlayer, rolls);
		};
		// Short cooldown between consecutive openings.
		player.getCooldowns().addCooldown(this, 10);
		level.playSound(null, player.blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.8F, rare ? 1.35F : 1.05F);
		// The hand is read again: a reward can land in the slot that the last container emptied.
		return InteractionResultHolder.consume(player.getItemInHand(hand));
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
		int rolls = storedRolls(stack);
		tooltip.add(Component.literal("Contains " + rolls + " stored reward roll" + (rolls == 1 ? "." : "s.")).withStyle(ChatFormatting.GRAY));
		tooltip.add(Component.literal("Right-click to open all stored rewards.").withStyle(ChatFormatting.DARK_GRAY));
	}

	/**
	 * Each pull first draws from the 8,000-index rare table. On a miss it draws from the 160-index
	 * primary table, which can redirect to the fish table (by earned Fishing level) or to the
	 * supply table. Duplicate uniques are then swapped for pages. collected keeps the full
	 * quantities for the log, while giveQuantity hands them out in stack-sized pieces.
	 */
	private static boolean openTemporossContainer(ServerPlayer player, int rolls) {
		boolean rare = false;
		List<ItemStack> collected = new ArrayList<>();
		int fishingLevel = SkillProgress.earnedLevel(player, "fishing");
		List<String> specialRewards = new ArrayList<>();
		for (int roll = 0; roll < rolls; roll++) {
			Drop reward = TemporossRewardTable.rareReward(player.getRandom().nextInt(8_000));
			boolean rareTableReward = reward.reward() != Reward.NONE;
			if (!rareTableReward) {
				reward = TemporossRewardTable.primaryReward(player.getRandom().nextInt(160));
				if (reward.reward() == Reward.FISH_TABLE) reward = TemporossRewardTable.fishReward(fishingLevel, player.getRandom().nextInt(3_600));
				else if (reward.reward() == Reward.SUPPLY_TABLE) reward = TemporossRewardTable.supplyReward(player.getRandom().nextInt(880));
			}
			// The claim check comes before markClaimed below, so the first barrel in a batch is
			// given and any later one, even in the same batch, becomes 25 pages.
			if (reward.reward() == Reward.FISH_BARREL && alreadyClaimed(player, "AnotherscapeTemporossFishBarrelClaimed")) {
				reward = new Drop(Reward.SOAKED_PAGE, 25, 25);
			} else if (reward.reward() == Reward.TACKLE_BOX && alreadyClaimed(player, "AnotherscapeTemporossTackleBoxClaimed")) {
				reward = new Drop(Reward.SOAKED_PAGE, 25, 25);
			}

			int quantity = randomQuantity(player, reward);
			Item item = temporossItem(reward.reward());
			// Count clamped to 1..max stack; this stack only supplies names and the pet record,
			// and its count is never given.
			ItemStack displayStack = new ItemStack(item, Math.max(1, Math.min(quantity, item.getDefaultMaxStackSize())));
			// The log entry may exceed one stack, for example 25 pages.
			collected.add(new ItemStack(item, quantity));
			giveQuantity(player, item, quantity);
			if (reward.reward() == Reward.FISH_BARREL) markClaimed(player, "AnotherscapeTemporossFishBarrelClaimed");
			else if (reward.reward() == Reward.TACKLE_BOX) markClaimed(player, "AnotherscapeTemporossTackleBoxClaimed");
			else if (reward.reward() == Reward.TINY_TEMPOR) {
				AnotherScapeAdvancements.recordPet(player, displayStack);
				player.server.getPlayerList().broadcastSystemMessage(Component.literal("[Skilling Boss] ").withStyle(ChatFormatting.GOLD).append(player.getDisplayName()).append(Component.literal(" found " + displayStack.getHoverName().getString() + "!")), false);
			}
			// rareTableReward was fixed before the duplicate swap, so a replaced barrel or tackle
			// box still counts as rare and is listed as "25x" pages.
			if (rareTableReward || reward.reward() == Reward.REWARD_CASKET) {
				rare = true;
				specialRewards.add(quantity + "x " + displayStack.getHoverName().getString());
			}
		}
		CollectionLogData.recordActivityReward(player, ActivityRewardSources.id("tempoross"), collected);
		player.sendSystemMessage(Component.literal("Claimed Tempoross Reward pool: " + rolls + " reward pull" + (rolls == 1 ? "" : "s") + (specialRewards.isEmpty() ? "." : "; " + String.join(", ", specialRewards) + ".")).withStyle(rare ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.GREEN));
		return rare;
	}

	/**
	 * One nextInt(100) per roll, split by thresholds: 0-44 coins, 45-69 logs, 70-87 runes, 88-97
	 * clue, 98-99 medium casket. Coins are summed as a long and paid once to the coin pouch after
	 * the loop rather than as items. The pet roll happens once per crate, whatever the roll count.
	 */
	private boolean openWintertodtContainer(ServerPlayer player, int rolls) {
		long coins = 0;
		boolean rare = false;
		List<ItemStack> collected = new ArrayList<>();
		for (int roll = 0; roll < rolls; roll++) {
			int choice = player.getRandom().nextInt(100);
			// 4,000 + nextInt(8,001) gives 4,000..12,000 inclusive.
			if (choice < 45) coins += 4_000L + player.getRandom().nextInt(8_001);
			else if (choice < 70) giveAndCollect(player, collected, new ItemStack(Items.SPRUCE_LOG, 8 + player.getRandom().nextInt(17)));
			else if (choice < 88) giveAndCollect(player, collected, new ItemStack((ItemLike) ModItems.NATURE_RUNE.get(), 12 + player.getRandom().nextInt(19)));
			else if (choice < 98) giveAndCollect(player, collected, new ItemStack((ItemLike) ModItems.CLUE_SCROLL_EASY.get()));
			else { giveAndCollect(player, collected, new ItemStack((ItemLike) ModItems.REWARD_CASKET_MEDIUM.get())); rare = true; }
		}
		// Called even when no coin slot came up, in which case it adds 0.
		CoinPouchData.addCarried(player, coins);
		boolean pet = player.getRandom().nextInt(300) == 0;
		if (pet) {
			ItemStack reward = new ItemStack((ItemLike) OsrsGeneratedContent.PHOENIX_PET_ITEM.get());
			giveAndCollect(player, collected, reward);
			AnotherScapeAdvancements.recordPet(player, reward);
			player.server.getPlayerList().broadcastSystemMessage(Component.literal("[Skilling Boss] ").withStyle(ChatFormatting.GOLD).append(player.getDisplayName()).append(Component.literal(" found " + reward.getHoverName().getString() + "!")), false);
		}
		CollectionLogData.recordActivityReward(player, ActivityRewardSources.id("wintertodt"), collected);
		player.sendSystemMessage(Component.literal("Opened " + pool.displayName + ": " + rolls + " reward roll" + (rolls == 1 ? "" : "s") + " and " + coins + " carried GP.").withStyle(rare || pet ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.GREEN));
		// Returns true for a medium casket or the pet, which drives the higher sound pitch in use.
		return rare || pet;
	}

	/**
	 * Maps each concrete reward to its item. NONE, FISH_TABLE and SUPPLY_TABLE only point to other
	 * tables, so callers must resolve them first; the opener redirects them, and the display
	 * passes only summarized concrete rewards.
	 */
	private static Item temporossItem(Reward reward) {
		return switch (reward) {
			case SPIRIT_FLAKES -> (Item) OsrsGeneratedContent.SPIRIT_FLAKES.get();
			case REWARD_CASKET -> (Item) ModItems.REWARD_CASKET_HARD.get();
			case SOAKED_PAGE -> (Item) OsrsGeneratedContent.SOAKED_PAGE.get();
			case FISH_BARREL -> (Item) ModItems.FISH_BARREL.get();
			case TACKLE_BOX -> (Item) ModItems.TACKLE_BOX.get();
			case TOME_OF_WATER -> (Item) OsrsGeneratedContent.TOME_OF_WATER.get();
			case TINY_TEMPOR -> (Item) OsrsGeneratedContent.TINY_TEMPOR_PET_ITEM.get();
			case DRAGON_HARPOON -> (Item) ModItems.DRAGON_HARPOON.get();
			case RAW_HERRING -> (Item) OsrsGeneratedContent.RAW_HERRING.get();
			case RAW_MACKEREL -> (Item) OsrsGeneratedContent.RAW_MACKEREL.get();
			case RAW_PIKE -> (Item) OsrsGeneratedContent.RAW_PIKE.get();
			case RAW_SALMON -> (Item) OsrsGeneratedContent.RAW_SALMON.get();
			case RAW_TUNA -> (Item) OsrsGeneratedContent.RAW_TUNA.get();
			case RAW_LOBSTER -> (Item) OsrsGeneratedContent.RAW_LOBSTER.get();
			case RAW_BASS -> (Item) OsrsGeneratedContent.RAW_BASS.get();
			case RAW_SWORDFISH -> (Item) OsrsGeneratedContent.RAW_SWORDFISH.get();
			case RAW_SHARK -> (Item) OsrsGeneratedContent.RAW_SHARK.get();
			case RAW_SEA_TURTLE -> (Item) OsrsGeneratedContent.RAW_SEA_TURTLE.get();
			case RAW_MANTA_RAY -> (Item) OsrsGeneratedContent.RAW_MANTA_RAY.get();
			case PLANK -> (Item) ModItems.PLANK.get();
			case OAK_PLANK -> (Item) ModItems.OAK_PLANK.get();
			case SEAWEED -> (Item) OsrsGeneratedContent.SEAWEED.get();
			case STEEL_NAILS -> (Item) ModItems.STEEL_NAILS.get();
			case FEATHER -> Items.FEATHER;
			case FISHING_BAIT -> (Item) OsrsGeneratedContent.FISHING_BAIT.get();
			case NONE, FISH_TABLE, SUPPLY_TABLE -> throw new IllegalArgumentException("Unresolved Tempoross reward: " + reward);
		};
	}

	/**
	 * Inclusive range: a 5..9 drop gives range 5, so 5 + nextInt(5) yields 5..9. This needs
	 * maximum ≥ minimum, because nextInt requires a positive bound.
	 */
	private static int randomQuantity(ServerPlayer player, Drop reward) {
		int range = reward.maximumQuantity() - reward.minimumQuantity() + 1;
		return reward.minimumQuantity() + player.getRandom().nextInt(range);
	}

	/**
	 * A flag that was never set reads as false, so a player's first barrel or tackle box is given
	 * normally.
	 */
	private static boolean alreadyClaimed(ServerPlayer player, String tag) { return player.getPersistentData().getBoolean(tag); }
	private static void markClaimed(ServerPlayer player, String tag) { player.getPersistentData().putBoolean(tag, true); }

	/**
	 * Splits the quantity into pieces no larger than the item's max stack size; a zero or negative
	 * quantity gives nothing. Each piece still passes through the MAX_ITEM_QUANTITY_PER_ROLL cap
	 * in giveOrDrop.
	 */
	private static void giveQuantity(ServerPlayer player, Item item, int quantity) {
		ItemStack probe = new ItemStack(item);
		int maximumStack = Math.max(1, probe.getMaxStackSize());
		for (int remaining = quantity; remaining > 0;) {
			int amount = Math.min(maximumStack, remaining);
			giveOrDrop(player, new ItemStack(item, amount));
			remaining -= amount;
		}
	}

	/**
	 * Each search gives one uniform rune type (12..30), 1..4 piles of 250 coins, a 1-in-7 pearl
	 * roll (14..16), and independent raiment (1 in 18) and dye (1 in 24) rolls. Pearls are summed
	 * and written once to the persistent balance. The method returns true if any pearls or uniques
	 * came up.
	 */
	private static boolean openGuardianCache(ServerPlayer player, int rolls) {
		int totalRunes = 0;
		int totalCoins = 0;
		int totalPearls = 0;
		List<String> specialRewards = new ArrayList<>();
		List<ItemStack> collected = new ArrayList<>();
		for (int roll = 0; roll < rolls; roll++) {
			RuneType rune = GUARDIAN_RUNES[player.getRandom().nextInt(GUARDIAN_RUNES.length)];
			int runeCount = 12 + player.getRandom().nextInt(19);
			int coinPiles = 1 + player.getRandom().nextInt(4);
			giveAndCollect(player, collected, new ItemStack(rune.item(), runeCount));
			giveAndCollect(player, collected, new ItemStack((ItemLike) ModItems.COINS_250.get(), coinPiles));
			totalRunes += runeCount;
			totalCoins += coinPiles * 250;
			// The amount is drawn only when the 1-in-7 check passes.
			if (player.getRandom().nextInt(7) == 0) totalPearls += 14 + player.getRandom().nextInt(3);

			// Each unique rolls independently per search; unregistered IDs yield nothing.
			ItemStack raiment = rollRegisteredReward(player, RAIMENT_REWARDS, 18);
			if (!raiment.isEmpty()) { giveAndCollect(player, collected, raiment); specialRewards.add(raiment.getHoverName().getString()); }
			ItemStack dye = rollRegisteredReward(player, DYE_REWARDS, 24);
			if (!dye.isEmpty()) { giveAndCollect(player, collected, dye); specialRewards.add(dye.getHoverName().getString()); }
		}
		// saturatedAdd keeps the stored balance from wrapping past Integer.MAX_VALUE.
		if (totalPearls > 0) player.getPersistentData().putInt(ABYSSAL_PEARLS, saturatedAdd(player.getPersistentData().getInt(ABYSSAL_PEARLS), totalPearls));
		CollectionLogData.recordActivityReward(player, ActivityRewardSources.id("guardians_of_the_rift"), collected);
		player.sendSystemMessage(Component.literal("Opened Guardian reward cache: " + rolls + " searches yielded " + totalRunes + " runes, " + totalCoins + " coins" + (totalPearls == 0 ? "" : ", " + totalPearls + " abyssal pearls") + (specialRewards.isEmpty() ? "" : ", and " + String.join(" + ", specialRewards)) + ".").withStyle(totalPearls > 0 || !specialRewards.isEmpty() ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.GREEN));
		return totalPearls > 0 || !specialRewards.isEmpty();
	}

	/**
	 * Rolls the 1-in-oneIn gate first, then picks a name uniformly under the "anotherscape"
	 * namespace. A name that resolves to nothing returns EMPTY, so that search simply gets no
	 * unique.
	 */
	private static ItemStack rollRegisteredReward(ServerPlayer player, String[] rewards, int oneIn) {
		if (player.getRandom().nextInt(oneIn) != 0) return ItemStack.EMPTY;
		Item item = BuiltInRegistries.ITEM.getOptional(ResourceLocation.fromNamespaceAndPath("anotherscape", rewards[player.getRandom().nextInt(rewards.length)])).orElse(null);
		return item == null ? ItemStack.EMPTY : new ItemStack(item);
	}

	/**
	 * Inventory.add shrinks the stack by whatever fits, so only a non-empty remainder is dropped
	 * at the player's feet.
	 */
	private static void giveOrDrop(ServerPlayer player, ItemStack stack) {
		if (stack.getCount() > MAX_ITEM_QUANTITY_PER_ROLL) stack.setCount(MAX_ITEM_QUANTITY_PER_ROLL);
		if (!player.getInventory().add(stack) && !stack.isEmpty()) player.drop(stack, false);
	}

	/**
	 * Separate copies keep the log entry at its original count, unaffected by the cap or by
	 * inventory insertion shrinking the given stack.
	 */
	private static void giveAndCollect(ServerPlayer player, List<ItemStack> collected, ItemStack stack) {
		collected.add(stack.copy());
		giveOrDrop(player, stack.copy());
	}

	/**
	 * Takes a long so oversized counts clamp instead of overflowing; the result is always within
	 * 1..MAX_ROLLS.
	 */
	private static int normalizeRolls(long rolls) {
		return (int) Math.max(1L, Math.min(MAX_ROLLS, rolls));
	}

	/**
	 * Negative inputs count as zero and the sum is taken in a long, so Integer.MAX_VALUE plus 16
	 * stays at Integer.MAX_VALUE.
	 */
	private static int saturatedAdd(int current, int added) {
		long total = Math.max(0L, current) + Math.max(0L, added);
		return (int) Math.min(Integer.MAX_VALUE, total);
	}

	/**
	 * Selects the opener and display table; displayName is read here only by the Wintertodt open
	 * message.
	 */
	public enum Pool {
		TEMPOROSS("Tempoross reward casket"),
		WINTERTODT("Wintertodt supply crate"),
		GUARDIANS_OF_THE_RIFT("Guardian reward cache");

		private final String displayName;

		Pool(String displayName) {
			this.displayName = displayName;
		}

	}
}
