package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.advancement.AnotherScapeAdvancements;
import com.alsavia.anotherscape.block.OsrsMapCollisionBlock;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.loot.ChestLootBeamPayload;
import com.alsavia.anotherscape.loot.CollectionLogData;
import com.alsavia.anotherscape.loot.OsrsNpcDrops;
import com.alsavia.anotherscape.magic.HighAlchemyValues;
import com.alsavia.anotherscape.world.osrs.CoxRaidLayout;
import com.alsavia.anotherscape.world.osrs.OsrsMapChunkMaterializer;
import com.alsavia.anotherscape.world.osrs.OsrsMapData;
import com.alsavia.anotherscape.world.osrs.OsrsMapTraversal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Persists physical OSRS raid-chest rewards and routes Minecraft signature rewards directly. */
public final class RaidRewards {
    private static final String REWARDS_TAG = "AnotherscapeRaidRewards";
    private static final String COMPLETED_RAID_TAG = "anotherscapeCompletedRaid";
    private static final String COX_RARE_REWARD_TAG = "anotherscapeCoxRareReward";
    private static final String COX_PARTY_RARE_REWARD_TAG = "anotherscapeCoxPartyRareReward";
    private static final String TOA_CHEST_SLOT_TAG = "anotherscapeToaRewardChestSlot";
    private static final String TOA_RARE_REWARD_TAG = "anotherscapeToaRareReward";
    private static final String TOA_PURPLE_CHEST_TAG = "anotherscapeToaPurpleChest";
    private static final String TOB_CHEST_SLOT_TAG = "anotherscapeTobRewardChestSlot";
    private static final String TOA_RARE_STORAGE_KEY = "tombs_of_amascut_rare";
    /**
     * This matches the six rows of nine used by ChestMenu.sixRows.
     */
    private static final int CHEST_SLOTS = 54;
    private static final RewardLocation COX = new RewardLocation(
            RaidDestination.CHAMBERS_OF_XERIC, 3233, 5751, 0, 3233, 5747, 0, 1);
    private static final int COX_EXIT_CRYSTAL_X = 3232;
    private static final int COX_EXIT_CRYSTAL_Y = 5749;
    private static final int COX_EXIT_CRYSTAL_PLANE = 0;
    private static final int COX_EXIT_CRYSTAL_RADIUS = 1;
    private static final RewardLocation TOA = new RewardLocation(
            RaidDestination.TOMBS_OF_AMASCUT, 3673, 5145, 0, 3679, 5150, 0, 2);
    private static final RewardLocation TOB = new RewardLocation(
            RaidDestination.THEATRE_OF_BLOOD, 3234, 4332, 0, 3234, 4325, 0, 2);
    private static final RewardLocation FORTIS = new RewardLocation(
            RaidDestination.FORTIS_COLOSSEUM, 1821, 3108, 0, 1821, 3108, 0, 10);
    private static final List<RewardLocation> LOCATIONS = List.of(COX, TOA, TOB);

    private RaidRewards() {
    }

    /** Distinct single-count stacks that the destination's raid can reward. */
    public static List<ItemStack> possibleRewards(RaidDestination destination) {
        String source = switch (destination) {
            case CHAMBERS_OF_XERIC -> "great_olm";
            case TOMBS_OF_AMASCUT -> "tumekens_warden";
            case THEATRE_OF_BLOOD -> "verzik";
            default -> null;
        };
        // Destinations without a raid boss source, including Fortis, list nothing.
        if (source == null) return List.of();
        ResourceLocation key = ResourceLocation.fromNamespaceAndPath("anotherscape", source);
        List<ItemStack> result = new ArrayList<>();
        for (OsrsNpcDrops.DisplayDrop drop : OsrsNpcDrops.displayDrops(key)) {
            // TOA display uniques are replaced by the ToaUnique list below. Only entries present
            // in the item registry are listed.
            if (destination == RaidDestination.TOMBS_OF_AMASCUT && drop.group().equals("toa_unique")) continue;
            result.add(drop.stack().copy());
        }
        for (OsrsNpcDrops.DisplayDrop drop : OsrsNpcDrops.displayRaidCommonRewards(key)) result.add(drop.stack().copy());
        if (destination == RaidDestination.TOMBS_OF_AMASCUT) {
            for (ToaRaidRules.ToaUnique unique : ToaRaidRules.ToaUnique.values()) {
                BuiltInRegistries.ITEM.getOptional(ResourceLocation.fromNamespaceAndPath(key.getNamespace(), unique.itemId()))
                        .ifPresent(item -> result.add(new ItemStack(item)));
            }
        }
        // Stacks are deduplicated by item and components, and each one kept is normalized to count
        // 1. Empty stacks are skipped.
        List<ItemStack> distinct = new ArrayList<>();
        for (ItemStack stack : result) {
            if (!stack.isEmpty() && distinct.stream().noneMatch(existing -> ItemStack.isSameItemSameComponents(existing, stack))) {
                distinct.add(stack.copyWithCount(1));
            }
        }
        return List.copyOf(distinct);
    }

    /** Clears the previous completion marker and the destination's reward markers. */
    public static void begin(ServerPlayer player, RaidDestination destination) {
        // COMPLETED_RAID_TAG holds a single raid id, so starting any raid clears completion of
        // whichever raid was last finished. Only the starting destination's own reward markers are
        // removed.
        clearCompletion(player);
        if (destination == RaidDestination.TOMBS_OF_AMASCUT) {
            player.getPersistentData().remove(TOA_CHEST_SLOT_TAG);
            player.getPersistentData().remove(TOA_RARE_REWARD_TAG);
            player.getPersistentData().remove(TOA_PURPLE_CHEST_TAG);
        } else if (destination == RaidDestination.CHAMBERS_OF_XERIC) {
            player.getPersistentData().remove(COX_RARE_REWARD_TAG);
            player.getPersistentData().remove(COX_PARTY_RARE_REWARD_TAG);
        } else if (destination == RaidDestination.THEATRE_OF_BLOOD) {
            player.getPersistentData().remove(TOB_CHEST_SLOT_TAG);
        }
    }

    /** Places the TOA reward chests, or reseals the CoX cache when no completed party is present. */
    static void prepare(ServerLevel level, RaidDestination destination) {
        if (destination == RaidDestination.TOMBS_OF_AMASCUT) {
            ensureToaPhysicalRewardChests(level);
            return;
        }
        if (destination != RaidDestination.CHAMBERS_OF_XERIC) return;
        // The cache is resealed only when no assigned player in the level has already completed.
        // This keeps a prepare call from shutting the cache on a party that is still claiming.
        boolean completedPartyPresent = level.players().stream().anyMatch(player ->
                RaidDimension.isAssignedTo(player, destination) && isComplete(player, destination));
        if (!completedPartyPresent) setCoxRewardObjectsOpen(level, false);
    }

    /** Reseals the CoX reward objects. */
    static void resetWorldState(ServerLevel level, RaidDestination destination) {
        if (destination == RaidDestination.CHAMBERS_OF_XERIC) setCoxRewardObjectsOpen(level, false);
    }

    /** Marks finishers complete, assigns their reward chests and sends them to the reward room. */
    static void completeRaid(ServerLevel level, RaidDestination destination) {
        if (!usesRewardChest(destination)) return;
        List<ServerPlayer> finishers = completionParticipants(level, destination);
        if (finishers.isEmpty()) return;
        if (destination == RaidDestination.TOMBS_OF_AMASCUT) {
            // Slots wrap modulo 8, so a ninth finisher shares slot 0 with the first. Rare and
            // purple markers start false here and are set later by captureToaRewards.
            for (int index = 0; index < finishers.size(); index++) {
                ServerPlayer player = finishers.get(index);
                player.getPersistentData().putInt(
                        TOA_CHEST_SLOT_TAG, index % 8);
                player.getPersistentData().putBoolean(TOA_RARE_REWARD_TAG, false);
                player.getPersistentData().putBoolean(TOA_PURPLE_CHEST_TAG, false);
            }
        } else if (destination == RaidDestination.THEATRE_OF_BLOOD) {
            for (int index = 0; index < finishers.size(); index++) {
                // Theatre of Blood slots wrap modulo 5, so a sixth finisher shares a chest with
                // the first.
                finishers.get(index).getPersistentData().putInt(TOB_CHEST_SLOT_TAG,
                        index % 5);
            }
        }
        for (ServerPlayer player : finishers) {
            // The completion flag and advancement are recorded only once per completion, so
            // calling this again does not re-record advancements.
            if (!isComplete(player, destination)) {
                player.getPersistentData().putString(COMPLETED_RAID_TAG, destination.raidId());
                if (destination == RaidDestination.FORTIS_COLOSSEUM) {
                    AnotherScapeAdvancements.recordColosseumCompletion(
                            player, ColosseumFlow.maximumTierMutations(player));
                } else {
                    AnotherScapeAdvancements.recordRaidCompletion(player, destination);
                }
            }
        }
        // location() throws for destinations without a reward room. The usesRewardChest guard
        // above limits this method to the four destinations that have one.
        RewardLocation reward = location(destination);
        if (destination == RaidDestination.CHAMBERS_OF_XERIC) {
            setCoxRewardObjectsOpen(level, true);
            for (ServerPlayer player : finishers) player.sendSystemMessage(Component.literal(
                    "Chambers of Xeric complete. The crystal blocking your exit shatters; claim your reward from the Ancient chest, then climb the steps to leave.")
                    .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD));
        } else if (destination != RaidDestination.FORTIS_COLOSSEUM) {
            BlockPos target = OsrsMapTraversal.prepareCoordinate(level, reward.entryX(), reward.entryY(), reward.entryPlane());
            if (destination == RaidDestination.TOMBS_OF_AMASCUT) ensureToaPhysicalRewardChests(level);
            for (ServerPlayer player : finishers) {
                // Dead participants, who are possible for Theatre of Blood, keep their completion
                // and slot markers but are not teleported or messaged.
                if (!player.isAlive()) continue;
                float yaw = destination == RaidDestination.TOMBS_OF_AMASCUT ? 0.0f : player.getYRot();
                teleport(player, level, target, yaw);
                if (destination == RaidDestination.TOMBS_OF_AMASCUT) sendToaCompletionVisuals(player);
                player.sendSystemMessage(Component.literal(destination.displayName().getString()
                        + (destination == RaidDestination.THEATRE_OF_BLOOD
                                ? " complete. Follow the white beam to your Monumental chest, then use the Teleport crystal to leave."
                                : destination == RaidDestination.TOMBS_OF_AMASCUT
                                        ? " complete. Claim your reward, then speak to the Ghost in the centre aisle to leave."
                        : " complete. Claim your reward from the OSRS chest, then sneak-use the Worldweaver's Orb to leave."))
                        .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD));
            }
        }
        BlockPos soundAt = prepareRewardCoordinate(
                level, reward, reward.chestX(), reward.chestY(), reward.chestPlane());
        level.playSound(null, soundAt, SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 1.0f, 0.9f);
    }

    /** Marks every assigned player of a chestless challenge complete and tells them how to leave. */
    static void completeStandaloneChallenge(ServerLevel level, RaidDestination destination) {
        List<ServerPlayer> finishers = raidPlayers(level, destination);
        for (ServerPlayer player : finishers) {
            if (!isComplete(player, destination)) {
                player.getPersistentData().putString(COMPLETED_RAID_TAG, destination.raidId());
                AnotherScapeAdvancements.recordRaidCompletion(player, destination);
            }
            player.sendSystemMessage(Component.literal(destination.displayName().getString()
                    + (destination == RaidDestination.THE_FIGHT_CAVES
                            ? " complete. Your fire cape was awarded; Jad respawns in 30 seconds. Stay to fight again or sneak-use the Worldweaver's Orb to return."
                            : destination == RaidDestination.CORRUPTED_GAUNTLET
                                    ? " complete. Your rewards were awarded; sneak-use the Worldweaver's Orb to return."
                                    : " complete. Your cape was awarded; sneak-use the Worldweaver's Orb to return."))
                    .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD));
        }
    }

    /** Moves final-boss drops into each recipient's persistent personal storage. */
    static void captureFinalBossDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof OsrsNpcEntity boss)
                || !(boss.level() instanceof ServerLevel level) || !isFinalBoss(boss)) return;
        RaidDestination destination = destination(boss);
        if (destination == null) return;
        List<ItemStack> drops = new ArrayList<>(event.getDrops().stream()
                .map(ItemEntity::getItem).filter(stack -> !stack.isEmpty()).map(ItemStack::copy).toList());
        ItemStack guaranteedReward = guaranteedCompletionReward(boss);
        // The signature item is handed out directly by grantGuaranteedCompletionReward, so it is
        // stripped from the stored drops. Line 258 still adds it to the collection-log record.
        if (!guaranteedReward.isEmpty()) drops.removeIf(stack -> stack.is(guaranteedReward.getItem()));
        List<ServerPlayer> recipients = completionParticipants(level, destination);
        // With no assigned participants, the killer alone receives the rewards. If there is no
        // player killer either, recipients stays empty and the drops are still cleared below.
        if (recipients.isEmpty()) {
            ServerPlayer killer = boss.getKillCredit() instanceof ServerPlayer player
                    ? player : event.getSource().getEntity() instanceof ServerPlayer player ? player : null;
            if (killer != null) recipients = List.of(killer);
        }

        if (destination == RaidDestination.TOMBS_OF_AMASCUT) {
            captureToaRewards(boss, recipients, drops);
            // Loot now lives in personal storage, so nothing drops in the world.
            event.getDrops().clear();
            return;
        }
        if (destination == RaidDestination.CHAMBERS_OF_XERIC) {
            captureCoxRewards(boss, recipients, drops);
            event.getDrops().clear();
            return;
        }

        for (ServerPlayer recipient : recipients) {
            List<ItemStack> rewards = drops.stream().map(ItemStack::copy)
                    .collect(java.util.stream.Collectors.toCollection(ArrayList::new));
            if (destination == RaidDestination.THEATRE_OF_BLOOD) {
                rewards.addAll(OsrsNpcDrops.rollTobCommonRewards(boss.getRandom()));
            }
            List<ItemStack> recordedRewards = rewards.stream().map(ItemStack::copy)
                    .collect(java.util.stream.Collectors.toCollection(ArrayList::new));
            if (!guaranteedReward.isEmpty()) recordedRewards.add(guaranteedReward.copy());
            CollectionLogData.recordRaidReward(recipient, boss, recordedRewards);
            store(recipient, destination, rewards);
        }
        // Loot now lives in personal storage, so nothing drops in the world.
        event.getDrops().clear();
    }

    private static void captureCoxRewards(OsrsNpcEntity boss, List<ServerPlayer> recipients,
            List<ItemStack> rolledDrops) {
        if (recipients.isEmpty()) return;
        ResourceLocation uniqueSource = BuiltInRegistries.ENTITY_TYPE.getKey(OsrsGeneratedContent.GREAT_OLM.get());
        // Only the first cox_unique stack is kept, and every cox_unique stack is removed from the
        // shared roll. This means at most one purple item exists per kill, and it goes to one
        // randomly chosen recipient.
        ItemStack unique = rolledDrops.stream()
                .filter(stack -> OsrsNpcDrops.isConfiguredGroupItem(uniqueSource, "cox_unique", stack))
                .findFirst().map(ItemStack::copy).orElse(ItemStack.EMPTY);
        rolledDrops.removeIf(stack -> OsrsNpcDrops.isConfiguredGroupItem(uniqueSource, "cox_unique", stack));
        ServerPlayer winner = unique.isEmpty()
                ? null : recipients.get(boss.getRandom().nextInt(recipients.size()));
        for (ServerPlayer recipient : recipients) {
            boolean rareWinner = recipient == winner;
            recipient.getPersistentData().putBoolean(COX_RARE_REWARD_TAG, rareWinner);
            recipient.getPersistentData().putBoolean(COX_PARTY_RARE_REWARD_TAG, winner != null);
            // Each recipient gets its own copies of the shared drops plus an independent common
            // roll. Recipients never split or share stack instances.
            List<ItemStack> rewards = rolledDrops.stream().map(ItemStack::copy)
                    .collect(java.util.stream.Collectors.toCollection(ArrayList::new));
            rewards.addAll(OsrsNpcDrops.rollCoxCommonRewards(boss.getRandom()));
            if (rareWinner) rewards.add(unique.copy());
            CollectionLogData.recordRaidReward(recipient, boss, rewards);
            store(recipient, RaidDestination.CHAMBERS_OF_XERIC, rewards);
            if (winner != null) recipient.sendSystemMessage(Component.literal(rareWinner
                            ? "A purple reward is yours. Olm's cache shines red for you."
                            : "A purple reward went to " + winner.getDisplayName().getString()
                                    + ". Olm's cache shines blue for you.")
                    .withStyle(rareWinner ? ChatFormatting.RED : ChatFormatting.BLUE, ChatFormatting.BOLD));
        }
    }

    private static ServerPlayer weightedToaRewardWinner(List<ServerPlayer> recipients, OsrsNpcEntity boss) {
        int[] points = new int[recipients.size()];
        long total = 0L;
        for (int index = 0; index < recipients.size(); index++) {
            points[index] = ToaRaidFlow.rewardPoints(recipients.get(index));
            total += points[index];
        }
        // remainderUnsigned keeps the ticket in [0, total) even when nextLong() is negative. The
        // Math.max makes a party with zero total points use modulus 1, so the ticket is 0 instead
        // of dividing by zero. For example, points [100, 300] give a total of 400 and a ticket
        // from 0 to 399.
        long ticket = Long.remainderUnsigned(boss.getRandom().nextLong(), Math.max(1L, total));
        return recipients.get(ToaRaceRewards.weightedIndex(points, ticket));
    }

    private static void captureToaRewards(OsrsNpcEntity boss, List<ServerPlayer> recipients, List<ItemStack> tertiaryDrops) {
        if (recipients.isEmpty()) return;
        ResourceLocation uniqueSource = BuiltInRegistries.ENTITY_TYPE.getKey(OsrsGeneratedContent.TUMEKENS_WARDEN.get());
        int groupLootPoints = recipients.stream().mapToInt(ToaRaidFlow::rewardPoints).sum();
        int raidLevel = recipients.stream().mapToInt(ToaRaidFlow::raidLevel).max().orElse(0);
        double uniqueChance = ToaRaidRules.uniqueChance(groupLootPoints, raidLevel);
        // The unique is rolled once for the whole party. The chance uses the summed loot points of
        // all recipients and the highest raid level among them. If rollToaUnique yields an empty
        // stack, there is no winner and no purple chest, even though the chance roll passed.
        ItemStack unique = boss.getRandom().nextDouble() < uniqueChance
                ? rollToaUnique(uniqueSource, raidLevel, boss) : ItemStack.EMPTY;
        ServerPlayer winner = unique.isEmpty() ? null : weightedToaRewardWinner(recipients, boss);
        boolean purpleChest = winner != null;
        for (ServerPlayer recipient : recipients) {
            boolean rareWinner = recipient == winner;
            recipient.getPersistentData().putBoolean(TOA_RARE_REWARD_TAG, rareWinner);
            recipient.getPersistentData().putBoolean(TOA_PURPLE_CHEST_TAG, purpleChest);
            List<ItemStack> recordedRewards = tertiaryDrops.stream().map(ItemStack::copy)
                    .collect(java.util.stream.Collectors.toCollection(ArrayList::new));
            // The rare winner gets no common roll and nothing in the regular TOA storage. The
            // unique goes to the separate rare storage, and the boss's tertiary drops go straight
            // to the inventory. Only non-winners have rewards stored for their side chest.
            if (rareWinner) {
                recordedRewards.add(unique.copy());
                replaceToaRareReward(recipient, unique);
                List<ItemStack> directRewards = tertiaryDrops.stream().map(ItemStack::copy)
                        .collect(java.util.stream.Collectors.toCollection(ArrayList::new));
                giveDirectly(recipient, directRewards);
            } else {
                List<ItemStack> commonRewards = OsrsNpcDrops.rollToaCommonRewards(boss.getRandom());
                recordedRewards.addAll(commonRewards);
                store(recipient, RaidDestination.TOMBS_OF_AMASCUT, recordedRewards);
            }
            CollectionLogData.recordRaidReward(recipient, boss, recordedRewards);
            sendToaCompletionVisuals(recipient);
            recipient.sendSystemMessage(Component.literal("Raid level " + raidLevel + ": "
                    + ToaRaidFlow.rewardPoints(recipient) + " personal loot points; party unique chance "
                    + String.format(Locale.ROOT, "%.2f%%", uniqueChance * 100.0) + ".")
                    .withStyle(ChatFormatting.GOLD));
            if (winner != null) recipient.sendSystemMessage(Component.literal(rareWinner
                    ? "A rare reward answers you. The central sarcophagus glows purple and will open only for you."
                    : "The central sarcophagus glows purple for another raider. Your reward is in your assigned side chest.")
                    .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
        }
    }

    private static ItemStack rollToaUnique(ResourceLocation uniqueSource, int raidLevel, OsrsNpcEntity boss) {
        ToaRaidRules.ToaUnique selected = ToaRaidRules.selectUnique(raidLevel, boss.getRandom().nextLong());
        ResourceLocation itemKey = ResourceLocation.fromNamespaceAndPath(uniqueSource.getNamespace(), selected.itemId());
        Item item = BuiltInRegistries.ITEM.get(itemKey);
        // A missing registry key yields an empty stack, which means no winner in
        // captureToaRewards.
        return item == null || item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
    }

    /** Gives the boss's signature item to each recipient and announces it server-wide. */
    static void grantGuaranteedCompletionReward(OsrsNpcEntity boss, Entity damageSource) {
        if (!(boss.level() instanceof ServerLevel level) || TzHaarWaveFlow.suppressesCompletionReward(boss)) return;
        SignatureReward signature = signatureReward(boss);
        if (signature == null) return;
        // Party recipients apply only when the boss belongs to the same destination as its
        // signature reward. A signature boss met anywhere else rewards just the killer.
        List<ServerPlayer> recipients = destination(boss) == signature.destination()
                ? raidPlayers(level, signature.destination()) : List.of();
        if (recipients.isEmpty()) {
            ServerPlayer killer = boss.getKillCredit() instanceof ServerPlayer player
                    ? player : damageSource instanceof ServerPlayer player ? player : null;
            if (killer == null) return;
            recipients = List.of(killer);
        }
        for (ServerPlayer recipient : recipients) {
            ItemStack reward = new ItemStack(signature.item());
            // The copy is taken before Inventory.add, because add shrinks the stack it is given.
            // The chat and broadcast text read the name from this untouched copy.
            ItemStack displayReward = reward.copy();
            if (!recipient.getInventory().add(reward) && !reward.isEmpty()) {
                recipient.drop(reward, false);
                recipient.sendSystemMessage(Component.literal("Your inventory was full, so "
                        + displayReward.getHoverName().getString() + " was dropped at your feet.")
                        .withStyle(ChatFormatting.RED));
            }
            Component broadcast = Component.literal("[Boss] ").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)
                    .append(recipient.getDisplayName().copy().withStyle(ChatFormatting.YELLOW))
                    .append(Component.literal(" defeated ").withStyle(ChatFormatting.GRAY))
                    .append(boss.getDisplayName().copy().withStyle(ChatFormatting.RED))
                    .append(Component.literal(" and received ").withStyle(ChatFormatting.GRAY))
                    .append(displayReward.getHoverName().copy().withStyle(ChatFormatting.AQUA))
                    .append(Component.literal("!").withStyle(ChatFormatting.GRAY));
            level.getServer().getPlayerList().broadcastSystemMessage(broadcast, false);
        }
    }

    /** Preview a deterministic signature reward without consuming it. */
    public static ItemStack guaranteedCompletionReward(OsrsNpcEntity boss) {
        SignatureReward signature = signatureReward(boss);
        return signature == null ? ItemStack.EMPTY : new ItemStack(signature.item());
    }

    private static SignatureReward signatureReward(OsrsNpcEntity boss) {
        if (boss.getType() == OsrsGeneratedContent.TZTOK_JAD.get()) {
            return new SignatureReward(RaidDestination.THE_FIGHT_CAVES, OsrsGeneratedContent.FIRE_CAPE.get());
        }
        if (boss.getType() == OsrsGeneratedContent.TZKAL_ZUK.get()) {
            return new SignatureReward(RaidDestination.THE_INFERNO, OsrsGeneratedContent.INFERNAL_CAPE.get());
        }
        if (boss.getType() == OsrsGeneratedContent.SOL_HEREDIT.get()) {
            return new SignatureReward(RaidDestination.FORTIS_COLOSSEUM,
                    OsrsGeneratedContent.DIZANAS_QUIVER.get());
        }
        return null;
    }

    /** Split exact coins into Anotherscape coin stacks in every assigned raid storage. */
    public static boolean captureFinalBossCoins(OsrsNpcEntity boss, long coins) {
        if (!(boss.level() instanceof ServerLevel level) || !isFinalBoss(boss)) return false;
        RaidDestination destination = destination(boss);
        if (destination == null) return false;
        List<ItemStack> coinStacks = coinStacks(coins);
        // Every assigned player receives the full amount, not a share. store copies each stack, so
        // reusing one list for all recipients is fine. The method returns true whenever the boss
        // is a final boss with a known destination, even if no player is present.
        for (ServerPlayer recipient : raidPlayers(level, destination)) store(recipient, destination, coinStacks);
        return true;
    }

    /**
     * For CoX, only the Olm head spawned with the primary-boss flag counts as the final boss.
     */
    public static boolean isFinalBoss(OsrsNpcEntity boss) {
        RaidDestination destination = destination(boss);
        if (destination == RaidDestination.CHAMBERS_OF_XERIC) {
            return boss.getType() == OsrsGeneratedContent.GREAT_OLM_HEAD.get()
                    && boss.getPersistentData().getBoolean("anotherscapeArenaPrimaryBoss");
        }
        if (destination == RaidDestination.TOMBS_OF_AMASCUT) return ToaRaidFlow.isFinalBoss(boss);
        if (destination == RaidDestination.FORTIS_COLOSSEUM) return ColosseumFlow.isFinalBoss(boss);
        return destination == RaidDestination.THEATRE_OF_BLOOD && TobRaidFlow.isFinalBoss(boss);
    }

    public static boolean isInteractivePosition(BlockPos position) {
        // This covers CoX, TOA and TOB only. The Fortis chest is not in LOCATIONS.
        for (RewardLocation location : LOCATIONS) {
            boolean nearFinalReward = location.destination() == RaidDestination.CHAMBERS_OF_XERIC
                    ? CoxRaidLayout.nearSourceTarget(position, 18, location.chestX(), location.chestY(),
                            location.interactionRadius())
                    : nearRaw(position, location);
            if (nearFinalReward) return true;
        }
        return false;
    }

    /** Routes interaction at either side of a multi-tile TOA/TOB reward object to its durable cache. */
    static boolean interactChest(ServerPlayer player, BlockPos clicked) {
        RaidDestination destination = RaidDimension.assignedDestination(player).orElse(null);
        RewardLocation reward = destination == null ? null : locationOrNull(destination);
        if (reward == null || !near(clicked, reward)) return false;
        // Fortis uses a wide 10-tile radius, so this additionally requires the click to hit the
        // final reward chest itself.
        if (destination == RaidDestination.FORTIS_COLOSSEUM
                && !ColosseumFlow.isFinalRewardChest(player.serverLevel(), clicked)) return false;
        if (!isComplete(player, destination)) {
            player.sendSystemMessage(Component.literal(destination == RaidDestination.CHAMBERS_OF_XERIC
                    ? "The reward chest is sealed behind Olm's crystal. Defeat Great Olm to open it."
                    : "This OSRS reward chest opens when the raid is complete.").withStyle(ChatFormatting.RED));
            return true;
        }
        if (destination == RaidDestination.TOMBS_OF_AMASCUT) {
            ToaRewardRoom.RewardTarget clickedTarget = ToaRewardRoom.targetAt(
                    OsrsMapData.osrsX(clicked.getX()), OsrsMapData.osrsY(clicked.getZ()));
            ToaRewardRoom.RewardTarget assignedTarget = assignedToaRewardTarget(player);
            // Returning false for a click that is not on a reward target leaves the interaction to
            // other handlers. The sealed and wrong-chest paths return true.
            if (clickedTarget == null) return false;
            // A rare winner's assigned target is the sarcophagus, not a side chest. Clicking any
            // other target gets a message and consumes the interaction.
            if (!clickedTarget.equals(assignedTarget)) {
                player.sendSystemMessage(Component.literal(hasToaRareReward(player)
                        ? "Your side chest is empty. Your rare reward waits in the purple central sarcophagus."
                        : clickedTarget.sarcophagus()
                                ? hasToaPurpleChest(player)
                                        ? "The purple sarcophagus chose another raider. Use your assigned side chest."
                                        : "The sarcophagus glows white; your common reward is in your assigned side chest."
                        : "That side chest belongs to another raider.")
                        .withStyle(hasToaPurpleChest(player) ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.WHITE));
                return true;
            }
            sendToaVisual(player, clickedTarget.objectId());
        } else if (destination == RaidDestination.THEATRE_OF_BLOOD) {
            TobRewardRoom.ChestPosition clickedChest = TobRewardRoom.chestAt(
                    OsrsMapData.osrsX(clicked.getX()), OsrsMapData.osrsY(clicked.getZ()));
            if (clickedChest == null) return false;
            if (!clickedChest.equals(assignedTobChest(player))) {
                player.sendSystemMessage(Component.literal(
                        "That Monumental chest belongs to another raider. Follow the beam to yours.")
                        .withStyle(ChatFormatting.WHITE));
                return true;
            }
        }
        boolean toaRareReward = destination == RaidDestination.TOMBS_OF_AMASCUT && hasToaRareReward(player);
        // The rare storage has 9 slots and opens as one row. All other storage is 54 slots and
        // opens as six rows.
        SimpleContainer rewards = toaRareReward ? openToaRareStorage(player) : openStorage(player, destination);
        player.openMenu(new SimpleMenuProvider((containerId, inventory, menuPlayer) -> toaRareReward
                ? new ChestMenu(MenuType.GENERIC_9x1, containerId, inventory, rewards, 1)
                : ChestMenu.sixRows(containerId, inventory, rewards),
                Component.literal(destination.displayName().getString()
                        + (toaRareReward ? " Rare Reward" : " Rewards"))));
        player.serverLevel().playSound(null, clicked, SoundEvents.CHEST_OPEN, SoundSource.BLOCKS, 0.8f, 1.0f);
        return true;
    }

    static boolean isComplete(ServerPlayer player, RaidDestination destination) {
        return destination.raidId().equals(player.getPersistentData().getString(COMPLETED_RAID_TAG));
    }

    static void clearCompletion(ServerPlayer player) {
        player.getPersistentData().remove(COMPLETED_RAID_TAG);
    }

    /** Preserves every Anotherscape-owned raid claim marker across player cloning. */
    static void copyRewards(ServerPlayer original, ServerPlayer clone) {
        if (original.getPersistentData().contains(REWARDS_TAG)) {
            // The compound is copied so the clone does not share the original's tag. Each marker
            // is copied only when present, so an absent marker stays absent rather than becoming a
            // default.
            clone.getPersistentData().put(REWARDS_TAG, original.getPersistentData().getCompound(REWARDS_TAG).copy());
        }
        if (original.getPersistentData().contains(COMPLETED_RAID_TAG)) {
            clone.getPersistentData().putString(COMPLETED_RAID_TAG, original.getPersistentData().getString(COMPLETED_RAID_TAG));
        }
        if (original.getPersistentData().contains(COX_RARE_REWARD_TAG)) {
            clone.getPersistentData().putBoolean(COX_RARE_REWARD_TAG,
                    original.getPersistentData().getBoolean(COX_RARE_REWARD_TAG));
        }
        if (original.getPersistentData().contains(COX_PARTY_RARE_REWARD_TAG)) {
            clone.getPersistentData().putBoolean(COX_PARTY_RARE_REWARD_TAG,
                    original.getPersistentData().getBoolean(COX_PARTY_RARE_REWARD_TAG));
        }
        if (original.getPersistentData().contains(TOA_CHEST_SLOT_TAG)) {
            clone.getPersistentData().putInt(TOA_CHEST_SLOT_TAG,
                    original.getPersistentData().getInt(TOA_CHEST_SLOT_TAG));
        }
        if (original.getPersistentData().contains(TOA_RARE_REWARD_TAG)) {
            clone.getPersistentData().putBoolean(TOA_RARE_REWARD_TAG,
                    original.getPersistentData().getBoolean(TOA_RARE_REWARD_TAG));
        }
        if (original.getPersistentData().contains(TOA_PURPLE_CHEST_TAG)) {
            clone.getPersistentData().putBoolean(TOA_PURPLE_CHEST_TAG,
                    original.getPersistentData().getBoolean(TOA_PURPLE_CHEST_TAG));
        }
        if (original.getPersistentData().contains(TOB_CHEST_SLOT_TAG)) {
            clone.getPersistentData().putInt(TOB_CHEST_SLOT_TAG,
                    original.getPersistentData().getInt(TOB_CHEST_SLOT_TAG));
        }
    }

    public static ChestLootBeamPayload.Beam personalCoxLootBeam(ServerPlayer player) {
        // Returns null once storage is empty, so the beam disappears after everything is claimed.
        if (!RaidDimension.isAssignedTo(player, RaidDestination.CHAMBERS_OF_XERIC)
                || !isComplete(player, RaidDestination.CHAMBERS_OF_XERIC)
                || !hasContents(openStorage(player, RaidDestination.CHAMBERS_OF_XERIC))) return null;
        BlockPos cache = CoxRaidLayout.targetTileCenter(18, COX.chestX(), COX.chestY(),
                COX.chestPlane(), OsrsMapData.forServer(player.server));
        // Beam kinds are 2 for the CoX purple winner, 3 for other members of a party that got a
        // purple, and 0 otherwise.
        int kind = player.getPersistentData().getBoolean(COX_RARE_REWARD_TAG) ? 2
                : player.getPersistentData().getBoolean(COX_PARTY_RARE_REWARD_TAG) ? 3 : 0;
        return new ChestLootBeamPayload.Beam(cache, kind);
    }

    public static ChestLootBeamPayload.Beam personalToaLootBeam(ServerPlayer player) {
        if (!RaidDimension.isAssignedTo(player, RaidDestination.TOMBS_OF_AMASCUT)
                || !isComplete(player, RaidDestination.TOMBS_OF_AMASCUT)) return null;
        boolean rareReward = hasToaRareReward(player);
        SimpleContainer rewards = rareReward ? openToaRareStorage(player)
                : openStorage(player, RaidDestination.TOMBS_OF_AMASCUT);
        if (!hasContents(rewards)) return null;
        // The rare winner's beam marks the sarcophagus with kind 1. Everyone else's marks their
        // side chest with kind 0.
        return toaLootBeam(player, rareReward
                ? ToaRewardRoom.sarcophagus() : assignedToaChest(player), rareReward ? 1 : 0);
    }

    public static ChestLootBeamPayload.Beam personalToaPartyRareBeam(ServerPlayer player) {
        if (!RaidDimension.isAssignedTo(player, RaidDestination.TOMBS_OF_AMASCUT)
                || !isComplete(player, RaidDestination.TOMBS_OF_AMASCUT)
                || !hasToaPurpleChest(player) || hasToaRareReward(player)) return null;
        return toaLootBeam(player, ToaRewardRoom.sarcophagus(), 1);
    }

    public static ChestLootBeamPayload.Beam personalTobLootBeam(ServerPlayer player) {
        if (!RaidDimension.isAssignedTo(player, RaidDestination.THEATRE_OF_BLOOD)
                || !isComplete(player, RaidDestination.THEATRE_OF_BLOOD)
                || !hasContents(openStorage(player, RaidDestination.THEATRE_OF_BLOOD))) return null;
        TobRewardRoom.ChestPosition chest = assignedTobChest(player);
        BlockPos beamBase = tobLootBeamPosition(player.serverLevel(), chest);
        return new ChestLootBeamPayload.Beam(beamBase, 0);
    }

    private static BlockPos tobLootBeamPosition(ServerLevel level, TobRewardRoom.ChestPosition chest) {
        OsrsMapData data = OsrsMapData.forServer(level.getServer());
        int blockX = OsrsMapData.minecraftCenterX(chest.osrsX());
        int blockZ = OsrsMapData.minecraftCenterZ(chest.osrsY());
        int floorY = OsrsMapChunkMaterializer.reconstructedSurfaceYAtBlock(data, 0, blockX, blockZ);
        // This uses the same MIN_VALUE fallback as toaPhysicalChestPos.
        if (floorY == Integer.MIN_VALUE) {
            floorY = OsrsMapTraversal.prepareCoordinate(level, chest.osrsX(), chest.osrsY(), 0).getY() - 1;
        }
        // Start the beam one block above the floor.
        return new BlockPos(blockX, floorY + 1, blockZ);
    }

    private static ChestLootBeamPayload.Beam toaLootBeam(ServerPlayer player,
            ToaRewardRoom.RewardTarget target, int kind) {
        BlockPos beamBase = canonicalToaPhysicalChestPos(player.serverLevel(),
                ToaRewardRoom.rewardMarkerAnchor(target));
        return new ChestLootBeamPayload.Beam(beamBase, kind);
    }

    /** Places a paired vanilla chest at each TOA reward object. */
    private static void ensureToaPhysicalRewardChests(ServerLevel level) {
        // This prepares the TOA entry tile before any chest blocks are placed.
        OsrsMapTraversal.prepareCoordinate(level, 3679, 5150, 0);
        for (ToaRewardRoom.PhysicalChest chest : ToaRewardRoom.physicalChests()) {
            Direction facing = chestFacing(chest.facing());
            BlockPos left = toaPhysicalChestPos(level, chest);
            // The RIGHT half sits clockwise of the facing. That relation must match the LEFT/RIGHT
            // chest types for the two blocks to join as one double chest.
            BlockPos right = left.relative(facing.getClockWise());
            BlockState leftState = Blocks.CHEST.defaultBlockState()
                    .setValue(ChestBlock.FACING, facing).setValue(ChestBlock.TYPE, ChestType.LEFT);
            BlockState rightState = Blocks.CHEST.defaultBlockState()
                    .setValue(ChestBlock.FACING, facing).setValue(ChestBlock.TYPE, ChestType.RIGHT);
            // UPDATE_CLIENTS sends the change to clients without neighbour updates.
            level.setBlock(left, leftState, Block.UPDATE_CLIENTS);
            level.setBlock(right, rightState, Block.UPDATE_CLIENTS);
        }
        // This runs after placement, so the sarcophagus position never keeps a vanilla chest.
        removeObsoleteToaSarcophagusChest(level);
    }

    /** Removes any vanilla chest left at the sarcophagus position. */
    private static void removeObsoleteToaSarcophagusChest(ServerLevel level) {
        ToaRewardRoom.PhysicalChest chest = ToaRewardRoom.removedSarcophagusChest();
        Direction facing = chestFacing(chest.facing());
        BlockPos left = toaPhysicalChestPos(level, chest);
        BlockPos right = left.relative(facing.getClockWise());
        if (level.getBlockState(left).is(Blocks.CHEST)) level.removeBlock(left, false);
        if (level.getBlockState(right).is(Blocks.CHEST)) level.removeBlock(right, false);
    }

    /** Picks one deterministic half of the paired chest as the beam base. */
    private static BlockPos canonicalToaPhysicalChestPos(ServerLevel level,
            ToaRewardRoom.PhysicalChest chest) {
        BlockPos left = toaPhysicalChestPos(level, chest);
        BlockPos right = left.relative(chestFacing(chest.facing()).getClockWise());
        // Choosing the half with smaller X, then smaller Z, gives the same beam base no matter
        // which way the chest faces.
        return right.getX() < left.getX()
                || (right.getX() == left.getX() && right.getZ() < left.getZ()) ? right : left;
    }

    private static BlockPos toaPhysicalChestPos(ServerLevel level, ToaRewardRoom.PhysicalChest chest) {
        ToaRewardRoom.RewardTarget target = chest.target();
        OsrsMapData data = OsrsMapData.forServer(level.getServer());
        OsrsMapData.ObjectProfile profile = data.object(target.objectId());
        int width = Math.max(1, profile.sizeX());
        int depth = Math.max(1, profile.sizeY());
        // Centre of the object's footprint, three blocks per tile.
        double centerX = OsrsMapData.minecraftX(target.osrsX()) + width * 3 / 2.0;
        double centerZ = OsrsMapData.minecraftZ(target.osrsY()) + 1.5 - (depth - 1) * 3 / 2.0;
        // The sarcophagus chest sits offset from its footprint centre.
        if (target.sarcophagus()) {
            centerX += 3.0;
            centerZ -= 1.5;
        }
        int blockX = (int) Math.floor(centerX) + chest.offsetX();
        int blockZ = (int) Math.floor(centerZ) + chest.offsetZ();
        int floorY = OsrsMapChunkMaterializer.reconstructedSurfaceYAtBlock(data, 0, blockX, blockZ);
        // MIN_VALUE means no reconstructed surface is known. In that case the prepared standing
        // position minus one is taken as the floor.
        if (floorY == Integer.MIN_VALUE) {
            floorY = OsrsMapTraversal.prepareCoordinate(level, target.osrsX(), target.osrsY(), 0).getY() - 1;
        }
        // The chest stands on the block above the floor.
        return new BlockPos(blockX, floorY + 1, blockZ);
    }

    private static Direction chestFacing(ToaRewardRoom.Facing facing) {
        return switch (facing) {
            case NORTH -> Direction.NORTH;
            case EAST -> Direction.EAST;
            case SOUTH -> Direction.SOUTH;
            case WEST -> Direction.WEST;
        };
    }

    /** Open or close the ordinary OSRS door blockers around a reward cache's footprint. */
    static void setCacheDoorOpen(ServerLevel level, int osrsX, int osrsY, int plane, int radiusTiles, boolean open) {
        BlockPos prepared = OsrsMapTraversal.prepareCoordinate(level, osrsX, osrsY, plane);
        // The radius is inclusive in tiles. maxX is one block short of the tile after the last, so
        // the last tile is covered fully. Z is min/maxed because the Z mapping may run opposite to
        // OSRS y.
        int minX = OsrsMapData.minecraftX(osrsX - radiusTiles);
        int maxX = OsrsMapData.minecraftX(osrsX + radiusTiles + 1) - 1;
        int firstZ = OsrsMapData.minecraftZ(osrsY - radiusTiles);
        int secondZ = OsrsMapData.minecraftZ(osrsY + radiusTiles);
        int minZ = Math.min(firstZ, secondZ);
        int maxZ = Math.max(firstZ, secondZ) + OsrsMapData.HORIZONTAL_SCALE - 1;
        // The search spans 8 blocks below to 20 above the prepared position, clamped to the build
        // height.
        int minY = Math.max(level.getMinBuildHeight(), prepared.getY() - 8);
        int maxY = Math.min(level.getMaxBuildHeight() - 1, prepared.getY() + 20);
        for (BlockPos cursor : BlockPos.betweenClosed(minX, minY, minZ, maxX, maxY, maxZ)) {
            BlockState state = level.getBlockState(cursor);
            // Only door collision blocks whose OPEN state differs are rewritten, which avoids
            // redundant block updates.
            if (state.is(ModBlocks.OSRS_MAP_COLLISION.get()) && state.getValue(OsrsMapCollisionBlock.DOOR)
                    && state.getValue(OsrsMapCollisionBlock.OPEN) != open) {
                level.setBlock(cursor, state.setValue(OsrsMapCollisionBlock.OPEN, open), Block.UPDATE_ALL);
            }
        }
    }

    private static void setCoxRewardObjectsOpen(ServerLevel level, boolean open) {
        setCoxCacheDoorOpen(level, COX.chestX(), COX.chestY(), COX.chestPlane(),
                COX.interactionRadius(), open);
        setCoxCacheDoorOpen(level, COX_EXIT_CRYSTAL_X, COX_EXIT_CRYSTAL_Y,
                COX_EXIT_CRYSTAL_PLANE, COX_EXIT_CRYSTAL_RADIUS, open);
    }

    private static void setCoxCacheDoorOpen(ServerLevel level, int osrsX, int osrsY, int plane, int radiusTiles, boolean open) {
        // Room 18 is used throughout for CoX reward coordinates. Keep it in step with near,
        // personalCoxLootBeam and prepareRewardCoordinate.
        CoxRaidLayout.Room room = CoxRaidLayout.room(18);
        BlockPos prepared = OsrsMapTraversal.prepareCoxCoordinate(level, 18, osrsX, osrsY, plane);
        int minX = room.targetTileX(osrsX - radiusTiles, osrsY);
        int maxX = room.targetTileX(osrsX + radiusTiles + 1, osrsY) - 1;
        int firstZ = room.targetTileZ(osrsX, osrsY - radiusTiles);
        // secondZ is the start of the last tile. The +3-1 on maxZ extends the range over that
        // tile's three-block width.
        int secondZ = room.targetTileZ(osrsX, osrsY + radiusTiles);
        int minZ = Math.min(firstZ, secondZ);
        int maxZ = Math.max(firstZ, secondZ) + OsrsMapData.HORIZONTAL_SCALE - 1;
        int minY = Math.max(level.getMinBuildHeight(), prepared.getY() - 8);
        int maxY = Math.min(level.getMaxBuildHeight() - 1, prepared.getY() + 20);
        for (BlockPos cursor : BlockPos.betweenClosed(minX, minY, minZ, maxX, maxY, maxZ)) {
            BlockState state = level.getBlockState(cursor);
            if (state.is(ModBlocks.OSRS_MAP_COLLISION.get()) && state.getValue(OsrsMapCollisionBlock.DOOR)
                    && state.getValue(OsrsMapCollisionBlock.OPEN) != open) {
                level.setBlock(cursor, state.setValue(OsrsMapCollisionBlock.OPEN, open),
                        Block.UPDATE_ALL);
            }
        }
    }

    /** Stores drops in the player's persisted reward storage for the destination. */
    static void storeRewards(ServerPlayer player, RaidDestination destination, Collection<ItemStack> drops) {
        store(player, destination, drops);
    }

    /** Prices only unclaimed persisted rewards by their high-alchemy values, saturating at Long.MAX_VALUE. */
    static long storedAlchemyValue(ServerPlayer player, RaidDestination destination) {
        PersistedRewardContainer rewards = openStorage(player, destination);
        long total = 0L;
        for (int slot = 0; slot < rewards.getContainerSize(); slot++) {
            ItemStack stack = rewards.getItem(slot);
            long value = HighAlchemyValues.value(stack);
            // Both steps saturate instead of overflowing. For example, a value of 2^62 with a
            // count of 4 exceeds MAX/4, so the addition becomes Long.MAX_VALUE. Math.max(1, count)
            // avoids dividing by zero on empty stacks.
            long addition = value > Long.MAX_VALUE / Math.max(1, stack.getCount())
                    ? Long.MAX_VALUE : value * stack.getCount();
            total = total > Long.MAX_VALUE - addition ? Long.MAX_VALUE : total + addition;
        }
        return total;
    }

    /** Claims stacks one at a time, leaving only stacks that were genuinely unable to join inventory. */
    static ClaimResult claimAllToInventory(ServerPlayer player, RaidDestination destination) {
        PersistedRewardContainer rewards = openStorage(player, destination);
        int claimedStacks = 0;
        List<ItemStack> remainders = new ArrayList<>();
        for (int slot = 0; slot < rewards.getContainerSize(); slot++) {
            // removeItemNoUpdate empties each slot without triggering a save per slot. The single
            // setChanged below writes the final state once.
            ItemStack reward = rewards.removeItemNoUpdate(slot);
            if (reward.isEmpty()) continue;
            int originalCount = reward.getCount();
            player.getInventory().add(reward);
            // This counts stacks that moved fully or partly, so a stack that only partly fit still
            // counts as claimed and also leaves a remainder.
            if (reward.getCount() < originalCount) claimedStacks++;
            if (!reward.isEmpty()) remainders.add(reward.copy());
        }
        // Remainders are re-added with addItem, so they may merge into fewer slots than they came
        // from.
        for (ItemStack remainder : remainders) rewards.addItem(remainder);
        rewards.setChanged();
        player.getInventory().setChanged();
        return new ClaimResult(claimedStacks, !remainders.isEmpty());
    }

    /** Removes the destination's persisted rewards. */
    static void clearStoredRewards(ServerPlayer player, RaidDestination destination) {
        CompoundTag root = player.getPersistentData().getCompound(REWARDS_TAG);
        root.remove(destination.raidId());
        player.getPersistentData().put(REWARDS_TAG, root);
    }

    /**
     * The persisted container holds 54 slots. Anything that does not fit goes to the inventory,
     * and if the inventory is full it is dropped at the player's feet.
     */
    private static void store(ServerPlayer player, RaidDestination destination, Collection<ItemStack> drops) {
        PersistedRewardContainer rewards = openStorage(player, destination);
        for (ItemStack drop : drops) {
            ItemStack remainder = rewards.addItem(drop.copy());
            if (!remainder.isEmpty() && !player.getInventory().add(remainder)) player.drop(remainder, false);
        }
        rewards.setChanged();
    }

    private static void replaceToaRareReward(ServerPlayer player, ItemStack reward) {
        PersistedRewardContainer rewards = openToaRareStorage(player);
        List<ItemStack> pendingRewards = new ArrayList<>();
        for (int slot = 0; slot < rewards.getContainerSize(); slot++) {
            ItemStack pending = rewards.removeItemNoUpdate(slot);
            if (!pending.isEmpty()) pendingRewards.add(pending);
        }
        // Earlier pending stacks go straight to the player so only the chosen rare item stays displayed.
        giveDirectly(player, pendingRewards);
        displaySingleToaRareReward(rewards, reward);
    }

    /**
     * Slot 4 is the middle of the nine-slot row. The count is forced to 1.
     */
    private static void displaySingleToaRareReward(SimpleContainer rewards, ItemStack reward) {
        rewards.clearContent();
        if (!reward.isEmpty()) {
            ItemStack displayedReward = reward.copy();
            displayedReward.setCount(1);
            rewards.setItem(4, displayedReward);
        }
        rewards.setChanged();
    }

    private static void giveDirectly(ServerPlayer player, Collection<ItemStack> drops) {
        for (ItemStack drop : drops) {
            ItemStack remainder = drop.copy();
            if (!player.getInventory().add(remainder) && !remainder.isEmpty()) player.drop(remainder, false);
        }
        player.getInventory().setChanged();
    }

    /**
     * This is a greedy split over the denominations 10,000, 1,000, 250, 3 and 1. For example,
     * 12,759 becomes 1×10,000, 2×1,000, 3×250 and 3×3. A negative amount is clamped to 0 and
     * yields an empty list.
     */
    private static List<ItemStack> coinStacks(long amount) {
        List<ItemStack> result = new ArrayList<>();
        long remaining = Math.max(0L, amount);
        remaining = appendCoins(result, remaining, ModItems.COINS_10000.get(), 10_000L);
        remaining = appendCoins(result, remaining, ModItems.COINS_1000.get(), 1_000L);
        remaining = appendCoins(result, remaining, ModItems.COINS_250.get(), 250L);
        remaining = appendCoins(result, remaining, ModItems.COINS_3.get(), 3L);
        appendCoins(result, remaining, ModItems.COINS.get(), 1L);
        return result;
    }

    /**
     * Counts larger than the item's default max stack size are split across several stacks. The
     * return value is the amount left over for smaller denominations.
     */
    private static long appendCoins(List<ItemStack> output, long amount, Item item, long value) {
        long count = amount / value;
        int maxStack = item.getDefaultMaxStackSize();
        while (count > 0) {
            int stackSize = (int) Math.min(count, maxStack);
            output.add(new ItemStack(item, stackSize));
            count -= stackSize;
        }
        return amount % value;
    }

    private static PersistedRewardContainer openStorage(ServerPlayer player, RaidDestination destination) {
        return openStorage(player, destination.raidId(), CHEST_SLOTS, true);
    }

    private static boolean hasContents(SimpleContainer container) {
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            if (!container.getItem(slot).isEmpty()) return true;
        }
        return false;
    }

    private static PersistedRewardContainer openToaRareStorage(ServerPlayer player) {
        return openStorage(player, TOA_RARE_STORAGE_KEY, 9, false);
    }

    /**
     * Each call builds a new container loaded from NBT, and a missing key gives an empty
     * container. Two containers open on the same key do not see each other's changes, and the last
     * setChanged wins.
     */
    private static PersistedRewardContainer openStorage(ServerPlayer player, String storageKey,
            int slots, boolean acceptsItems) {
        PersistedRewardContainer container = new PersistedRewardContainer(player, storageKey, slots, acceptsItems);
        CompoundTag root = player.getPersistentData().getCompound(REWARDS_TAG);
        ContainerHelper.loadAllItems(root.getCompound(storageKey), container.getItems(), player.registryAccess());
        return container;
    }

    private static void save(ServerPlayer player, String storageKey, SimpleContainer container) {
        // getCompound returns a fresh empty tag when REWARDS_TAG is absent, so the root must be
        // put back for the write to persist. clearStoredRewards follows the same pattern.
        CompoundTag root = player.getPersistentData().getCompound(REWARDS_TAG);
        CompoundTag items = new CompoundTag();
        ContainerHelper.saveAllItems(items, container.getItems(), true, player.registryAccess());
        root.put(storageKey, items);
        player.getPersistentData().put(REWARDS_TAG, root);
    }

    private static List<ServerPlayer> raidPlayers(ServerLevel level, RaidDestination destination) {
        return level.players().stream().filter(ServerPlayer::isAlive)
                .filter(player -> RaidDimension.isAssignedTo(player, destination)).toList();
    }

    static List<ServerPlayer> completionParticipants(ServerLevel level, RaidDestination destination) {
        // Every other destination counts only living assigned players.
        if (destination != RaidDestination.THEATRE_OF_BLOOD) return raidPlayers(level, destination);
        // Theatre of Blood also counts assigned players who are no longer alive.
        return level.players().stream()
                .filter(player -> RaidDimension.isAssignedTo(player, destination))
                .toList();
    }

    private static RaidDestination destination(OsrsNpcEntity boss) {
        return RaidDestination.byRaidId(boss.getPersistentData().getString("anotherscapeRaidId")).orElse(null);
    }

    private static boolean usesRewardChest(RaidDestination destination) {
        return destination == RaidDestination.CHAMBERS_OF_XERIC
                || destination == RaidDestination.TOMBS_OF_AMASCUT
                || destination == RaidDestination.THEATRE_OF_BLOOD
                || destination == RaidDestination.FORTIS_COLOSSEUM;
    }

    private static RewardLocation location(RaidDestination destination) {
        RewardLocation result = locationOrNull(destination);
        if (result == null) throw new IllegalArgumentException("No reward room for " + destination);
        return result;
    }

    private static RewardLocation locationOrNull(RaidDestination destination) {
        // Fortis is kept out of LOCATIONS and resolved here.
        if (destination == RaidDestination.FORTIS_COLOSSEUM) return FORTIS;
        for (RewardLocation location : LOCATIONS) if (location.destination() == destination) return location;
        return null;
    }

    private static boolean near(BlockPos position, RewardLocation location) {
        if (location.destination() == RaidDestination.CHAMBERS_OF_XERIC) {
            return CoxRaidLayout.nearSourceTarget(position, 18, location.chestX(),
                    location.chestY(), location.interactionRadius());
        }
        return nearRaw(position, location);
    }

    private static boolean nearRaw(BlockPos position, RewardLocation location) {
        int osrsX = OsrsMapData.osrsX(position.getX());
        int osrsY = OsrsMapData.osrsY(position.getZ());
        // TOA and TOB have several reward targets; match any of them.
        if (location.destination() == RaidDestination.TOMBS_OF_AMASCUT) {
            return ToaRewardRoom.isNearRewardTarget(osrsX, osrsY);
        }
        if (location.destination() == RaidDestination.THEATRE_OF_BLOOD) {
            return TobRewardRoom.isNearChest(osrsX, osrsY);
        }
        // The radius is an inclusive square. For example, radius 10 covers 21×21 tiles around the
        // chest.
        return Math.abs(osrsX - location.chestX()) <= location.interactionRadius()
                && Math.abs(osrsY - location.chestY()) <= location.interactionRadius();
    }

    private static BlockPos prepareRewardCoordinate(ServerLevel level, RewardLocation location,
                                                    int osrsX, int osrsY, int plane) {
        return location.destination() == RaidDestination.CHAMBERS_OF_XERIC
                ? OsrsMapTraversal.prepareCoxCoordinate(level, 18, osrsX, osrsY, plane)
                : OsrsMapTraversal.prepareCoordinate(level, osrsX, osrsY, plane);
    }

    private static void teleport(ServerPlayer player, ServerLevel level, BlockPos target, float yaw) {
        // Dismounting first and zeroing velocity and fall distance keep the player from carrying
        // motion or fall damage into the reward room.
        player.stopRiding();
        player.teleportTo(level, target.getX() + 0.5, target.getY(), target.getZ() + 0.5, yaw, 0.0f);
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0f;
    }

    private static ToaRewardRoom.RewardTarget assignedToaChest(ServerPlayer player) {
        // When no slot was assigned, the slot falls back to the UUID hash. floorMod keeps both
        // that value and any stored value in 0..7; for example, a hash of -3 maps to 5.
        int slot = player.getPersistentData().contains(TOA_CHEST_SLOT_TAG)
                ? player.getPersistentData().getInt(TOA_CHEST_SLOT_TAG)
                : Math.floorMod(player.getUUID().hashCode(), 8);
        return ToaRewardRoom.playerChest(Math.floorMod(slot, 8));
    }

    private static TobRewardRoom.ChestPosition assignedTobChest(ServerPlayer player) {
        // This is the same fallback as the TOA slot, wrapping into 0..4.
        int slot = player.getPersistentData().contains(TOB_CHEST_SLOT_TAG)
                ? player.getPersistentData().getInt(TOB_CHEST_SLOT_TAG)
                : Math.floorMod(player.getUUID().hashCode(), 5);
        return TobRewardRoom.playerChest(Math.floorMod(slot, 5));
    }

    private static boolean hasToaRareReward(ServerPlayer player) {
        return player.getPersistentData().getBoolean(TOA_RARE_REWARD_TAG);
    }

    private static boolean hasToaPurpleChest(ServerPlayer player) {
        return player.getPersistentData().getBoolean(TOA_PURPLE_CHEST_TAG);
    }

    private static ToaRewardRoom.RewardTarget assignedToaRewardTarget(ServerPlayer player) {
        return hasToaRareReward(player)
                ? ToaRewardRoom.sarcophagus() : assignedToaChest(player);
    }

    private static void sendToaVisual(ServerPlayer player, int objectId) {
        // The light is purple only for the sarcophagus in a purple party. Every other target glows
        // white.
        int lightRgb = ToaRewardRoom.isSarcophagusObject(objectId)
                && hasToaPurpleChest(player) ? 0xB13CFF : 0xFFFFFF;
        PacketDistributor.sendToPlayer(player, new RaidChestAnimationPayload(objectId, lightRgb));
    }

    private static void clearToaVisuals(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, new RaidChestAnimationPayload(0, 0));
    }

    /**
     * The reset payload (0, 0) is sent first so earlier highlights are cleared. The side chest is
     * highlighted only for players whose reward is in a side chest.
     */
    private static void sendToaCompletionVisuals(ServerPlayer player) {
        clearToaVisuals(player);
        sendToaVisual(player, 46220);
        if (!hasToaRareReward(player)) sendToaVisual(player, assignedToaChest(player).objectId());
    }

    private static final class PersistedRewardContainer extends SimpleContainer {
        private final ServerPlayer owner;
        private final String storageKey;
        private final boolean acceptsItems;

        private PersistedRewardContainer(ServerPlayer owner, String storageKey, int slots,
                boolean acceptsItems) {
            super(slots);
            this.owner = owner;
            this.storageKey = storageKey;
            this.acceptsItems = acceptsItems;
        }

        @Override
        public boolean canPlaceItem(int slot, ItemStack stack) {
            return acceptsItems;
        }

        /**
         * Every change that must survive has to end in setChanged. This override writes the whole
         * container back to the player's persistent data under storageKey.
         */
        @Override
        public void setChanged() {
            super.setChanged();
            save(owner, storageKey, this);
        }
    }

    private record RewardLocation(RaidDestination destination, int chestX, int chestY, int chestPlane,
                                  int entryX, int entryY, int entryPlane, int interactionRadius) {
    }

    private record SignatureReward(RaidDestination destination, Item item) {
    }

    record ClaimResult(int claimedStacks, boolean remainingRewards) {
    }
}
