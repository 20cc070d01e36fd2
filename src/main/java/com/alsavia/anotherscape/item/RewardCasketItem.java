/*
 * Opening a reward casket on the server consumes one casket (creative players keep it), adds a
 * random coin amount to the coin pouch, then makes a random number of treasure rolls for the
 * casket's tier. Each roll is first tested for prestige treasure; otherwise ClueRewardTable picks
 * a reward type, which is turned into a stack, logged and handed to the player. Afterwards a
 * master clue bonus may be rolled, the collection log and diary are updated, and the player gets a
 * chat message and sound, with a server-wide broadcast for rare finds. The static methods rebuild
 * the same reward pools and count ranges to list possible rewards and their chances for display.
 * The tier field and the immutable static id lists are the only state, so nothing changes between
 * uses.
 */
package com.alsavia.anotherscape.item;

import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.diary.DiaryData;
import com.alsavia.anotherscape.economy.CoinPouchData;
import com.alsavia.anotherscape.expansion.TreasureExpansion;
import com.alsavia.anotherscape.loot.CollectionLogData;
import com.alsavia.anotherscape.loot.OsrsNpcDrops;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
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
import net.minecraft.world.level.Level;

/**
 * Each instance is bound to one ClueTier, which fixes its coin range, roll count range and every
 * ClueRewardTable lookup.
 */
public final class RewardCasketItem extends Item {
    /**
     * The black trim pieces head every armor pool from easy upward, so even easy caskets can give
     * them.
     */
    private static final List<ResourceLocation> LEGACY_BLACK_TRIM_ARMOR = List.of(
            clueReward("black_platebody_t"), clueReward("black_platelegs_t"),
            clueReward("black_full_helm_t"), clueReward("black_kiteshield_t")
    );
    private static final List<ResourceLocation> EASY_GOLD_TRIM_ARMOR = List.of(
            clueReward("bronze_full_helm_g"), clueReward("bronze_platebody_g"), clueReward("bronze_platelegs_g"), clueReward("bronze_kiteshield_g"),
            clueReward("iron_full_helm_g"), clueReward("iron_platebody_g"), clueReward("iron_platelegs_g"), clueReward("iron_kiteshield_g"),
            clueReward("steel_full_helm_g"), clueReward("steel_platebody_g"), clueReward("steel_platelegs_g"), clueReward("steel_kiteshield_g"),
            clueReward("black_full_helm_g"), clueReward("black_platebody_g"), clueReward("black_platelegs_g"), clueReward("black_kiteshield_g")
    );
    private static final List<ResourceLocation> MEDIUM_GOLD_TRIM_ARMOR = List.of(
            clueReward("mithril_full_helm_g"), clueReward("mithril_platebody_g"), clueReward("mithril_platelegs_g"), clueReward("mithril_kiteshield_g"),
            clueReward("adamant_full_helm_g"), clueReward("adamant_platebody_g"), clueReward("adamant_platelegs_g"), clueReward("adamant_kiteshield_g")
    );
    private static final List<ResourceLocation> HARD_GOLD_TRIM_ARMOR = List.of(
            clueReward("rune_full_helm_g"), clueReward("rune_platebody_g"), clueReward("rune_platelegs_g"), clueReward("rune_kiteshield_g")
    );
    /**
     * Pools are cumulative: easy has 20 ids, medium adds 8 for 28, and hard adds 4 for 32, which
     * the elite and master tiers share.
     */
    private static final List<ResourceLocation> EASY_CLUE_ARMOR = combined(LEGACY_BLACK_TRIM_ARMOR, EASY_GOLD_TRIM_ARMOR);
    private static final List<ResourceLocation> MEDIUM_CLUE_ARMOR = combined(LEGACY_BLACK_TRIM_ARMOR, EASY_GOLD_TRIM_ARMOR, MEDIUM_GOLD_TRIM_ARMOR);
    private static final List<ResourceLocation> HARD_CLUE_ARMOR = combined(LEGACY_BLACK_TRIM_ARMOR, EASY_GOLD_TRIM_ARMOR, MEDIUM_GOLD_TRIM_ARMOR, HARD_GOLD_TRIM_ARMOR);
    /**
     * Used for HERALDIC_RUNE_ARMOR on every tier, with no tier-based narrowing like the gold trim
     * pools.
     */
    private static final List<ResourceLocation> HIGH_TIER_CLUE_ARMOR = List.of(
            clueReward("rune_helm_h1"), clueReward("rune_helm_h2"), clueReward("rune_helm_h3"), clueReward("rune_helm_h4"), clueReward("rune_helm_h5"),
            clueReward("rune_platebody_h1"), clueReward("rune_platebody_h2"), clueReward("rune_platebody_h3"), clueReward("rune_platebody_h4"), clueReward("rune_platebody_h5"),
            clueReward("rune_shield_h1"), clueReward("rune_shield_h2"), clueReward("rune_shield_h3"), clueReward("rune_shield_h4"), clueReward("rune_shield_h5")
    );
    private static final List<ResourceLocation> HIGH_ALCH_TREASURE = List.of(
            clueReward("rune_platebody"), clueReward("rune_platelegs"), clueReward("rune_full_helm"), clueReward("rune_kiteshield"), clueReward("rune_2h_sword"),
            clueReward("rune_scimitar_guthix"), clueReward("rune_scimitar_saradomin"),
            clueReward("rune_scimitar_zamorak"), clueReward("dragon_mace"), clueReward("dragon_scimitar")
    );
    private static final List<ResourceLocation> FIRELIGHTERS = List.of(
            clueReward("red_firelighter"), clueReward("blue_firelighter"), clueReward("green_firelighter"),
            clueReward("purple_firelighter"), clueReward("white_firelighter")
    );
    private static final List<ResourceLocation> ORNAMENT_KITS = List.of(
            clueReward("holy_ornament_kit"), clueReward("sanguine_ornament_kit")
    );
    /**
     * A prestige pick replaces the normal reward for that roll rather than being given on top of
     * it.
     */
    private static final List<ResourceLocation> PRESTIGE_TREASURE = List.of(
            clueReward("3rd_age_axe"), clueReward("3rd_age_pickaxe"),
            clueReward("third_age_druidic_robe_top"), clueReward("third_age_druidic_robe_bottom"),
            clueReward("3rd_age_longsword"), clueReward("3rd_age_bow")
    );

    private final ClueTier tier;

    public RewardCasketItem(ClueTier tier, Properties properties) {
        super(properties);
        this.tier = tier;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack casket = player.getItemInHand(hand);
        // On the client nothing is granted or consumed; only the server path changes state.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResultHolder.success(casket);
        }
        // The casket is removed before rewards are added so a reward can move into the slot it
        // frees.
        if (!player.isCreative()) {
            casket.shrink(1);
        }

        // nextInt(max - min + 1) returns 0 to max - min, so the range is inclusive: with 100 and
        // 200 the player gets 100 to 200 GP. The tier must have maximum not below minimum, or
        // nextInt rejects the bound.
        long coins = tier.minimumCoins() + player.getRandom().nextInt(tier.maximumCoins() - tier.minimumCoins() + 1);
        CoinPouchData.addCarried(player, coins);
        DiaryData.record(serverPlayer, "open_caskets", 1L);
        int rolls = tier.minimumRewardRolls()
                + player.getRandom().nextInt(tier.maximumRewardRolls() - tier.minimumRewardRolls() + 1);
        boolean rare = false;
        List<ItemStack> earnedRewards = new ArrayList<>();
        for (int roll = 0; roll < rolls; roll++) {
            // Prestige is decided first; on a prestige roll no normal type is drawn, and type
            // stays null. isRare treats null as not rare, and reward() is never reached with null.
            boolean prestige = rollsPrestige(player);
            ClueRewardTable.Reward type = prestige
                    ? null
                    : ClueRewardTable.normalReward(tier, player.getRandom().nextInt(1000));
            ItemStack reward = prestige ? randomRegistered(player, PRESTIGE_TREASURE) : reward(player, type);
            rare |= prestige || isRare(type);
            TreasureExpansion.recordClue(serverPlayer, reward);
            // A copy is logged because adding the stack to the inventory can empty it, which would
            // leave a zero-count stack in the list.
            earnedRewards.add(reward.copy());
            giveOrDrop(player, reward);
        }
        int masterClueOneIn = ClueRewardTable.masterClueOneIn(tier);
        // The stacks returned here only join the collection log list in this method; they are not
        // handed to giveOrDrop here.
        earnedRewards.addAll(TreasureExpansion.opened(serverPlayer, tier));
        // This bonus is independent of the treasure rolls and happens at most once per casket; a
        // non-positive oneIn switches it off.
        boolean masterClue = masterClueOneIn > 0
                && player.getRandom().nextInt(masterClueOneIn) == 0;
        if (masterClue) {
            ItemStack reward = new ItemStack(ModItems.CLUE_SCROLL_MASTER.get());
            earnedRewards.add(reward.copy());
            giveOrDrop(player, reward);
            rare = true;
        }
        // The log entry id is built from the tier name, for example the HARD tier gives
        // anotherscape:clue_hard.
        CollectionLogData.recordActivityReward(
                serverPlayer,
                clueReward("clue_" + tier.name().toLowerCase(Locale.ROOT)),
                earnedRewards
        );

        player.sendSystemMessage(Component.literal("Opened a " + tier.displayName().toLowerCase(Locale.ROOT)
                + " reward casket: " + coins + " GP and " + rolls + " treasure rolls"
                + (masterClue ? ", plus a Master clue scroll." : ".")).withStyle(ChatFormatting.GOLD));
        // A null player argument makes the sound audible to the opener too; rare openings use a
        // higher pitch of 1.4 instead of 1.1.
        player.level().playSound(null, player.blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.8F, rare ? 1.4F : 1.1F);
        // The false flag sends the broadcast as a chat line rather than an overlay.
        if (rare) {
            serverPlayer.server.getPlayerList().broadcastSystemMessage(
                    Component.literal(player.getName().getString() + " found rare treasure in a "
                            + tier.displayName().toLowerCase(Locale.ROOT) + " clue casket!")
                            .withStyle(ChatFormatting.LIGHT_PURPLE),
                    false
            );
        }
        // The hand is read again: a reward can land in the slot that the last casket emptied.
        return InteractionResultHolder.consume(player.getItemInHand(hand));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // The tooltip ranges are the same inclusive bounds that use() draws from.
        tooltip.add(Component.literal(tier.displayName() + " clue rewards: "
                + tier.minimumRewardRolls() + "-" + tier.maximumRewardRolls() + " rolls and "
                + tier.minimumCoins() + "-" + tier.maximumCoins() + " GP.")
                .withStyle(ChatFormatting.GRAY));
        if (tier.atLeast(ClueTier.HARD)) {
            tooltip.add(Component.literal("Can contain Ranger Boots and other high-tier treasure.")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    /**
     * A oneIn of zero or less means the tier has no prestige chance; otherwise each roll succeeds
     * with probability 1/oneIn.
     */
    private boolean rollsPrestige(Player player) {
        int oneIn = ClueRewardTable.prestigeOneIn(tier);
        return oneIn > 0 && player.getRandom().nextInt(oneIn) == 0;
    }

    /**
     * The switch lists every reward type and has no default, so a new enum constant must be added
     * here as well as in rewardPool. Counted types draw their amount from rewardCountRange;
     * firelighters pick one colour and give the whole count of it.
     */
    private ItemStack reward(Player player, ClueRewardTable.Reward reward) {
        return switch (reward) {
            case GOLD_INGOT ->
                    new ItemStack(Items.GOLD_INGOT, rewardCount(player, reward));
            case EMERALD -> new ItemStack(Items.EMERALD, rewardCount(player, reward));
            case DEATH_RUNE ->
                    new ItemStack(ModItems.DEATH_RUNE.get(), rewardCount(player, reward));
            case BLOOD_RUNE ->
                    new ItemStack(ModItems.BLOOD_RUNE.get(), rewardCount(player, reward));
            case FIRELIGHTER ->
                    randomRegistered(player, FIRELIGHTERS, rewardCount(player, reward));
            case PURPLE_SWEETS ->
                    generatedReward("purple_sweets", rewardCount(player, reward));
            case DIAMOND ->
                    new ItemStack(Items.DIAMOND, rewardCount(player, reward));
            case CLUE_ARMOR -> randomRegistered(player, clueArmorPool());
            case HERALDIC_RUNE_ARMOR -> randomRegistered(player, HIGH_TIER_CLUE_ARMOR);
            case HIGH_ALCH_TREASURE -> randomRegistered(player, HIGH_ALCH_TREASURE);
            case ENCHANTED_GOLDEN_APPLE -> new ItemStack(Items.ENCHANTED_GOLDEN_APPLE);
            case TOTEM_OF_UNDYING -> new ItemStack(Items.TOTEM_OF_UNDYING);
            case ORNAMENT_KIT -> randomRegistered(player, ORNAMENT_KITS);
            case RANGER_BOOTS -> generatedReward("ranger_boots", 1);
            // The cast holds because use() only reaches this method after confirming a
            // ServerPlayer.
            case TIER_UNIQUE -> TreasureExpansion.unique((ServerPlayer) player, tier);
        };
    }

    /**
     * Inclusive draw, as for coins: a 4 to 11 range yields any of 4, 5, …, 11.
     */
    private int rewardCount(Player player, ClueRewardTable.Reward reward) {
        RewardCountRange range = rewardCountRange(tier, reward);
        return range.minimum()
                + player.getRandom().nextInt(range.maximum() - range.minimum() + 1);
    }

    /**
     * Amounts grow with the tier's ordinal position, using integer division. With scale 2, gold is
     * 4 to 11, emeralds 2 to 6, diamonds 1 to 2; with scale 0, diamonds are exactly 1. For any
     * scale of 0 or more each maximum is at least its minimum, as rewardCount's nextInt needs.
     */
    static RewardCountRange rewardCountRange(ClueTier tier, ClueRewardTable.Reward reward) {
        int scale = tier.ordinal();
        return switch (reward) {
            case GOLD_INGOT -> new RewardCountRange(2 + scale, 5 + scale * 3);
            case EMERALD -> new RewardCountRange(1 + scale / 2, 3 + scale / 2 + scale);
            case DEATH_RUNE -> new RewardCountRange(5 + scale * 3, 12 + scale * 7);
            case BLOOD_RUNE -> new RewardCountRange(5 + scale * 2, 10 + scale * 5);
            case FIRELIGHTER -> new RewardCountRange(4 + scale * 3, 10 + scale * 6);
            case PURPLE_SWEETS -> new RewardCountRange(2 + scale * 2, 5 + scale * 4);
            case DIAMOND -> new RewardCountRange(1 + scale / 3, 1 + scale / 3 + scale / 2);
            // Single items such as armor, apples and uniques always come as one.
            default -> new RewardCountRange(1, 1);
        };
    }

    /**
     * Both bounds are inclusive.
     */
    record RewardCountRange(int minimum, int maximum) {
    }

    /**
     * Only these four normal types trigger the broadcast; prestige and the master clue set rare
     * separately in use().
     */
    private static boolean isRare(ClueRewardTable.Reward reward) {
        return reward == ClueRewardTable.Reward.ORNAMENT_KIT
                || reward == ClueRewardTable.Reward.RANGER_BOOTS
                || reward == ClueRewardTable.Reward.ENCHANTED_GOLDEN_APPLE
                || reward == ClueRewardTable.Reward.TOTEM_OF_UNDYING;
    }

    private List<ResourceLocation> clueArmorPool() {
        return clueArmorPool(tier);
    }

    /**
     * Beginner caskets have an empty armor pool, so possibleRewardIds and rewardPreviews list no
     * armor for that tier.
     */
    private static List<ResourceLocation> clueArmorPool(ClueTier tier) {
        return switch (tier) {
            case BEGINNER -> List.of();
            case EASY -> EASY_CLUE_ARMOR;
            case MEDIUM -> MEDIUM_CLUE_ARMOR;
            case HARD, ELITE, MASTER -> HARD_CLUE_ARMOR;
        };
    }

    /**
     * Only types with positive weight for the tier contribute. The LinkedHashSet removes ids
     * shared between pools while keeping first-seen order, which follows the Reward enum order,
     * then prestige, master clue and master-only extras.
     */
    public static List<ResourceLocation> possibleRewardIds(ClueTier tier) {
        LinkedHashSet<ResourceLocation> rewards = new LinkedHashSet<>();
        for (ClueRewardTable.Reward reward : ClueRewardTable.Reward.values()) {
            if (ClueRewardTable.weight(tier, reward) > 0) {
                rewards.addAll(rewardPool(tier, reward));
            }
        }
        if (ClueRewardTable.prestigeOneIn(tier) > 0) {
            rewards.addAll(PRESTIGE_TREASURE);
        }
        if (ClueRewardTable.masterClueOneIn(tier) > 0) {
            rewards.add(clueReward(ClueTier.MASTER.clueItemId()));
        }
        if (tier == ClueTier.MASTER) {
            rewards.add(clueReward("mimic_casket"));
            rewards.add(clueReward("bloodhound"));
        }
        return List.copyOf(rewards);
    }

    /**
     * Mirrors reward(): vanilla items use the default namespace, mod items the anotherscape
     * namespace. These lists drive the previews and chance splits, so they must match what
     * reward() can give.
     */
    private static List<ResourceLocation> rewardPool(ClueTier tier, ClueRewardTable.Reward reward) {
        return switch (reward) {
            case GOLD_INGOT -> List.of(ResourceLocation.withDefaultNamespace("gold_ingot"));
            case EMERALD -> List.of(ResourceLocation.withDefaultNamespace("emerald"));
            case DEATH_RUNE -> List.of(clueReward("death_rune"));
            case BLOOD_RUNE -> List.of(clueReward("blood_rune"));
            case FIRELIGHTER -> FIRELIGHTERS;
            case PURPLE_SWEETS -> List.of(clueReward("purple_sweets"));
            case DIAMOND -> List.of(ResourceLocation.withDefaultNamespace("diamond"));
            case CLUE_ARMOR -> clueArmorPool(tier);
            case HERALDIC_RUNE_ARMOR -> HIGH_TIER_CLUE_ARMOR;
            case HIGH_ALCH_TREASURE -> HIGH_ALCH_TREASURE;
            case ENCHANTED_GOLDEN_APPLE ->
                    List.of(ResourceLocation.withDefaultNamespace("enchanted_golden_apple"));
            case TOTEM_OF_UNDYING ->
                    List.of(ResourceLocation.withDefaultNamespace("totem_of_undying"));
            case ORNAMENT_KIT -> ORNAMENT_KITS;
            case RANGER_BOOTS -> List.of(clueReward("ranger_boots"));
            case TIER_UNIQUE ->
                    TreasureExpansion.pool(tier).stream().map(RewardCasketItem::clueReward).toList();
        };
    }

    /**
     * Ids missing from the item registry are skipped here, whereas randomRegistered would hand out
     * a gold ingot in their place.
     */
    public static List<OsrsNpcDrops.DisplayDrop> displayDrops(ClueTier tier) {
        List<OsrsNpcDrops.DisplayDrop> result = new ArrayList<>();
        for (RewardPreview preview : rewardPreviews(tier)) {
            Item item = BuiltInRegistries.ITEM.getOptional(preview.itemId()).orElse(Items.AIR);
            if (item != Items.AIR) {
                result.add(new OsrsNpcDrops.DisplayDrop(
                        new ItemStack(item),
                        preview.minimum(),
                        preview.maximum(),
                        preview.oneIn(),
                        preview.group(),
                        preview.note(),
                        preview.chanceText()
                ));
            }
        }
        return List.copyOf(result);
    }

    /**
     * The first entry is the guaranteed coin payout, shown with oneIn 1 and the text "Always".
     */
    static List<RewardPreview> rewardPreviews(ClueTier tier) {
        List<RewardPreview> result = new ArrayList<>();
        result.add(new RewardPreview(
                clueReward("coins"), tier.minimumCoins(), tier.maximumCoins(), 1,
                "clue_supplies", "Guaranteed GP added to the coin pouch per casket.",
                "Always"
        ));
        int prestigeOneIn = ClueRewardTable.prestigeOneIn(tier);
        String rollsNote = tier.minimumRewardRolls() + "-" + tier.maximumRewardRolls()
                + " treasure rolls per casket.";
        for (ClueRewardTable.Reward reward : ClueRewardTable.Reward.values()) {
            int weight = ClueRewardTable.weight(tier, reward);
            if (weight <= 0) {
                continue;
            }
            List<ResourceLocation> pool = rewardPool(tier, reward);
            RewardCountRange range = rewardCountRange(tier, reward);
            // Chance per id per roll is weight/1000, times the chance the roll is not prestige (1
            // - 1/prestigeOneIn), split evenly over the pool. Example: weight 50, prestigeOneIn
            // 100, 4 ids gives 4950/400000, which chancePreview reduces to 99/8000, about 1/81.
            long numerator = (long) weight * (prestigeOneIn > 0 ? prestigeOneIn - 1 : 1);
            long denominator = 1000L * pool.size() * (prestigeOneIn > 0 ? prestigeOneIn : 1);
            for (ResourceLocation id : pool) {
                result.add(chancePreview(
                        id, range.minimum(), range.maximum(), numerator, denominator,
                        isUniqueReward(reward, id) ? "clue_unique" : "clue_supplies",
                        "Per treasure roll", rollsNote
                ));
            }
        }
        if (prestigeOneIn > 0) {
            // Each prestige item gets 1/(prestigeOneIn × 6); with prestigeOneIn 100 that is 1/600
            // per roll.
            for (ResourceLocation id : PRESTIGE_TREASURE) {
                result.add(chancePreview(
                        id, 1, 1, 1, (long) prestigeOneIn * PRESTIGE_TREASURE.size(),
                        "clue_prestige_unique", "Per treasure roll",
                        "Replaces a normal reward. " + rollsNote
                ));
            }
        }
        // This chance is per casket, not per roll, matching the single bonus draw in use().
        int masterClueOneIn = ClueRewardTable.masterClueOneIn(tier);
        if (masterClueOneIn > 0) {
            result.add(chancePreview(
                    clueReward(ClueTier.MASTER.clueItemId()), 1, 1, 1, masterClueOneIn,
                    "clue_bonus", "Per casket", "Independent bonus roll."
            ));
        }
        // These two entries are only listed here with fixed odds of 1/20 and 1/1000; this class
        // does not roll them.
        if (tier == ClueTier.MASTER) {
            result.add(chancePreview(
                    clueReward("mimic_casket"), 1, 1, 1, 20,
                    "clue_bonus", "Per casket", "Independent bonus roll; survival only."
            ));
            result.add(chancePreview(
                    clueReward("bloodhound"), 1, 1, 1, 1000,
                    "clue_pet_unique", "Per casket", "Independent pet roll; survival only."
            ));
        }
        return List.copyOf(result);
    }

    /**
     * Picks the preview group: armor, ornament kits, boots and tier uniques count as unique, and
     * of the high-alchemy pool only the god scimitars do.
     */
    private static boolean isUniqueReward(ClueRewardTable.Reward reward, ResourceLocation id) {
        return switch (reward) {
            case CLUE_ARMOR, HERALDIC_RUNE_ARMOR, ORNAMENT_KIT,
                    RANGER_BOOTS, TIER_UNIQUE -> true;
            case HIGH_ALCH_TREASURE -> id.getPath().startsWith("rune_scimitar_");
            default -> false;
        };
    }

    private static RewardPreview chancePreview(
            ResourceLocation id, int min, int max, long numerator, long denominator,
            String group, String unit, String note
    ) {
        // Euclid's algorithm to reduce the fraction
        long gcd = numerator;
        // The loop ends with gcd holding the greatest common divisor; for 4950 and 400000 that is
        // 50.
        long remainder = denominator;
        while (remainder != 0) {
            long next = gcd % remainder;
            gcd = remainder;
            remainder = next;
        }
        numerator /= gcd;
        denominator /= gcd;
        // oneIn is the rounded reciprocal, kept at least 1. Text reads "1/" only when the reduced
        // numerator is 1 and "~1/" when rounded, for example 99/8000 shows "~1/81".
        int oneIn = (int) Math.max(1, Math.round((double) denominator / numerator));
        String chanceText = numerator == denominator ? "Always"
                : (numerator == 1 ? "1/" : "~1/") + oneIn;
        // The exact reduced fraction is kept in the note so rounding in oneIn loses nothing
        // visible.
        String exactChance = numerator + "/" + denominator;
        return new RewardPreview(
                id, min, max, oneIn, group,
                unit + ": " + exactChance + ". " + note,
                chanceText
        );
    }

    /**
     * Plain data handed to displayDrops, which swaps itemId for a registered ItemStack.
     */
    record RewardPreview(
            ResourceLocation itemId, int minimum, int maximum, int oneIn,
            String group, String note, String chanceText
    ) {
    }

    /**
     * Keeps the pools' order and returns an unmodifiable copy so the static lists cannot be
     * changed.
     */
    @SafeVarargs
    private static List<ResourceLocation> combined(List<ResourceLocation>... pools) {
        List<ResourceLocation> result = new ArrayList<>();
        for (List<ResourceLocation> pool : pools) {
            result.addAll(pool);
        }
        return List.copyOf(result);
    }

    /**
     * When the inventory cannot take the whole stack, what is left is dropped at the player.
     */
    private static void giveOrDrop(Player player, ItemStack stack) {
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
    }

    private static ItemStack randomRegistered(Player player, List<ResourceLocation> choices) {
        return randomRegistered(player, choices, 1);
    }

    private static ItemStack randomRegistered(
            Player player, List<ResourceLocation> choices, int count
    ) {
        // Uniform pick over the list; ids not in the item registry fall back to a gold ingot so a
        // roll always yields an item.
        ResourceLocation id = choices.get(player.getRandom().nextInt(choices.size()));
        Item item = BuiltInRegistries.ITEM.getOptional(id).orElse(Items.GOLD_INGOT);
        return new ItemStack(item, count);
    }

    /**
     * Same gold-ingot fallback as randomRegistered, for single fixed mod items.
     */
    private static ItemStack generatedReward(String path, int count) {
        Item item = BuiltInRegistries.ITEM
                .getOptional(clueReward(path))
                .orElse(Items.GOLD_INGOT);
        return new ItemStack(item, count);
    }

    /**
     * All mod reward ids live in the anotherscape namespace.
     */
    private static ResourceLocation clueReward(String path) {
        return ResourceLocation.fromNamespaceAndPath("anotherscape", path);
    }
}
