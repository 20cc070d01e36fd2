/*
 * Tracks each player's achievement progress in a compound under PLAYER_TAG in the player's
 * persistent data and grants the mod's advancements when thresholds are met. Progress is held as
 * long counters under Counters and as named sets under Sets, where each set is a compound of true
 * flags keyed by member id. The public record methods update one counter or set and then call
 * evaluate, which re-reads all progress plus skill levels and banked coins and awards every
 * advancement whose condition holds. initialize backfills progress from older persistent flags and
 * from the inventory before evaluating.
 */
package com.alsavia.anotherscape.advancement;

import com.alsavia.anotherscape.arena.RaidDestination;
import com.alsavia.anotherscape.economy.CoinPouchData;
import com.alsavia.anotherscape.enchanting.RunicEnchantingLogic;
import com.alsavia.anotherscape.enchanting.RunicEnchantmentType;
import com.alsavia.anotherscape.item.BossPetItem;
import com.alsavia.anotherscape.pet.SkillingPetRewards;
import com.alsavia.anotherscape.prayer.PrayerType;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.skill.SkillsBookData;

import java.util.Set;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class AnotherScapeAdvancements {
    public static final String PLAYER_TAG = "AnotherscapeAchievements";

    /**
     * Keys of the long counters kept in the Counters compound; reads clamp stored values to zero
     * or more.
     */
    private static final String COUNTERS_TAG = "Counters";
    private static final String SETS_TAG = "Sets";
    private static final String OSRS_KILLS = "OsrsKills";
    private static final String RAID_COMPLETIONS = "RaidCompletions";
    private static final String SLAYER_TASKS = "SlayerTasks";
    private static final String HUNTER_RUMOURS = "HunterRumours";
    private static final String GRAND_EXCHANGE_TRADES = "GrandExchangeTrades";
    private static final String GRAND_EXCHANGE_VOLUME = "GrandExchangeCoinVolume";
    private static final String COLLECTION_LOG_SLOTS = "CollectionLogSlots";
    private static final String PRAYER_BONES = "PrayerBones";

    /**
     * Names of the sets kept in the Sets compound; each set holds distinct ids, so recording the
     * same id again never raises its size.
     */
    private static final String BOSSES = "Bosses";
    private static final String ARENAS = "Arenas";
    private static final String HUNTER_CREATURES = "HunterCreatures";
    private static final String SKILLING_PROCS = "SkillingProcs";
    private static final String RUNIC_ENCHANTMENTS = "RunicEnchantments";
    private static final String PETS = "Pets";
    private static final String PET_TYPES = "PetTypes";
    private static final String PET_TRANSMOGS = "PetTransmogs";
    private static final String CAGED_CREATURES = "CagedCreatures";
    private static final String TRADE_PARTNERS = "TradePartners";
    private static final String PRAYERS_USED = "PrayersUsed";

    /**
     * Arena ids needed together for three_great_raids; all of them are also members of ALL_ARENAS.
     */
    private static final Set<String> GREAT_RAIDS = Set.of(
            "chambers_of_xeric_cm",
            "tombs_of_amascut",
            "theatre_of_blood");
    /**
     * All nine arena ids required for master_of_arenas; an arena id outside this list still raises
     * the raid counter and joins the arena set but does not help toward this award.
     */
    private static final Set<String> ALL_ARENAS = Set.of(
            "chambers_of_xeric_cm",
            "tombs_of_amascut",
            "theatre_of_blood",
            "inferno",
            "fortis_colosseum",
            "fight_caves",
            "nex_arena",
            "hueycoatl_arena",
            "lowerniel_drakan_arena");

    private AnotherScapeAdvancements() {
    }

    /**
     * Backfills arena completions from older persistent flags, then raises the raid counter to at
     * least the number of distinct arenas recorded. For example, a player with the fight caves and
     * inferno flags and a zero counter ends with a count of 2. Adding to a set and
     * setCounterAtLeast are both idempotent, so running this on every login or clone never double
     * counts.
     */
    public static void initialize(ServerPlayer player) {
        CompoundTag persistent = player.getPersistentData();
        if (persistent.getBoolean("anotherscapeCompletedFightCaves")) {
            addSetValue(player, ARENAS, "fight_caves");
        }
        if (persistent.getBoolean("anotherscapeCompletedInferno")) {
            addSetValue(player, ARENAS, "inferno");
        }
        // A negative stored count is treated as zero. A positive count both marks the arena and
        // lifts the raid counter to at least that many; for example, 7 Fortis runs give at least
        // 7.
        int fortisCompletions = Math.max(0, persistent.getInt("anotherscapeFortisCompletions"));
        if (fortisCompletions > 0) {
            addSetValue(player, ARENAS, "fortis_colosseum");
            setCounterAtLeast(player, RAID_COMPLETIONS, fortisCompletions);
        }
        setCounterAtLeast(player, RAID_COMPLETIONS, setSize(player, ARENAS));
        reconcileOwnedPets(player);
        reconcileRunicEnchantments(player);
        evaluate(player);
    }

    /**
     * Puts a deep copy of the whole achievement compound on the clone; if the original has none,
     * the clone's data is left untouched.
     */
    public static void copyPersistentData(Player original, Player clone) {
        if (original.getPersistentData().contains(PLAYER_TAG)) {
            clone.getPersistentData().put(PLAYER_TAG,
                    original.getPersistentData().getCompound(PLAYER_TAG).copy());
        }
    }

    /**
     * Every kill raises the kill counter, but only a primary boss with a known id joins the boss
     * set, which counts distinct boss types rather than kills.
     */
    public static void recordNpcKill(ServerPlayer player, ResourceLocation npcId, boolean primaryBoss) {
        incrementCounter(player, OSRS_KILLS, 1L);
        if (primaryBoss && npcId != null) {
            addSetValue(player, BOSSES, npcId.toString());
        }
        evaluate(player);
    }

    public static void recordRaidCompletion(ServerPlayer player, RaidDestination destination) {
        if (destination == null) {
            return;
        }
        recordArenaCompletion(player, destination.achievementId());
    }

    /**
     * Each call adds one raid completion even when the arena is already in the set, so repeat runs
     * raise the counter while the set keeps only distinct arenas. A null or blank id returns
     * without recording or evaluating.
     */
    public static void recordArenaCompletion(ServerPlayer player, String arenaId) {
        if (arenaId == null || arenaId.isBlank()) {
            return;
        }
        incrementCounter(player, RAID_COMPLETIONS, 1L);
        addSetValue(player, ARENAS, arenaId);
        evaluate(player);
    }

    /**
     * against_all_odds is granted directly after the normal arena evaluation when at least three
     * top-tier mutations were active: 3 grants it, 2 does not.
     */
    public static void recordColosseumCompletion(ServerPlayer player, int maximumTierMutations) {
        recordArenaCompletion(player, "fortis_colosseum");
        if (maximumTierMutations >= 3) {
            award(player, "combat/against_all_odds");
        }
    }

    public static void recordSlayerTask(ServerPlayer player) {
        incrementCounter(player, SLAYER_TASKS, 1L);
        evaluate(player);
    }

    public static void recordHunterRumour(ServerPlayer player) {
        incrementCounter(player, HUNTER_RUMOURS, 1L);
        evaluate(player);
    }

    /**
     * A null id returns without evaluating; catching the same creature again leaves the set
     * unchanged, so big_game_hunter needs ten different creatures.
     */
    public static void recordHunterCatch(ServerPlayer player, ResourceLocation creatureId) {
        if (creatureId != null) {
            addSetValue(player, HUNTER_CREATURES, creatureId.toString());
            evaluate(player);
        }
    }

    /**
     * Skill levels and the banked coin balance are read live inside evaluate, so this method and
     * checkCoinBalance only trigger a fresh evaluation.
     */
    public static void recordSkillProgress(ServerPlayer player) {
        evaluate(player);
    }

    public static void recordPrayerBoneBurial(ServerPlayer player) {
        incrementCounter(player, PRAYER_BONES, 1L);
        evaluate(player);
    }

    public static void recordPrayerActivated(ServerPlayer player, PrayerType prayer) {
        if (prayer != null) {
            addSetValue(player, PRAYERS_USED, prayer.id());
            evaluate(player);
        }
    }

    public static void recordSkillingProc(ServerPlayer player, String skillId) {
        if (skillId != null && !skillId.isBlank()) {
            addSetValue(player, SKILLING_PROCS, skillId);
            evaluate(player);
        }
    }

    public static void recordRunicEnchantment(ServerPlayer player, RunicEnchantmentType enchantment) {
        if (enchantment != null) {
            addSetValue(player, RUNIC_ENCHANTMENTS, enchantment.id());
            evaluate(player);
        }
    }

    /**
     * Registers the pet by its full namespaced item id. It is classed as skilling when
     * SkillingPetRewards gives an acquisition line for the id's path, otherwise as boss, and
     * double_lucky needs both classes present.
     */
    public static void recordPet(ServerPlayer player, ItemStack petStack) {
        if (petStack == null || petStack.isEmpty()) {
            return;
        }
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(petStack.getItem());
        if (itemId == null) {
            return;
        }
        String petId = itemId.getPath();
        addSetValue(player, PETS, itemId.toString());
        addSetValue(player, PET_TYPES, SkillingPetRewards.acquisitionLine(petId) == null ? "boss" : "skilling");
        evaluate(player);
    }

    public static void recordPetTransmog(ServerPlayer player, ResourceLocation formId) {
        if (formId != null) {
            addSetValue(player, PET_TRANSMOGS, formId.toString());
            evaluate(player);
        }
    }

    public static void recordCageCapture(ServerPlayer player, ResourceLocation creatureId) {
        if (creatureId != null) {
            addSetValue(player, CAGED_CREATURES, creatureId.toString());
            evaluate(player);
        }
    }

    /**
     * Every trade counts as one, but only a positive coin value adds to the volume, which
     * saturates at Long.MAX_VALUE rather than overflowing.
     */
    public static void recordGrandExchangeTrade(ServerPlayer player, long coinValue) {
        incrementCounter(player, GRAND_EXCHANGE_TRADES, 1L);
        if (coinValue > 0L) {
            incrementCounter(player, GRAND_EXCHANGE_VOLUME, coinValue);
        }
        evaluate(player);
    }

    /**
     * Partners are stored by UUID string, so trading with the same player repeatedly counts as one
     * partner toward merchant.
     */
    public static void recordPlayerTrade(ServerPlayer player, ServerPlayer partner) {
        if (partner != null) {
            addSetValue(player, TRADE_PARTNERS, partner.getUUID().toString());
            evaluate(player);
        }
    }

    public static void checkCoinBalance(ServerPlayer player) {
        evaluate(player);
    }

    /**
     * The slot counter keeps the highest reported total, not a sum: reporting 30 then 20 leaves it
     * at 30, and negative input counts as 0.
     */
    public static void recordCollectionLogProgress(ServerPlayer player, int collectedSlots) {
        setCounterAtLeast(player, COLLECTION_LOG_SLOTS, Math.max(0, collectedSlots));
        evaluate(player);
    }

    /**
     * Scans every inventory slot for boss pet items and records each one the same way recordPet
     * does. Items with no registry id, or whose path is baron or temple_guardian, are skipped.
     */
    private static void reconcileOwnedPets(ServerPlayer player) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.getItem() instanceof BossPetItem) {
                ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
                if (itemId == null
                        || itemId.getPath().equals("baron")
                        || itemId.getPath().equals("temple_guardian")) {
                    continue;
                }
                String petId = itemId.getPath();
                addSetValue(player, PETS, itemId.toString());
                addSetValue(player, PET_TYPES,
                        SkillingPetRewards.acquisitionLine(petId) == null ? "boss" : "skilling");
            }
        }
    }

    /**
     * Marks every runic enchantment type found at a level above zero on any non-empty inventory
     * stack. Enchantments already on carried items therefore count toward runic_apprentice and
     * runic_master without a recordRunicEnchantment call.
     */
    private static void reconcileRunicEnchantments(ServerPlayer player) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.isEmpty()) {
                continue;
            }
            for (RunicEnchantmentType enchantment : RunicEnchantmentType.values()) {
                if (RunicEnchantingLogic.level(stack, enchantment) > 0) {
                    addSetValue(player, RUNIC_ENCHANTMENTS, enchantment.id());
                }
            }
        }
    }

    /**
     * Checks every threshold against current progress and awards each one that holds; award skips
     * advancements already done, so calling this after every recorded event is harmless.
     * Conditions are independent, so one call can grant several tiers at once; for example, a raid
     * counter raised straight to 25 grants first_raid and raid_veteran together.
     */
    private static void evaluate(ServerPlayer player) {
        long kills = counter(player, OSRS_KILLS);
        long raids = counter(player, RAID_COMPLETIONS);
        if (kills >= 1L) {
            award(player, "combat/welcome");
        }
        if (setSize(player, BOSSES) >= 1) {
            award(player, "combat/first_boss");
        }
        if (setSize(player, BOSSES) >= 10) {
            award(player, "combat/bossing_apprentice");
        }
        if (raids >= 1L) {
            award(player, "combat/first_raid");
        }
        if (raids >= 25L) {
            award(player, "combat/raid_veteran");
        }
        if (raids >= 100L) {
            award(player, "combat/raid_legend");
        }
        if (containsAll(player, ARENAS, GREAT_RAIDS)) {
            award(player, "combat/three_great_raids");
        }
        if (containsSetValue(player, ARENAS, "fight_caves")) {
            award(player, "combat/fire_cape");
        }
        if (containsSetValue(player, ARENAS, "fight_caves")
                && containsSetValue(player, ARENAS, "inferno")) {
            award(player, "combat/from_fire_to_inferno");
        }
        if (containsSetValue(player, ARENAS, "fortis_colosseum")) {
            award(player, "combat/colosseum");
        }
        if (containsAll(player, ARENAS, ALL_ARENAS)) {
            award(player, "combat/master_of_arenas");
        }

        long slayerTasks = counter(player, SLAYER_TASKS);
        long hunterRumours = counter(player, HUNTER_RUMOURS);
        if (slayerTasks >= 1L) {
            award(player, "slayer_hunter/on_assignment");
        }
        if (slayerTasks >= 25L) {
            award(player, "slayer_hunter/contract_killer");
        }
        if (slayerTasks >= 100L) {
            award(player, "slayer_hunter/slayer_veteran");
        }
        if (slayerTasks >= 500L) {
            award(player, "slayer_hunter/slayer_legend");
        }
        if (hunterRumours >= 1L) {
            award(player, "slayer_hunter/first_rumour");
        }
        if (hunterRumours >= 10L) {
            award(player, "slayer_hunter/rumour_has_it");
        }
        if (hunterRumours >= 50L) {
            award(player, "slayer_hunter/rumour_veteran");
        }
        if (setSize(player, HUNTER_CREATURES) >= 10) {
            award(player, "slayer_hunter/big_game_hunter");
        }
        if (SkillProgress.earnedLevel(player, "slayer") >= 99
                && SkillProgress.earnedLevel(player, "hunter") >= 99) {
            award(player, "slayer_hunter/master_of_two_trades");
        }

        // Starting at 99 caps the tracked minimum at 99. For example, levels 30, 60 and 99 give a
        // minimum of 30, which awards getting_the_hang_of_it and first_99 but not all_rounder or
        // maxed.
        int minimumSkill = 99;
        boolean any99 = false;
        for (SkillsBookData.SkillEntry skill : SkillsBookData.SKILLS) {
            int level = SkillProgress.earnedLevel(player, skill.id());
            minimumSkill = Math.min(minimumSkill, level);
            any99 |= level >= 99;
        }
        if (minimumSkill >= 25) {
            award(player, "skills/getting_the_hang_of_it");
        }
        if (minimumSkill >= 50) {
            award(player, "skills/all_rounder");
        }
        if (any99) {
            award(player, "skills/first_99");
        }
        if (minimumSkill >= 99) {
            award(player, "skills/maxed");
        }
        if (setSize(player, SKILLING_PROCS) >= 10) {
            award(player, "skills/jackpot");
        }
        if (setSize(player, RUNIC_ENCHANTMENTS) >= 1) {
            award(player, "skills/runic_apprentice");
        }
        // Requires as many distinct recorded enchantment ids as RunicEnchantmentType has
        // constants.
        if (setSize(player, RUNIC_ENCHANTMENTS) >= RunicEnchantmentType.values().length) {
            award(player, "skills/runic_master");
        }
        if (counter(player, PRAYER_BONES) >= 1L) {
            award(player, "skills/rest_in_peace");
        }
        // Any one of the three protection prayers is enough here, and any one of piety, rigour or
        // augury is enough for the next award.
        if (containsSetValue(player, PRAYERS_USED, "protect_from_melee")
                || containsSetValue(player, PRAYERS_USED, "protect_from_missiles")
                || containsSetValue(player, PRAYERS_USED, "protect_from_magic")) {
            award(player, "skills/protected_by_faith");
        }
        if (containsSetValue(player, PRAYERS_USED, "piety")
                || containsSetValue(player, PRAYERS_USED, "rigour")
                || containsSetValue(player, PRAYERS_USED, "augury")) {
            award(player, "skills/ultimate_devotion");
        }

        if (setSize(player, PETS) >= 1) {
            award(player, "collection/new_best_friend");
        }
        if (containsSetValue(player, PET_TYPES, "boss") && containsSetValue(player, PET_TYPES, "skilling")) {
            award(player, "collection/double_lucky");
        }
        if (setSize(player, PETS) >= 10) {
            award(player, "collection/menagerie");
        }
        if (setSize(player, PET_TRANSMOGS) >= 5) {
            award(player, "collection/transmogrifier");
        }
        if (setSize(player, CAGED_CREATURES) >= 1) {
            award(player, "collection/cage_keeper");
        }
        if (setSize(player, CAGED_CREATURES) >= 25) {
            award(player, "collection/no_creature_left_behind");
        }
        long collectionSlots = counter(player, COLLECTION_LOG_SLOTS);
        if (collectionSlots >= 1L) {
            award(player, "collection/log_starter");
        }
        if (collectionSlots >= 25L) {
            award(player, "collection/log_hunter");
        }
        if (collectionSlots >= 100L) {
            award(player, "collection/log_master");
        }

        if (counter(player, GRAND_EXCHANGE_TRADES) >= 1L) {
            award(player, "economy/first_exchange");
        }
        // Volume is summed across trades; for example, four trades of 2,500,000 coins reach the
        // 10,000,000 threshold.
        if (counter(player, GRAND_EXCHANGE_VOLUME) >= 10_000_000L) {
            award(player, "economy/market_mogul");
        }
        if (setSize(player, TRADE_PARTNERS) >= 1) {
            award(player, "economy/first_player_trade");
        }
        if (setSize(player, TRADE_PARTNERS) >= 10) {
            award(player, "economy/merchant");
        }
        // The banked amount is read only when evaluate runs, so this award lands on the next
        // record or checkCoinBalance call after the balance reaches one million.
        if (CoinPouchData.banked(player) >= 1_000_000L) {
            award(player, "economy/millionaire");
        }
    }

    /**
     * Looks the path up in the anotherscape namespace and grants every criterion, so the
     * advancement completes whatever criteria its definition lists. An unknown id or an already
     * completed advancement is left alone.
     */
    private static void award(ServerPlayer player, String path) {
        AdvancementHolder advancement = player.server.getAdvancements()
                .get(ResourceLocation.fromNamespaceAndPath("anotherscape", path));
        if (advancement == null
                || player.getAdvancements().getOrStartProgress(advancement).isDone()) {
            return;
        }
        for (String criterion : advancement.value().criteria().keySet()) {
            player.getAdvancements().award(advancement, criterion);
        }
    }

    private static long incrementCounter(Player player, String key, long amount) {
        CompoundTag root = root(player);
        CompoundTag counters = root.getCompound(COUNTERS_TAG);
        // A stored negative is read as zero, and a negative amount cannot push the result below
        // zero. Example: a current value of Long.MAX_VALUE - 5 plus an amount of 10 gives
        // Long.MAX_VALUE.
        long current = Math.max(0L, counters.getLong(key));
        // Saturate at Long.MAX_VALUE instead of overflowing
        long updated = amount > 0L && Long.MAX_VALUE - current < amount ? Long.MAX_VALUE
                : Math.max(0L, current + amount);
        counters.putLong(key, updated);
        root.put(COUNTERS_TAG, counters);
        store(player, root);
        return updated;
    }

    /**
     * Only ever raises a counter; a value at or below the current one writes nothing.
     */
    private static void setCounterAtLeast(Player player, String key, long value) {
        if (value <= counter(player, key)) {
            return;
        }
        CompoundTag root = root(player);
        CompoundTag counters = root.getCompound(COUNTERS_TAG);
        counters.putLong(key, Math.max(0L, value));
        root.put(COUNTERS_TAG, counters);
        store(player, root);
    }

    private static long counter(Player player, String key) {
        return Math.max(0L, root(player).getCompound(COUNTERS_TAG).getLong(key));
    }

    /**
     * Returns true only when the value was newly added; a value already present causes no write.
     */
    private static boolean addSetValue(Player player, String setName, String value) {
        CompoundTag root = root(player);
        CompoundTag sets = root.getCompound(SETS_TAG);
        CompoundTag set = sets.getCompound(setName);
        if (set.getBoolean(value)) {
            return false;
        }
        set.putBoolean(value, true);
        // getCompound returns a new detached tag when the key is missing, so each level is put
        // back into its parent and the root is stored. Without this, the first entry of a new set
        // would be lost.
        sets.put(setName, set);
        root.put(SETS_TAG, sets);
        store(player, root);
        return true;
    }

    private static boolean containsSetValue(Player player, String setName, String value) {
        return root(player).getCompound(SETS_TAG).getCompound(setName).getBoolean(value);
    }

    /**
     * Every required id must be flagged true in the set.
     */
    private static boolean containsAll(Player player, String setName, Set<String> required) {
        CompoundTag set = root(player).getCompound(SETS_TAG).getCompound(setName);
        return required.stream().allMatch(set::getBoolean);
    }

    /**
     * Only true flags are ever written, so the key count equals the number of distinct members.
     */
    private static int setSize(Player player, String setName) {
        return root(player).getCompound(SETS_TAG).getCompound(setName).getAllKeys().size();
    }

    private static CompoundTag root(Player player) {
        CompoundTag persistent = player.getPersistentData();
        // With no stored compound this returns a new, unattached tag; changes reach the player
        // only after store puts it back.
        return persistent.contains(PLAYER_TAG) ? persistent.getCompound(PLAYER_TAG) : new CompoundTag();
    }

    private static void store(Player player, CompoundTag root) {
        player.getPersistentData().put(PLAYER_TAG, root);
    }
}
