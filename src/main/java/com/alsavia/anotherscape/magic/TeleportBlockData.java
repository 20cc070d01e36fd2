/*
 * Stores a Tele Block expiry in the player's persistent data and cancels ender pearl and chorus
 * fruit teleports until it passes. The expiry is an absolute overworld game-time tick. apply
 * writes or extends it. isBlocked, secondsRemaining and allowTeleport read it against the same
 * clock. Both event handlers route through cancelBlockedPlayerTeleport, which asks allowTeleport
 * and cancels the event on false.
 */
package com.alsavia.anotherscape.magic;

import com.alsavia.anotherscape.prayer.PrayerData;
import com.alsavia.anotherscape.prayer.PrayerType;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;

@EventBusSubscriber(modid = "anotherscape")
public final class TeleportBlockData {
    private static final String BLOCKED_UNTIL_TAG = "anotherscapeTeleBlockedUntil";

    private TeleportBlockData() {
    }

    public static boolean apply(ServerPlayer target, Player caster, int baseDurationTicks) {
        // Nothing is written when the player targets themselves, the duration is zero or negative,
        // or a server-side caster may not harm the target; a non-ServerPlayer caster skips the
        // harm check.
        if (target == caster || baseDurationTicks <= 0
                || caster instanceof ServerPlayer serverCaster && !serverCaster.canHarmPlayer(target)) {
            return false;
        }

        boolean protectedFromMagic = PrayerData.isActive(target, PrayerType.PROTECT_FROM_MAGIC);
        // Protect from Magic halves the duration but never below one tick, e.g. 500 becomes 250
        // and 1 becomes 1 rather than 0.
        int duration = protectedFromMagic ? Math.max(1, baseDurationTicks / 2) : baseDurationTicks;
        long now = clock(target);
        // Keeps the later of the stored and new expiry, so a short block cast on top of a longer
        // one never shortens it; an absent tag reads as 0.
        long blockedUntil = Math.max(target.getPersistentData().getLong(BLOCKED_UNTIL_TAG), now + duration);
        target.getPersistentData().putLong(BLOCKED_UNTIL_TAG, blockedUntil);

        // Read after storing, so the message reports the real remaining time, which can exceed
        // this cast's duration.
        int seconds = secondsRemaining(target);
        target.sendSystemMessage(Component.literal("You have been teleblocked for " + seconds + " seconds.")
                .withStyle(ChatFormatting.DARK_PURPLE));
        if (caster instanceof ServerPlayer serverCaster) {
            serverCaster.sendSystemMessage(Component.literal(
                    "Tele Block landed on " + target.getDisplayName().getString() + " for " + seconds + " seconds.")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        target.serverLevel().sendParticles(ParticleTypes.REVERSE_PORTAL,
                target.getX(), target.getY() + 1.0D, target.getZ(),
                16, 0.225D, 0.4D, 0.225D, 0.1D);
        target.serverLevel().playSound(null, target.blockPosition(), SoundEvents.EVOKER_CAST_SPELL,
                SoundSource.PLAYERS, 0.9F, 0.65F);
        return true;
    }

    public static boolean isBlocked(ServerPlayer player) {
        long blockedUntil = player.getPersistentData().getLong(BLOCKED_UNTIL_TAG);
        // An expired or absent expiry is removed here, so stale values do not linger in persistent
        // data.
        if (blockedUntil <= clock(player)) {
            player.getPersistentData().remove(BLOCKED_UNTIL_TAG);
            return false;
        }
        return true;
    }

    public static int secondsRemaining(ServerPlayer player) {
        // The difference goes negative once the block expires. At 20 ticks per second, 21 ticks
        // reports 2 seconds and 20 ticks reports 1.
        long ticks = player.getPersistentData().getLong(BLOCKED_UNTIL_TAG) - clock(player);
        // Round partial seconds up
        return ticks <= 0L ? 0 : (int) ((ticks + 19L) / 20L);
    }

    /**
     * Only the answer blocks anything: callers must stop the teleport themselves when this returns
     * false, after the player has been told and a sound played.
     */
    public static boolean allowTeleport(ServerPlayer player) {
        if (!isBlocked(player)) {
            return true;
        }
        player.sendSystemMessage(Component.literal("Tele Block prevents teleporting for "
                + secondsRemaining(player) + " more seconds.").withStyle(ChatFormatting.RED));
        player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.BEACON_DEACTIVATE,
                SoundSource.PLAYERS, 0.6F, 0.7F);
        return false;
    }

    @SubscribeEvent
    public static void onEnderPearlTeleport(EntityTeleportEvent.EnderPearl event) {
        cancelBlockedPlayerTeleport(event);
    }

    @SubscribeEvent
    public static void onChorusFruitTeleport(EntityTeleportEvent.ChorusFruit event) {
        cancelBlockedPlayerTeleport(event);
    }

    private static void cancelBlockedPlayerTeleport(EntityTeleportEvent event) {
        // Non-player entities and non-server players pass through without being checked.
        if (event.getEntity() instanceof ServerPlayer player && !allowTeleport(player)) {
            event.setCanceled(true);
        }
    }

    private static long clock(ServerPlayer player) {
        // Every read and write uses overworld time, so the stored tick stays comparable in
        // whichever dimension the player is.
        return player.server.overworld().getGameTime();
    }
}
