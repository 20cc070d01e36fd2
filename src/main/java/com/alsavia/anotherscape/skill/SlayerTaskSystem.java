/*
 * Runs per-player Slayer assignments for NPC Slayer Masters: it hands out a task, counts matching
 * kills, and pays a completion reward. It also sells point-based unlocks and rewards. Task state
 * lives in the player's persistent NBT under PLAYER_TAG. Points, streak, blocked and preferred
 * lists and unlock flags live under META_TAG. Both are rebuilt from NBT on each call through
 * readTask and meta, so nothing about a task is cached in memory except pending Krystilia warnings
 * in WILDERNESS_OFFERS. Entity ids are compared after canonicalFamily folds variants, superiors
 * and numbered forms into one family name, so assignments, kills, block lists and preferences all
 * agree on the same key.
 */
package com.alsavia.anotherscape.skill;

import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.advancement.AnotherScapeAdvancements;
import com.alsavia.anotherscape.arena.RaidProtection;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.quest.QuestData;
import com.alsavia.anotherscape.world.PvpRegionModel;
import com.alsavia.anotherscape.world.WorldSpawnPvpProtection;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

public final class SlayerTaskSystem {
    /**
     * Public because copyPersistentData and outside callers refer to the same compound key that
     * readTask and writeTask use.
     */
    public static final String PLAYER_TAG = "AnotherscapeSlayerTask";
    private static final String TARGET_TAG = "Target";
    private static final String ASSIGNED_TAG = "Assigned";
    private static final String REMAINING_TAG = "Remaining";
    private static final String TASK_ID_TAG = "TaskId";
    private static final String REWARD_GRANTED_TAG = "RewardGranted";
    private static final String WILDERNESS_ONLY_TAG = "WildernessOnly";
    /**
     * Pending Krystilia warnings keyed by player; being a WeakHashMap, an entry disappears once
     * its ServerPlayer object is no longer referenced elsewhere.
     */
    private static final Map<ServerPlayer, WildernessOffer> WILDERNESS_OFFERS = new WeakHashMap<>();
    /**
     * Game ticks (20 per second) a player must wait after the warning before a second interaction
     * accepts, so a double click cannot accept unread.
     */
    private static final int WILDERNESS_CONFIRM_DELAY = 20;
    /**
     * Ticks (30 seconds) after which the warning expires and must be shown again; matches the
     * "within 30 seconds" chat text.
     */
    private static final int WILDERNESS_CONFIRM_TIMEOUT = 600;
    /**
     * Stored on the killed entity with the task UUID so the same body can never advance a task
     * twice.
     */
    private static final String KILL_CREDIT_TASK_TAG = "anotherscapeSlayerCreditTask";
    private static final String KILL_CREDIT_PLAYER_TAG = "anotherscapeSlayerCreditPlayer";
    /**
     * Comma-joined list of allowed targets cached on a master's own persistent data; its presence
     * also marks the master as restricted.
     */
    private static final String TOWER_TASK_POOL_TAG = "anotherscapeSlayerTowerTaskPool";
    /**
     * Upper bound for an assigned count; readTask and writeTask clamp stored counts to 1..50
     * against it.
     */
    private static final int MAXIMUM_TASK_COUNT = 50;
    /**
     * Each credited kill grants normal Slayer XP times this, e.g. 120 normal XP becomes 600.
     */
    private static final int TASK_KILL_XP_MULTIPLIER = 5;
    private static final String META_TAG = "AnotherscapeSlayerRewards";
    private static final String POINTS_TAG = "Points";
    private static final String STREAK_TAG = "Streak";
    private static final String BLOCKED_TAG = "Blocked";
    private static final String PREFERRED_TAG = "Preferred";
    private static final String BOSS_TASKS_TAG = "BossTasks";
    private static final String EXTENDED_BOSS_TASKS_TAG = "ExtendedBossTasks";
    private static final String SUPERIORS_TAG = "Superiors";
    private static final String IMBUED_TAG = "AnotherscapeSlayerImbued";
    /**
     * Maximum size of both the blocked and the preferred family lists.
     */
    private static final int MAX_LISTED_TASKS = 5;
    /**
     * Added to a normal master's candidates only after the "bosses" unlock and only when the
     * master has no tower restriction.
     */
    private static final List<String> BOSS_TASK_POOL = List.of(
            "hespori", "leviathan", "whisperer", "vorkath", "zulrah", "cerberus", "kalphite_queen", "the_nightmare");
    /**
     * Shared by Krystilia as her whole normal pool; every task she assigns is flagged
     * wilderness-only.
     */
    private static final List<String> WILDERNESS_TASK_POOL = List.of(
            "ankou", "bandit", "dark_warrior", "giant_spider", "greater_demon", "green_dragon_260",
            "grizzly_bear", "hellhound", "hill_giant", "ice_giant", "ice_warrior", "lesser_demon",
            "moss_giant", "pirate", "rogue", "scorpion", "skeleton");
    /**
     * Krystilia's boss additions, used instead of BOSS_TASK_POOL once bosses are unlocked.
     */
    private static final List<String> WILDERNESS_BOSS_TASK_POOL = List.of(
            "callisto", "chaos_elemental", "venenatis", "vetion");
    /**
     * Family name to the superior that can spawn on a task of that family; its values double as
     * the set of ids that count as a superior defeat.
     */
    private static final Map<String, String> SUPERIOR_BY_FAMILY = Map.ofEntries(
            Map.entry("crawling_hand", "crushing_hand"), Map.entry("cave_crawler", "chasm_crawler"),
            Map.entry("banshee", "screaming_banshee"), Map.entry("rockslug", "giant_rockslug"),
            Map.entry("cockatrice", "cockathrice"), Map.entry("pyrefiend", "flaming_pyrelord"),
            Map.entry("bloodveld", "insatiable_bloodveld"), Map.entry("turoth", "spiked_turoth"),
            Map.entry("kurask", "king_kurask"), Map.entry("gargoyle", "marble_gargoyle"),
            Map.entry("nechryael", "nechryarch"), Map.entry("abyssal_demon", "greater_abyssal_demon"),
            Map.entry("dark_beast", "night_beast"), Map.entry("smoke_devil", "nuclear_smoke_devil"),
            Map.entry("wyrm", "shadow_wyrm"), Map.entry("drake", "guardian_drake"));

    private static final ResourceKey<LootTable> RARE_REWARD_TABLE = ResourceKey.create(
            Registries.LOOT_TABLE, ResourceLocation.fromNamespaceAndPath(
                    "anotherscape", "chests/osrs_arena_rare"));
    /**
     * Entity type paths in the anotherscape namespace that isSlayerMaster accepts.
     */
    private static final Set<String> SLAYER_MASTER_IDS = Set.of(
            "turael", "spria", "mazchna", "vannaka", "chaeldar", "nieve", "duradel",
            "konar_quo_maten", "krystilia", "steve", "mortimer");

    /**
     * Default candidate ids per master, used only when no tower pool applies; unregistered ids are
     * filtered out at assignment time.
     */
    private static final Map<String, List<String>> MASTER_TASK_POOLS = Map.ofEntries(
            Map.entry("turael", List.of("giant_rat", "giant_spider", "scorpion", "moss_giant", "hill_giant",
                    "zombie", "lesser_demon", "rock_crab", "sand_crab")),
            Map.entry("spria", List.of("giant_rat", "giant_spider", "scorpion", "banshee", "cave_crawler",
                    "rockslug", "cockatrice", "pyrefiend")),
            Map.entry("mazchna", List.of("banshee", "twisted_banshee", "rockslug", "cockatrice",
                    "pyrefiend", "cave_crawler", "bloodveld", "desert_lizard")),
            Map.entry("vannaka", List.of("bloodveld", "turoth", "kurask", "lesser_demon", "greater_demon",
                    "hellhound", "tzhaar_ket", "tzhaar_xil", "tzhaar_mej", "abyssal_demon")),
            Map.entry("chaeldar", List.of("cave_crawler", "molanisk", "aberrant_spectre", "bloodveld",
                    "turoth", "kurask", "cave_horror", "gargoyle")),
            Map.entry("nieve", List.of("ice_warrior", "skeletal_wyvern", "dark_beast", "abyssal_demon",
                    "nechryael", "gargoyle", "spiritual_warrior")),
            Map.entry("duradel", List.of("aberrant_spectre", "nechryael", "abyssal_demon", "dark_beast",
                    "gargoyle", "smoke_devil", "dust_devil", "drake", "tormented_demon")),
            Map.entry("konar_quo_maten", List.of("desert_lizard", "kalphite_soldier", "nechryael",
                    "wyrm", "drake", "bronze_dragon", "iron_dragon", "steel_dragon")),
            Map.entry("krystilia", WILDERNESS_TASK_POOL),
            Map.entry("steve", List.of("spiritual_warrior", "spiritual_ranger", "spiritual_mage",
                    "aviansie", "skeletal_wyvern", "dark_beast", "abyssal_demon")),
            Map.entry("mortimer", List.of("crawling_hand", "cave_crawler", "banshee", "rockslug",
                    "cockatrice", "pyrefiend", "bloodveld", "turoth", "kurask", "gargoyle",
                    "nechryael", "abyssal_demon", "dark_beast", "smoke_devil", "wyrm", "drake")));

    /**
     * Every id here folds to the single family "tzhaar", so any of them satisfies a TzHaar task.
     */
    private static final Set<String> TZHAAR_FAMILY = Set.of(
            "tzhaar_ket", "tzhaar_xil", "tzhaar_mej", "tz_kih", "tz_kek", "tz_kek_split",
            "tok_xil", "yt_mejkot", "ket_zek", "tztok_jad", "yt_hurkot");

    /**
     * Variant or superior id to its base family; maybeSpawnSuperior also uses its keys to stop a
     * variant kill from rolling another superior.
     */
    private static final Map<String, String> FAMILY_ALIASES = Map.ofEntries(
            Map.entry("crushing_hand", "crawling_hand"), Map.entry("chasm_crawler", "cave_crawler"),
            Map.entry("screaming_banshee", "banshee"), Map.entry("screaming_twisted_banshee", "twisted_banshee"),
            Map.entry("giant_rockslug", "rockslug"), Map.entry("cockathrice", "cockatrice"),
            Map.entry("moonlight_cockatrice", "cockatrice"), Map.entry("flaming_pyrelord", "pyrefiend"),
            Map.entry("malevolent_mage", "infernal_mage"), Map.entry("warped_jelly", "jelly"),
            Map.entry("chilled_jelly", "jelly"), Map.entry("vitreous_jelly", "jelly"),
            Map.entry("mutated_terrorbird", "terrorbird"), Map.entry("mutated_tortoise", "tortoise"),
            Map.entry("cave_abomination", "cave_horror"), Map.entry("deviant_spectre", "aberrant_spectre"),
            Map.entry("abhorrent_spectre", "aberrant_spectre"), Map.entry("repugnant_spectre", "aberrant_spectre"),
            Map.entry("insatiable_bloodveld", "bloodveld"), Map.entry("spiked_turoth", "turoth"),
            Map.entry("king_kurask", "kurask"), Map.entry("monstrous_basilisk", "basilisk"),
            Map.entry("basilisk_sentinel", "basilisk_knight"), Map.entry("elder_aquanite", "aquanite"),
            Map.entry("dreadborn_araxyte", "araxyte"), Map.entry("night_beast", "dark_beast"),
            Map.entry("greater_abyssal_demon", "abyssal_demon"), Map.entry("greater_nechryael", "nechryael"),
            Map.entry("guardian_drake", "drake"), Map.entry("nuclear_smoke_devil", "smoke_devil"),
            Map.entry("choke_devil", "dust_devil"), Map.entry("marble_gargoyle", "gargoyle"),
            Map.entry("nechryarch", "nechryael"), Map.entry("shadow_wyrm", "wyrm"));

    private SlayerTaskSystem() {}

    /**
     * Location of the loot table that rollRareReward draws completion rewards from.
     */
    public static ResourceLocation rareRewardTableId() { return RARE_REWARD_TABLE.location(); }

    /**
     * True only for entity types registered under anotherscape whose path is in SLAYER_MASTER_IDS.
     */
    public static boolean isSlayerMaster(OsrsNpcEntity npc) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(npc.getType());
        return id != null && "anotherscape".equals(id.getNamespace()) && SLAYER_MASTER_IDS.contains(id.getPath());
    }

    /**
     * Entry point for right-clicking an NPC: non-masters pass through, the client just reports
     * success, and the server decides whether to assign, complete or report a task.
     */
    public static InteractionResult interact(OsrsNpcEntity master, Player player) {
        if (!isSlayerMaster(master)) return InteractionResult.PASS;
        if (master.level().isClientSide()) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer serverPlayer) {
            String masterId = BuiltInRegistries.ENTITY_TYPE.getKey(master.getType()).getPath();
            // Duradel needs 50 Slayer, Mortimer needs 70 Slayer and also 70 Sailing; every other
            // master needs only level 1.
            int requiredSlayer = switch (masterId) {
                case "duradel" -> 50;
                case "mortimer" -> 70;
                default -> 1;
            };
            int requiredSailing = "mortimer".equals(masterId) ? 70 : 1;
            // Uses base levels from SkillProgress, so the gate reads base levels rather than any
            // boosted value.
            if (SkillProgress.baseLevel(serverPlayer, "slayer") < requiredSlayer
                    || SkillProgress.baseLevel(serverPlayer, "sailing") < requiredSailing) {
                serverPlayer.sendSystemMessage(Component.literal(master.getName().getString() + " requires level "
                        + requiredSlayer + " Slayer" + (requiredSailing > 1 ? " and level " + requiredSailing + " Sailing" : "")
                        + ".").withStyle(ChatFormatting.RED));
                return InteractionResult.CONSUME;
            }
            // Reading the task may also normalise or clear a malformed stored record before the
            // branches below see it.
            ActiveTask task = readTask(serverPlayer);
            // Any pending Krystilia warning is discarded when the player already has a task or is
            // talking to another master, so an old warning cannot be redeemed later.
            if (task != null || !"krystilia".equals(masterId)) WILDERNESS_OFFERS.remove(serverPlayer);
            if (task == null) {
                // Krystilia only assigns after the two-step confirmation succeeds; until then the
                // click is consumed without a task.
                if ("krystilia".equals(masterId) && !confirmWildernessTask(serverPlayer, master)) return InteractionResult.CONSUME;
                assignTask(serverPlayer, master);
            } else if (task.remaining() <= 0) {
                // Reached when the kill that finished the task could not roll its reward; talking
                // to a master retries completion.
                completeTask(serverPlayer, task);
            } else {
                serverPlayer.sendSystemMessage(taskStatus(serverPlayer));
                serverPlayer.sendSystemMessage(Component.literal(
                        "Assigned targets award exactly 5x their normal Slayer XP.")
                        .withStyle(ChatFormatting.GRAY));
            }
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    /**
     * Two-step accept: a missing, expired or other-master offer (or one stamped later than now)
     * records a fresh offer, shows the warning and refuses. A repeat click from 20 up to 600 ticks
     * later accepts; earlier than 20 ticks it refuses silently and keeps the offer.
     */
    private static boolean confirmWildernessTask(ServerPlayer player, OsrsNpcEntity master) {
        long now = player.serverLevel().getGameTime();
        WildernessOffer offer = WILDERNESS_OFFERS.get(player);
        if (offer == null || !offer.masterId().equals(master.getUUID())
                || now < offer.offeredAt() || now > offer.offeredAt() + WILDERNESS_CONFIRM_TIMEOUT) {
            // Keyed by the master's UUID, so the confirmation only counts with the same Krystilia
            // the warning came from.
            WILDERNESS_OFFERS.put(player, new WildernessOffer(master.getUUID(), now));
            player.sendSystemMessage(Component.literal("Warning: Krystilia assigns Wilderness-only Slayer tasks. "
                    + "Other players can attack you in the Wilderness, and you can lose items on death. "
                    + "Targets may be stronger than you. Both you and the target must be in the Wilderness for kills to count.")
                    .withStyle(ChatFormatting.RED));
            player.sendSystemMessage(Component.literal("After reading this warning, interact with Krystilia again "
                    + "within 30 seconds to accept a Wilderness task. Walk away to decline.")
                    .withStyle(ChatFormatting.YELLOW));
            return false;
        }
        // Too soon after the warning; the offer stays stored so a later click inside the window
        // still accepts.
        if (now < offer.offeredAt() + WILDERNESS_CONFIRM_DELAY) return false;
        WILDERNESS_OFFERS.remove(player);
        return true;
    }

    /**
     * Builds one of three chat lines: no task, finished but unclaimed, or "remaining of assigned"
     * with a wilderness note.
     */
    public static net.minecraft.network.chat.Component taskStatus(ServerPlayer player) {
        ActiveTask task = readTask(player);
        if (task == null) {
            return Component.literal("Slayer task: ").withStyle(ChatFormatting.GOLD)
                    .append(Component.literal("None. Talk to a Slayer Master to receive one.")
                            .withStyle(ChatFormatting.GRAY));
        }
        if (task.remaining() <= 0) {
            return Component.literal("Slayer task: ").withStyle(ChatFormatting.GOLD)
                    .append(Component.literal(displayTarget(task.target())
                            + " complete. Return to a Slayer Master to claim your reward.")
                            .withStyle(ChatFormatting.GREEN));
        }
        return Component.literal("Slayer task: ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(task.remaining() + " of " + task.assigned() + " "
                        + displayTarget(task.target()) + " targets remain."
                        + (task.wildernessOnly() ? " Wilderness only." : "")).withStyle(ChatFormatting.YELLOW));
    }

    /**
     * Called with the killer and the killed entity; returns true when the kill was credited to the
     * task (or was credited before), false when it does not belong to the task.
     */
    public static boolean handleAssignedKill(ServerPlayer player, LivingEntity killed, long normalSlayerXp) {
        CompoundTag killedData = killed.getPersistentData();
        // A body already stamped with credit reports true again without touching the task, so
        // repeated kill handling never double counts.
        if (killedData.hasUUID(KILL_CREDIT_TASK_TAG)) {
            return true;
        }
        ActiveTask task = readTask(player);
        if (task == null || task.remaining() <= 0) return false;
        ResourceLocation killedId = BuiltInRegistries.ENTITY_TYPE.getKey(killed.getType());
        // The kill must be an anotherscape entity in the task's family and satisfy the wilderness
        // rule. The plain "kalphite_queen" path is rejected here. "kalphite_queen_stage_2" folds
        // to kalphite_queen and can still count.
        if (killedId == null || !"anotherscape".equals(killedId.getNamespace())
                || !taskMatchesTarget(task.target(), killedId.getPath())
                || "kalphite_queen".equals(killedId.getPath())
                || !taskLocationMatches(player, killed, task)) return false;
        // Only ids listed as superiors in SUPERIOR_BY_FAMILY record a superior defeat.
        if (SUPERIOR_BY_FAMILY.containsValue(killedId.getPath())
                && !"greater_nechryael".equals(killedId.getPath())) {
            QuestData.record(player, "defeat_superior", 1);
        }
        // Stamping the body before updating the task means any later call for the same entity
        // exits at the check above.
        killedData.putUUID(KILL_CREDIT_TASK_TAG, task.taskId());
        killedData.putUUID(KILL_CREDIT_PLAYER_TAG, player.getUUID());
        // Clamped at zero so a stale count never goes negative, e.g. remaining 1 becomes 0 and
        // triggers completion below.
        int remaining = Math.max(0, task.remaining() - 1);
        ActiveTask updated = new ActiveTask(task.taskId(), task.target(), task.assigned(), remaining, task.wildernessOnly());
        writeTask(player, updated, false);
        // Cast to long before multiplying so a large normal XP value does not overflow int
        // arithmetic.
        long awardedXp = normalSlayerXp * (long) TASK_KILL_XP_MULTIPLIER;
        SkillProgress.addExperience(player, "slayer", awardedXp);
        // The superior roll uses the task's family and runs even for the final kill, before
        // completion clears the task.
        maybeSpawnSuperior(player, killed, task.target());
        if (remaining > 0) {
            player.sendSystemMessage(Component.literal("Slayer task: ").withStyle(ChatFormatting.GOLD)
                    .append(Component.literal(remaining + " " + displayTarget(task.target())
                            + " targets remain. +" + awardedXp + " Slayer XP (5x).")
                            .withStyle(ChatFormatting.YELLOW)));
        } else {
            player.sendSystemMessage(Component.literal("Final assigned target defeated. +"
                    + awardedXp + " Slayer XP (5x).").withStyle(ChatFormatting.GOLD));
            // Completes immediately on the last kill; if the reward roll fails, the zero-remaining
            // task stays stored for interact to retry.
            completeTask(player, updated);
        }
        return true;
    }

    /**
     * Copies both the task and the reward compounds onto the new player object so assignments,
     * points and unlocks carry over.
     */
    public static void copyPersistentData(Player original, Player clone) {
        CompoundTag originalData = original.getPersistentData();
        if (originalData.contains(PLAYER_TAG)) {
            clone.getPersistentData().put(PLAYER_TAG, originalData.getCompound(PLAYER_TAG).copy());
        }
        if (originalData.contains(META_TAG)) {
            clone.getPersistentData().put(META_TAG, originalData.getCompound(META_TAG).copy());
        }
    }

    /**
     * Removes credit stamps from an entity that inherited another's persistent data, so it can be
     * credited for its own death.
     */
    public static void clearInheritedKillCredit(LivingEntity replacement) {
        replacement.getPersistentData().remove(KILL_CREDIT_TASK_TAG);
        replacement.getPersistentData().remove(KILL_CREDIT_PLAYER_TAG);
    }

    /**
     * Caches a master's allowed targets as a comma-joined string with nulls, blanks and duplicates
     * removed; a null master is ignored.
     */
    public static void restrictToTowerAssignments(OsrsNpcEntity master, List<String> towerNpcIds) {
        if (master == null) return;
        String encodedPool = towerNpcIds.stream()
                .filter(target -> target != null && !target.isBlank())
                .distinct()
                .collect(Collectors.joining(","));
        master.getPersistentData().putString(TOWER_TASK_POOL_TAG, encodedPool);
    }

    /**
     * Builds the candidate list, filters it, draws one target with preference weighting, sizes the
     * count and stores a new task with a fresh UUID.
     */
    private static void assignTask(ServerPlayer player, OsrsNpcEntity master) {
        ResourceLocation masterId = BuiltInRegistries.ENTITY_TYPE.getKey(master.getType());
        if (masterId == null) return;
        List<String> configured = new ArrayList<>(taskPoolFor(master, masterId.getPath()));
        // Krystilia never counts as restricted, so her boss additions depend only on the unlock.
        boolean restrictedPool = !"krystilia".equals(masterId.getPath())
                && master.getPersistentData().contains(TOWER_TASK_POOL_TAG);
        if (bossTasksUnlocked(player) && !restrictedPool) {
            configured.addAll("krystilia".equals(masterId.getPath())
                    ? WILDERNESS_BOSS_TASK_POOL : BOSS_TASK_POOL);
        }
        Set<String> blocked = listed(player, BLOCKED_TAG);
        Set<String> preferred = listed(player, PREFERRED_TAG);
        // Order matters: unregistered ids are dropped first, then the rest fold to canonical
        // families so blocked entries match, and duplicates collapse so each family gets one base
        // ticket.
        List<String> available = configured.stream()
                .filter(candidate -> BuiltInRegistries.ENTITY_TYPE.containsKey(id(candidate)))
                .map(SlayerTaskSystem::canonicalFamily)
                .filter(candidate -> !blocked.contains(candidate))
                .distinct()
                .toList();
        // An empty tower pool, a fully blocked pool or an unknown master all end here without a
        // task.
        if (available.isEmpty()) {
            player.sendSystemMessage(Component.literal("This Slayer Master has no available assignments right now.")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // Each preferred family gets two extra entries, giving triple weight; with four families
        // and one preferred, the list has 6 entries and the preferred one has a 3 in 6 chance.
        List<String> weighted = new ArrayList<>(available);
        available.stream().filter(preferred::contains).forEach(candidate -> {
            weighted.add(candidate);
            weighted.add(candidate);
        });
        String target = weighted.get(player.getRandom().nextInt(weighted.size()));
        int minimum = minimumCount(masterId.getPath());
        int maximum = maximumCount(masterId.getPath());

        boolean wildernessOnly = "krystilia".equals(masterId.getPath());
        // The boss check uses the same pool that was added for this master, so a Krystilia boss
        // draws from the wilderness boss list.
        boolean bossTask = (wildernessOnly ? WILDERNESS_BOSS_TASK_POOL : BOSS_TASK_POOL).contains(target);
        int assigned;
        if (bossTask) {
            // Boss counts: 10 to 25 with the extended unlock, otherwise 3 to 7.
            assigned = extendedBossTasksUnlocked(player)
                    ? 10 + player.getRandom().nextInt(16)
                    : 3 + player.getRandom().nextInt(5);
        } else {
            // Normal counts run from minimum to maximum inclusive, e.g. Turael gives 10 +
            // nextInt(16), so 10 to 25, capped at 50; Math.max keeps nextInt's bound positive if
            // the range were inverted.
            assigned = Math.min(
                    MAXIMUM_TASK_COUNT,
                    minimum + player.getRandom().nextInt(Math.max(1, maximum - minimum + 1)));
        }
        // Assigned and remaining start equal; the random UUID is what kill credit stamps refer to.
        ActiveTask task = new ActiveTask(UUID.randomUUID(), target, assigned, assigned, wildernessOnly);
        writeTask(player, task, false);
        String masterName = master.getName().getString();
        player.sendSystemMessage(Component.literal(masterName + " assigns you ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(assigned + " " + displayTarget(target) + " targets."
                        + (wildernessOnly ? " Wilderness only." : "")).withStyle(ChatFormatting.YELLOW)));
        player.sendSystemMessage(Component.literal("Only this family advances the task, and each target awards exactly 5x normal Slayer XP. Return to any Slayer Master to check progress.")
                .withStyle(ChatFormatting.GRAY));
    }

    /**
     * Pool precedence: Krystilia's fixed wilderness pool, then a cached tower pool, then a tower
     * pool looked up at the master's position (cached for next time), then the master's default
     * pool or empty.
     */
    private static List<String> taskPoolFor(OsrsNpcEntity master, String masterId) {
        if ("krystilia".equals(masterId)) return WILDERNESS_TASK_POOL;
        CompoundTag data = master.getPersistentData();
        if (data.contains(TOWER_TASK_POOL_TAG)) {
            return decodeTowerTaskPool(data.getString(TOWER_TASK_POOL_TAG));
        }
        if (master.level() instanceof ServerLevel serverLevel) {
            Optional<List<String>> towerPool = RaidProtection.slayerTowerAssignmentsAt(
                    serverLevel, master.blockPosition());
            if (towerPool.isPresent()) {
                // Caching makes later calls take the decode branch and marks the master as
                // restricted for assignTask's boss check.
                restrictToTowerAssignments(master, towerPool.get());
                return towerPool.get();
            }
        }
        return MASTER_TASK_POOLS.getOrDefault(masterId, List.of());
    }

    /**
     * Splits the cached string on commas, trims and drops empty pieces; a null or blank string
     * gives an empty pool.
     */
    private static List<String> decodeTowerTaskPool(String encodedPool) {
        if (encodedPool == null || encodedPool.isBlank()) return List.of();
        return Arrays.stream(encodedPool.split(","))
                .map(String::trim)
                .filter(target -> !target.isEmpty())
                .toList();
    }

    /**
     * Pays the completion reward at most once per stored task. The XP bonus, item, points, streak
     * and quest progress are granted and then the task is cleared.
     */
    private static void completeTask(ServerPlayer player, ActiveTask task) {
        CompoundTag stored = player.getPersistentData().getCompound(PLAYER_TAG);
        // A task already marked as rewarded is only cleared, so a repeated completion cannot grant
        // twice.
        if (stored.getBoolean(REWARD_GRANTED_TAG)) {
            clearTask(player);
            return;
        }
        ItemStack reward = rollRareReward(player);
        // Returning before marking or clearing keeps the task at zero remaining so a later master
        // visit can retry the roll.
        if (reward.isEmpty()) {
            player.sendSystemMessage(Component.literal("Your task is complete, but the rare reward table could not be rolled. Talk to a Slayer Master to retry without losing the reward.")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // Marks the reward as granted before handing anything out, so if a later step fails the
        // next attempt only clears the task.
        writeTask(player, task, true);
        // At least 100 XP, otherwise 25 per assigned kill: 3 kills give 100, 20 kills give 500.
        long bonusXp = Math.max(100, task.assigned() * 25L);
        SkillProgress.addExperience(player, "slayer", bonusXp);
        giveOrDrop(player, reward);
        String rewardText = reward.getCount() > 1
                ? reward.getCount() + "x " + reward.getHoverName().getString()
                : reward.getHoverName().getString();
        player.sendSystemMessage(Component.literal("Slayer task complete! ").withStyle(ChatFormatting.GREEN)
                .append(Component.literal("Bonus: +" + bonusXp + " Slayer XP and " + rewardText + ".")
                        .withStyle(ChatFormatting.GOLD)));
        player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.PLAYER_LEVELUP,
                SoundSource.PLAYERS, 1.0F, 1.1F);
        AnotherScapeAdvancements.recordSlayerTask(player);
        CompoundTag meta = meta(player);
        // Negative stored streaks are treated as zero before the increment.
        int streak = Math.max(0, meta.getInt(STREAK_TAG)) + 1;
        // Base 10 points plus 5 for each full 10 of streak, capped at +40: streak 9 gives 10,
        // streak 10 gives 15, streak 25 gives 20, streak 80 and above give 50.
        int gainedPoints = 10 + Math.min(40, (streak / 10) * 5);
        meta.putInt(STREAK_TAG, streak);
        meta.putInt(POINTS_TAG, safeAdd(meta.getInt(POINTS_TAG), gainedPoints));
        storeMeta(player, meta);
        QuestData.record(player, "complete_slayer_tasks", 1);
        // points(player) reads the meta just stored, so the total includes this completion.
        player.sendSystemMessage(Component.literal("Slayer streak: " + streak + " · +" + gainedPoints
                + " points · " + points(player) + " total points.").withStyle(ChatFormatting.AQUA));
        clearTask(player);
    }

    /**
     * Both getters clamp a negative stored value to zero.
     */
    public static int points(ServerPlayer player) { return Math.max(0, meta(player).getInt(POINTS_TAG)); }
    public static int streak(ServerPlayer player) { return Math.max(0, meta(player).getInt(STREAK_TAG)); }
    public static boolean bossTasksUnlocked(ServerPlayer player) {
        return meta(player).getBoolean(BOSS_TASKS_TAG);
    }
    public static boolean extendedBossTasksUnlocked(ServerPlayer player) {
        return meta(player).getBoolean(EXTENDED_BOSS_TASKS_TAG);
    }
    public static boolean superiorsUnlocked(ServerPlayer player) {
        return meta(player).getBoolean(SUPERIORS_TAG);
    }

    public static net.minecraft.network.chat.Component rewardStatus(ServerPlayer player) {
        return Component.literal("Slayer points: " + points(player) + " · streak: " + streak(player)
                + " · blocked: " + listed(player, BLOCKED_TAG).size() + "/" + MAX_LISTED_TASKS
                + " · preferred: " + listed(player, PREFERRED_TAG).size() + "/" + MAX_LISTED_TASKS)
                .withStyle(ChatFormatting.AQUA);
    }

    /**
     * Costs 30 points and clears the task without touching the streak, which only completeTask
     * writes.
     */
    public static int skipTask(ServerPlayer player) {
        ActiveTask task = readTask(player);
        if (task == null) return fail(player, "You do not have a Slayer assignment.");
        if (!spendPoints(player, 30)) return fail(player, "Skipping an assignment costs 30 Slayer points.");
        clearTask(player);
        player.sendSystemMessage(Component.literal("Assignment skipped. Your streak is preserved.")
                .withStyle(ChatFormatting.GREEN));
        return 1;
    }

    /**
     * Adds the current family to the blocked list (max 5, 100 points) and drops the task; the list
     * is checked before spending so a failed block costs nothing.
     */
    public static int blockCurrentTask(ServerPlayer player) {
        ActiveTask task = readTask(player);
        if (task == null) return fail(player, "You do not have a Slayer assignment to block.");
        Set<String> blocked = new LinkedHashSet<>(listed(player, BLOCKED_TAG));
        if (blocked.contains(task.target())) return fail(player, "That creature family is already blocked.");
        if (blocked.size() >= MAX_LISTED_TASKS) return fail(player, "Your blocked-task list is full.");
        if (!spendPoints(player, 100)) return fail(player, "Blocking an assignment costs 100 Slayer points.");
        blocked.add(task.target());
        saveListed(player, BLOCKED_TAG, blocked);
        clearTask(player);
        player.sendSystemMessage(Component.literal("Blocked " + displayTarget(task.target()) + ".")
                .withStyle(ChatFormatting.GREEN));
        return 1;
    }

    /**
     * Adds the current family to the preferred list (max 5, 100 points); unlike blocking, the
     * current task is kept.
     */
    public static int preferCurrentTask(ServerPlayer player) {
        ActiveTask task = readTask(player);
        if (task == null) return fail(player, "You do not have a Slayer assignment to prefer.");
        Set<String> preferred = new LinkedHashSet<>(listed(player, PREFERRED_TAG));
        if (preferred.contains(task.target())) return fail(player, "That creature family is already preferred.");
        if (preferred.size() >= MAX_LISTED_TASKS) return fail(player, "Your preferred-task list is full.");
        if (!spendPoints(player, 100)) return fail(player, "Preferring an assignment costs 100 Slayer points.");
        preferred.add(task.target());
        saveListed(player, PREFERRED_TAG, preferred);
        player.sendSystemMessage(Component.literal("Preferred " + displayTarget(task.target())
                + "; it now has triple assignment weight.").withStyle(ChatFormatting.GREEN));
        return 1;
    }

    /**
     * Maps an unlock name to its flag, cost and label; extended boss assignments require the boss
     * unlock first, and nothing is charged if the flag is already set.
     */
    public static int unlock(ServerPlayer player, String unlock) {
        CompoundTag meta = meta(player);
        String tag;
        int cost;
        String label;
        if ("bosses".equals(unlock)) {
            tag = BOSS_TASKS_TAG;
            cost = 200;
            label = "boss assignments";
        } else if ("extended_bosses".equals(unlock)) {
            if (!bossTasksUnlocked(player)) {
                return fail(player, "Unlock boss assignments before extended boss assignments.");
            }
            tag = EXTENDED_BOSS_TASKS_TAG;
            cost = 250;
            label = "extended boss assignments";
        } else if ("superiors".equals(unlock)) {
            tag = SUPERIORS_TAG;
            cost = 150;
            label = "superior Slayer creatures";
        } else {
            return fail(player, "Unknown Slayer unlock.");
        }

        if (meta.getBoolean(tag)) {
            return fail(player, "You have already unlocked " + label + ".");
        }
        if (!spendPoints(player, cost)) {
            return fail(player, "Unlocking " + label + " costs " + cost + " Slayer points.");
        }

        // Re-read after spendPoints stored its deduction, so writing the flag back keeps the
        // reduced point total.
        meta = meta(player);
        meta.putBoolean(tag, true);
        storeMeta(player, meta);
        QuestData.record(player, "unlock_slayer_upgrade", 1);
        player.sendSystemMessage(Component.literal("Unlocked " + label + ".")
                .withStyle(ChatFormatting.GOLD));
        return 1;
    }

    /**
     * Unknown names fail before any points are checked; the "xp" choice grants 10,000 Slayer XP
     * instead of an item.
     */
    public static int buyReward(ServerPlayer player, String reward) {
        int cost;
        ItemStack stack = ItemStack.EMPTY;
        long xp = 0L;
        switch (reward) {
            case "clue" -> { cost = 15; stack = new ItemStack(ModItems.CLUE_SCROLL_MEDIUM.get()); }
            case "casket" -> { cost = 60; stack = new ItemStack(ModItems.REWARD_CASKET_HARD.get()); }
            case "orb" -> { cost = 40; stack = new ItemStack(ModItems.AWAKENERS_ORB.get()); }
            case "xp" -> { cost = 25; xp = 10_000L; }
            case "rune_pouch" -> { cost = 150; stack = new ItemStack(ModItems.RUNE_POUCH.get()); }
            case "herb_sack" -> { cost = 100; stack = new ItemStack(ModItems.HERB_SACK.get()); }
            case "seed_box" -> { cost = 100; stack = new ItemStack(ModItems.SEED_BOX.get()); }
            default -> { return fail(player, "Reward choices: clue, casket, orb, xp, rune_pouch, herb_sack, seed_box."); }
        }
        if (!spendPoints(player, cost)) return fail(player, "That Slayer reward costs " + cost + " points.");
        if (xp > 0L) SkillProgress.addExperience(player, "slayer", xp);
        else giveOrDrop(player, stack);
        player.sendSystemMessage(Component.literal("Slayer reward purchased for " + cost + " points.")
                .withStyle(ChatFormatting.GREEN));
        return 1;
    }

    /**
     * Works on any head item whose registry path contains "slayer_helmet"; the flag is written
     * into custom data and the name is prefixed with "Imbued".
     */
    public static int imbueHelmet(ServerPlayer player) {
        ItemStack helmet = player.getItemBySlot(EquipmentSlot.HEAD);
        if (!itemPath(helmet).contains("slayer_helmet")) {
            return fail(player, "Equip a Slayer helmet before imbuing it.");
        }
        if (isImbued(helmet)) return fail(player, "That Slayer helmet is already imbued.");
        if (!spendPoints(player, 400)) return fail(player, "Imbuing a Slayer helmet costs 400 points.");
        // The custom data tag is copied, edited and set back as a new component value.
        CompoundTag tag = helmet.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.putBoolean(IMBUED_TAG, true);
        helmet.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        helmet.set(DataComponents.CUSTOM_NAME, Component.literal("Imbued " + helmet.getHoverName().getString())
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        QuestData.record(player, "unlock_slayer_upgrade", 1);
        player.sendSystemMessage(Component.literal("Your imbued Slayer helmet now grants 15% damage on assignment.")
                .withStyle(ChatFormatting.GOLD));
        return 1;
    }

    /**
     * Returns 1.15 only when an unfinished task exists, an imbued helmet is worn, and the target
     * is in the task's family and meets the wilderness rule; otherwise 1.0.
     */
    public static float taskDamageMultiplier(ServerPlayer player, LivingEntity target) {
        ActiveTask task = readTask(player);
        if (task == null || task.remaining() <= 0 || !isImbued(player.getItemBySlot(EquipmentSlot.HEAD))) {
            return 1.0F;
        }
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType());
        return id != null && "anotherscape".equals(id.getNamespace())
                && taskMatchesTarget(task.target(), id.getPath())
                && taskLocationMatches(player, target, task)
                ? 1.15F : 1.0F;
    }

    /**
     * Compares the canonical family of the entity with the assignment; a "kalphite" assignment
     * also accepts anything folding to kalphite_queen.
     */
    private static boolean taskMatchesTarget(String assignment, String entityId) {
        String family = canonicalFamily(entityId);
        return assignment.equals(family)
                || ("kalphite".equals(assignment) && "kalphite_queen".equals(family));
    }

    /**
     * Non-wilderness tasks always match. Wilderness tasks need the player in the Wilderness, both
     * in the same level, and the target's block X/Z, mapped to map coordinates, inside a
     * Wilderness region.
     */
    private static boolean taskLocationMatches(ServerPlayer player, LivingEntity target, ActiveTask task) {
        return !task.wildernessOnly() ||
                (WorldSpawnPvpProtection.isInWilderness(player) && target.level() == player.level()
                && PvpRegionModel.isWilderness(OsrsMapData.osrsX(target.getBlockX()),
                OsrsMapData.osrsY(target.getBlockZ())));
    }

    /**
     * Spawns the family's superior at the killed entity's position with a 1 in 50 chance, only
     * with the superiors unlock and only when the killed id is not itself an alias such as a
     * superior.
     */
    private static void maybeSpawnSuperior(ServerPlayer player, LivingEntity killed, String family) {
        if (!superiorsUnlocked(player) || FAMILY_ALIASES.containsKey(
                BuiltInRegistries.ENTITY_TYPE.getKey(killed.getType()).getPath())
                || player.getRandom().nextInt(50) != 0) return;
        String superiorId = SUPERIOR_BY_FAMILY.get(family);
        if (superiorId == null) return;
        // A superior id that is not a registered entity type silently skips the spawn.
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(id(superiorId)).orElse(null);
        if (type == null) return;
        Entity created = type.create(player.serverLevel());
        if (created instanceof OsrsNpcEntity superior) {
            // Placed where the kill happened, with yaw turned 180 degrees from the player's.
            superior.moveTo(killed.getX(), killed.getY(), killed.getZ(), player.getYRot() + 180.0F, 0.0F);
            superior.finalizeSpawn(player.serverLevel(),
                    player.serverLevel().getCurrentDifficultyAt(superior.blockPosition()),
                    MobSpawnType.EVENT, null);
            // Marked persistent so the superior is not despawned by normal despawn rules.
            superior.setPersistenceRequired();
            player.serverLevel().addFreshEntity(superior);
            player.sendSystemMessage(Component.literal("A superior foe has appeared: "
                    + displayTarget(superiorId) + "!").withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
        }
    }

    /**
     * Deducts cost only when the clamped balance covers it, e.g. 25 points cannot pay 30; returns
     * whether the charge happened.
     */
    private static boolean spendPoints(ServerPlayer player, int cost) {
        CompoundTag meta = meta(player);
        int current = Math.max(0, meta.getInt(POINTS_TAG));
        if (current < cost) return false;
        meta.putInt(POINTS_TAG, current - cost);
        storeMeta(player, meta);
        return true;
    }

    /**
     * Sends the message in red and returns 0, the failure result used by all point-spending
     * methods, which return 1 on success.
     */
    private static int fail(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED));
        return 0;
    }

    /**
     * An empty stack is never imbued; otherwise reads the boolean from a copy of its custom data.
     */
    private static boolean isImbued(ItemStack stack) {
        return !stack.isEmpty() && stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getBoolean(IMBUED_TAG);
    }

    /**
     * Registry path of the item, or an empty string for an empty stack so contains checks simply
     * fail.
     */
    private static String itemPath(ItemStack stack) {
        return stack.isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
    }

    /**
     * Decodes a comma-joined list from meta, folding each entry to its canonical family so old
     * alias entries still match; insertion order is kept.
     */
    private static java.util.Set<String> listed(ServerPlayer player, String key) {
        String encoded = meta(player).getString(key);
        if (encoded.isBlank()) return java.util.Set.of();
        return Arrays.stream(encoded.split(",")).map(String::trim).filter(value -> !value.isBlank())
                .map(SlayerTaskSystem::canonicalFamily).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * Writes at most MAX_LISTED_TASKS entries back as one comma-joined string.
     */
    private static void saveListed(ServerPlayer player, String key, java.util.Set<String> values) {
        CompoundTag meta = meta(player);
        meta.putString(key, values.stream().limit(MAX_LISTED_TASKS).collect(Collectors.joining(",")));
        storeMeta(player, meta);
    }

    /**
     * Returns the stored reward compound or a new empty one; callers that change it must call
     * storeMeta to keep the change.
     */
    private static CompoundTag meta(ServerPlayer player) {
        CompoundTag persistent = player.getPersistentData();
        return persistent.contains(META_TAG) ? persistent.getCompound(META_TAG) : new CompoundTag();
    }

    private static void storeMeta(ServerPlayer player, CompoundTag meta) {
        player.getPersistentData().put(META_TAG, meta);
    }

    /**
     * Treats a negative current value as zero and caps at Integer.MAX_VALUE instead of wrapping.
     */
    private static int safeAdd(int value, int amount) {
        if (Integer.MAX_VALUE - Math.max(0, value) < amount) return Integer.MAX_VALUE;
        return Math.max(0, value) + amount;
    }

    /**
     * Rolls the rare table as chest loot at the player's position with their luck; returns EMPTY
     * when nothing non-empty was generated.
     */
    private static ItemStack rollRareReward(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        LootTable table = player.server.reloadableRegistries().getLootTable(RARE_REWARD_TABLE);
        LootParams params = new LootParams.Builder(level)
                .withParameter(LootContextParams.ORIGIN, player.position())
                .withOptionalParameter(LootContextParams.THIS_ENTITY, player)
                .withLuck(player.getLuck())
                .create(LootContextParamSets.CHEST);
        List<ItemStack> generated = table.getRandomItems(params, player.getRandom());
        List<ItemStack> candidates = new ArrayList<>();
        for (ItemStack stack : generated) if (!stack.isEmpty()) candidates.add(stack);
        if (candidates.isEmpty()) return ItemStack.EMPTY;
        // Only one of the rolled stacks is awarded.
        return candidates.get(player.getRandom().nextInt(candidates.size())).copy();
    }

    /**
     * Inserts a copy into the inventory; whatever part did not fit is dropped at the player, and
     * the open menu is synced afterwards.
     */
    private static void giveOrDrop(ServerPlayer player, ItemStack reward) {
        ItemStack delivered = reward.copy();
        if (!player.getInventory().add(delivered) && !delivered.isEmpty()) {
            player.drop(delivered, false);
        }
        player.containerMenu.broadcastChanges();
    }

    /**
     * Returns null when no task exists; a record without a target or task UUID is deleted. Counts
     * are clamped (assigned 1..50, remaining 0..assigned) and the record is rewritten if clamping
     * or canonicalising changed it, e.g. 80/70 becomes 50/50.
     */
    private static ActiveTask readTask(ServerPlayer player) {
        if (!player.getPersistentData().contains(PLAYER_TAG)) return null;
        CompoundTag stored = player.getPersistentData().getCompound(PLAYER_TAG);
        String target = canonicalFamily(stored.getString(TARGET_TAG));
        if (target.isBlank() || !stored.hasUUID(TASK_ID_TAG)) {
            clearTask(player);
            return null;
        }
        int assigned = Math.max(1, Math.min(MAXIMUM_TASK_COUNT, stored.getInt(ASSIGNED_TAG)));
        int remaining = Math.max(0, Math.min(assigned, stored.getInt(REMAINING_TAG)));
        ActiveTask task = new ActiveTask(stored.getUUID(TASK_ID_TAG), target, assigned, remaining,
                stored.getBoolean(WILDERNESS_ONLY_TAG));
        if (assigned != stored.getInt(ASSIGNED_TAG)
                || remaining != stored.getInt(REMAINING_TAG)
                || !target.equals(stored.getString(TARGET_TAG))) {
            // Rewriting keeps the stored reward-granted flag so normalising never re-enables a
            // reward.
            writeTask(player, task, stored.getBoolean(REWARD_GRANTED_TAG));
        }
        return task;
    }

    /**
     * Builds a fresh compound each time, so only these six keys are stored and counts and target
     * are normalised again on write.
     */
    private static void writeTask(ServerPlayer player, ActiveTask task, boolean rewardGranted) {
        CompoundTag stored = new CompoundTag();
        stored.putUUID(TASK_ID_TAG, task.taskId());
        stored.putString(TARGET_TAG, canonicalFamily(task.target()));
        stored.putInt(ASSIGNED_TAG, Math.max(1, Math.min(MAXIMUM_TASK_COUNT, task.assigned())));
        stored.putInt(REMAINING_TAG,
                Math.max(0, Math.min(task.assigned(), task.remaining())));
        stored.putBoolean(REWARD_GRANTED_TAG, rewardGranted);
        stored.putBoolean(WILDERNESS_ONLY_TAG, task.wildernessOnly());
        player.getPersistentData().put(PLAYER_TAG, stored);
    }

    /**
     * Also drops any pending Krystilia warning, so finishing or abandoning a task needs a new
     * confirmation.
     */
    private static void clearTask(ServerPlayer player) {
        player.getPersistentData().remove(PLAYER_TAG);
        WILDERNESS_OFFERS.remove(player);
    }

    /**
     * Lowercases and trims, maps null to empty, then folds TzHaar ids to "tzhaar",
     * green_dragon_260 to green_dragon, worker/soldier/guardian kalphites to "kalphite", stage 2
     * queen to kalphite_queen, and any alias to its base family.
     */
    private static String canonicalFamily(String id) {
        String normalized = id == null ? "" : id.toLowerCase(Locale.ROOT).trim();
        if (TZHAAR_FAMILY.contains(normalized)) return "tzhaar";
        if ("green_dragon_260".equals(normalized)) return "green_dragon";
        if ("kalphite_worker".equals(normalized) || "kalphite_soldier".equals(normalized)
                || "kalphite_guardian".equals(normalized)) {
            return "kalphite";
        }
        if ("kalphite_queen_stage_2".equals(normalized)) return "kalphite_queen";
        return FAMILY_ALIASES.getOrDefault(normalized, normalized);
    }

    /**
     * Title-cases underscore-separated ids, e.g. "abyssal_demon" becomes "Abyssal Demon"; "tzhaar"
     * has a fixed spelling and an id with no words shows "Slayer".
     */
    private static String displayTarget(String id) {
        if ("tzhaar".equals(id)) return "TzHaar";
        String[] words = id.replace('_', ' ').split(" ");
        StringBuilder result = new StringBuilder();
        for (String word : words) {
            if (!word.isBlank()) {
                if (!result.isEmpty()) result.append(' ');
                result.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return result.isEmpty() ? "Slayer" : result.toString();
    }

    /**
     * Lower bound of a normal task count per master; masters not listed, such as Duradel, Konar,
     * Krystilia and Mortimer, get 30.
     */
    private static int minimumCount(String masterId) {
        return switch (masterId) {
            case "turael", "spria" -> 10;
            case "mazchna", "vannaka" -> 15;
            case "chaeldar", "nieve", "steve" -> 20;
            default -> 30;
        };
    }

    /**
     * Upper bound matching minimumCount, e.g. 25 for Turael and Spria; unlisted masters get 50.
     */
    private static int maximumCount(String masterId) {
        return switch (masterId) {
            case "turael", "spria" -> 25;
            case "mazchna", "vannaka" -> 35;
            case "chaeldar", "nieve", "steve" -> 45;
            default -> 50;
        };
    }

    /**
     * All task and superior ids are resolved in the anotherscape namespace.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("anotherscape", path);
    }

    /**
     * Snapshot of a stored task; remaining counts down to zero, and taskId ties credit stamps on
     * killed entities to this assignment.
     */
    private record ActiveTask(UUID taskId, String target, int assigned, int remaining,
                              boolean wildernessOnly) {}

    /**
     * A shown warning: which master gave it and the game time it was shown, used for the delay and
     * timeout checks.
     */
    private record WildernessOffer(UUID masterId, long offeredAt) {}
}
