/*
 * Tracks each player's achievement-diary progress in a compound under the player's persistent
 * data: named counters, a comma-separated list of completed regions, and two flags for one-time
 * item rewards. record adds to a counter, then evaluate checks every region's tasks against the
 * counters, pays coin and item rewards for newly finished regions, saves, and ends by sending the
 * client a DiaryStatePayload through sync. Login and clone events also run evaluate, so the client
 * gets fresh state and any pending item reward is granted.
 */
package com.alsavia.anotherscape.diary;

import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.economy.CoinPouchData;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class DiaryData {
    /**
     * Key of the diary compound inside persistent data; the other constants are keys within that
     * compound.
     */
    private static final String ROOT = "AnotherscapeAchievementDiaries";
    private static final String COUNTERS = "Counters";
    private static final String COMPLETED = "CompletedRegions";
    private static final String BONECRUSHER_REWARDED = "BonecrusherRewarded";
    private static final String ASH_SANCTIFIER_REWARDED = "AshSanctifierRewarded";

    private DiaryData() {}

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) evaluate(player);
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // The diary compound is copied onto the new player; copy() keeps the old and new players
        // from sharing one tag.
        if (event.getOriginal().getPersistentData().contains(ROOT, Tag.TAG_COMPOUND)) {
            event.getEntity().getPersistentData().put(ROOT,
                    event.getOriginal().getPersistentData().getCompound(ROOT).copy());
        }
        if (event.getEntity() instanceof ServerPlayer player) evaluate(player);
    }

    public static void record(ServerPlayer player, String counter, long amount) {
        if (player == null || counter == null || counter.isBlank() || amount <= 0) return;
        // Counters that no task uses are ignored, so stray names never enter saved data.
        boolean known = Arrays.stream(DiaryTask.values()).anyMatch(task -> task.counter().equals(counter));
        if (!known) return;
        CompoundTag root = root(player);
        CompoundTag counters = root.getCompound(COUNTERS);
        long current = Math.max(0L, counters.getLong(counter));
        // Saturates instead of overflowing: with current = Long.MAX_VALUE - 3 and amount 5, the
        // gap 3 is below 5, so the counter becomes Long.MAX_VALUE.
        long next = Long.MAX_VALUE - current < amount ? Long.MAX_VALUE : current + amount;
        counters.putLong(counter, next);
        root.put(COUNTERS, counters);
        store(player, root);
        evaluate(player);
    }

    private static void evaluate(ServerPlayer player) {
        CompoundTag root = root(player);
        Set<DiaryRegion> completed = completed(root);
        CompoundTag counters = root.getCompound(COUNTERS);
        boolean changed = false;
        for (DiaryRegion region : DiaryRegion.values()) {
            boolean done = DiaryTask.forRegion(region).stream()
                    .allMatch(task -> counters.getLong(task.counter()) >= task.target());
            // add returns false for a region already in the set, so the coin reward, message and
            // sound happen once per region.
            if (done && completed.add(region)) {
                CoinPouchData.addCarried(player, region.reward());
                player.sendSystemMessage(Component.literal(region.displayName()
                        + " Achievement Diary complete! Reward: " + region.reward() + " GP.")
                        .withStyle(ChatFormatting.GOLD));
                player.level().playSound(null, player.blockPosition(), SoundEvents.PLAYER_LEVELUP,
                        SoundSource.PLAYERS, 0.75F, 1.3F);
                changed = true;
            }
        }
        // Item rewards use their own flags rather than the newly-completed check, so they are also
        // granted on a later evaluate for a region completed earlier whose flag is unset.
        if (completed.contains(DiaryRegion.GIELINOR) && !root.getBoolean(BONECRUSHER_REWARDED)) {
            giveOrDrop(player, new ItemStack(ModItems.BONECRUSHER.get()));
            root.putBoolean(BONECRUSHER_REWARDED, true);
            player.sendSystemMessage(Component.literal("Gielinor diary reward: Bonecrusher.")
                    .withStyle(ChatFormatting.AQUA));
            changed = true;
        }
        if (completed.contains(DiaryRegion.RAIDERS_LODGE) && !root.getBoolean(ASH_SANCTIFIER_REWARDED)) {
            giveOrDrop(player, new ItemStack(ModItems.ASH_SANCTIFIER.get()));
            root.putBoolean(ASH_SANCTIFIER_REWARDED, true);
            player.sendSystemMessage(Component.literal("Raiders' Lodge diary reward: Ash sanctifier.")
                    .withStyle(ChatFormatting.AQUA));
            changed = true;
        }
        if (changed) {
            root = root(player);
            saveCompleted(root, completed);
            store(player, root);
        }
        // Runs whether or not anything changed, so every record, login and clone refreshes the
        // client.
        sync(player);
    }

    public static void sync(ServerPlayer player) {
        CompoundTag root = root(player);
        CompoundTag counters = root.getCompound(COUNTERS);
        // One entry per task in DiaryTask declaration order, so a counter shared by several tasks
        // appears once for each; negative stored values are sent as 0.
        List<Long> progress = Arrays.stream(DiaryTask.values())
                .map(task -> Math.max(0L, counters.getLong(task.counter()))).toList();
        PacketDistributor.sendToPlayer(player, new DiaryStatePayload(progress,
                completed(root).stream().map(DiaryRegion::id).sorted().toList()));
    }

    private static Set<DiaryRegion> completed(CompoundTag root) {
        Set<DiaryRegion> completed = EnumSet.noneOf(DiaryRegion.class);
        String saved = root.getString(COMPLETED);
        // Parses ids like "gielinor,lumbridge" into {LUMBRIDGE, GIELINOR}; entries are trimmed and
        // ids matching no region are skipped.
        if (saved.isBlank()) return completed;
        Arrays.stream(saved.split(",")).map(String::trim)
                .forEach(id -> Arrays.stream(DiaryRegion.values()).filter(region -> region.id().equals(id))
                        .findFirst().ifPresent(completed::add));
        return completed;
    }

    private static void saveCompleted(CompoundTag root, Set<DiaryRegion> completed) {
        // Ids are sorted before joining, so {LUMBRIDGE, GIELINOR} is stored as
        // "gielinor,lumbridge".
        root.putString(COMPLETED, completed.stream().map(DiaryRegion::id).sorted()
                .collect(Collectors.joining(",")));
    }

    private static CompoundTag root(Player player) {
        CompoundTag persistent = player.getPersistentData();
        // A missing diary compound yields a new empty tag that is not attached to the player until
        // store is called.
        return persistent.contains(ROOT, Tag.TAG_COMPOUND) ? persistent.getCompound(ROOT) : new CompoundTag();
    }

    private static void store(Player player, CompoundTag root) {
        player.getPersistentData().put(ROOT, root);
    }

    private static void giveOrDrop(ServerPlayer player, ItemStack stack) {
        // If the inventory cannot take the stack, it is dropped at the player instead of being
        // lost.
        if (!player.getInventory().add(stack)) player.drop(stack, false);
    }
}
