/*
 * Tracks each player's combat counters and completed combat tasks in a compound under the player's
 * persistent data, and grants each task once. Recording methods and event handlers bump a counter,
 * store the compound back, then call evaluate. evaluate compares each uncompleted CombatTask's
 * progress with its target, pays coins, announces the task, saves the completed set and syncs
 * every counter to the client in a CombatAchievementPayload. Damage events stamp a first-hit game
 * time per NPC in a separate compound that recordNpcKill reads to judge quick kills. Boss kill
 * totals and fastest times come from CollectionLogData.
 */
package com.alsavia.anotherscape.combat;

import com.alsavia.anotherscape.diary.DiaryData;
import com.alsavia.anotherscape.economy.CoinPouchData;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.loot.CollectionLogData;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CombatAchievementData {
    /**
     * All counters and the completed list live under ROOT; COMBAT_START is a sibling compound
     * keyed by NPC UUID string, so onClone does not copy it.
     */
    private static final String ROOT = "AnotherscapeCombatAchievements";
    private static final String COMPLETED = "Completed";
    private static final String SPECIALS = "SpecialAttacks";
    private static final String RAIDS = "Raids";
    private static final String NPC_KILLS = "NpcKills";
    private static final String QUICK_KILLS = "QuickKills";
    private static final String SCIMITAR_KILLS = "ScimitarKills";
    private static final String BOW_KILLS = "BowKills";
    private static final String WHIP_KILLS = "WhipKills";
    private static final String COMBAT_START = "AnotherscapeCombatStart";

    private CombatAchievementData() {
    }

    /**
     * Evaluating at login grants tasks already met by CollectionLogData figures and gives the
     * client its first sync.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            evaluate(player);
        }
    }

    /**
     * Copies the ROOT compound from the original entity to the new one; copy() keeps the two
     * entities from sharing one tag.
     */
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        if (event.getOriginal().getPersistentData().contains(ROOT, Tag.TAG_COMPOUND)) {
            event.getEntity().getPersistentData().put(
                    ROOT, event.getOriginal().getPersistentData().getCompound(ROOT).copy()
            );
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            evaluate(player);
        }
    }

    /**
     * Boss kills are counted in CollectionLogData, so only evaluation is needed here.
     */
    public static void recordBossKill(ServerPlayer player) {
        evaluate(player);
    }

    public static void recordNpcKill(ServerPlayer player, Entity npc) {
        CompoundTag root = root(player);
        root.putLong(NPC_KILLS, increment(root.getLong(NPC_KILLS)));
        // Overworld game time is used here and in onNpcDamage, so the stamp and the kill share one
        // clock whatever dimension the player is in.
        long now = player.server.overworld().getGameTime();
        CompoundTag starts = player.getPersistentData().getCompound(COMBAT_START);
        // getLong gives 0 for a missing key, so started 0 means no hit was stamped and no quick
        // credit is given. Example: stamped at 1000, killed at 1150 gives 150 ≤ 200 and counts;
        // killed at 1250 does not. The now >= started test skips stamps ahead of the current time.
        long started = starts.getLong(npc.getUUID().toString());
        // A kill within 200 ticks of the first hit counts as quick
        if (started > 0L && now >= started && now - started <= 200L) {
            root.putLong(QUICK_KILLS, increment(root.getLong(QUICK_KILLS)));
        }
        starts.remove(npc.getUUID().toString());
        // Put back because getCompound returns a fresh, unattached compound when COMBAT_START is
        // missing.
        player.getPersistentData().put(COMBAT_START, starts);
        ItemStack weapon = player.getMainHandItem();
        // Buckets match by substring of the held item's registry path, so one item can land in
        // several. A crossbow path also contains "bow" but the combined test counts it once under
        // BOW_KILLS; an empty hand matches none.
        String path = BuiltInRegistries.ITEM.getKey(weapon.getItem()).getPath();
        if (path.contains("scimitar")) root.putLong(SCIMITAR_KILLS, increment(root.getLong(SCIMITAR_KILLS)));
        if (path.contains("bow") || path.contains("crossbow")) root.putLong(BOW_KILLS, increment(root.getLong(BOW_KILLS)));
        if (path.contains("whip")) root.putLong(WHIP_KILLS, increment(root.getLong(WHIP_KILLS)));
        store(player, root);
        evaluate(player);
    }

    @SubscribeEvent
    public static void onNpcDamage(LivingDamageEvent.Post event) {
        if (event.getNewDamage() <= 0F) return;
        if (!(event.getEntity() instanceof OsrsNpcEntity npc)
                || !(event.getSource().getEntity() instanceof ServerPlayer player)) return;
        // Only the first damaging hit is stamped; later hits leave the stamp alone, so the
        // quick-kill window runs from first damage.
        CompoundTag starts = player.getPersistentData().getCompound(COMBAT_START);
        String key = npc.getUUID().toString();
        if (!starts.contains(key)) {
            starts.putLong(key, player.server.overworld().getGameTime());
            player.getPersistentData().put(COMBAT_START, starts);
        }
    }

    /**
     * A raid also adds one to the diary's raid_completions counter.
     */
    public static void recordRaidCompletion(ServerPlayer player) {
        CompoundTag root = root(player);
        root.putLong(RAIDS, increment(root.getLong(RAIDS)));
        store(player, root);
        DiaryData.record(player, "raid_completions", 1L);
        evaluate(player);
    }

    public static void recordSpecialAttack(ServerPlayer player) {
        CompoundTag root = root(player);
        root.putLong(SPECIALS, increment(root.getLong(SPECIALS)));
        store(player, root);
        evaluate(player);
    }

    private static void evaluate(ServerPlayer player) {
        CompoundTag root = root(player);
        Set<CombatTask> completed = completed(root);
        long bossKills = CollectionLogData.totalBossKills(player);
        long fastestTicks = CollectionLogData.fastestBossTicks(player);
        // Negative stored values are read as 0.
        long specials = Math.max(0L, root.getLong(SPECIALS));
        long raids = Math.max(0L, root.getLong(RAIDS));
        long npcKills = Math.max(0L, root.getLong(NPC_KILLS));
        long quickKills = Math.max(0L, root.getLong(QUICK_KILLS));
        long scimitarKills = Math.max(0L, root.getLong(SCIMITAR_KILLS));
        long bowKills = Math.max(0L, root.getLong(BOW_KILLS));
        long whipKills = Math.max(0L, root.getLong(WHIP_KILLS));

        boolean changed = false;
        // Tasks are checked in enum order; already completed ones are skipped, so a task's coins
        // and message come once per completion recorded in the set.
        for (CombatTask task : CombatTask.values()) {
            if (completed.contains(task)) continue;
            if (task.progress(
                    bossKills, fastestTicks, specials, raids, npcKills, quickKills,
                    scimitarKills, bowKills, whipKills
            ) < task.target()) continue;
            completed.add(task);
            CoinPouchData.addCarried(player, task.coinReward());
            player.sendSystemMessage(Component.literal(
                    "Combat achievement complete: " + task.displayName() + " ("
                            + task.coinReward() + " GP)"
            ).withStyle(ChatFormatting.GOLD));
            // A null player argument means the sound is sent to every nearby player, this one
            // included.
            player.level().playSound(
                    null, player.blockPosition(),
                    SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
                    SoundSource.PLAYERS, 0.65F, 1.25F
            );
            changed = true;
        }
        if (changed) {
            // Fetches whatever compound is under ROOT now rather than the one read at the start,
            // then overwrites only COMPLETED in it.
            root = root(player);
            saveCompleted(root, completed);
            store(player, root);
        }
        // Runs even when nothing changed, so every recording call refreshes the client.
        sync(player);
    }

    /**
     * Sends the same clamped figures evaluate uses, with completed ids sorted alphabetically.
     */
    public static void sync(ServerPlayer player) {
        CompoundTag root = root(player);
        PacketDistributor.sendToPlayer(player, new CombatAchievementPayload(
                CollectionLogData.totalBossKills(player),
                CollectionLogData.fastestBossTicks(player),
                Math.max(0L, root.getLong(SPECIALS)),
                Math.max(0L, root.getLong(RAIDS)),
                Math.max(0L, root.getLong(NPC_KILLS)),
                Math.max(0L, root.getLong(QUICK_KILLS)),
                Math.max(0L, root.getLong(SCIMITAR_KILLS)),
                Math.max(0L, root.getLong(BOW_KILLS)),
                Math.max(0L, root.getLong(WHIP_KILLS)),
                completed(root).stream().map(CombatTask::id).sorted().toList()
        ));
    }

    public static boolean hasTask(Player player, String id) {
        // An id that names no CombatTask, or one not yet completed, gives false.
        return completed(root(player)).stream().anyMatch(task -> task.id().equals(id));
    }

    /**
     * Parses COMPLETED as comma-separated ids with whitespace trimmed; unknown ids are dropped and
     * duplicates collapse in the EnumSet. A missing key reads as "" and gives an empty set.
     */
    private static Set<CombatTask> completed(CompoundTag root) {
        Set<CombatTask> completed = EnumSet.noneOf(CombatTask.class);
        String saved = root.getString(COMPLETED);
        if (saved.isBlank()) return completed;
        for (String part : saved.split(",")) {
            String id = part.trim();
            Arrays.stream(CombatTask.values())
                    .filter(task -> task.id().equals(id))
                    .findFirst()
                    .ifPresent(completed::add);
        }
        return completed;
    }

    private static void saveCompleted(CompoundTag root, Set<CombatTask> completed) {
        // Sorting makes the same set always save as the same string.
        root.putString(COMPLETED, completed.stream()
                .map(CombatTask::id)
                .sorted()
                .collect(Collectors.joining(",")));
    }

    private static long increment(long value) {
        // Saturates at Long.MAX_VALUE and treats negatives as 0: -5 becomes 1, 7 becomes 8,
        // Long.MAX_VALUE stays put.
        return value >= Long.MAX_VALUE ? Long.MAX_VALUE : Math.max(0L, value) + 1L;
    }

    /**
     * When ROOT exists this is the live compound, so edits apply at once; otherwise it is a new
     * detached compound that only reaches the player through store.
     */
    private static CompoundTag root(Player player) {
        CompoundTag persistent = player.getPersistentData();
        return persistent.contains(ROOT, Tag.TAG_COMPOUND)
                ? persistent.getCompound(ROOT) : new CompoundTag();
    }

    private static void store(Player player, CompoundTag root) {
        player.getPersistentData().put(ROOT, root);
    }
}
