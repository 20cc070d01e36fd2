/*
 * Runs High Alchemy as a repeating server loop over one inventory stack. Jobs live in a HashMap
 * keyed by player UUID. start validates the request, stores a CastJob and casts at once;
 * onPlayerTick casts again once the job's next tick is reached. castNext re-checks the spell,
 * level, slot contents, item value and runes before each cast. It then removes one item, spends
 * the runes, and pays coins and XP. Reaching zero, any failed check, cancel, logout or clone
 * removes the job. A separate handler adds the alch value to item tooltips.
 */
package com.alsavia.anotherscape.magic;

import com.alsavia.anotherscape.economy.CoinPouchData;
import com.alsavia.anotherscape.skill.SkillProgress;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Server-paced High Alchemy loop that alchs one item of the chosen stack per cast. */
public final class HighAlchemyCasting {
    /** Base Magic XP granted per High Level Alchemy cast. */
    public static final int MAGIC_EXPERIENCE = 65;
    /** Ticks between casts; one item is alched per cast. */
    public static final int CAST_INTERVAL_TICKS = 60;

    /**
     * Holds at most one job per player. A new start replaces the old job, and castNext and finish
     * compare job identity, so a replaced job stops on its own.
     */
    private static final Map<UUID, CastJob> JOBS = new HashMap<>();

    private HighAlchemyCasting() {}

    /** Starts a server-side loop for the complete stack currently in an inventory slot. */
    public static void start(ServerPlayer player, int inventorySlot) {
        // true announces failures, so the player sees why the start was refused.
        if (!canUseSpell(player, true)) return;
        // The accepted range 0–35 is the 36 main inventory slots, hotbar included.
        if (inventorySlot < 0 || inventorySlot >= 36) {
            fail(player, "Choose an item stack from your main inventory.");
            return;
        }

        ItemStack stack = player.getInventory().getItem(inventorySlot);
        long payout = alchemizableValue(stack);
        if (payout <= 0L) {
            fail(player, "That item has no OSRS Wiki high-alchemy value.");
            return;
        }

        // A one-item copy is kept as a template to spot a swapped or changed stack later.
        // remaining starts at the full stack count. The next-cast tick is now, but castNext below
        // casts at once and sets the real next tick.
        CastJob job = new CastJob(inventorySlot, stack.copyWithCount(1), stack.getCount(), player.serverLevel().getGameTime());
        JOBS.put(player.getUUID(), job);
        player.displayClientMessage(
                Component.literal("Auto-alching " + stack.getHoverName().getString() + " x" + stack.getCount()
                        + " • " + formatCoins(payout) + " coins each. Reopen High Alchemy to stop.")
                        .withStyle(ChatFormatting.GOLD),
                false);
        castNext(player, job);
    }

    /** Stops the loop; items and coins already processed remain final. */
    public static void cancel(ServerPlayer player) {
        // remove returns the dropped job, or null when none was running, which picks the message.
        CastJob job = JOBS.remove(player.getUUID());
        if (job == null) {
            player.displayClientMessage(Component.literal("No auto-alch is running.").withStyle(ChatFormatting.GRAY), true);
        } else {
            player.displayClientMessage(Component.literal("Auto-alching cancelled. "
                    + job.remaining() + " remaining.").withStyle(ChatFormatting.GRAY), true);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        CastJob job = JOBS.get(player.getUUID());
        // Nothing happens until the game time reaches the job's scheduled tick.
        if (job == null || player.serverLevel().getGameTime() < job.nextCastTick()) return;
        castNext(player, job);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        JOBS.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // The job is tied to the old player object, so a clone after respawn or a dimension return
        // drops the loop rather than continuing it.
        JOBS.remove(event.getOriginal().getUUID());
    }

    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        long payout = HighAlchemyValues.value(event.getItemStack());
        if (payout <= 0L) return;
        int count = event.getItemStack().getCount();
        String text = "High alch: " + formatCoins(payout) + " coins";
        if (count > 1) {
            // Example: a value of 1,000 on a stack of 5 reads "High alch: 1,000 coins each • 5,000
            // stack".
            text += " each • " + formatCoins(safeMultiply(payout, count)) + " stack";
        }
        event.getToolTip().add(Component.literal(text).withStyle(ChatFormatting.GOLD));
    }

    private static void castNext(ServerPlayer player, CastJob job) {
        // Stops quietly if the job was replaced or cancelled, or if the spell or Magic level
        // requirement no longer holds. No message is shown in this case.
        if (JOBS.get(player.getUUID()) != job || !canUseSpell(player, false)) {
            JOBS.remove(player.getUUID());
            return;
        }

        ItemStack target = player.getInventory().getItem(job.inventorySlot());
        // If remaining is still positive, a mismatch means the stack was moved or altered. If it
        // has hit zero, the run simply completed.
        if (job.remaining() <= 0 || target.isEmpty() || !ItemStack.isSameItemSameComponents(target, job.target())) {
            finish(player, job, job.remaining() > 0
                    ? "High Alchemy stopped because the target stack moved or changed."
                    : "High Alchemy stack complete.");
            return;
        }

        // The value is read again each cast, because the item's value can change during the loop.
        long payout = alchemizableValue(target);
        if (payout <= 0L) {
            finish(player, job, "High Alchemy stopped: that item can no longer be alchemised.");
            return;
        }

        // Plans the rune cost of one cast, passing the target slot to the planner. Nothing is
        // taken unless the plan is castable.
        RuneInventory.CastCost cost = RuneInventory.plan(player, CombatSpell.HIGH_ALCHEMY, job.inventorySlot(), 1);
        if (!cost.castable()) {
            finish(player, job, "High Alchemy stopped: missing " + cost.missing() + ".");
            return;
        }

        // Everything is checked before this point, so a cast either applies all its effects or
        // none: one item, the planned runes, the coins and 65 XP, equal to MAGIC_EXPERIENCE.
        target.shrink(1);
        RuneInventory.consume(player, cost);
        CoinPouchData.addCoins(player, payout);
        SkillProgress.addExperience(player, "magic", 65L);
        // Pushes the changed inventory to the client so the shrunk stack and spent runes show at
        // once.
        player.containerMenu.broadcastChanges();
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                player, new HighAlchemyEffectPayload(player.getId()));
        player.level().playSound(null, player.blockPosition(), SoundEvents.FIRECHARGE_USE,
                SoundSource.PLAYERS, 0.8F, 1.15F);

        // The count is capped by what is left in the slot. Example: a run starts at 10 and the
        // player drops 5 mid-loop; after this cast the slot holds 4, so min(9, 4) = 4.
        int nextRemaining = Math.min(job.remaining() - 1, target.getCount());
        if (nextRemaining <= 0) {
            JOBS.remove(player.getUUID());
            player.displayClientMessage(
                    Component.literal("High Alchemy complete • +" + formatCoins(payout) + " coins")
                            .withStyle(ChatFormatting.GOLD),
                    true);
            return;
        }
        // The next cast is set 60 ticks ahead, about three seconds at 20 ticks per second.
        job.advance(nextRemaining, player.serverLevel().getGameTime() + CAST_INTERVAL_TICKS);
        player.displayClientMessage(
                Component.literal("High alched 1 for " + formatCoins(payout) + " coins • "
                        + nextRemaining + " remaining").withStyle(ChatFormatting.GOLD),
                true);
    }

    private static long alchemizableValue(ItemStack stack) {
        return stack == null || stack.isEmpty() ? 0L : HighAlchemyValues.value(stack);
    }

    /**
     * The loop passes false, so a requirement lost mid-run ends the loop silently.
     */
    private static boolean canUseSpell(ServerPlayer player, boolean announceFailure) {
        if (SkillProgress.activeSpellBook(player) != SpellBookType.NORMAL
                || SkillProgress.selectedCombatSpell(player) != CombatSpell.HIGH_ALCHEMY) {
            if (announceFailure) {
                fail(player, "Select High Alchemy from the Standard spellbook first.");
            }
            return false;
        }
        int level = SkillProgress.level(player, "magic");
        if (level < CombatSpell.HIGH_ALCHEMY.requiredMagicLevel()) {
            if (announceFailure) {
                fail(player, "High Alchemy requires Magic level "
                        + CombatSpell.HIGH_ALCHEMY.requiredMagicLevel() + ".");
            }
            return false;
        }
        return true;
    }

    private static void finish(ServerPlayer player, CastJob job, String message) {
        // Two-argument remove deletes the entry only if it still maps to this job. A newer job is
        // left running and gets no stray message.
        if (JOBS.remove(player.getUUID(), job)) {
            player.displayClientMessage(Component.literal(message).withStyle(ChatFormatting.GRAY), true);
        }
    }

    private static void fail(ServerPlayer player, String message) {
        player.displayClientMessage(Component.literal(message).withStyle(ChatFormatting.RED), true);
    }

    private static String formatCoins(long amount) {
        // Formats with comma grouping and clamps negatives to 0, so 1234567 becomes "1,234,567".
        return String.format(Locale.US, "%,d", Math.max(0L, amount));
    }

    private static long safeMultiply(long value, int factor) {
        // Returns Long.MAX_VALUE instead of overflowing. The max(1, factor) keeps a zero count
        // from dividing by zero.
        return value > Long.MAX_VALUE / Math.max(1, factor) ? Long.MAX_VALUE : value * factor;
    }

    /** Pending auto-alch state; the target slot is revalidated before every cast. */
    private static final class CastJob {
        /**
         * Slot index in the main inventory, checked to be 0–35 by start.
         */
        private final int inventorySlot;
        /**
         * Single-item template compared against the live slot by item and components.
         */
        private final ItemStack target;
        /**
         * Items still to alch. It never rises and advance clamps it at zero.
         */
        private int remaining;
        /**
         * Game tick at or after which onPlayerTick fires the next cast.
         */
        private long nextCastTick;

        private CastJob(int inventorySlot, ItemStack target, int remaining, long nextCastTick) {
            this.inventorySlot = inventorySlot;
            this.target = target;
            this.remaining = remaining;
            this.nextCastTick = nextCastTick;
        }

        private int inventorySlot() {
            return inventorySlot;
        }

        private ItemStack target() {
            return target;
        }

        private int remaining() {
            return remaining;
        }

        private long nextCastTick() {
            return nextCastTick;
        }

        private void advance(int remaining, long nextCastTick) {
            this.remaining = Math.max(0, remaining);
            this.nextCastTick = nextCastTick;
        }
    }
}
