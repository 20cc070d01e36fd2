/*
 * Keeps each player's quest state in one compound tag inside the player's persistent data: the
 * active quest id, comma-joined completed and pending-offer ids, per-objective progress counts,
 * one-off flags and a reset epoch. Event handlers set the state up on login and clone, poll every
 * tick for a creative-mode change and for the automatic start of the default quest, and block End
 * travel. record advances objective counts and calls finish once every target is met, while offer
 * and respondToOffer move a quest from pending to active. Each change reads the tag through root,
 * edits it, writes it back through store, and usually ends with sync to the client.
 */
package com.alsavia.anotherscape.quest;

import com.mojang.brigadier.context.CommandContext;
import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.economy.CoinPouchData;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.poh.PlayerOwnedHouseSystem;
import com.alsavia.anotherscape.skill.SkillProgress;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class QuestData {
    /**
     * All quest fields live under this key, so resetPlayerForEpoch can wipe them by removing it
     * alone.
     */
    private static final String ROOT = "AnotherscapeQuests";
    private static final String ACTIVE = "Active";
    private static final String COMPLETED = "Completed";
    private static final String PROGRESS = "Progress";
    private static final String HELPER_HIDDEN = "HelperHidden";
    private static final String PENDING_OFFER = "PendingOffer";
    private static final String RESET_EPOCH = "ResetEpoch";
    private static final String TUTORIAL_ISLAND_DEPARTED = "TutorialIslandDeparted";
    private static final String TUTORIAL_CAVE_TORCH_RECEIVED = "TutorialCaveTorchReceived";
    private static final String DRAMEN_TREE_SPIRIT_DEFEATED = "DramenTreeSpiritDefeated";
    /**
     * Stored directly in persistent data rather than under ROOT, which is why a reset removes it
     * separately.
     */
    private static final String END_GATE_MESSAGE_TIME = "AnotherscapeEndQuestGateMessageTime";
    /**
     * Compared against the PLAY_TIME statistic in ticks: 60 * 60 = 3600 ticks, which is three
     * minutes at the standard 20 ticks per second.
     */
    static final int DEFAULT_QUEST_UNLOCK_TICKS = 60 * 60;
    static final int TUTORIAL_ISLAND_DRAMEN_STAFF_REWARD = 3;
    /**
     * With tickCount checked modulo 20, the default-quest check runs once every 20 ticks rather
     * than on every tick.
     */
    private static final int DEFAULT_QUEST_CHECK_INTERVAL_TICKS = 20;
    /**
     * canOffer refuses this quest, so it can only become active through tryStartDefaultQuest.
     */
    private static final QuestType DEFAULT_QUEST = QuestType.TUTORIAL_ISLAND;
    /**
     * Last creative flag sent to each player. A missing entry yields null, which no Boolean
     * equals, so the first tick after login or logout cleanup always syncs. Weak keys let entries
     * go with discarded player objects.
     */
    private static final Map<ServerPlayer, Boolean> SYNCED_CREATIVE = new WeakHashMap<>();

    private QuestData() {
    }

    public static boolean isHelperEnabled(Player player) {
        // The flag is stored inverted so that an absent key, which reads as false, means the
        // helper is shown.
        return !root(player).getBoolean(HELPER_HIDDEN);
    }

    public static void setHelperEnabled(Player player, boolean enabled) {
        CompoundTag root = root(player);
        root.putBoolean(HELPER_HIDDEN, !enabled);
        store(player, root);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            initialize(player);
        }
    }

    @SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event) {
        // Registers /anotherscape quests reset all confirm for permission level 4; the extra
        // confirm literal must be typed for resetAll to run.
        event.getDispatcher().register(Commands.literal("anotherscape")
                .then(Commands.literal("quests")
                        .then(Commands.literal("reset")
                                .requires(source -> source.hasPermission(4))
                                .then(Commands.literal("all")
                                        .then(Commands.literal("confirm")
                                                .executes(QuestData::resetAll))))));
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // Copies the quest tag onto the replacement entity before initialize runs, so progress
        // survives death and respawn. copy() keeps the two entities from sharing one tag.
        if (event.getOriginal().getPersistentData().contains(ROOT, Tag.TAG_COMPOUND)) {
            event.getEntity().getPersistentData().put(ROOT,
                    event.getOriginal().getPersistentData().getCompound(ROOT).copy());
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            PerilousMoonsQuest.copyPersistentState(event.getOriginal(), player);
            initialize(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Creative players get a different state payload (everything completed), so a gamemode
        // change in either direction forces a resend.
        if (!Boolean.valueOf(player.isCreative()).equals(SYNCED_CREATIVE.get(player))) {
            sync(player);
        }
        if (player.tickCount % DEFAULT_QUEST_CHECK_INTERVAL_TICKS == 0) {
            tryStartDefaultQuest(player);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        SYNCED_CREATIVE.remove(event.getEntity());
    }

    @SubscribeEvent
    public static void onDimensionTravel(EntityTravelToDimensionEvent event) {
        // Creative players pass through, since isCompleted treats them as having finished every
        // quest.
        if (event.getEntity() instanceof ServerPlayer player
                && Level.END.equals(event.getDimension())
                && !isCompleted(player, QuestType.HOW_ARE_WE_HERE)) {
            event.setCanceled(true);
            long now = player.level().getGameTime();
            long previous = player.getPersistentData().getLong(END_GATE_MESSAGE_TIME);
            // The rejection message and sound are throttled to once per 40 game ticks: with a
            // previous time of 1000, travel at 1030 is cancelled silently and at 1040 the message
            // shows again. The cancel itself happens every time.
            if (!player.getPersistentData().contains(END_GATE_MESSAGE_TIME, Tag.TAG_LONG)
                    || now - previous >= 40L) {
                player.getPersistentData().putLong(END_GATE_MESSAGE_TIME, now);
                player.sendSystemMessage(Component.literal("The End rejects you. Complete 'How are we here?' before entering.")
                        .withStyle(ChatFormatting.RED));
                player.playNotifySound(SoundEvents.END_PORTAL_FRAME_FILL, SoundSource.PLAYERS, 0.8F, 0.55F);
            }
        }
    }

    public static void record(ServerPlayer player, String objectiveId, int amount) {
        // Creative players, blank objective ids and non-positive amounts never change progress.
        if (player == null || player.isCreative() || objectiveId == null || objectiveId.isBlank() || amount <= 0) {
            return;
        }
        CompoundTag root = root(player);
        // Only objectives of the active quest count; an id that belongs to no objective of it is
        // ignored.
        QuestType quest = QuestType.byId(root.getString(ACTIVE)).orElse(null);
        if (quest == null) {
            return;
        }
        QuestType.Objective objective = quest.objectives().stream()
                .filter(candidate -> candidate.id().equals(objectiveId))
                .findFirst()
                .orElse(null);
        if (objective == null) {
            return;
        }
        // For these four quests objectives must be done in order: only the first unmet objective,
        // as given by currentObjectiveId, can advance. Other quests accept progress on any
        // objective.
        if ((quest == QuestType.TUTORIAL_ISLAND
                || quest == QuestType.IMP_CATCHER
                || quest == QuestType.THE_BLOOD_MOON_RISES
                || quest == QuestType.PERILOUS_MOONS)
                && !objectiveId.equals(currentObjectiveId(player))) {
            return;
        }
        CompoundTag allProgress = root.getCompound(PROGRESS);
        CompoundTag questProgress = allProgress.getCompound(quest.id());
        // Negative stored counts are treated as 0 and the result is capped at the target. With
        // target 5, previous 4 and amount 3, updated is 5; a later call gives 5 again and returns
        // here without a message or sync.
        int previous = Math.max(0, questProgress.getInt(objective.id()));
        int updated = Math.min(objective.target(), previous + amount);
        if (updated == previous) {
            return;
        }
        questProgress.putInt(objective.id(), updated);
        // The nested tags are put back explicitly because getCompound on a missing key returns a
        // new tag that is not attached to its parent.
        allProgress.put(quest.id(), questProgress);
        root.put(PROGRESS, allProgress);
        store(player, root);
        // Shown on the action bar (overlay flag true), not in chat.
        player.displayClientMessage(Component.literal("Quest: " + objective.description() + " "
                + updated + "/" + objective.target()).withStyle(ChatFormatting.YELLOW), true);
        // finish calls sync itself, so sync only happens here when the quest is still open.
        if (complete(quest, questProgress)) {
            finish(player, root, quest);
        } else {
            sync(player);
        }
    }

    public static QuestType activeQuest(ServerPlayer player) {
        // Creative players never report an active quest, which also makes record,
        // currentObjectiveId and isCurrentObjective inert for them.
        if (player == null || player.isCreative()) {
            return null;
        }
        return QuestType.byId(root(player).getString(ACTIVE)).orElse(null);
    }

    public static boolean isCurrentObjective(ServerPlayer player, QuestType quest, String objectiveId) {
        return player != null
                && quest != null
                && objectiveId != null
                && activeQuest(player) == quest
                && objectiveId.equals(currentObjectiveId(player));
    }

    /**
     * Returns true when the objective was current and one unit was recorded; the caller can use
     * false to tell that the event did not count.
     */
    public static boolean recordCurrent(ServerPlayer player, QuestType quest, String objectiveId) {
        if (!isCurrentObjective(player, quest, objectiveId)) {
            return false;
        }
        record(player, objectiveId, 1);
        return true;
    }

    public static boolean isCompleted(ServerPlayer player, QuestType quest) {
        // Creative players count as having completed every quest.
        return player != null && quest != null && (player.isCreative() || completed(root(player)).contains(quest));
    }

    public static boolean hasDepartedTutorialIsland(ServerPlayer player) {
        return player != null && root(player).getBoolean(TUTORIAL_ISLAND_DEPARTED);
    }

    public static void markTutorialIslandDeparted(ServerPlayer player) {
        if (player == null || player.isCreative() || hasDepartedTutorialIsland(player)) {
            return;
        }
        CompoundTag root = root(player);
        root.putBoolean(TUTORIAL_ISLAND_DEPARTED, true);
        store(player, root);
    }

    /**
     * The stored flag limits the torch to one per player, even after the torch is lost.
     * broadcastChanges pushes the inventory change to the client at once.
     */
    public static void grantTutorialCaveTorch(ServerPlayer player) {
        CompoundTag root = root(player);
        if (root.getBoolean(TUTORIAL_CAVE_TORCH_RECEIVED)) {
            return;
        }
        giveOrDrop(player, new ItemStack(OsrsGeneratedContent.LIT_TORCH.get()));
        root.putBoolean(TUTORIAL_CAVE_TORCH_RECEIVED, true);
        store(player, root);
        player.containerMenu.broadcastChanges();
        player.sendSystemMessage(Component.literal("You receive a torch. Hold it in either hand to light your way underground.")
                .withStyle(ChatFormatting.YELLOW));
    }

    public static boolean hasDefeatedDramenTreeSpirit(ServerPlayer player) {
        return player != null && root(player).getBoolean(DRAMEN_TREE_SPIRIT_DEFEATED);
    }

    public static void markDramenTreeSpiritDefeated(ServerPlayer player) {
        if (player == null || hasDefeatedDramenTreeSpirit(player)) {
            return;
        }
        CompoundTag root = root(player);
        root.putBoolean(DRAMEN_TREE_SPIRIT_DEFEATED, true);
        store(player, root);
    }

    /**
     * A quest is offerable only when nothing is active, it is not yet completed, it is not the
     * default quest and all of its prerequisites are completed. Creative players always get false,
     * because isCompleted returns true for them.
     */
    public static boolean canOffer(ServerPlayer player, QuestType quest) {
        if (player == null
                || quest == null
                || activeQuest(player) != null
                || isCompleted(player, quest)) {
            return false;
        }
        if (quest == DEFAULT_QUEST) {
            return false;
        }
        Set<QuestType> completed = completed(root(player));
        return completed.containsAll(quest.prerequisites());
    }

    public static boolean hasPendingOffer(ServerPlayer player, QuestType quest) {
        return player != null && !player.isCreative() && quest != null && pendingOffers(root(player)).contains(quest);
    }

    public static boolean offer(ServerPlayer player, QuestType quest, String speaker, boolean mandatory) {
        return offer(player, List.of(quest), speaker, mandatory);
    }

    /**
     * Quests that fail canOffer are dropped and duplicates removed. The stored pending offer
     * replaces any earlier one. The mandatory flag reaches the client only when exactly one quest
     * remains: passing three quests of which two are offerable sends mandatory false.
     */
    public static boolean offer(ServerPlayer player, List<QuestType> quests, String speaker, boolean mandatory) {
        if (player == null || quests == null) {
            return false;
        }
        List<QuestType> available = quests.stream()
                .filter(quest -> canOffer(player, quest))
                .distinct()
                .toList();
        if (available.isEmpty()) {
            return false;
        }
        CompoundTag root = root(player);
        root.putString(PENDING_OFFER, available.stream().map(QuestType::id).collect(Collectors.joining(",")));
        store(player, root);
        PacketDistributor.sendToPlayer(
                player,
                new QuestOfferPayload(
                        available.stream().map(QuestType::id).toList(),
                        speaker,
                        mandatory && available.size() == 1));
        return true;
    }

    public static void respondToOffer(ServerPlayer player, String questId, boolean accepted) {
        QuestType quest = QuestType.byId(questId).orElse(null);
        // Re-checks that the quest is still pending and still offerable, so a late or repeated
        // response after the state has changed does nothing.
        if (player == null || quest == null || !hasPendingOffer(player, quest) || !canOffer(player, quest)) {
            return;
        }
        // Failing the skill requirements on accept clears the pending offer entirely, so the
        // player must be offered the quest again.
        if (accepted && quest == QuestType.PERILOUS_MOONS && !PerilousMoonsQuest.meetsRequirements(player)) {
            CompoundTag root = root(player);
            root.remove(PENDING_OFFER);
            store(player, root);
            player.sendSystemMessage(Component.literal("Perilous Moons requires Slayer 48, Hunter 20, and Fishing 20.")
                    .withStyle(ChatFormatting.RED));
            sync(player);
            return;
        }
        boolean mandatory = quest == QuestType.TUTORIAL_ISLAND;
        if (!accepted && mandatory) {
            offer(player, quest, "Tutorial Guide", true);
            return;
        }
        CompoundTag root = root(player);
        // The pending offer is cleared on both accept and decline; decline keeps the quest
        // offerable later because nothing else changes.
        root.remove(PENDING_OFFER);
        if (!accepted) {
            store(player, root);
            player.sendSystemMessage(Component.literal("You decline the quest. Speak with the quest giver to reconsider.")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        // The state is stored and synced before QuestDialogue is told, so that callback already
        // sees this quest as active.
        root.putString(ACTIVE, quest.id());
        store(player, root);
        player.sendSystemMessage(Component.literal("Quest started: " + quest.displayName())
                .withStyle(ChatFormatting.AQUA));
        sync(player);
        QuestDialogue.onQuestAccepted(player, quest);
    }

    /**
     * Returns the first objective, in declared order, whose count is below its target, or an empty
     * string when no quest is active or all are met. With A at 1/1 and B at 0/3, the result is B's
     * id.
     */
    public static String currentObjectiveId(ServerPlayer player) {
        QuestType quest = activeQuest(player);
        if (quest == null) {
            return "";
        }
        CompoundTag questProgress = root(player).getCompound(PROGRESS).getCompound(quest.id());
        return quest.objectives().stream()
                .filter(objective -> questProgress.getInt(objective.id()) < objective.target())
                .map(QuestType.Objective::id)
                .findFirst()
                .orElse("");
    }

    public static void sync(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, state(player));
        // Recording the flag here is what onPlayerTick compares against to detect gamemode
        // changes.
        SYNCED_CREATIVE.put(player, player.isCreative());
    }

    static QuestStatePayload state(ServerPlayer player) {
        // Creative players are sent every quest id as completed, sorted, with no active quest and
        // no progress.
        if (player.isCreative()) {
            return new QuestStatePayload(
                    "",
                    Arrays.stream(QuestType.values()).map(QuestType::id).sorted().toList(),
                    List.of());
        }
        CompoundTag root = root(player);
        QuestType active = QuestType.byId(root.getString(ACTIVE)).orElse(null);
        // One entry per objective, in objective order, so the client can pair counts with the
        // quest's objectives.
        List<Integer> progress = active == null ? List.of() : progress(root, active);
        return new QuestStatePayload(
                active == null ? "" : active.id(),
                completed(root).stream().map(QuestType::id).sorted().toList(),
                progress);
    }

    private static void initialize(ServerPlayer player) {
        // The global reset runs first so that the checks below see wiped state rather than stale
        // progress.
        applyGlobalResetIfNeeded(player);
        CompoundTag root = root(player);
        // An active id of "emerald_gateway" is cleared together with any pending offer.
        if ("emerald_gateway".equals(root.getString(ACTIVE))) {
            root.putString(ACTIVE, "");
            root.remove(PENDING_OFFER);
            store(player, root);
        }
        QuestType active = QuestType.byId(root.getString(ACTIVE)).orElse(null);
        // A default quest whose objectives are already all met is finished here; finish syncs,
        // hence the early return.
        if (!player.isCreative()
                && active == DEFAULT_QUEST
                && complete(active, root.getCompound(PROGRESS).getCompound(active.id()))) {
            finish(player, root, active);
            return;
        }
        // tryStartDefaultQuest also syncs when it starts the quest, so sync below runs only when
        // nothing else did.
        if (tryStartDefaultQuest(player)) {
            return;
        }
        sync(player);
    }

    private static int resetAll(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        long epoch;
        try {
            // beginReset returns the new server-wide epoch; an IllegalStateException from it is
            // reported to the command source with its message and the command returns 0.
            epoch = QuestResetSavedData.get(source.getServer()).beginReset();
        } catch (IllegalStateException exception) {
            source.sendFailure(Component.literal(exception.getMessage()).withStyle(ChatFormatting.RED));
            return 0;
        }
        // Online players are reset straight away with a notice. Offline players keep a lower
        // stored epoch, so applyGlobalResetIfNeeded resets them silently at their next login.
        List<ServerPlayer> online = List.copyOf(source.getServer().getPlayerList().getPlayers());
        for (ServerPlayer player : online) {
            resetPlayerForEpoch(player, epoch, true);
            initialize(player);
        }
        source.sendSuccess(() -> Component.literal("Reset all quest progress for " + online.size()
                        + " online player" + (online.size() == 1 ? "" : "s")
                        + ". Offline players will reset before their next login.")
                .withStyle(ChatFormatting.GREEN), true);
        // At least 1 is returned so the command reports success even with no players online.
        return Math.max(1, online.size());
    }

    private static void applyGlobalResetIfNeeded(ServerPlayer player) {
        long currentEpoch = QuestResetSavedData.get(player.server).epoch();
        // A missing epoch reads as 0 and negative values are raised to 0, so any reset with a
        // positive epoch applies to them.
        long playerEpoch = Math.max(0L, root(player).getLong(RESET_EPOCH));
        if (needsGlobalReset(playerEpoch, currentEpoch)) {
            resetPlayerForEpoch(player, currentEpoch, false);
        }
    }

    /**
     * Everything under ROOT, including completions, progress and one-off flags, is discarded; only
     * the helper preference is carried over. Storing the new epoch stops the same reset from
     * applying again.
     */
    private static void resetPlayerForEpoch(ServerPlayer player, long epoch, boolean notify) {
        boolean helperEnabled = isHelperEnabled(player);
        player.getPersistentData().remove(ROOT);
        player.getPersistentData().remove(END_GATE_MESSAGE_TIME);
        CompoundTag fresh = new CompoundTag();
        fresh.putLong(RESET_EPOCH, epoch);
        fresh.putBoolean(HELPER_HIDDEN, !helperEnabled);
        store(player, fresh);
        if (notify) {
            player.sendSystemMessage(Component.literal("Your quest progress and completions were reset by the server.")
                    .withStyle(ChatFormatting.YELLOW));
        }
    }

    static boolean needsGlobalReset(long playerEpoch, long currentEpoch) {
        return playerEpoch < currentEpoch;
    }

    private static boolean tryStartDefaultQuest(ServerPlayer player) {
        // Starts the default quest only for a player with no active quest who has not completed it
        // and has played at least DEFAULT_QUEST_UNLOCK_TICKS.
        if (player == null
                || activeQuest(player) != null
                || isCompleted(player, DEFAULT_QUEST)
                || !defaultQuestTimeReached(player)) {
            return false;
        }
        CompoundTag root = root(player);
        root.putString(ACTIVE, DEFAULT_QUEST.id());
        // Any pending offer is dropped so the player cannot accept a second quest on top of this
        // one.
        root.remove(PENDING_OFFER);
        store(player, root);
        player.sendSystemMessage(Component.literal("Quest unlocked: " + DEFAULT_QUEST.displayName())
                .withStyle(ChatFormatting.AQUA));
        player.sendSystemMessage(Component.literal("Speak with the Tutorial Guide to begin your adventure.")
                .withStyle(ChatFormatting.YELLOW));
        player.playNotifySound(SoundEvents.UI_TOAST_IN, SoundSource.PLAYERS, 0.8F, 1.0F);
        sync(player);
        return true;
    }

    private static boolean defaultQuestTimeReached(ServerPlayer player) {
        // The PLAY_TIME statistic counts ticks, the same unit as DEFAULT_QUEST_UNLOCK_TICKS.
        int playTicks = player.getStats().getValue(Stats.CUSTOM.get(Stats.PLAY_TIME));
        return defaultQuestTimeReached(playTicks);
    }

    static boolean defaultQuestTimeReached(long playTicks) {
        return playTicks >= DEFAULT_QUEST_UNLOCK_TICKS;
    }

    private static void finish(ServerPlayer player, CompoundTag root, QuestType quest) {
        // Completion is saved, the active slot cleared and the tag stored before any reward is
        // handed out.
        Set<QuestType> completed = completed(root);
        completed.add(quest);
        saveCompleted(root, completed);
        root.putString(ACTIVE, "");
        root.remove(PENDING_OFFER);
        store(player, root);
        if (quest.coinReward() > 0L) {
            CoinPouchData.addCarried(player, quest.coinReward());
        }
        quest.experienceRewards().forEach((skill, experience) ->
                SkillProgress.addExperience(player, skill, experience));
        if (quest == QuestType.TUTORIAL_ISLAND) {
            // Each staff is given as its own stack through giveOrDrop, so any that do not fit are
            // dropped one by one.
            for (int index = 0; index < TUTORIAL_ISLAND_DRAMEN_STAFF_REWARD; index++) {
                giveOrDrop(player, new ItemStack(ModItems.DRAMEN_STAFF.get()));
            }
        }
        if (quest == QuestType.AN_ESTATE_BETWEEN_WORLDS) {
            PlayerOwnedHouseSystem.grantDeed(player);
        }
        if (quest == QuestType.IMP_CATCHER) {
            giveOrDrop(player, new ItemStack(OsrsGeneratedContent.AMULET_OF_ACCURACY.get()));
            player.containerMenu.broadcastChanges();
            player.sendSystemMessage(Component.literal("Reward: Amulet of Accuracy.")
                    .withStyle(ChatFormatting.GREEN));
        }
        player.sendSystemMessage(Component.literal("Quest complete: " + quest.displayName())
                .withStyle(ChatFormatting.GOLD));
        // The generic reward line appears only when the quest grants coins or experience.
        if (quest.coinReward() > 0L || !quest.experienceRewards().isEmpty()) {
            player.sendSystemMessage(Component.literal("Reward: " + quest.coinReward()
                            + " carried GP and skill experience.")
                    .withStyle(ChatFormatting.GREEN));
        }
        if (quest == QuestType.TUTORIAL_ISLAND) {
            player.sendSystemMessage(Component.literal("Reward: 3 Dramen staffs and access to the Dramen Tree guardian.")
                    .withStyle(ChatFormatting.GREEN));
        }
        if (quest == QuestType.THE_BLOOD_MOON_RISES) {
            player.sendSystemMessage(Component.literal("Reward: permanent access to Lord Drakan's rooftop encounter.")
                    .withStyle(ChatFormatting.GREEN));
        }
        // Forty firework particles are spread around the player's upper body.
        player.serverLevel().sendParticles(ParticleTypes.FIREWORK, player.getX(), player.getY() + 1.0,
                player.getZ(), 40, 0.8, 0.9, 0.8, 0.08);
        // A null player argument makes the sound go to everyone nearby, including the player who
        // finished.
        player.serverLevel().playSound(null, player.blockPosition(),
                SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 0.9F, 1.1F);
        sync(player);
    }

    private static void giveOrDrop(ServerPlayer player, ItemStack stack) {
        // Whatever of the stack the inventory could not take is dropped at the player's position.
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
    }

    /**
     * Missing counts read as 0. A quest with no objectives counts as complete, since allMatch over
     * an empty stream is true.
     */
    private static boolean complete(QuestType quest, CompoundTag progress) {
        return quest.objectives().stream()
                .allMatch(objective -> progress.getInt(objective.id()) >= objective.target());
    }

    /**
     * Each count is clamped to the range 0 to its target, so the client never sees values above
     * the target or below zero.
     */
    private static List<Integer> progress(CompoundTag root, QuestType quest) {
        CompoundTag questProgress = root.getCompound(PROGRESS).getCompound(quest.id());
        return quest.objectives().stream()
                .map(objective -> Math.max(0, Math.min(objective.target(),
                        questProgress.getInt(objective.id()))))
                .toList();
    }

    /**
     * Ids are trimmed and unknown ones are skipped; the EnumSet removes duplicates. A blank string
     * yields an empty set.
     */
    private static Set<QuestType> completed(CompoundTag root) {
        Set<QuestType> completed = EnumSet.noneOf(QuestType.class);
        String saved = root.getString(COMPLETED);
        if (!saved.isBlank()) {
            Arrays.stream(saved.split(","))
                    .map(String::trim)
                    .map(QuestType::byId)
                    .flatMap(Optional::stream)
                    .forEach(completed::add);
        }
        return completed;
    }

    private static Set<QuestType> pendingOffers(CompoundTag root) {
        Set<QuestType> pending = EnumSet.noneOf(QuestType.class);
        String saved = root.getString(PENDING_OFFER);
        if (!saved.isBlank()) {
            Arrays.stream(saved.split(","))
                    .map(String::trim)
                    .map(QuestType::byId)
                    .flatMap(Optional::stream)
                    .forEach(pending::add);
        }
        return pending;
    }

    /**
     * Sorting the ids keeps the stored string the same for the same set, whatever order quests
     * were finished in.
     */
    private static void saveCompleted(CompoundTag root, Set<QuestType> completed) {
        root.putString(COMPLETED, completed.stream().map(QuestType::id).sorted()
                .collect(Collectors.joining(",")));
    }

    /**
     * Returns the live nested tag when it exists, but a detached new tag otherwise, so callers
     * must always store their changes.
     */
    private static CompoundTag root(Player player) {
        CompoundTag persistent = player.getPersistentData();
        return persistent.contains(ROOT, Tag.TAG_COMPOUND)
                ? persistent.getCompound(ROOT)
                : new CompoundTag();
    }

    private static void store(Player player, CompoundTag root) {
        player.getPersistentData().put(ROOT, root);
    }
}
