/*
 * Tracks two repeatable tasks per player, a farming contract to harvest a chosen crop a target
 * number of times and a cycle of construction projects, and pays coins, XP, items and quest
 * progress on completion. State is a compound under the player's persistent data. Every entry
 * point first calls initialize, which repairs an unknown crop or an out-of-range stage and writes
 * the compound back, and every change ends with store and then sync, which sends a
 * SkillingProjectPayload to that player. The login and clone handlers copy the state where needed
 * and resend it.
 */
package com.alsavia.anotherscape.skill;

import com.alsavia.anotherscape.economy.CoinPouchData;
import com.alsavia.anotherscape.quest.QuestData;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class SkillingProjectData {
    private static final String ROOT = "AnotherscapeSkillingProjects";
    private static final String CROP = "Crop";
    private static final String FARM_PROGRESS = "FarmProgress";
    private static final String FARM_TARGET = "FarmTarget";
    private static final String FARM_COMPLETIONS = "FarmCompletions";
    private static final String PROJECT_STAGE = "ProjectStage";
    private static final String BUILD_PROGRESS = "BuildProgress";
    private static final String PROJECT_COMPLETIONS = "ProjectCompletions";

    private static final List<String> CROPS = List.of("wheat", "carrots", "potatoes", "beetroots");
    private static final Map<String, Item> CROP_REWARDS = Map.of(
            "wheat", Items.WHEAT_SEEDS,
            "carrots", Items.CARROT,
            "potatoes", Items.POTATO,
            "beetroots", Items.BEETROOT_SEEDS);
    /**
     * Projects are completed in array order and wrap back to the first after the last.
     */
    private static final Project[] PROJECTS = {
            new Project("starter_home", "Starter Home", 64, 1_500L),
            new Project("workshop", "Artisan Workshop", 192, 5_000L),
            new Project("great_hall", "Great Hall", 512, 15_000L)
    };

    private SkillingProjectData() {
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            initialize(player);
            sync(player);
        }
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // Tag type 10 is a compound. Copying it to the new player entity keeps progress when the
        // entity is recreated.
        if (event.getOriginal().getPersistentData().contains(ROOT, 10)) {
            event.getEntity().getPersistentData().put(ROOT,
                    event.getOriginal().getPersistentData().getCompound(ROOT).copy());
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            initialize(player);
            sync(player);
        }
    }

    /**
     * Harvests of any crop other than the assigned one are ignored. On completion the reward is
     * 750 + 25 * target GP and 150 + 3 * target Farming XP, so a target of 20 pays 1250 GP and 210
     * XP, plus 8 to 16 seeds.
     */
    public static void recordHarvest(ServerPlayer player, String cropId) {
        CompoundTag data = initialize(player);
        if (!data.getString(CROP).equals(cropId)) {
            return;
        }

        // The target is read as at least 1 and progress is capped at it, so a corrupt tag cannot
        // stall the count.
        int target = Math.max(1, data.getInt(FARM_TARGET));
        int progress = Math.min(target, Math.max(0, data.getInt(FARM_PROGRESS)) + 1);
        data.putInt(FARM_PROGRESS, progress);

        if (progress >= target) {
            int completions = Math.max(0, data.getInt(FARM_COMPLETIONS)) + 1;
            long reward = 750L + target * 25L;
            data.putInt(FARM_COMPLETIONS, completions);
            CoinPouchData.addCarried(player, reward);
            SkillProgress.addExperience(player, "farming", 150L + target * 3L);
            Item seed = CROP_REWARDS.getOrDefault(cropId, Items.WHEAT_SEEDS);
            giveOrDrop(player, new ItemStack(seed, 8 + player.getRandom().nextInt(9)));
            player.sendSystemMessage(Component.literal("Farming contract complete: "
                            + reward + " GP, seeds, and Farming XP.")
                    .withStyle(ChatFormatting.GREEN));
            // Passing the finished crop as previous makes the next contract use a different crop,
            // and resets progress to 0.
            assignCrop(player, data, cropId);
            player.level().playSound(null, player.blockPosition(),
                    SoundEvents.VILLAGER_YES, SoundSource.PLAYERS, 0.7F, 1.15F);
        }

        store(player, data);
        sync(player);
    }

    /**
     * Each call adds one unit to the current project. Finishing pays the project reward, gives 3
     * XP per target unit (192 gives 576 for the workshop) and advances the stage, wrapping to 0.
     */
    public static void recordConstruction(ServerPlayer player) {
        CompoundTag data = initialize(player);
        int stage = Math.max(0, Math.min(PROJECTS.length - 1, data.getInt(PROJECT_STAGE)));
        Project project = PROJECTS[stage];
        int progress = Math.min(project.target(), Math.max(0, data.getInt(BUILD_PROGRESS)) + 1);
        data.putInt(BUILD_PROGRESS, progress);

        if (progress >= project.target()) {
            CoinPouchData.addCarried(player, project.reward());
            SkillProgress.addExperience(player, "construction", project.target() * 3L);
            data.putInt(PROJECT_COMPLETIONS, Math.max(0, data.getInt(PROJECT_COMPLETIONS)) + 1);
            data.putInt(PROJECT_STAGE, (stage + 1) % PROJECTS.length);
            data.putInt(BUILD_PROGRESS, 0);
            QuestData.record(player, "complete_construction_project", 1);
            player.sendSystemMessage(Component.literal("Construction project complete: "
                            + project.displayName() + " (" + project.reward() + " GP).")
                    .withStyle(ChatFormatting.GOLD));
            player.level().playSound(null, player.blockPosition(),
                    SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.75F, 1.2F);
        }

        store(player, data);
        sync(player);
    }

    /**
     * root returns a detached compound when none is stored, so the store call is what attaches it.
     */
    private static CompoundTag initialize(ServerPlayer player) {
        CompoundTag data = root(player);
        if (!CROPS.contains(data.getString(CROP))) {
            assignCrop(player, data, "");
        }
        int stage = Math.max(0, Math.min(PROJECTS.length - 1, data.getInt(PROJECT_STAGE)));
        data.putInt(PROJECT_STAGE, stage);
        store(player, data);
        return data;
    }

    /**
     * If the random pick repeats previous, the next crop in the list is used instead. The target
     * is 12 + min(20, level / 5) + 0 to 8, so Farming level 50 gives 22 to 30.
     */
    private static void assignCrop(ServerPlayer player, CompoundTag data, String previous) {
        String crop = CROPS.get(player.getRandom().nextInt(CROPS.size()));
        if (crop.equals(previous)) {
            crop = CROPS.get((CROPS.indexOf(crop) + 1) % CROPS.size());
        }
        int farmingLevel = SkillProgress.level(player, "farming");
        int target = 12 + Math.min(20, farmingLevel / 5) + player.getRandom().nextInt(9);
        data.putString(CROP, crop);
        data.putInt(FARM_TARGET, target);
        data.putInt(FARM_PROGRESS, 0);
    }

    /**
     * Calls initialize again, so syncing can also repair and store the data.
     */
    public static void sync(ServerPlayer player) {
        CompoundTag data = initialize(player);
        int stage = data.getInt(PROJECT_STAGE);
        Project project = PROJECTS[Math.max(0, Math.min(PROJECTS.length - 1, stage))];
        PacketDistributor.sendToPlayer(player, new SkillingProjectPayload(
                displayCrop(data.getString(CROP)),
                data.getInt(FARM_PROGRESS),
                data.getInt(FARM_TARGET),
                data.getInt(FARM_COMPLETIONS),
                project.displayName(),
                data.getInt(BUILD_PROGRESS),
                project.target(),
                data.getInt(PROJECT_COMPLETIONS)));
    }

    /**
     * Replaces underscores and capitalises the first letter, so "beetroots" becomes "Beetroots".
     * An empty id shows as "Wheat".
     */
    private static String displayCrop(String id) {
        String normalized = id.replace('_', ' ').toLowerCase(Locale.ROOT);
        return normalized.isEmpty() ? "Wheat" : Character.toUpperCase(normalized.charAt(0)) + normalized.substring(1);
    }

    /**
     * When the inventory cannot take the stack, it is dropped at the player instead.
     */
    private static void giveOrDrop(Player player, ItemStack stack) {
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
    }

    /**
     * Returns the stored compound when one is present, otherwise a new empty one.
     */
    private static CompoundTag root(Player player) {
        CompoundTag persisted = player.getPersistentData();
        return persisted.contains(ROOT, 10) ? persisted.getCompound(ROOT) : new CompoundTag();
    }

    private static void store(Player player, CompoundTag data) {
        player.getPersistentData().put(ROOT, data);
    }

    private record Project(String id, String displayName, int target, long reward) {
    }
}
