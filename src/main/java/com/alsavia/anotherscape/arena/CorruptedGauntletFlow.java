/*
 * Runs a Corrupted Gauntlet run for a player, from entry to reward. begin saves and empties the
 * player's inventory, builds a preparation floor from a random seed, hands out a starter kit and
 * starts a timed preparation phase. All run progress lives in the player's persistent data as
 * counters and flags, which breakResource and onNpcDeath raise and the Singing Bowl crafting
 * methods spend. tick moves the run on: preparation ends when the timer runs out, when the player
 * walks into the boss interior or when a barrier is sneak-used, and the Hunllef phase then keeps
 * the player inside the boss room. Killing the Hunllef restores the saved inventory, hands out
 * rolled rewards and clears the run tags, and optional Curios slots are saved, cleared and
 * restored through reflection alongside the vanilla inventory.
 */
package com.alsavia.anotherscape.arena;

import com.alsavia.anotherscape.AnotherScape;
import com.alsavia.anotherscape.ModBlocks;
import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.block.OsrsResourceBlock;
import com.alsavia.anotherscape.block.OsrsUtilityBlock;
import com.alsavia.anotherscape.enchanting.RunicEnchantingLogic;
import com.alsavia.anotherscape.entity.MagicProjectile;
import com.alsavia.anotherscape.entity.OsrsNpcEntity;
import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.herblore.HerbloreContent;
import com.alsavia.anotherscape.loot.CollectionLogData;
import com.alsavia.anotherscape.prayer.PrayerData;
import com.alsavia.anotherscape.world.osrs.CorruptedGauntletLayout;
import com.alsavia.anotherscape.world.osrs.CoxRaidLayout;
import com.alsavia.anotherscape.world.osrs.OsrsResourceKind;
import com.alsavia.anotherscape.world.osrs.OsrsUtilityKind;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

/**
 * Holds no state of its own: everything per run is stored in the participant's persistent data or
 * in tags on the spawned entities, so the run continues across calls as long as those tags are
 * present.
 */
public final class CorruptedGauntletFlow {

    /**
     * Marks every NPC spawned for this encounter, including the Hunllef once tagged. resetWorld,
     * suppressDrops and onNpcDeath all select mobs by this boolean, so an untagged mob is neither
     * cleaned up nor counted.
     */
    static final String ENCOUNTER_MOB_TAG = "anotherscapeCorruptedGauntletMob";
    /**
     * Stores one of the ROLE_ strings on an encounter mob; onNpcDeath uses it to pick the shard
     * roll and which upgrade part a kill grants.
     */
    private static final String MOB_ROLE_TAG = "anotherscapeCorruptedGauntletRole";
    /**
     * Holds PHASE_NONE, PHASE_PREPARATION or PHASE_HUNLLEF in the player's data; a missing key
     * reads as 0, which is PHASE_NONE.
     */
    private static final String PHASE_TAG = "anotherscapeCorruptedGauntletPhase";
    /**
     * Scoreboard tag put on the exit text display so resetWorld can find and discard it before a
     * new floor is built.
     */
    private static final String EXIT_LABEL_TAG = "anotherscapeCorruptedGauntletExit";
    /**
     * Game time at which preparation began; tick passes it to CorruptedGauntletPlan.remainingTicks
     * to drive the countdown.
     */
    private static final String START_TICK_TAG = "anotherscapeCorruptedGauntletStartTick";
    /**
     * Seed used to generate the floor plan, stored so the run's layout is tied to a single value
     * in the player's data.
     */
    private static final String LAYOUT_SEED_TAG = "anotherscapeCorruptedGauntletLayoutSeed";
    /**
     * Compound holding the pre-run inventory (and optional Curios list). While it exists,
     * saveAndClearOriginalInventory will not overwrite it, and restoreOriginalInventory removes it
     * once used.
     */
    private static final String SAVED_INVENTORY_TAG = "AnotherscapeCorruptedGauntletInventory";
    private static final String SAVED_CURIOS_TAG = "Curios";
    /**
     * Keys 77 to 82 hold integer resource counters spent by the Singing Bowl; add clamps them so
     * they never go below zero.
     */
    private static final String SHARDS_TAG = "anotherscapeCgShards";
    private static final String ORE_TAG = "anotherscapeCgOre";
    private static final String LINUM_TAG = "anotherscapeCgLinum";
    private static final String BARK_TAG = "anotherscapeCgBark";
    private static final String GRYM_TAG = "anotherscapeCgGrym";
    private static final String FISH_TAG = "anotherscapeCgFish";
    /**
     * Weapon frames earned from kills: a kill adds one only while the count is below 2, and each
     * basic weapon costs one.
     */
    private static final String FRAME_TAG = "anotherscapeCgFrames";
    /**
     * Keys 84 to 86 are boolean upgrade parts from the three demi-bosses, each cleared when the
     * matching perfected weapon is made.
     */
    private static final String SPIKE_TAG = "anotherscapeCgSpike";
    private static final String ORB_TAG = "anotherscapeCgOrb";
    private static final String BOWSTRING_TAG = "anotherscapeCgBowstring";
    /**
     * Armour tier already crafted, 0 to 3; craftArmour reads it to pick cost and next set, and
     * rejects any tier of 3 or more.
     */
    private static final String ARMOUR_TIER_TAG = "anotherscapeCgArmourTier";
    /**
     * Last whole second shown by the countdown, so tick only sends a message when the second
     * changes; begin seeds it with -1 so the first tick always compares unequal.
     */
    private static final String LAST_TIMER_SECOND_TAG = "anotherscapeCgLastTimerSecond";

    /**
     * Phase values: 0 must stay PHASE_NONE because an absent tag reads as 0.
     */
    private static final int PHASE_NONE = 0;
    private static final int PHASE_PREPARATION = 1;
    private static final int PHASE_HUNLLEF = 2;
    /**
     * Role strings written by tagEncounterMob. Any role that is not one of the three demi roles
     * falls to the default branch in onNpcDeath, and only ROLE_WEAK gets the smaller shard roll.
     */
    private static final String ROLE_WEAK = "weak";
    private static final String ROLE_STRONG = "strong";
    private static final String ROLE_BEAR = "demi_bear";
    private static final String ROLE_DRAGON = "demi_dragon";
    private static final String ROLE_DARK_BEAST = "demi_dark_beast";
    private static final String ROLE_HUNLLEF = "hunllef";

    private CorruptedGauntletFlow() {}

    /**
     * Delegates to the layout to produce the entry block position in the given level.
     */
    static BlockPos preparedEntry(ServerLevel level) {
        return CorruptedGauntletLayout.prepareEntry(level);
    }

    /**
     * Clears encounter entities without touching any player's state; begin calls resetWorld again
     * itself.
     */
    static void prepare(ServerLevel level) {
        resetWorld(level);
    }

    /**
     * Order matters here: the world is cleared and the inventory saved before run tags are reset,
     * and clearRunTags is called with false so an inventory saved by an earlier, unfinished run
     * survives. The starter kit is given only after the inventory has been emptied, then the
     * player is teleported.
     */
    static void begin(ServerPlayer player) {
        if (!isParticipant(player)) return;
        resetWorld(player.serverLevel());
        saveAndClearOriginalInventory(player);
        clearRunTags(player, false);
        CompoundTag data = player.getPersistentData();
        // A fresh seed per run; the same seed passed to CorruptedGauntletPlan.generate gives the
        // same plan.
        long seed = player.serverLevel().getRandom().nextLong();
        data.putInt(PHASE_TAG, PHASE_PREPARATION);
        data.putLong(START_TICK_TAG, player.serverLevel().getGameTime());
        data.putLong(LAYOUT_SEED_TAG, seed);
        // -1 can never equal a computed second count, so the first tick always evaluates the
        // announcement check.
        data.putInt(LAST_TIMER_SECOND_TAG, -1);
        buildPreparationFloor(player.serverLevel(), CorruptedGauntletPlan.generate(seed));
        giveStarterKit(player);
        RaidDimension.teleportToEntry(player, player.serverLevel(), RaidDestination.CORRUPTED_GAUNTLET);
        // 30 * 60 = 1800 ticks, which at 20 ticks per second is the 1:30 of Speed that the message
        // promises.
        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 30 * 60));
        player.sendSystemMessage(Component.literal(
                "Corrupted Gauntlet: you have 7:30 to gather supplies and Speed I for the first 1:30. "
                        + "Break the marked nodes, kill monsters for two weapon frames, and use the Singing Bowl "
                        + "in the start room. Sneak-use a Hunllef-room barrier to enter early. Sneak-use the "
                        + "Teleport Platform in the room where you spawned to abandon the run and restore your "
                        + "original equipment.").withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
        // Shows the supply counters, all zero at this point because clearRunTags just removed
        // them.
        sendResourceSummary(player);
    }

    /**
     * Called repeatedly for a player; returns at once for non-participants and for PHASE_NONE, so
     * it is cheap outside a run.
     */
    static void tick(ServerPlayer player) {
        if (!isParticipant(player)) return;
        CompoundTag data = player.getPersistentData();
        int phase = data.getInt(PHASE_TAG);
        // In the Hunllef phase the only job is to pull the player back if they leave the boss
        // interior.
        if (phase == PHASE_HUNLLEF) {
            keepInsideSealedHunllefRoom(player);
            return;
        }
        if (phase != PHASE_PREPARATION) return;
        // Walking into the boss interior during preparation counts as entering early, the same as
        // sneak-using a barrier.
        if (CorruptedGauntletLayout.containsBossInterior(player.blockPosition())) {
            enterHunllef(player, true);
            return;
        }
        int remaining = CorruptedGauntletPlan.remainingTicks(player.serverLevel().getGameTime(),
                data.getLong(START_TICK_TAG));
        // Rounds ticks up to whole seconds: 21 ticks gives (21 + 19) / 20 = 2 seconds, 20 ticks
        // gives 1, and 0 ticks gives 0.
        int seconds = (remaining + 19) / 20;
        if (seconds != data.getInt(LAST_TIMER_SECOND_TAG)) {
            data.putInt(LAST_TIMER_SECOND_TAG, seconds);
            // Announces only the last ten seconds and every half minute: for 450 seconds this
            // shows 7:30, then 7:00, and so on; from 30 seconds down the text turns red.
            if (seconds <= 10 || seconds % 30 == 0) {
                player.displayClientMessage(Component.literal("Corrupted Gauntlet preparation: " + formatTime(seconds))
                        .withStyle(seconds <= 30 ? ChatFormatting.RED : ChatFormatting.GOLD), true);
            }
        }
        // When the timer reaches zero the player is moved in automatically; enterHunllef ignores
        // the call if the phase has already changed.
        if (remaining == 0) enterHunllef(player, false);
    }

    /**
     * Returns true when the block at position was handled as a gauntlet node, including when the
     * wrong tool is held and nothing is gathered, and false when the player is not preparing, the
     * position is outside the preparation band, or the block is not a node.
     */
    static boolean breakResource(ServerPlayer player, BlockPos position) {
        if (!isPreparing(player) || !insidePreparation(position)) return false;
        BlockState state = player.serverLevel().getBlockState(position);
        CompoundTag data = player.getPersistentData();
        // Only the mod's resource block carries a KIND property, so other blocks leave resource
        // null and are matched by block type alone.
        OsrsResourceKind resource = state.is(ModBlocks.OSRS_RESOURCE.get())
                ? state.getValue(OsrsResourceBlock.KIND) : null;
        String gathered;
        // Each node is recognised either by its resource kind or by the vanilla block used as a stand-in.
        if (resource == OsrsResourceKind.CORRUPT_DEPOSIT
                || state.is(Blocks.DEEPSLATE_IRON_ORE)) {
            // Ore needs the stone pickaxe from the starter kit; without it the method returns true
            // and leaves the node in place.
            if (!player.getMainHandItem().is(Items.STONE_PICKAXE)) {
                toolRequired(player, "crystal pickaxe");
                return true;
            }
            add(data, ORE_TAG, 3);
            // Every ore, linum and bark node also yields 8 to 15 shards (8 plus nextInt(8), which
            // is 0 to 7).
            add(data, SHARDS_TAG, 8 + player.getRandom().nextInt(8));
            gathered = "3 corrupted ore";
        } else if (resource == OsrsResourceKind.CORRUPT_LINUM_TIRINUM
                || state.is(Blocks.COBWEB)) {
            add(data, LINUM_TAG, 3);
            add(data, SHARDS_TAG, 8 + player.getRandom().nextInt(8));
            gathered = "3 linum tirinum";
        } else if (resource == OsrsResourceKind.CORRUPT_PHREN_ROOTS
                || state.is(Blocks.OAK_LOG)) {
            if (!player.getMainHandItem().is(Items.STONE_AXE)) {
                toolRequired(player, "crystal axe");
                return true;
            }
            add(data, BARK_TAG, 3);
            add(data, SHARDS_TAG, 8 + player.getRandom().nextInt(8));
            gathered = "3 phren bark";
        } else if (resource == OsrsResourceKind.CORRUPT_GRYM_ROOT
                || state.is(Blocks.NETHER_WART)) {
            // Holding a glass bottle turns the leaf straight into a potion and uses up one bottle;
            // the leaf is not stored and, unlike craftEgniol, no shards are spent.
            if (player.getMainHandItem().is(Items.GLASS_BOTTLE)) {
                player.getMainHandItem().shrink(1);
                giveOrDrop(player, egniolPotion());
                gathered = "1 grym leaf and mixed an Egniol potion";
            } else {
                add(data, GRYM_TAG, 1);
                gathered = "1 grym leaf";
            }
        } else if (resource == OsrsResourceKind.CORRUPT_FISHING_SPOT
                || state.is(Blocks.PRISMARINE_BRICKS)) {
            // Fishing needs the fishing rod and gives 4 fish counted in data, later cooked all at
            // once at the Singing Bowl.
            if (!player.getMainHandItem().is(Items.FISHING_ROD)) {
                toolRequired(player, "crystal harpoon");
                return true;
            }
            add(data, FISH_TAG, 4);
            gathered = "4 raw paddlefish";
        } else if (state.is(Blocks.AMETHYST_BLOCK)) {
            // The amethyst node gives shards only, 45 to 80 (45 plus nextInt(36)).
            add(data, SHARDS_TAG, 45 + player.getRandom().nextInt(36));
            gathered = "corrupted shards";
        } else {
            return false;
        }
        // Nodes placed as the mod's resource block are also removed from the layout's node
        // records; plain blocks only need to be replaced with air.
        if (resource != null)
            CorruptedGauntletLayout.removeResourceNode(player.serverLevel(), position, resource);
        // Flag 3 updates neighbours and sends the change to clients.
        player.serverLevel().setBlock(position, Blocks.AIR.defaultBlockState(), 3);
        player.serverLevel().sendParticles(ParticleTypes.ENCHANT,
                position.getX() + 0.5, position.getY() + 0.8, position.getZ() + 0.5,
                12, 0.4, 0.4, 0.4, 0.03);
        // The true argument shows the text on the action bar instead of in chat.
        player.sendSystemMessage(Component.literal("Gathered " + gathered + ".")
                .withStyle(ChatFormatting.AQUA), true);
        return true;
    }

    /**
     * Reports whether a block at position is part of the preparation area while the player is
     * preparing, so callers can refuse edits there.
     */
    static boolean protectsPreparation(ServerPlayer player, BlockPos position) {
        return isPreparing(player) && insidePreparation(position);
    }

    /**
     * Exit and barrier utility blocks are handled for any participant, so they still answer during
     * the Hunllef phase; the smithing table and respawn anchor only work while preparing.
     */
    static boolean interact(ServerPlayer player, BlockPos clicked) {
        if (!isParticipant(player) || !insidePreparation(clicked)) return false;
        BlockState state = player.serverLevel().getBlockState(clicked);
        if (state.is(ModBlocks.OSRS_UTILITY.get())) {
            OsrsUtilityKind kind = state.getValue(OsrsUtilityBlock.KIND);
            if (kind == OsrsUtilityKind.GAUNTLET_EXIT) return useExitPlatform(player);
            if (kind == OsrsUtilityKind.GAUNTLET_BARRIER) return useBossBarrier(player);
        }
        // Past this point the player must be preparing; a participant in the Hunllef phase gets
        // false for other blocks.
        if (!isPreparing(player)) return false;
        if (state.is(Blocks.SMITHING_TABLE)) {
            craftAtSingingBowl(player);
            return true;
        }
        // The respawn anchor acts like a barrier; the result of useBossBarrier is ignored because
        // the player is known to be preparing here.
        if (state.is(Blocks.RESPAWN_ANCHOR)) {
            useBossBarrier(player);
            return true;
        }
        return false;
    }

    /**
     * Entry point for the Singing Bowl that does not depend on the clicked block; false means the
     * player is not preparing.
     */
    public static boolean useSingingBowl(ServerPlayer player) {
        if (!isPreparing(player)) return false;
        craftAtSingingBowl(player);
        return true;
    }

    /**
     * A plain use only explains the portal and returns true; only sneak-use leaves, and false is
     * returned when RaidDimension.leaveRaidAndReturn reports failure.
     */
    public static boolean useExitPlatform(ServerPlayer player) {
        if (!isParticipant(player)) return false;
        if (!player.isShiftKeyDown()) {
            player.sendSystemMessage(Component.literal("Sneak-use this portal to abandon the run and leave "
                    + "the Corrupted Gauntlet. Your original equipment will be restored.")
                    .withStyle(ChatFormatting.GOLD));
            return true;
        }
        if (!RaidDimension.leaveRaidAndReturn(player)) return false;
        player.sendSystemMessage(Component.literal(
                        "You left the Corrupted Gauntlet. Your original equipment and inventory have been restored.")
                .withStyle(ChatFormatting.GOLD));
        return true;
    }

    /**
     * During the Hunllef phase the barrier only sends a message; while preparing, sneak-use enters
     * the boss room early and a plain use explains how.
     */
    public static boolean useBossBarrier(ServerPlayer player) {
        if (isParticipant(player) && player.getPersistentData().getInt(PHASE_TAG) == PHASE_HUNLLEF) {
            player.sendSystemMessage(Component.literal("The barrier is sealed until the Hunllef fight ends.")
                    .withStyle(ChatFormatting.RED));
            return true;
        }
        if (!isPreparing(player)) return false;
        if (player.isShiftKeyDown()) {
            enterHunllef(player, true);
        } else {
            player.sendSystemMessage(Component.literal("Sneak-use this barrier to enter Hunllef now. "
                    + "Otherwise the 7:30 timer will pull you in automatically.").withStyle(ChatFormatting.GOLD));
        }
        return true;
    }

    /**
     * Returns true for any encounter mob's death so callers know it was handled here, and false
     * for other NPCs or a client-side level.
     */
    static boolean onNpcDeath(OsrsNpcEntity npc) {
        CompoundTag state = npc.getPersistentData();
        if (!state.getBoolean(ENCOUNTER_MOB_TAG) || !(npc.level() instanceof ServerLevel level)) return false;
        // Credits the first living participant found in the level's player list, so with no live
        // participant the kill gives nothing.
        ServerPlayer player = level.players().stream()
                .filter(LivingEntity::isAlive).filter(CorruptedGauntletFlow::isParticipant).findFirst().orElse(null);
        String role = state.getString(MOB_ROLE_TAG);
        // A Hunllef kill completes the run whatever the phase, as long as a participant is found.
        if (ROLE_HUNLLEF.equals(role)) {
            if (player != null) complete(player, npc);
            return true;
        }
        // Other kills only count while preparing, so mobs killed during the Hunllef phase give no
        // resources.
        if (player == null || !isPreparing(player)) return true;
        CompoundTag data = player.getPersistentData();
        // Weak mobs give 35 to 65 shards; every other role, including the demi-bosses, gives 60 to
        // 100.
        int shards = ROLE_WEAK.equals(role) ? 35 + level.random.nextInt(31) : 60 + level.random.nextInt(41);
        add(data, SHARDS_TAG, shards);
        // Frames from kills stop at 2: a third kill with 2 frames stored adds nothing, but after a
        // frame is spent on a weapon the next kill adds one again.
        if (data.getInt(FRAME_TAG) < 2) add(data, FRAME_TAG, 1);
        switch (role) {
            case ROLE_BEAR -> data.putBoolean(SPIKE_TAG, true);
            case ROLE_DRAGON -> data.putBoolean(ORB_TAG, true);
            case ROLE_DARK_BEAST -> data.putBoolean(BOWSTRING_TAG, true);
            default -> {
                // Ordinary mobs have a one-in-three chance of dropping 1 to 3 raw fish.
                if (level.random.nextInt(3) == 0) add(data, FISH_TAG, 1 + level.random.nextInt(3));
            }
        }
        player.sendSystemMessage(Component.literal("Monster defeated: +" + shards + " shards"
                + (data.getInt(FRAME_TAG) <= 2 ? "; weapon frames " + data.getInt(FRAME_TAG) + "/2" : ""))
                .withStyle(ChatFormatting.AQUA), true);
        return true;
    }

    /**
     * Empties the drop list of any encounter mob and returns true; other entities are left alone.
     */
    static boolean suppressDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof OsrsNpcEntity npc)
                || !npc.getPersistentData().getBoolean(ENCOUNTER_MOB_TAG)) return false;
        event.getDrops().clear();
        return true;
    }

    /**
     * Changes damage only when all guards pass: damage is positive, the victim is a participant in
     * the Hunllef phase, and the attacker is an encounter mob tagged with the Hunllef role.
     */
    static void scaleHunllefDamage(LivingDamageEvent.Pre event) {
        if (event.getNewDamage() <= 0 || !(event.getEntity() instanceof ServerPlayer player)
                || !isParticipant(player)
                || player.getPersistentData().getInt(PHASE_TAG) != PHASE_HUNLLEF
                || !(event.getSource().getEntity() instanceof OsrsNpcEntity hunllef)
                || !hunllef.getPersistentData().getBoolean(ENCOUNTER_MOB_TAG)
                || !ROLE_HUNLLEF.equals(hunllef.getPersistentData().getString(MOB_ROLE_TAG))) return;
        // Tornado hits always scale; other attacks only when the matching protection prayer is active.
        boolean tornado = event.getSource().getDirectEntity() instanceof MagicProjectile projectile
                && "cache_boss_1711".equals(projectile.getProjectileTexture());
        // For every other attack the combat style is worked out from the damage source and the
        // boss's held item, and damage is left alone unless the player's protection prayer matches
        // that style.
        if (!tornado) {
            RunicEnchantingLogic.CombatStyle style = RunicEnchantingLogic.combatStyle(
                    event.getSource(), hunllef.getMainHandItem());
            if (!PrayerData.blocksAttackEffect(player, style, false)) return;
        }
        // The multiplier comes from the plan and depends only on the summed armour tier, from 0
        // with no corrupted armour up to 9 with a full perfected set.
        event.setNewDamage(event.getNewDamage() * CorruptedGauntletPlan.hunllefDamageMultiplier(
                wornArmourTierSum(player)));
    }

    /**
     * Sums the tier of helmet, chestplate and leggings slots; boots and off-hand are not counted.
     */
    private static int wornArmourTierSum(ServerPlayer player) {
        return corruptedArmourTier(player.getItemBySlot(EquipmentSlot.HEAD))
                + corruptedArmourTier(player.getItemBySlot(EquipmentSlot.CHEST))
                + corruptedArmourTier(player.getItemBySlot(EquipmentSlot.LEGS));
    }

    /**
     * Reads the tier from the item's registry name: anotherscape:corrupted_body_attuned gives 2,
     * _perfected gives 3, _basic gives 1, and any other item or suffix gives 0.
     */
    private static int corruptedArmourTier(ItemStack stack) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (id == null || !"anotherscape".equals(id.getNamespace())) return 0;
        String path = id.getPath();
        if (!path.startsWith("corrupted_helm_") && !path.startsWith("corrupted_body_")
                && !path.startsWith("corrupted_legs_")) return 0;
        if (path.endsWith("_perfected")) return 3;
        if (path.endsWith("_attuned")) return 2;
        return path.endsWith("_basic") ? 1 : 0;
    }

    /**
     * Same test as suppressDrops but on the NPC itself, for callers that have no drops event.
     */
    public static boolean suppressesDrops(OsrsNpcEntity npc) {
        return npc.getPersistentData().getBoolean(ENCOUNTER_MOB_TAG);
    }

    /**
     * Discards the exit label and all encounter NPCs so a new run starts on an empty floor; the
     * player's data is not touched.
     */
    static void resetWorld(ServerLevel level) {
        level.getEntitiesOfClass(Display.TextDisplay.class, CorruptedGauntletLayout.bounds(),
                        label -> label.getTags().contains(EXIT_LABEL_TAG))
                .forEach(Entity::discard);
        BlockPos origin = RaidDestination.CORRUPTED_GAUNTLET.preparedOrigin(level);
        BlockPos legacyOrigin = RaidDestination.CORRUPTED_GAUNTLET.dimensionOrigin();
        // An NPC counts as part of the encounter if it has the encounter tag or carries this
        // raid's id, so mobs tagged only with the raid id are cleaned up too.
        Predicate<OsrsNpcEntity> encounterNpc = npc ->
                npc.getPersistentData().getBoolean(ENCOUNTER_MOB_TAG)
                        || RaidDestination.CORRUPTED_GAUNTLET.raidId()
                        .equals(npc.getPersistentData().getString("anotherscapeRaidId"));
        level.getEntitiesOfClass(OsrsNpcEntity.class, CorruptedGauntletLayout.bounds(), encounterNpc)
                .forEach(Entity::discard);
        // Also searches a 97 by 97 column around the prepared origin, from y -128 up to 320, to
        // catch encounter NPCs that have left the layout bounds.
        level.getEntitiesOfClass(OsrsNpcEntity.class, new AABB(
                        origin.getX() - 48, -128, origin.getZ() - 48,
                        origin.getX() + 49, 320, origin.getZ() + 49), encounterNpc)
                .forEach(Entity::discard);
        // The same column search around dimensionOrigin, so NPCs near either origin are removed.
        level.getEntitiesOfClass(OsrsNpcEntity.class, new AABB(
                        legacyOrigin.getX() - 48, -128, legacyOrigin.getZ() - 48,
                        legacyOrigin.getX() + 49, 320, legacyOrigin.getZ() + 49), encounterNpc)
                .forEach(Entity::discard);
    }

    /**
     * Returns the player to the pre-run state: items back first, then every run tag including any
     * saved inventory removed.
     */
    static void restoreAndResetPlayer(ServerPlayer player) {
        restoreOriginalInventory(player);
        clearRunTags(player, true);
    }

    /**
     * Returns false and changes nothing when no inventory was saved; otherwise it replaces the
     * whole inventory with the saved copy and removes the saved tag, so a second call returns
     * false.
     */
    static boolean restoreOriginalInventory(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        if (!root.contains(SAVED_INVENTORY_TAG, Tag.TAG_COMPOUND)) return false;
        CompoundTag saved = root.getCompound(SAVED_INVENTORY_TAG);
        // The list is sized to the current inventory so loadAllItems can put each saved stack back
        // into its own slot; slots missing from the saved data stay empty.
        NonNullList<ItemStack> items = NonNullList.withSize(
                player.getInventory().getContainerSize(), ItemStack.EMPTY);
        ContainerHelper.loadAllItems(saved, items, player.registryAccess());
        // The run items are cleared before the saved items are written back slot by slot.
        player.getInventory().clearContent();
        for (int slot = 0; slot < items.size(); slot++) {
            player.getInventory().setItem(slot, items.get(slot));
        }
        // Curios are restored only when a list was stored at save time.
        if (saved.contains(SAVED_CURIOS_TAG, Tag.TAG_LIST)) {
            restoreCurios(player, saved.getList(SAVED_CURIOS_TAG, Tag.TAG_COMPOUND));
        }
        root.remove(SAVED_INVENTORY_TAG);
        // Marking the inventory changed and broadcasting the menu sends the restored items to the
        // client.
        player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges();
        return true;
    }

    /**
     * Moves a participant in the Hunllef phase back to the boss entry; returns false in any other
     * phase so callers can try other handling.
     */
    static boolean rescue(ServerPlayer player) {
        if (!isParticipant(player) || player.getPersistentData().getInt(PHASE_TAG) != PHASE_HUNLLEF) return false;
        teleportToHunllefEntry(player);
        return true;
    }

    /**
     * Builds every room in the plan: each room is cleared, then filled by type. Separate counters
     * for weak and strong rooms give each monster room its own index, which picks the mob type.
     */
    private static void buildPreparationFloor(ServerLevel level, CorruptedGauntletPlan.Layout layout) {
        int weakRoom = 0;
        int strongRoom = 0;
        for (CorruptedGauntletPlan.Room room : layout.rooms()) {
            // The materialised room centre is shifted one block down, so nodes and mobs are placed
            // relative to the floor level below it.
            BlockPos center = CorruptedGauntletLayout.materializeRoomCenter(
                    level, room.row(), room.column()).below();
            clearGeneratedRoomContents(level, center);
            decorateRoom(level, center, room.type(), weakRoom, strongRoom);
            // Counters go up only after the room is decorated, so the first weak room uses index 0
            // (rats), the second 1, and so on.
            if (room.type() == CorruptedGauntletPlan.RoomType.WEAK_MONSTER) weakRoom++;
            else if (room.type() == CorruptedGauntletPlan.RoomType.STRONG_MONSTER) strongRoom++;
        }
        // Room (4, 3) of the layout is the start room where the exit platform stands.
        CoxRaidLayout.Room start = CorruptedGauntletLayout.room(4, 3);
        Display.TextDisplay exitLabel = EntityType.TEXT_DISPLAY.create(level);
        if (exitLabel != null) {
            CompoundTag labelData = new CompoundTag();
            // The label is saved to a tag, given its text and centre billboard in serialised form,
            // and loaded back, which sets the display's text through its data.
            exitLabel.saveWithoutId(labelData);
            labelData.putString("text", Component.Serializer.toJson(
                    Component.literal("Exit Corrupted Gauntlet\nSneak-use portal").withStyle(
                            ChatFormatting.GOLD), level.registryAccess()));
            labelData.putString("billboard", "center");
            exitLabel.load(labelData);
            // Places the label 3 blocks east and 5 blocks south of the start room's target tile,
            // at y 25.
            exitLabel.setPos(start.targetTileX(1980, 5676) + 3.0, 25, start.targetTileZ(1980, 5676) + 5.0);
            // The tag lets resetWorld find and discard this label next time.
            exitLabel.addTag(EXIT_LABEL_TAG);
            level.addFreshEntity(exitLabel);
        }
    }

    /**
     * Removes nodes, crafting blocks and barriers left by an earlier floor in a 17 by 17 square
     * one block above centre, after clearing the layout's resource meshes.
     */
    private static void clearGeneratedRoomContents(ServerLevel level, BlockPos center) {
        CorruptedGauntletLayout.clearRoomResourceMeshes(level, center);
        for (int dx = -8; dx <= 8; dx++) for (int dz = -8; dz <= 8; dz++) {
            BlockPos position = center.offset(dx, 1, dz);
            BlockState state = level.getBlockState(position);
            if (state.is(ModBlocks.OSRS_RESOURCE.get())
                    || state.is(Blocks.DEEPSLATE_IRON_ORE)
                    || state.is(Blocks.COBWEB)
                    || state.is(Blocks.OAK_LOG)
                    || state.is(Blocks.NETHER_WART)
                    || state.is(Blocks.PRISMARINE_BRICKS)
                    || state.is(Blocks.AMETHYST_BLOCK)
                    || state.is(Blocks.SMITHING_TABLE)
                    || state.is(Blocks.LODESTONE)
                    || state.is(Blocks.RESPAWN_ANCHOR)) {
                // Flag 2 sends the change to clients without neighbour updates.
                level.setBlock(position, Blocks.AIR.defaultBlockState(), 2);
            }
        }
    }

    /**
     * Maps each room type to its contents; types not listed here get nothing. The three
     * demi-bosses share 172 health and 14 attack damage.
     */
    private static void decorateRoom(ServerLevel level, BlockPos center, CorruptedGauntletPlan.RoomType type,
                                     int weakRoom, int strongRoom) {
        switch (type) {
            case ORE -> placeNodes(level, center, OsrsResourceKind.CORRUPT_DEPOSIT, 2);
            case LINUM -> placeNodes(level, center, OsrsResourceKind.CORRUPT_LINUM_TIRINUM, 2);
            case BARK -> placeNodes(level, center, OsrsResourceKind.CORRUPT_PHREN_ROOTS, 2);
            case GRYM -> placeNodes(level, center, OsrsResourceKind.CORRUPT_GRYM_ROOT, 3);
            case FISH -> placeNodes(level, center, OsrsResourceKind.CORRUPT_FISHING_SPOT, 3);
            case MIXED_RESOURCES -> placeMixedNodes(level, center);
            case WEAK_MONSTER -> spawnWeakMonsters(level, center, weakRoom);
            case STRONG_MONSTER -> spawnStrongMonsters(level, center, strongRoom);
            case DEMI_BEAR -> spawnRoomMonster(level, center, OsrsGeneratedContent.CORRUPTED_BEAR.get(),
                    ROLE_BEAR, 172, 14);
            case DEMI_DRAGON -> spawnRoomMonster(level, center, OsrsGeneratedContent.CORRUPTED_DRAGON.get(),
                    ROLE_DRAGON, 172, 14);
            case DEMI_DARK_BEAST -> spawnRoomMonster(level, center, OsrsGeneratedContent.CORRUPTED_DARK_BEAST.get(),
                    ROLE_DARK_BEAST, 172, 14);
            default -> {
            }
        }
    }

    /**
     * Places count nodes at fixed offsets from the centre; the offset table has three entries, so
     * count must be 3 or less.
     */
    private static void placeNodes(ServerLevel level, BlockPos center, OsrsResourceKind kind, int count) {
        int[][] offsets = {{-6, -3}, {6, 3}, {-3, 6}};
        for (int index = 0; index < count; index++) {
            CorruptedGauntletLayout.placeResourceNode(level,
                    center.offset(offsets[index][0], 0, offsets[index][1]), kind);
        }
    }

    /**
     * Places two different resource kinds in a mixed room at the first two fixed offsets.
     */
    private static void placeMixedNodes(ServerLevel level, BlockPos center) {
        OsrsResourceKind[] kinds = {
                OsrsResourceKind.CORRUPT_DEPOSIT, OsrsResourceKind.CORRUPT_LINUM_TIRINUM,
                OsrsResourceKind.CORRUPT_PHREN_ROOTS, OsrsResourceKind.CORRUPT_GRYM_ROOT,
                OsrsResourceKind.CORRUPT_FISHING_SPOT };
        // The room position picks which two resource kinds appear.
        int first = Math.floorMod(center.getX() * 31 + center.getZ(), kinds.length);
        // The index comes from the room's position: for a centre at x 10, z 3 it is (310 + 3) mod
        // 5 = 3, the grym root.
        CorruptedGauntletLayout.placeResourceNode(level, center.offset(-6, 0, -3), kinds[first]);
        // Stepping two places on in a list of five never lands on the same kind, so the two nodes
        // always differ: index 3 gives (3 + 2) % 5 = 0, the deposit.
        CorruptedGauntletLayout.placeResourceNode(level, center.offset(6, 0, 3),
                kinds[(first + 2) % kinds.length]);
    }

    /**
     * Every weak room holds two mobs of one type, chosen by roomIndex % 3: room 0 rats, room 1
     * spiders, room 2 bats, room 3 rats again.
     */
    private static void spawnWeakMonsters(ServerLevel level, BlockPos center, int roomIndex) {
        // An array of generic suppliers cannot be created directly, so an unchecked raw array is
        // used.
        java.util.function.Supplier<EntityType<? extends OsrsNpcEntity>>[] types = new java.util.function.Supplier[]{
                OsrsGeneratedContent.CORRUPTED_RAT, OsrsGeneratedContent.CORRUPTED_SPIDER,
                OsrsGeneratedContent.CORRUPTED_BAT };
        EntityType<? extends OsrsNpcEntity> type =
                types[roomIndex % types.length].get();
        spawnRoomMonster(level, center.offset(-3, 0, -2), type, ROLE_WEAK, 45, 6);
        spawnRoomMonster(level, center.offset(3, 0, 2), type, ROLE_WEAK, 45, 6);
    }

    /**
     * Strong rooms work the same way with unicorn, scorpion and wolf, each mob having 90 health
     * and 10 damage.
     */
    private static void spawnStrongMonsters(ServerLevel level, BlockPos center, int roomIndex) {
        java.util.function.Supplier<EntityType<? extends OsrsNpcEntity>>[] types = new java.util.function.Supplier[]{
                OsrsGeneratedContent.CORRUPTED_UNICORN, OsrsGeneratedContent.CORRUPTED_SCORPION,
                OsrsGeneratedContent.CORRUPTED_WOLF };
        EntityType<? extends OsrsNpcEntity> type =
                types[roomIndex % types.length].get();
        spawnRoomMonster(level, center.offset(-3, 0, -2), type, ROLE_STRONG, 90, 10);
        spawnRoomMonster(level, center.offset(3, 0, 2), type, ROLE_STRONG, 90, 10);
    }

    /**
     * Creates one tagged encounter mob above the given block with fixed health and damage. Returns
     * quietly if the type cannot be created in this level.
     */
    private static void spawnRoomMonster(ServerLevel level, BlockPos center,
                                         EntityType<? extends OsrsNpcEntity> type,
                                         String role, double health, double damage) {
        OsrsNpcEntity npc = type.create(level);
        if (npc == null) return;
        BlockPos spawn = center.above();
        npc.moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, level.random.nextFloat() * 360.0F, 0);
        // finalizeSpawn runs before the stat overrides, so health and damage set below replace
        // whatever it set.
        npc.finalizeSpawn(level, level.getCurrentDifficultyAt(spawn), MobSpawnType.STRUCTURE, null);
        if (npc.getAttribute(Attributes.MAX_HEALTH) != null)
            npc.getAttribute(Attributes.MAX_HEALTH).setBaseValue(health);
        if (npc.getAttribute(Attributes.ATTACK_DAMAGE) != null)
            npc.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(damage);
        // Current health is set after raising maximum health; otherwise the mob would start at its
        // old health.
        npc.setHealth((float) health);
        // Persistence keeps the mob from despawning when the player is far away during
        // preparation.
        npc.setPersistenceRequired();
        tagEncounterMob(npc, role);
        level.addFreshEntity(npc);
    }

    /**
     * Writes every key the encounter uses on a mob: encounter flag, role, raid id, and the flags
     * read elsewhere for native encounters, primary boss (true only for the Hunllef) and no slayer
     * respawn.
     */
    private static void tagEncounterMob(OsrsNpcEntity npc, String role) {
        CompoundTag state = npc.getPersistentData();
        state.putBoolean(ENCOUNTER_MOB_TAG, true);
        state.putString(MOB_ROLE_TAG, role);
        state.putBoolean("anotherscapeCacheNativeEncounter", true);
        state.putBoolean("anotherscapeArenaPrimaryBoss", ROLE_HUNLLEF.equals(role));
        state.putString("anotherscapeRaidId", RaidDestination.CORRUPTED_GAUNTLET.raidId());
        state.putBoolean("anotherscapeSlayerRespawn", false);
    }

    /**
     * Only acts while preparing, so repeated calls from tick, the barrier or the interior check
     * run once. If the boss cannot be prepared, the player's items are restored and they are sent
     * out of the raid.
     */
    private static void enterHunllef(ServerPlayer player, boolean enteredEarly) {
        if (!isPreparing(player)) return;
        ServerLevel level = player.serverLevel();
        OsrsNpcEntity boss = RaidDimension.ensureCacheBoss(level, RaidDestination.CORRUPTED_GAUNTLET);
        if (boss == null) {
            player.sendSystemMessage(Component.literal("Hunllef could not be prepared; your original "
                    + "inventory was restored.").withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
            restoreAndResetPlayer(player);
            RaidDimension.leaveRaidAndReturn(player);
            return;
        }
        // The boss comes from the raid dimension, so it is tagged here to make onNpcDeath and
        // scaleHunllefDamage recognise it.
        tagEncounterMob(boss, ROLE_HUNLLEF);
        boss.getPersistentData().putBoolean("anotherscapeSlayerRespawn", false);
        // The phase changes before teleporting, so a tick that runs afterwards already keeps the
        // player sealed in the boss room.
        player.getPersistentData().putInt(PHASE_TAG, PHASE_HUNLLEF);
        teleportToHunllefEntry(player);
        // The boss is aimed at the player straight away instead of waiting to notice them.
        boss.setTarget(player);
        level.playSound(null, player.blockPosition(), SoundEvents.RAID_HORN.value(), SoundSource.HOSTILE, 1.0F, 0.65F);
        player.sendSystemMessage(Component.literal(enteredEarly
                        ? "You enter the Corrupted Hunllef chamber early."
                        : "Preparation time expired. You are pulled into the Corrupted Hunllef chamber.")
                .withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
    }

    /**
     * Moves the player to the boss entry facing yaw 180, after making sure the room's raid exit
     * exists.
     */
    private static void teleportToHunllefEntry(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        BlockPos target = CorruptedGauntletLayout.prepareBossEntry(level);
        BossRoomExit.ensureRaid(level, target, 180.0F, RaidDestination.CORRUPTED_GAUNTLET);
        player.stopRiding();
        player.teleportTo(level, target.getX() + 0.5, target.getY(), target.getZ() + 0.5, 180.0F, 0.0F);
        // Clearing velocity and fall distance stops momentum or an earlier fall from hurting the
        // player after the jump.
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0;
    }

    /**
     * Does nothing while the player is inside the boss interior; anywhere else they are moved back
     * to the entry with an action-bar notice.
     */
    private static void keepInsideSealedHunllefRoom(ServerPlayer player) {
        if (CorruptedGauntletLayout.containsBossInterior(player.blockPosition())) return;
        teleportToHunllefEntry(player);
        player.displayClientMessage(Component.literal(
                        "The Hunllef barrier is sealed for the rest of this fight.")
                .withStyle(ChatFormatting.RED), true);
    }

    /**
     * The held item picks the recipe: rod cooks fish, bottle brews Egniol, a weapon pattern
     * upgrades that weapon, and anything else, even an empty hand, tries the next armour tier. The
     * updated supply summary is sent after every attempt.
     */
    private static void craftAtSingingBowl(ServerPlayer player) {
        ItemStack held = player.getMainHandItem();
        if (held.is(Items.FISHING_ROD)) cookPaddlefish(player);
        else if (held.is(Items.GLASS_BOTTLE)) craftEgniol(player);
        else if (isMeleePattern(held)) craftMeleeWeapon(player, held);
        else if (isRangedPattern(held)) craftRangedWeapon(player, held);
        else if (isMagicPattern(held)) craftMagicWeapon(player, held);
        else craftArmour(player);
        sendResourceSummary(player);
    }

    /**
     * Each melee tier is a different sword held in hand: wooden (needs a frame and 20 shards) to
     * iron, iron (60 shards) to diamond, diamond (the bear's spike) to netherite.
     */
    private static void craftMeleeWeapon(ServerPlayer player, ItemStack held) {
        CompoundTag data = player.getPersistentData();
        if (held.is(Items.WOODEN_SWORD)) {
            if (!consumeWeaponBase(data, player)) return;
            replaceMainHand(player, new ItemStack(Items.IRON_SWORD));
            crafted(player, "basic corrupted halberd");
        } else if (held.is(Items.IRON_SWORD)) {
            // consume takes the shards only when enough are stored, so a failed attempt spends
            // nothing.
            if (!consume(data, SHARDS_TAG, 60)) {
                missing(player, "60 shards for the attuned melee weapon");
                return;
            }
            replaceMainHand(player, new ItemStack(Items.DIAMOND_SWORD));
            crafted(player, "attuned corrupted halberd");
        } else if (held.is(Items.DIAMOND_SWORD)) {
            // The spike flag is cleared before the swap, so one bear kill pays for one perfected
            // weapon.
            if (!data.getBoolean(SPIKE_TAG)) {
                missing(player, "the Bear's corrupted spike");
                return;
            }
            data.putBoolean(SPIKE_TAG, false);
            replaceMainHand(player, new ItemStack(Items.NETHERITE_SWORD));
            crafted(player, "perfected corrupted halberd");
        }
    }

    /**
     * Ranged tiers are stick, bow, crossbow and then the mod's bowfa, each step handing out 64
     * arrows.
     */
    private static void craftRangedWeapon(ServerPlayer player, ItemStack held) {
        CompoundTag data = player.getPersistentData();
        if (held.is(Items.STICK)) {
            if (!consumeWeaponBase(data, player)) return;
            replaceMainHand(player, new ItemStack(Items.BOW));
            giveOrDrop(player, new ItemStack(Items.ARROW, 64));
            crafted(player, "basic corrupted bow");
        } else if (held.is(Items.BOW)) {
            if (!consume(data, SHARDS_TAG, 60)) {
                missing(player, "60 shards for the attuned bow");
                return;
            }
            replaceMainHand(player, new ItemStack(Items.CROSSBOW));
            giveOrDrop(player, new ItemStack(Items.ARROW, 64));
            crafted(player, "attuned corrupted bow");
        } else if (held.is(Items.CROSSBOW)) {
            if (!data.getBoolean(BOWSTRING_TAG)) {
                missing(player, "the Dark Beast's corrupted bowstring");
                return;
            }
            // Uses the mod's bowfa item when it is registered, otherwise a plain bow.
            Item bowfa = registryItem("anotherscape", "bowfa", Items.BOW);
            data.putBoolean(BOWSTRING_TAG, false);
            replaceMainHand(player, new ItemStack(bowfa));
            giveOrDrop(player, new ItemStack(Items.ARROW, 64));
            crafted(player, "perfected corrupted bow");
        }
    }

    /**
     * Magic tiers are blaze rod, then the mod's warped sceptre, trident of the seas and trident of
     * the swamp, with a blaze rod for any that is not registered.
     */
    private static void craftMagicWeapon(ServerPlayer player, ItemStack held) {
        CompoundTag data = player.getPersistentData();
        if (held.is(Items.BLAZE_ROD)) {
            if (!consumeWeaponBase(data, player)) return;
            replaceMainHand(player, new ItemStack(registryItem("anotherscape", "warped_sceptre", Items.BLAZE_ROD)));
            crafted(player, "basic corrupted staff");
        } else if (hasItemPath(held, "warped_sceptre")) {
            if (!consume(data, SHARDS_TAG, 60)) {
                missing(player, "60 shards for the attuned staff");
                return;
            }
            replaceMainHand(player, new ItemStack(registryItem(
                    "anotherscape", "trident_of_the_seas", Items.BLAZE_ROD)));
            crafted(player, "attuned corrupted staff");
        } else if (hasItemPath(held, "trident_of_the_seas")) {
            if (!data.getBoolean(ORB_TAG)) {
                missing(player, "the Dragon's corrupted orb");
                return;
            }
            data.putBoolean(ORB_TAG, false);
            replaceMainHand(player, new ItemStack(registryItem(
                    "anotherscape", "trident_of_the_swamp", Items.BLAZE_ROD)));
            crafted(player, "perfected corrupted staff");
        }
    }

    /**
     * Checks both costs before spending either, so on failure neither frames nor shards change.
     */
    private static boolean consumeWeaponBase(CompoundTag data, ServerPlayer player) {
        if (data.getInt(FRAME_TAG) < 1 || data.getInt(SHARDS_TAG) < 20) {
            missing(player, "1 weapon frame and 20 shards");
            return false;
        }
        add(data, FRAME_TAG, -1);
        add(data, SHARDS_TAG, -20);
        return true;
    }

    /**
     * Costs per tier: tier 0 needs 3 each of ore, linum and bark plus 120 shards, tier 1 needs 4
     * plus 180, tier 2 needs 6 plus 240.
     */
    private static void craftArmour(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        int tier = data.getInt(ARMOUR_TIER_TAG);
        int materials = switch (tier) {
            case 0 -> 3;
            case 1 -> 4;
            default -> 6;
        };
        int shards = switch (tier) {
            case 0 -> 120;
            case 1 -> 180;
            default -> 240;
        };
        // The switches above fall through to the tier 2 cost for tier 3, but the request is
        // rejected here before anything is spent.
        if (tier >= 3) {
            missing(player, "no further armour upgrades");
            return;
        }
        if (data.getInt(ORE_TAG) < materials || data.getInt(LINUM_TAG) < materials
                || data.getInt(BARK_TAG) < materials || data.getInt(SHARDS_TAG) < shards) {
            missing(player, materials + " each ore/linum/bark and " + shards + " shards");
            return;
        }
        add(data, ORE_TAG, -materials);
        add(data, LINUM_TAG, -materials);
        add(data, BARK_TAG, -materials);
        add(data, SHARDS_TAG, -shards);
        // The tier goes up before the set is equipped, and the branch below uses the old value to
        // choose that set.
        data.putInt(ARMOUR_TIER_TAG, tier + 1);
        // Each new set replaces whatever is in the helmet, chest and leggings slots.
        if (tier == 0) {
            equip(player, OsrsGeneratedContent.CORRUPTED_HELM_BASIC.get(),
                    OsrsGeneratedContent.CORRUPTED_BODY_BASIC.get(),
                    OsrsGeneratedContent.CORRUPTED_LEGS_BASIC.get());
            crafted(player, "full basic corrupted armour");
        } else if (tier == 1) {
            equip(player, OsrsGeneratedContent.CORRUPTED_HELM_ATTUNED.get(),
                    OsrsGeneratedContent.CORRUPTED_BODY_ATTUNED.get(),
                    OsrsGeneratedContent.CORRUPTED_LEGS_ATTUNED.get());
            crafted(player, "full attuned corrupted armour");
        } else {
            equip(player, OsrsGeneratedContent.CORRUPTED_HELM_PERFECTED.get(),
                    OsrsGeneratedContent.CORRUPTED_BODY_PERFECTED.get(),
                    OsrsGeneratedContent.CORRUPTED_LEGS_PERFECTED.get());
            crafted(player, "full perfected corrupted armour");
        }
    }

    /**
     * Cooks every stored fish at once: with 7 raw fish the counter drops to 0 and 7 cooked salmon
     * are given.
     */
    private static void cookPaddlefish(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        int fish = data.getInt(FISH_TAG);
        if (fish <= 0) {
            missing(player, "raw paddlefish");
            return;
        }
        data.putInt(FISH_TAG, 0);
        giveOrDrop(player, new ItemStack(Items.COOKED_SALMON, fish));
        crafted(player, fish + " cooked paddlefish");
    }

    /**
     * The bowl route costs a grym leaf and 20 shards and uses up the held bottle.
     */
    private static void craftEgniol(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (data.getInt(GRYM_TAG) < 1 || data.getInt(SHARDS_TAG) < 20) {
            missing(player, "1 grym leaf and 20 shards");
            return;
        }
        add(data, GRYM_TAG, -1);
        add(data, SHARDS_TAG, -20);
        player.getMainHandItem().shrink(1);
        giveOrDrop(player, egniolPotion());
        crafted(player, "an Egniol potion");
    }

    /**
     * Starts from the mod's prayer potion, keeps its base potion and custom colour, replaces the
     * custom effects with Speed for 3600 ticks (three minutes) and renames it.
     */
    private static ItemStack egniolPotion() {
        ItemStack potion = PotionContents.createItemStack(
                Items.POTION, HerbloreContent.PRAYER_POTION);
        PotionContents contents = potion.get(DataComponents.POTION_CONTENTS);
        potion.set(DataComponents.POTION_CONTENTS, new PotionContents(contents.potion(), contents.customColor(),
                List.of(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 3_600))));
        potion.set(DataComponents.CUSTOM_NAME, Component.literal("Egniol potion"));
        return potion;
    }

    /**
     * Overwrites the three armour slots with new stacks without giving the old items back.
     */
    private static void equip(ServerPlayer player, Item head, Item body, Item legs) {
        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(head));
        player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(body));
        player.setItemSlot(EquipmentSlot.LEGS, new ItemStack(legs));
    }

    /**
     * The saved inventory is restored first, so rewards go into the player's own inventory and the
     * cape check sees their items.
     */
    private static void complete(ServerPlayer player, OsrsNpcEntity boss) {
        restoreOriginalInventory(player);
        List<ItemStack> rewards = rollRewards(boss.getRandom(), player);
        // Copies are handed out because the same list is then recorded in the collection log.
        for (ItemStack reward : rewards) giveOrDrop(player, reward.copy());
        CollectionLogData.recordRaidReward(player, boss, rewards);
        // clearRunTags with true also drops any saved-inventory tag left behind.
        clearRunTags(player, true);
        RaidRewards.completeStandaloneChallenge(player.serverLevel(), RaidDestination.CORRUPTED_GAUNTLET);
        player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.PLAYER_LEVELUP,
                SoundSource.PLAYERS, 1.0F, 0.85F);
    }

    /**
     * Always gives 7 to 12 crystal shards and three common rolls, adds the cape only if the player
     * has none, then rolls rare seeds at 1 in 50, 1 in 50 and 1 in 400, and the pet at 1 in 800.
     */
    private static List<ItemStack> rollRewards(RandomSource random, ServerPlayer player) {
        List<ItemStack> rewards = new ArrayList<>();
        rewards.add(new ItemStack(ModItems.CRYSTAL_SHARD.get(), 7 + random.nextInt(6)));
        if (!player.getInventory().contains(new ItemStack(ModItems.GAUNTLET_CAPE.get())))
            rewards.add(new ItemStack(ModItems.GAUNTLET_CAPE.get()));
        for (int roll = 0; roll < 3; roll++) rewards.add(rollCommon(random));
        if (random.nextInt(50) == 0)
            rewards.add(new ItemStack(OsrsGeneratedContent.CRYSTAL_WEAPON_SEED.get()));
        if (random.nextInt(50) == 0) rewards.add(new ItemStack(ModItems.CRYSTAL_ARMOUR_SEED.get()));
        if (random.nextInt(400) == 0)
            rewards.add(new ItemStack(OsrsGeneratedContent.ENHANCED_CRYSTAL_WEAPON_SEED.get()));
        if (random.nextInt(800) == 0)
            rewards.add(new ItemStack(OsrsGeneratedContent.YOUNGLLEF_PET_ITEM.get()));
        return rewards;
    }

    /**
     * nextInt(24) gives 0 to 23; 23 is the only value that reaches the default uncut diamond
     * branch.
     */
    private static ItemStack rollCommon(RandomSource random) {
        return switch (random.nextInt(24)) {
            case 0 -> stack("rune_full_helm", Items.DIAMOND_HELMET, 1);
            case 1 -> stack("rune_chainbody", Items.CHAINMAIL_CHESTPLATE, 1);
            case 2 -> stack("rune_platebody", Items.DIAMOND_CHESTPLATE, 1);
            case 3 -> stack("rune_platelegs", Items.DIAMOND_LEGGINGS, 1);
            case 4 -> stack("rune_platelegs", Items.DIAMOND_LEGGINGS, 1);
            case 5 -> stack("rune_halberd", Items.DIAMOND_SWORD, 1);
            case 6 -> stack("rune_pickaxe", Items.DIAMOND_PICKAXE, 1 + random.nextInt(2));
            case 7 -> stack("dragon_halberd", Items.NETHERITE_SWORD, 1);
            case 8 -> new ItemStack(Items.BLAZE_ROD, 4 + random.nextInt(5));
            case 9 -> new ItemStack(ModItems.COINS_10000.get(), 2 + random.nextInt(7));
            case 10 -> stack("cosmic_rune", Items.ENDER_PEARL, 40 + random.nextInt(41));
            case 11 -> stack("nature_rune", Items.GREEN_DYE, 40 + random.nextInt(41));
            case 12 -> stack("law_rune", Items.LAPIS_LAZULI, 40 + random.nextInt(41));
            case 13 -> stack("chaos_rune", Items.FIRE_CHARGE, 80 + random.nextInt(81));
            case 14 -> stack("death_rune", Items.COAL, 40 + random.nextInt(41));
            case 15 -> stack("blood_rune", Items.REDSTONE, 40 + random.nextInt(41));
            case 16 -> new ItemStack(Items.ARROW, 64);
            case 17 -> new ItemStack(Items.SPECTRAL_ARROW, 32);
            case 18 -> new ItemStack(Items.TIPPED_ARROW, 24);
            case 19 -> new ItemStack(Items.FIREWORK_ROCKET, 16);
            case 20 -> stack("uncut_sapphire", Items.LAPIS_LAZULI, 10 + random.nextInt(11));
            case 21 -> stack("uncut_emerald", Items.EMERALD, 8 + random.nextInt(9));
            case 22 -> stack("uncut_ruby", Items.REDSTONE, 6 + random.nextInt(7));
            default -> stack("uncut_diamond", Items.DIAMOND, 3 + random.nextInt(4));
        };
    }

    /**
     * Builds a stack of a mod item by id, using the given vanilla item when that id is not
     * registered.
     */
    private static ItemStack stack(String id, Item fallback, int count) {
        return new ItemStack(registryItem("anotherscape", id, fallback), count);
    }

    /**
     * Looks the item up in the built-in item registry and returns fallback when nothing is
     * registered under that name.
     */
    private static Item registryItem(String namespace, String path, Item fallback) {
        return BuiltInRegistries.ITEM.getOptional(ResourceLocation.fromNamespaceAndPath(namespace, path))
                .orElse(fallback);
    }

    /**
     * Gives the three weapon patterns, the gathering tools checked by breakResource and three
     * glass bottles; the bowl and node code recognise them by item type only, so the names are
     * only for display.
     */
    private static void giveStarterKit(ServerPlayer player) {
        ItemStack sceptre = new ItemStack(Items.WOODEN_SWORD);
        sceptre.set(DataComponents.CUSTOM_NAME, Component.literal("Corrupted sceptre (melee pattern)"));
        ItemStack bowPattern = new ItemStack(Items.STICK);
        bowPattern.set(DataComponents.CUSTOM_NAME, Component.literal("Corrupted bow pattern"));
        // Inventory.add puts each item in a free slot; since the inventory was just emptied these
        // items all fit.
        player.getInventory().add(sceptre);
        player.getInventory().add(bowPattern);
        ItemStack staffPattern = new ItemStack(Items.BLAZE_ROD);
        staffPattern.set(DataComponents.CUSTOM_NAME, Component.literal("Corrupted staff pattern"));
        player.getInventory().add(staffPattern);
        player.getInventory().add(new ItemStack(Items.STONE_AXE));
        player.getInventory().add(new ItemStack(Items.STONE_PICKAXE));
        player.getInventory().add(new ItemStack(Items.FISHING_ROD));
        player.getInventory().add(new ItemStack(Items.GLASS_BOTTLE, 3));
        player.inventoryMenu.broadcastChanges();
    }

    /**
     * Saves a copy of every slot (and Curios when present) before emptying both, so the run starts
     * with nothing from outside.
     */
    private static void saveAndClearOriginalInventory(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        // An already saved inventory is kept so a restarted run never overwrites the original items.
        if (!root.contains(SAVED_INVENTORY_TAG, Tag.TAG_COMPOUND)) {
            NonNullList<ItemStack> items = NonNullList.withSize(
                    player.getInventory().getContainerSize(), ItemStack.EMPTY);
            for (int slot = 0; slot < items.size(); slot++)
                items.set(slot, player.getInventory().getItem(slot).copy());
            CompoundTag saved = new CompoundTag();
            ContainerHelper.saveAllItems(saved, items, true, player.registryAccess());
            ListTag curios = saveCurios(player);
            if (curios != null) {
                saved.put(SAVED_CURIOS_TAG, curios);
            }
            root.put(SAVED_INVENTORY_TAG, saved);
        }
        // Clearing happens even when a saved inventory already exists, so restarting a run still
        // removes the items currently held.
        player.getInventory().clearContent();
        clearCurios(player);
        player.getInventory().setChanged();
        player.inventoryMenu.broadcastChanges();
    }

    /**
     * Removes every counter, flag and the phase, which puts the player back in PHASE_NONE; the
     * saved inventory is only removed when asked, because begin must keep it.
     */
    private static void clearRunTags(ServerPlayer player, boolean includeSavedInventory) {
        CompoundTag data = player.getPersistentData();
        data.remove(PHASE_TAG);
        data.remove(START_TICK_TAG);
        data.remove(LAYOUT_SEED_TAG);
        data.remove(SHARDS_TAG);
        data.remove(ORE_TAG);
        data.remove(LINUM_TAG);
        data.remove(BARK_TAG);
        data.remove(GRYM_TAG);
        data.remove(FISH_TAG);
        data.remove(FRAME_TAG);
        data.remove(SPIKE_TAG);
        data.remove(ORB_TAG);
        data.remove(BOWSTRING_TAG);
        data.remove(ARMOUR_TIER_TAG);
        data.remove(LAST_TIMER_SECOND_TAG);
        if (includeSavedInventory) data.remove(SAVED_INVENTORY_TAG);
    }

    /**
     * Shows the counters on the action bar; missing tags show as 0.
     */
    private static void sendResourceSummary(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        player.sendSystemMessage(Component.literal("CG supplies — shards " + data.getInt(SHARDS_TAG)
                        + ", ore/linum/bark " + data.getInt(ORE_TAG) + "/" + data.getInt(LINUM_TAG)
                        + "/" + data.getInt(BARK_TAG) + ", grym " + data.getInt(GRYM_TAG)
                        + ", fish " + data.getInt(FISH_TAG) + ", frames " + data.getInt(FRAME_TAG) + ".")
                .withStyle(ChatFormatting.GRAY), true);
    }

    /**
     * Plays the anvil sound and sends a success message for a finished recipe.
     */
    private static void crafted(ServerPlayer player, String result) {
        player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.ANVIL_USE,
                SoundSource.PLAYERS, 0.7F, 1.2F);
        player.sendSystemMessage(Component.literal("The Singing Bowl made " + result + ".")
                .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD));
    }

    /**
     * Used for every failed recipe; requirement is written into the sentence as given.
     */
    private static void missing(ServerPlayer player, String requirement) {
        player.sendSystemMessage(Component.literal("The Singing Bowl needs " + requirement + ".")
                .withStyle(ChatFormatting.RED));
    }

    /**
     * Action-bar message shown when a node needs a kit tool that is not in the main hand.
     */
    private static void toolRequired(ServerPlayer player, String tool) {
        player.sendSystemMessage(Component.literal(
                        "You need to hold the supplied " + tool + " for that resource node.")
                .withStyle(ChatFormatting.RED), true);
    }

    /**
     * Replaces the held item outright; the old tier is used up by the upgrade.
     */
    private static void replaceMainHand(ServerPlayer player, ItemStack replacement) {
        player.setItemInHand(InteractionHand.MAIN_HAND, replacement);
    }

    /**
     * Items 934 to 943 list every tier of each weapon line except the last, which cannot be
     * upgraded and so falls through to armour crafting.
     */
    private static boolean isMeleePattern(ItemStack held) {
        return held.is(Items.WOODEN_SWORD) || held.is(Items.IRON_SWORD) || held.is(Items.DIAMOND_SWORD);
    }

    private static boolean isRangedPattern(ItemStack held) {
        return held.is(Items.STICK) || held.is(Items.BOW) || held.is(Items.CROSSBOW);
    }

    private static boolean isMagicPattern(ItemStack held) {
        return held.is(Items.BLAZE_ROD) || hasItemPath(held, "warped_sceptre")
                || hasItemPath(held, "trident_of_the_seas");
    }

    /**
     * Matches only items registered in the anotherscape namespace with exactly this path.
     */
    private static boolean hasItemPath(ItemStack stack, String path) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return id != null && "anotherscape".equals(id.getNamespace()) && path.equals(id.getPath());
    }

    /**
     * Spends amount only when the stored value covers it, and reports whether it did.
     */
    private static boolean consume(CompoundTag data, String tag, int amount) {
        if (data.getInt(tag) < amount) return false;
        add(data, tag, -amount);
        return true;
    }

    /**
     * Clamps at zero: 5 plus -20 stores 0, so callers that must not go negative check first or use
     * consume.
     */
    private static void add(CompoundTag data, String tag, int amount) {
        data.putInt(tag, Math.max(0, data.getInt(tag) + amount));
    }

    /**
     * When the inventory is full, what is left of the stack is dropped at the player's feet.
     */
    private static void giveOrDrop(ServerPlayer player, ItemStack stack) {
        if (!player.getInventory().add(stack) && !stack.isEmpty()) player.drop(stack, false);
    }

    /**
     * A player counts as in the run only while the raid dimension has them assigned to this
     * destination.
     */
    private static boolean isParticipant(ServerPlayer player) {
        return RaidDimension.isAssignedTo(player, RaidDestination.CORRUPTED_GAUNTLET);
    }

    /**
     * Preparing means assigned and in phase 1; most preparation actions check this.
     */
    private static boolean isPreparing(ServerPlayer player) {
        return isParticipant(player) && player.getPersistentData().getInt(PHASE_TAG) == PHASE_PREPARATION;
    }

    /**
     * The preparation area is the layout's horizontal bounds limited to y 12 through 52,
     * inclusive.
     */
    private static boolean insidePreparation(BlockPos position) {
        return CorruptedGauntletLayout.contains(position) && position.getY() >= 12
                && position.getY() <= 52;
    }

    /**
     * True only for a player in a run phase who stands within the layout's bounds, at any height.
     */
    static boolean containsActiveArea(ServerPlayer player) {
        int phase = player.getPersistentData().getInt(PHASE_TAG);
        if (phase != PHASE_PREPARATION && phase != PHASE_HUNLLEF) return false;
        return CorruptedGauntletLayout.contains(player.blockPosition());
    }

    /**
     * Any run phase counts, and y below -4 counts as fallen out of the floor.
     */
    static boolean isBelowActiveFloor(ServerPlayer player) {
        int phase = player.getPersistentData().getInt(PHASE_TAG);
        return phase != PHASE_NONE && player.getY() < -4.0;
    }

    /**
     * Minutes and zero-padded seconds: 450 gives 7:30, 9 gives 0:09.
     */
    private static String formatTime(int totalSeconds) {
        return (totalSeconds / 60) + ":" + String.format(Locale.ROOT, "%02d", totalSeconds % 60);
    }

    // Curios is an optional dependency, so it is only reached through reflection.
    private static ListTag saveCurios(ServerPlayer player) {
        // Returns a copy of the saved Curios list, or null when Curios is absent, the player has
        // no handler, or any reflective step fails.
        Object handler = curiosHandler(player);
        if (handler == null) return null;
        try {
            Class<?> api = Class.forName(
                    "top.theillusivec4.curios.api.type.capability.ICuriosItemHandler");
            Object saved = api.getMethod("saveInventory", boolean.class).invoke(handler, true);
            // The list is copied so later changes in the live handler do not alter what was saved.
            return saved instanceof ListTag list ? list.copy() : null;
        } catch (ReflectiveOperationException | ClassCastException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Loads a copy of the saved list back into the player's Curios handler; a failure only logs a
     * warning and leaves vanilla items restored.
     */
    private static void restoreCurios(ServerPlayer player, ListTag saved) {
        Object handler = curiosHandler(player);
        if (handler == null) return;
        try {
            Class<?> api = Class.forName(
                    "top.theillusivec4.curios.api.type.capability.ICuriosItemHandler");
            api.getMethod("loadInventory", ListTag.class).invoke(handler, saved.copy());
        } catch (ReflectiveOperationException | ClassCastException | LinkageError ignored) {
            AnotherScape.LOGGER.warn("Could not restore optional Curios inventory after Corrupted Gauntlet");
        }
    }

    /**
     * Empties every Curios slot, both normal and cosmetic stacks, of every slot type; if getCurios
     * does not return a Map, nothing is cleared.
     */
    private static void clearCurios(ServerPlayer player) {
        Object handler = curiosHandler(player);
        if (handler == null) return;
        try {
            Class<?> handlerApi = Class.forName(
                    "top.theillusivec4.curios.api.type.capability.ICuriosItemHandler");
            Object curios = handlerApi.getMethod("getCurios").invoke(handler);
            if (!(curios instanceof Map<?, ?> slots)) return;
            Class<?> stacksApi = Class.forName(
                    "top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler");
            for (Object slotHandler : slots.values()) {
                clearDynamicStacks(stacksApi.getMethod("getStacks").invoke(slotHandler));
                clearDynamicStacks(stacksApi.getMethod("getCosmeticStacks").invoke(slotHandler));
            }
        } catch (ReflectiveOperationException | ClassCastException | LinkageError ignored) {
            AnotherScape.LOGGER.warn("Could not clear optional Curios inventory for Corrupted Gauntlet");
        }
    }

    /**
     * Sets each slot of one Curios stack handler to empty; reflective errors are passed up to
     * clearCurios.
     */
    private static void clearDynamicStacks(Object stacks) throws ReflectiveOperationException {
        Class<?> dynamicApi = Class.forName(
                "top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler");
        Method getSlots = dynamicApi.getMethod("getSlots");
        Method setStack = dynamicApi.getMethod(
                "setStackInSlot", int.class, ItemStack.class);
        int size = (Integer) getSlots.invoke(stacks);
        for (int slot = 0; slot < size; slot++) setStack.invoke(stacks, slot, ItemStack.EMPTY);
    }

    /**
     * Calls the static Curios inventory lookup for the player and unwraps its Optional; null means
     * no Curios, no handler, or a reflective failure.
     */
    private static Object curiosHandler(ServerPlayer player) {
        try {
            Class<?> curiosApi = Class.forName("top.theillusivec4.curios.api.CuriosApi");
            Method getCuriosInventory = curiosApi.getMethod(
                    "getCuriosInventory", LivingEntity.class);
            Object value = getCuriosInventory.invoke(null, player);
            if (!(value instanceof Optional<?> optional) || !optional.isPresent()) return null;
            return optional.get();
        } catch (ReflectiveOperationException | ClassCastException | LinkageError ignored) {
            return null;
        }
    }
}
