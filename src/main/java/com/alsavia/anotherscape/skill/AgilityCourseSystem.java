/*
 * Runs a timed parkour lap on the spawn hub course and lets players spend marks of grace to cycle
 * graceful gear colours. Per-player state lives in one compound inside the player's persistent
 * data. Right-clicking the start wall sets the checkpoint to 1 and records the start tick. After
 * that, every server tick asks SpawnParkourModel.advance whether the player reached the next step,
 * rolls a checkpoint reward on each change, and finishes the lap when the model returns 0. Leaving
 * the hub, timing out, dropping low, flying, gliding, riding or dying clears the run. While a run
 * is active a transient jump bonus stays on the player, and steps the model flags teleport the
 * player across long gaps.
 */
package com.alsavia.anotherscape.skill;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.alsavia.anotherscape.ModItems;
import com.alsavia.anotherscape.quest.QuestData;
import com.alsavia.anotherscape.world.SpawnHubDimension;
import com.alsavia.anotherscape.world.SpawnParkourModel;
import com.alsavia.anotherscape.world.osrs.OsrsAgilityShortcuts;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Spawn parkour, graceful recolouring, and the small custom “course jump”. */
public final class AgilityCourseSystem {
    /**
     * Fixed id of the jump-strength modifier, so hasModifier and removeModifier find the same
     * modifier that was added.
     */
    private static final ResourceLocation COURSE_JUMP = ResourceLocation.fromNamespaceAndPath("anotherscape",
            "course_jump");
    /**
     * Key of the compound holding all course state in the player's persistent data; the four keys
     * below are stored inside it.
     */
    private static final String ROOT = "AnotherscapeAgilityCourse";
    /**
     * 0 means no run; a value n above 0 means a run is active and step n - 1 is the last step
     * reached, since starting sets 1 after placing the player on step 0.
     */
    private static final String CHECKPOINT = "Checkpoint";
    private static final String START_TICK = "StartTick";
    private static final String PERSONAL_BEST = "PersonalBest";
    private static final String LAPS = "Laps";
    /**
     * 6000 ticks is five minutes at 20 ticks per second; a run older than this is cleared on the
     * next tick.
     */
    private static final int MAX_LAP_TICKS = 6000;
    /**
     * Marks of grace taken per recolour; creative players pay nothing.
     */
    private static final int RECOLOUR_COST = 5;
    /**
     * Each entry is an x, y, z block offset from HUB_ORIGIN; the array length is the checkpoint
     * total shown to players.
     */
    private static final int[][] STEPS = SpawnParkourModel.steps();

    private AgilityCourseSystem() {
    }

    @SubscribeEvent
    public static void registerCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // Bare /agility shows status, "reset" clears the current run, and "shortcuts" shows page 1
        // or a given page of at least 1; only player sources may run it, so getPlayerOrException
        // has a player to return.
        dispatcher.register(Commands.literal("agility")
                .requires(CommandSourceStack::isPlayer)
                .executes(context -> showStatus(context.getSource().getPlayerOrException()))
                .then(Commands.literal("reset")
                        .executes(context -> reset(context.getSource().getPlayerOrException())))
                .then(Commands.literal("shortcuts")
                        .executes(context -> OsrsAgilityShortcuts.showShortcuts(
                                context.getSource().getPlayerOrException(), 1))
                        .then(Commands.argument("page", IntegerArgumentType.integer(1))
                                .executes(context -> OsrsAgilityShortcuts.showShortcuts(
                                        context.getSource().getPlayerOrException(),
                                        IntegerArgumentType.getInteger(context, "page"))))));
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // Laps and personal best carry over to the new player entity, but the checkpoint is zeroed
        // and the start tick dropped, so no run in progress survives a clone; copy() keeps the new
        // player from sharing the old tag.
        if (event.getOriginal().getPersistentData().contains(ROOT, Tag.TAG_COMPOUND)) {
            CompoundTag copied = event.getOriginal().getPersistentData().getCompound(ROOT).copy();
            copied.putInt(CHECKPOINT, 0);
            copied.remove(START_TICK);
            event.getEntity().getPersistentData().put(ROOT, copied);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        CompoundTag data = data(player);
        // Clamps the stored checkpoint into 0..STEPS.length so a bad stored value cannot index
        // outside STEPS.
        int checkpoint = Math.max(0, Math.min(STEPS.length, data.getInt(CHECKPOINT)));
        // Outside the spawn dimension the jump bonus is removed and any run ends silently, with no
        // failure message.
        if (!player.level().dimension().equals(SpawnHubDimension.SPAWN_LEVEL)) {
            updateCourseJump(player, false);
            if (checkpoint > 0) clearRun(player, data, false);
            return;
        }
        // Re-applied every tick so the bonus exists exactly while a run is active.
        updateCourseJump(player, checkpoint > 0);
        long now = player.level().getGameTime();
        // Timeout example: a run started at tick 1000 is cleared at tick 7001, when 6001 exceeds
        // 6000; standing lower than two blocks above the hub origin counts as falling off.
        if (checkpoint > 0 && (now - data.getLong(START_TICK) > MAX_LAP_TICKS
                || player.getY() < SpawnHubDimension.HUB_ORIGIN.getY() + 2
                || player.getAbilities().flying || player.isFallFlying()
                || player.isPassenger() || !player.isAlive())) {
            clearRun(player, data, true);
            return;
        }
        if (checkpoint == 0) return;
        BlockPos origin = SpawnHubDimension.HUB_ORIGIN;
        // Position is passed relative to the hub origin, together with ground contact, so the
        // model alone decides whether the next step was landed.
        int next = SpawnParkourModel.advance(checkpoint,
                player.getX() - origin.getX(), player.getY() - origin.getY(),
                player.getZ() - origin.getZ(), player.onGround());
        // An unchanged value means no progress this tick.
        if (next == checkpoint) return;
        // The reward roll happens on every advance, including the one that completes the lap.
        AgilityCheckpointRewards.roll(player);
        // The model returns 0 when the final step is reached, which ends the lap instead of
        // storing 0 as a checkpoint.
        if (next == 0) {
            finishLap(player, data, now);
            return;
        }
        checkpoint = next;
        data.putInt(CHECKPOINT, checkpoint);
        store(player, data);
        // checkpoint - 1 is the step just landed on; if the model says the gap after it cannot be
        // jumped, the player is moved onto the following step.
        teleportAcrossUnmakeableJump(player, checkpoint - 1);
        // The action-bar notice appears only on checkpoints 4, 8, 12 and so on, to avoid a message
        // on every step.
        if (checkpoint % 4 == 0) {
            player.displayClientMessage(Component.literal(
                    "Agility checkpoint " + checkpoint + "/" + STEPS.length).withStyle(ChatFormatting.YELLOW), true);
        }
    }

    @SubscribeEvent
    public static void onCourseStart(PlayerInteractEvent.RightClickBlock event) {
        // Main hand only, because the event fires once for each hand and a run would otherwise be
        // handled twice.
        if (event.getHand() != InteractionHand.MAIN_HAND
                || !(event.getEntity() instanceof ServerPlayer player)
                || !player.level().dimension().equals(SpawnHubDimension.SPAWN_LEVEL)) return;
        BlockPos clicked = event.getPos();
        BlockPos origin = SpawnHubDimension.HUB_ORIGIN;
        // Only blocks of the start wall count, tested in hub-relative coordinates.
        if (!SpawnParkourModel.isStartWallBlock(clicked.getX() - origin.getX(),
                clicked.getY() - origin.getY(), clicked.getZ() - origin.getZ())) return;
        CompoundTag data = data(player);
        // A running player is refused, but the event is still consumed so the block's normal
        // interaction does not happen.
        if (Math.max(0, data.getInt(CHECKPOINT)) > 0) {
            player.displayClientMessage(Component.literal(
                    "You are already running the Agility course.").withStyle(ChatFormatting.YELLOW), true);
            consume(event);
            return;
        }
        // The checkpoint and start tick are stored before teleporting, so the next tick already
        // sees an active run.
        data.putInt(CHECKPOINT, 1);
        data.putLong(START_TICK, player.level().getGameTime());
        store(player, data);
        // The player is placed on step 0, given the jump bonus, and then carried across the first
        // gap if the model flags it.
        teleportToCourseStep(player, 0);
        updateCourseJump(player, true);
        teleportAcrossUnmakeableJump(player, 0);
        player.sendSystemMessage(Component.literal(
                "Agility course started: land on every coloured checkpoint in order. Reach the gold "
                        + "block and bell to finish and earn Agility XP. Long jumps teleport you across.")
                .withStyle(ChatFormatting.AQUA));
        // Cancelling with SUCCESS skips the clicked block's own use action.
        consume(event);
    }

    @SubscribeEvent
    public static void onGracefulRecolour(PlayerInteractEvent.RightClickItem event) {
        if (event.getHand() != InteractionHand.MAIN_HAND
                || !(event.getEntity() instanceof ServerPlayer player)) return;
        // Marks must be in the main hand and the graceful piece in the off hand.
        ItemStack marks = player.getMainHandItem();
        if (!marks.is(ModItems.MARK_OF_GRACE.get())) return;
        ItemStack original = player.getOffhandItem();
        // itemPath gives "" for empty or non-mod items, and nextGracefulPath returns null for
        // those.
        String targetPath = nextGracefulPath(itemPath(original));
        if (targetPath == null) {
            player.displayClientMessage(Component.literal(
                    "Hold a standard, Brimhaven, or Hallowed graceful piece in your off hand.")
                    .withStyle(ChatFormatting.YELLOW), true);
            consume(event);
            return;
        }
        // Creative players skip both this cost check and the shrink below.
        if (!player.isCreative() && marks.getCount() < RECOLOUR_COST) {
            player.displayClientMessage(Component.literal(
                    "A graceful recolour costs 5 marks of grace.")
                    .withStyle(ChatFormatting.RED), true);
            consume(event);
            return;
        }
        // The target id is looked up rather than assumed, so an unregistered colour gives a
        // message instead of an error.
        Item target = BuiltInRegistries.ITEM.getOptional(
                ResourceLocation.fromNamespaceAndPath("anotherscape", targetPath)).orElse(null);
        if (target == null) {
            player.displayClientMessage(Component.literal(
                    "That graceful colour is not registered in this build.")
                    .withStyle(ChatFormatting.RED), true);
            consume(event);
            return;
        }
        // transmuteCopy switches the item while keeping the stack's count and component data.
        ItemStack recoloured = original.transmuteCopy(target);
        player.setItemInHand(InteractionHand.OFF_HAND, recoloured);
        if (!player.isCreative()) marks.shrink(RECOLOUR_COST);
        QuestData.record(player, "recolor_graceful", 1);
        player.level().playSound(null, player.blockPosition(), SoundEvents.ENCHANTMENT_TABLE_USE,
                SoundSource.PLAYERS, 0.8F, 1.2F);
        player.sendSystemMessage(Component.literal("Graceful recoloured: ")
                .append(recoloured.getHoverName()).withStyle(ChatFormatting.AQUA));
        consume(event);
    }

    private static void finishLap(ServerPlayer player, CompoundTag data, long now) {
        // A duration of at least 1 tick keeps a finished time from being stored as 0, which
        // PERSONAL_BEST uses to mean "no record".
        long ticks = Math.max(1L, now - data.getLong(START_TICK));
        long previousBest = Math.max(0L, data.getLong(PERSONAL_BEST));
        boolean record = previousBest == 0L || ticks < previousBest;
        if (record) data.putLong(PERSONAL_BEST, ticks);
        int laps = Math.max(0, data.getInt(LAPS)) + 1;
        data.putInt(LAPS, laps);
        // Run state is cleared and stored before any rewards are handed out.
        updateCourseJump(player, false);
        data.putInt(CHECKPOINT, 0);
        data.remove(START_TICK);
        store(player, data);

        // A lap of 900 ticks (45 seconds) or less earns 2 marks; slower laps earn 1.
        int marks = ticks <= 900L ? 2 : 1;
        giveOrDrop(player, new ItemStack(ModItems.MARK_OF_GRACE.get(), marks));
        // Example: an 800-tick lap gives 300 + 400 / 4 = 400 XP, and any lap of 1200 ticks or more
        // gives the 300 XP floor.
        long xp = 300L + Math.max(0L, 1200L - ticks) / 4L;
        SkillProgress.addExperience(player, "agility", xp);
        QuestData.record(player, "agility_laps", 1);
        player.serverLevel().playSound(null, player.blockPosition(),
                SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.9F, 1.25F);
        player.sendSystemMessage(Component.literal("Agility lap " + laps + " complete in "
                + formatTicks(ticks) + ". +" + xp + " XP, +" + marks + " mark"
                + (marks == 1 ? "" : "s") + " of grace" + (record ? " · NEW RECORD" : ""))
                .withStyle(record ? ChatFormatting.GOLD : ChatFormatting.GREEN));
    }

    private static void teleportAcrossUnmakeableJump(ServerPlayer player, int takeoffStep) {
        if (!SpawnParkourModel.requiresTeleportAfter(takeoffStep)) return;
        // The modulo sends a jump from the last step back to step 0.
        teleportToCourseStep(player, (takeoffStep + 1) % STEPS.length);
    }

    private static void teleportToCourseStep(ServerPlayer player, int stepIndex) {
        int[] landing = STEPS[stepIndex];
        BlockPos origin = SpawnHubDimension.HUB_ORIGIN;
        // Dismounts first, then zeroes motion and fall distance so the teleport does not carry
        // momentum or cause fall damage on landing.
        player.stopRiding();
        player.teleportTo(player.serverLevel(), origin.getX() + landing[0] + 1.0,
                origin.getY() + landing[1] + 1.0, origin.getZ() + landing[2] + 1.0,
                player.getYRot(), player.getXRot());
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0F;
        player.playNotifySound(SoundEvents.CHORUS_FRUIT_TELEPORT, SoundSource.PLAYERS, 0.55F, 1.25F);
    }

    private static void updateCourseJump(ServerPlayer player, boolean active) {
        // The attribute can be absent, in which case no bonus is applied or removed.
        AttributeInstance attribute = player.getAttribute(Attributes.JUMP_STRENGTH);
        if (attribute == null) return;
        // Removal is called whether or not the modifier is present; the hasModifier check keeps
        // the same id from being added twice. The modifier is transient, so it is not saved with
        // the player.
        if (!active) attribute.removeModifier(COURSE_JUMP);
        else if (!attribute.hasModifier(COURSE_JUMP)) {
            attribute.addTransientModifier(new AttributeModifier(COURSE_JUMP, 0.08,
                    AttributeModifier.Operation.ADD_VALUE));
        }
    }

    /**
     * Cycles standard to Brimhaven to Hallowed and back to standard for the hood, top, legs and
     * boots, for example graceful_top becomes graceful_brimhaven_top. Any other path returns null.
     */
    private static String nextGracefulPath(String path) {
        if (path == null || path.isBlank()) return null;
        String suffix;
        if (path.endsWith("_hood")) suffix = "hood";
        else if (path.endsWith("_top")) suffix = "top";
        else if (path.endsWith("_legs")) suffix = "legs";
        else if (path.endsWith("_boots")) suffix = "boots";
        else return null;
        if (path.equals("graceful_" + suffix)) return "graceful_brimhaven_" + suffix;
        if (path.equals("graceful_brimhaven_" + suffix)) return "graceful_hallowed_" + suffix;
        if (path.equals("graceful_hallowed_" + suffix)) return "graceful_" + suffix;
        return null;
    }

    private static int showStatus(ServerPlayer player) {
        CompoundTag data = data(player);
        // A best time of 0 is shown as "none".
        long best = Math.max(0L, data.getLong(PERSONAL_BEST));
        player.sendSystemMessage(Component.literal("Agility course: " + Math.max(0, data.getInt(LAPS))
                + " laps · personal best: " + (best == 0 ? "none" : formatTicks(best)))
                .withStyle(ChatFormatting.AQUA));
        player.sendSystemMessage(Component.literal(
                "Right-click the stone-brick wall to teleport up and start the Spawn Hub course.")
                .withStyle(ChatFormatting.GRAY));
        // A return of 1 reports one successful command execution.
        return 1;
    }

    private static int reset(ServerPlayer player) {
        clearRun(player, data(player), false);
        player.sendSystemMessage(Component.literal("Agility lap reset.").withStyle(ChatFormatting.GRAY));
        return 1;
    }

    /**
     * notify is true only for automatic failures in the tick handler; the reset command and
     * leaving the hub pass false.
     */
    private static void clearRun(ServerPlayer player, CompoundTag data, boolean notify) {
        updateCourseJump(player, false);
        data.putInt(CHECKPOINT, 0);
        data.remove(START_TICK);
        store(player, data);
        if (notify) player.displayClientMessage(Component.literal(
                "Agility lap reset; right-click the start wall to try again.").withStyle(ChatFormatting.RED), true);
    }

    private static void giveOrDrop(ServerPlayer player, ItemStack stack) {
        // A full inventory drops the stack instead; broadcastChanges syncs the open menu.
        if (!player.getInventory().add(stack)) player.drop(stack, false);
        player.containerMenu.broadcastChanges();
    }

    /**
     * Only this mod's items give a path, lowercased; everything else gives "".
     */
    private static String itemPath(ItemStack stack) {
        if (stack.isEmpty()) return "";
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return "anotherscape".equals(id.getNamespace()) ? id.getPath().toLowerCase(Locale.ROOT) : "";
    }

    /**
     * Each tick is 5 hundredths of a second; for example 1234 ticks gives 61 seconds with 14 ticks
     * left over, which formats as "1:01.70".
     */
    private static String formatTicks(long ticks) {
        long seconds = ticks / 20L;
        long hundredths = (ticks % 20L) * 5L;
        return (seconds / 60L) + ":" + String.format(Locale.ROOT, "%02d.%02d", seconds % 60L, hundredths);
    }

    private static void consume(PlayerInteractEvent.RightClickBlock event) {
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    private static void consume(PlayerInteractEvent.RightClickItem event) {
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    /**
     * Returns the stored compound, or a new detached one when none exists; changes to a new
     * compound persist only after store().
     */
    private static CompoundTag data(Player player) {
        CompoundTag persistent = player.getPersistentData();
        return persistent.contains(ROOT, Tag.TAG_COMPOUND) ? persistent.getCompound(ROOT)
                : new CompoundTag();
    }

    private static void store(Player player, CompoundTag data) {
        player.getPersistentData().put(ROOT, data);
    }
}
