/*
 * Runs server-side random events: a per-player countdown spawns one of four NPC kinds near an
 * eligible player, the NPC follows its owner, and a main-hand interaction by that owner grants a
 * kind-specific reward once. State lives in persistent tags. The player's tag holds the countdown,
 * and the NPC's tag holds the marker, owner UUID, expiry tick, kind id and claimed flag.
 * onEntityTick discards the NPC once it expires or its owner is missing, elsewhere or ineligible.
 * The damage handler cancels damage to marked NPCs, and the clone handler keeps the countdown
 * across player copies.
 */
package com.alsavia.anotherscape.random;

import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.arena.RaidDimension;
import com.alsavia.anotherscape.economy.CoinPouchData;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.skill.SkillProgress;
import com.alsavia.anotherscape.skill.SkillsBookData;
import com.alsavia.anotherscape.world.SpawnHubDimension;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class RandomEventSystem {
    /**
     * Keys in the NPC's persistent tag; the marker alone decides isRandomEvent, so any
     * OsrsNpcEntity carrying it is handled as an event NPC by every handler here.
     */
    private static final String EVENT_MARKER = "AnotherscapeRandomEvent";
    private static final String EVENT_OWNER = "AnotherscapeRandomEventOwner";
    private static final String EVENT_EXPIRES = "AnotherscapeRandomEventExpires";
    private static final String EVENT_KIND = "AnotherscapeRandomEventKind";
    private static final String EVENT_CLAIMED = "AnotherscapeRandomEventClaimed";
    /**
     * An NPC's lifetime, stored at spawn as an absolute game time in EVENT_EXPIRES.
     */
    private static final int DESPAWN_TICKS = 400;
    private static final int SPAWN_SEARCH_RADIUS = 7;
    /**
     * Heights tried for each ring cell, starting at the anchor's own level and then alternating
     * above and below.
     */
    private static final int[] SPAWN_Y_OFFSETS = {0, 1, -1, 2, -2, 3, -3};
    /**
     * Squared distances, so they compare directly with distanceToSqr: beyond 2.5 blocks the NPC
     * walks to its owner, and beyond 14 it is moved next to them.
     */
    private static final double FOLLOW_START_DISTANCE_SQR = 2.5d * 2.5d;
    private static final double RELOCATE_DISTANCE_SQR = 14.0d * 14.0d;

    private RandomEventSystem() {
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !isEligible(player)) {
            return;
        }

        CompoundTag data = player.getPersistentData();
        ServerLevel level = player.serverLevel();
        long now = level.getGameTime();
        // The countdown only advances while the player is eligible, so time spent as a spectator,
        // in instant-build mode or in another dimension does not count.
        if (!RandomEventSchedule.tick(data, now, level.getRandom())) {
            return;
        }

        // Each of the four kinds is equally likely.
        EventKind kind = EventKind.values()[level.getRandom().nextInt(EventKind.values().length)];
        OsrsNpcEntity npc = kind.entityType().get().create(level);
        if (npc == null) {
            // A failed create, spawn search or add stores a 600-tick retry instead of a full new
            // delay; the count is then positive again, so tick stops firing.
            RandomEventSchedule.retry(data);
            return;
        }

        BlockPos spawnPos = findSpawnPos(level, npc, player.blockPosition(), SPAWN_SEARCH_RADIUS);
        if (spawnPos == null) {
            npc.discard();
            RandomEventSchedule.retry(data);
            return;
        }

        float yaw = level.getRandom().nextFloat() * 360.0f;
        // Centres the NPC on the block, matching the box offset that findSpawnPos checked.
        npc.moveTo(spawnPos.getX() + 0.5d, spawnPos.getY(), spawnPos.getZ() + 0.5d, yaw, 0.0f);
        npc.finalizeSpawn(level, level.getCurrentDifficultyAt(spawnPos), MobSpawnType.EVENT, null);
        // Keeps the NPC from despawning naturally, which leaves removal to the expiry and owner
        // checks in onEntityTick.
        npc.setPersistenceRequired();
        npc.setCanPickUpLoot(false);
        npc.setInvulnerable(true);
        npc.setTarget(null);

        CompoundTag npcData = npc.getPersistentData();
        npcData.putBoolean(EVENT_MARKER, true);
        npcData.putUUID(EVENT_OWNER, player.getUUID());
        // Example: spawning at game time 10000 gives an expiry of 10400.
        npcData.putLong(EVENT_EXPIRES, now + DESPAWN_TICKS);
        npcData.putString(EVENT_KIND, kind.id());
        // The tags are written before the add, so the NPC is already marked for the damage and
        // tick handlers from its first tick.
        if (!level.addFreshEntity(npc)) {
            npc.discard();
            RandomEventSchedule.retry(data);
            return;
        }

        // A full new delay is drawn only once the NPC is actually in the world.
        RandomEventSchedule.scheduleNext(data, level.getRandom());

        player.sendSystemMessage(Component.translatable(kind.appearedMessageKey()).withStyle(ChatFormatting.GOLD));
        level.playSound(null, spawnPos, SoundEvents.ENDERMAN_TELEPORT, SoundSource.NEUTRAL, 0.7f, 1.25f);
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        // The follow logic runs on every fifth tick of each event NPC, and the marker check
        // rejects ordinary NPCs.
        if (!(event.getEntity() instanceof OsrsNpcEntity npc) || !(npc.level() instanceof ServerLevel level) || !isRandomEvent(npc) || npc.tickCount % 5 != 0) {
            return;
        }

        CompoundTag data = npc.getPersistentData();
        // A missing expiry reads as 0, so such an NPC is discarded at its first check.
        if (level.getGameTime() >= data.getLong(EVENT_EXPIRES) || !data.hasUUID(EVENT_OWNER)) {
            npc.discard();
            return;
        }

        UUID ownerId = data.getUUID(EVENT_OWNER);
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(ownerId);
        // The owner must be online, in this same level and still eligible, or the event ends with
        // no reward.
        if (owner == null || owner.serverLevel() != level || !isEligible(owner)) {
            npc.discard();
            return;
        }

        double distanceSqr = npc.distanceToSqr(owner);
        if (distanceSqr > RELOCATE_DISTANCE_SQR) {
            // The relocation only searches radii 2 to 4 around the owner; if nothing fits, the NPC
            // stays put and the check repeats five ticks later.
            BlockPos relocate = findSpawnPos(level, npc, owner.blockPosition(), 4);
            if (relocate != null) {
                npc.moveTo(relocate.getX() + .5d, relocate.getY(), relocate.getZ() + .5d, owner.getYRot() + 180.0f, 0.0f);
                npc.getNavigation().stop();
            }
            return;
        }

        npc.getLookControl().setLookAt(owner, 24.0f, 30.0f);
        // The NPC stands still while within 2.5 blocks and otherwise paths toward the owner at
        // speed 1.0.
        if (distanceSqr > FOLLOW_START_DISTANCE_SQR) {
            npc.getNavigation().moveTo(owner, 1.0d);
        } else {
            npc.getNavigation().stop();
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        // Off-hand interactions return here untouched, so only the main-hand click is handled.
        if (event.getHand() != InteractionHand.MAIN_HAND || !(event.getTarget() instanceof OsrsNpcEntity npc) || !isRandomEvent(npc)) {
            return;
        }

        // The event is cancelled on both sides with a success result before the owner check, so
        // the NPC's own interaction never runs, even for other players.
        event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide()));
        event.setCanceled(true);

        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        CompoundTag data = npc.getPersistentData();
        if (!data.hasUUID(EVENT_OWNER) || !player.getUUID().equals(data.getUUID(EVENT_OWNER))) {
            player.sendSystemMessage(Component.translatable("message.anotherscape.random_event_not_yours").withStyle(ChatFormatting.RED));
            return;
        }

        // The claimed flag makes the reward one-time per NPC; it is set before the reward is
        // granted.
        if (data.getBoolean(EVENT_CLAIMED)) {
            return;
        }

        // An unknown or missing kind id discards the NPC without a reward.
        EventKind kind = EventKind.fromId(data.getString(EVENT_KIND));
        if (kind == null) {
            npc.discard();
            return;
        }

        data.putBoolean(EVENT_CLAIMED, true);
        grantReward(player, kind);
        player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.75f, 1.15f);
        npc.discard();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Runs at highest priority and cancels every incoming damage event for marked NPCs,
        // alongside the invulnerable flag set at spawn.
        if (event.getEntity() instanceof OsrsNpcEntity npc && isRandomEvent(npc)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // Only the countdown is carried over to the new player object, so the next event's timing
        // survives the clone.
        RandomEventSchedule.copy(event.getOriginal().getPersistentData(), event.getEntity().getPersistentData());
    }

    private static void grantReward(ServerPlayer player, EventKind kind) {
        // The switch covers each of the four kinds, one reward method apiece.
        switch (kind) {
            case GENIE -> grantGenieReward(player);
            case SANDWICH_LADY -> grantSandwichReward(player);
            case QUIZ_MASTER -> grantQuizReward(player);
            case DRUNKEN_DWARF -> grantDwarfReward(player);
        }
    }

    private static void grantGenieReward(ServerPlayer player) {
        // The experience bottle is given even when no skill is below 99; in that case only a
        // message replaces the skill experience.
        SkillsBookData.SkillEntry skill = lowestRewardSkill(player);
        giveOrDrop(player, new ItemStack(Items.EXPERIENCE_BOTTLE));
        if (skill == null) {
            player.sendSystemMessage(Component.translatable("message.anotherscape.random_event_genie_reward_all_99"));
            return;
        }

        // 175 + nextInt(126) gives 175 to 300 experience in the chosen skill.
        int experience = 175 + player.getRandom().nextInt(126);
        SkillProgress.addExperience(player, skill.id(), experience);
        player.sendSystemMessage(Component.translatable("message.anotherscape.random_event_genie_reward", skill.title(), experience));
    }

    private static void grantSandwichReward(ServerPlayer player) {
        // Seven equally likely outcomes; outcome 0 then rolls 1 in 64 for the stale baguette
        // instead of the plain one, and 6 falls to the default meat pie.
        ItemStack reward = switch (player.getRandom().nextInt(7)) {
            case 0 -> new ItemStack(player.getRandom().nextInt(64) == 0 ? (ItemLike) OsrsGeneratedContent.STALE_BAGUETTE.get() : (ItemLike) OsrsGeneratedContent.BAGUETTE.get());
            case 1 -> new ItemStack(OsrsGeneratedContent.TRIANGLE_SANDWICH.get());
            case 2 -> new ItemStack(OsrsGeneratedContent.SQUARE_SANDWICH.get());
            case 3 -> new ItemStack(OsrsGeneratedContent.CHOCOLATE_BAR.get());
            case 4 -> new ItemStack(OsrsGeneratedContent.KEBAB.get());
            case 5 -> new ItemStack(OsrsGeneratedContent.ROLL.get());
            default -> new ItemStack(OsrsGeneratedContent.MEAT_PIE.get());
        };
        // The message reads the name before giveOrDrop, since adding a stack to the inventory can
        // shrink it.
        player.sendSystemMessage(Component.translatable("message.anotherscape.random_event_sandwich_reward", reward.getHoverName()));
        giveOrDrop(player, reward);
        // 45 + nextInt(31) gives 45 to 75 cooking experience.
        SkillProgress.addExperience(player, "cooking", 45 + player.getRandom().nextInt(31));
    }

    private static void grantQuizReward(ServerPlayer player) {
        // roll is 0 to 14: 0 gives a casket (1 in 15), 1 or 2 give an easy clue scroll (2 in 15),
        // and 3 to 14 give coins (12 in 15).
        int roll = player.getRandom().nextInt(15);
        if (roll == 0) {
            ItemStack reward = new ItemStack(ModItems.REWARD_CASKET_MEDIUM.get());
            // The name is captured before the stack goes into the inventory and may shrink.
            Component rewardName = reward.getHoverName();
            giveOrDrop(player, reward);
            player.sendSystemMessage(Component.translatable("message.anotherscape.random_event_quiz_casket_reward", rewardName));
            return;
        }

        if (roll <= 2) {
            ItemStack reward = new ItemStack(ModItems.CLUE_SCROLL_EASY.get());
            Component rewardName = reward.getHoverName();
            giveOrDrop(player, reward);
            player.sendSystemMessage(Component.translatable("message.anotherscape.random_event_quiz_clue_reward", rewardName));
            return;
        }

        // 300 + nextInt(701) gives 300 to 1000 coins.
        int coins = 300 + player.getRandom().nextInt(701);
        CoinPouchData.addCoins(player, coins);
        player.sendSystemMessage(Component.translatable("message.anotherscape.random_event_quiz_coin_reward", coins));
    }

    private static void grantDwarfReward(ServerPlayer player) {
        ItemStack kebab = new ItemStack(OsrsGeneratedContent.KEBAB.get());
        ItemStack beer = new ItemStack(OsrsGeneratedContent.BEER.get());
        // Names are read before giving, for the same reason as in the quiz reward.
        Component kebabName = kebab.getHoverName();
        Component beerName = beer.getHoverName();
        giveOrDrop(player, kebab);
        giveOrDrop(player, beer);
        player.sendSystemMessage(Component.translatable("message.anotherscape.random_event_dwarf_reward", kebabName, beerName));
    }

    private static SkillsBookData.SkillEntry lowestRewardSkill(ServerPlayer player) {
        // Tracks the lowest level below 99 and every skill tied at it, then picks one tie
        // uniformly. Example: levels 5, 3, 3 and 99 give a random choice between the two level-3
        // skills; if every skill is 99 the list stays empty and null is returned.
        int lowestLevel = Integer.MAX_VALUE;
        List<SkillsBookData.SkillEntry> lowestSkills = new ArrayList<>();
        for (SkillsBookData.SkillEntry skill : SkillsBookData.SKILLS) {
            int level = SkillProgress.level(player, skill.id());
            if (level >= 99) {
                continue;
            }

            if (level < lowestLevel) {
                lowestLevel = level;
                lowestSkills.clear();
                lowestSkills.add(skill);
            } else if (level == lowestLevel) {
                lowestSkills.add(skill);
            }
        }

        if (lowestSkills.isEmpty()) {
            return null;
        }
        return lowestSkills.get(player.getRandom().nextInt(lowestSkills.size()));
    }

    private static boolean isEligible(ServerPlayer player) {
        // Used both to advance the countdown and to keep a spawned NPC alive, so an owner who
        // becomes ineligible loses the current event.
        return player.isAlive()
                && !player.isSpectator()
                && !player.getAbilities().instabuild
                && (player.serverLevel().dimension().equals(Level.OVERWORLD)
                || player.serverLevel().dimension().equals(SpawnHubDimension.SPAWN_LEVEL)
                || (player.serverLevel().dimension().equals(RaidDimension.RAID_LEVEL) && !RaidDimension.isActiveRaidParticipant(player)));
    }

    public static boolean isRandomEvent(OsrsNpcEntity npc) {
        return npc.getPersistentData().getBoolean(EVENT_MARKER);
    }

    // Walks square rings around the anchor, from radius 2 outward, starting at a random point on each ring.
    private static BlockPos findSpawnPos(ServerLevel level, OsrsNpcEntity npc, BlockPos anchor, int searchRadius) {
        for (int radius = 2; radius <= searchRadius; radius++) {
            // The ring has 8 × radius cells, and start picks a random first cell so spawns are not
            // biased to one corner.
            int start = level.getRandom().nextInt(Math.max(1, radius * 8));
            int perimeter = radius * 8;
            for (int step = 0; step < perimeter; step++) {
                int index = (start + step) % perimeter;
                // Each side of the ring holds 2 × radius cells, and offset runs from -radius to
                // radius - 1 along it. Side 0 lies on z = -radius, side 1 on x = radius, side 2 on
                // z = radius and side 3 on x = -radius. Example: radius 2 and index 5 give side 1
                // and offset -1, so x = 2 and z = -1.
                int side = index / (radius * 2);
                int offset = index % (radius * 2) - radius;
                int x = switch (side) {
                    case 0 -> offset;
                    case 1 -> radius;
                    case 2 -> -offset;
                    default -> -radius;
                };
                int z = switch (side) {
                    case 0 -> -radius;
                    case 1 -> offset;
                    case 2 -> radius;
                    default -> -offset;
                };

                for (int yOffset : SPAWN_Y_OFFSETS) {
                    BlockPos candidate = anchor.offset(x, yOffset, z);
            // Unloaded positions are skipped before the standing rule is asked.
            if (!level.hasChunkAt(candidate) || !RandomEventSpawnRules.canStandAt(level, candidate)) {
                continue;
            }

                    // Shifts the NPC's current box by the gap between its position and the
                    // candidate's block centre, so the test uses the NPC's real size.
                    AABB bounds = npc.getMovementBoundingBox().move(candidate.getX() + .5d - npc.getX(), candidate.getY() - npc.getY(), candidate.getZ() + .5d - npc.getZ());
                    // The first candidate that is free of collisions and liquid wins.
                    if (level.noCollision(npc, bounds) && !level.containsAnyLiquid(bounds)) {
                        return candidate;
                    }
                }
            }
        }
        // null means every ring up to searchRadius failed; the spawn path then retries, and the
        // relocation path leaves the NPC where it is.
        return null;
    }

    private static void giveOrDrop(ServerPlayer player, ItemStack stack) {
        // Whatever the inventory does not take is dropped at the player.
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
    }

    /**
     * Each kind pairs the id saved in the NPC tag with an entity type supplier, resolved only at
     * spawn, and the message key shown when it appears.
     */
    private enum EventKind {
        GENIE("genie", () -> OsrsGeneratedContent.GENIE.get(), "message.anotherscape.random_event_genie_appeared"),
        SANDWICH_LADY("sandwich_lady", () -> OsrsGeneratedContent.SANDWICH_LADY.get(), "message.anotherscape.random_event_sandwich_lady_appeared"),
        QUIZ_MASTER("quiz_master", () -> OsrsGeneratedContent.QUIZ_MASTER.get(), "message.anotherscape.random_event_quiz_master_appeared"),
        DRUNKEN_DWARF("drunken_dwarf", () -> OsrsGeneratedContent.DRUNKEN_DWARF.get(), "message.anotherscape.random_event_drunken_dwarf_appeared");

        private final String id;
        private final Supplier<EntityType<OsrsNpcEntity>> entityType;
        private final String appearedMessageKey;

        EventKind(String id, Supplier<EntityType<OsrsNpcEntity>> entityType, String appearedMessageKey) {
            this.id = id;
            this.entityType = entityType;
            this.appearedMessageKey = appearedMessageKey;
        }

        String id() {
            return id;
        }

        Supplier<EntityType<OsrsNpcEntity>> entityType() {
            return entityType;
        }

        String appearedMessageKey() {
            return appearedMessageKey;
        }

        /**
         * A linear search over the kinds; an id that matches none returns null, which onInteract
         * handles by discarding the NPC.
         */
        static EventKind fromId(String id) {
            for (EventKind kind : values()) {
                if (kind.id.equals(id)) {
                    return kind;
                }
            }
            return null;
        }
    }
}
