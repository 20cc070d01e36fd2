/*
 * Throws a vanilla ender pearl for a player casting the Ender Pearl spell, refusing when the
 * player is dead, spectating, on pearl cooldown, or under a teleport block.
 */
package com.alsavia.anotherscape.magic;

import com.alsavia.anotherscape.escape.EscapeCrystalEvents;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.projectile.ThrownEnderpearl;
import net.minecraft.world.item.Items;

/** Server-side launch of the Ender Pearl spell. */
public final class EnderPearlCasting {
    public static final int MAGIC_EXPERIENCE = 65;

    private EnderPearlCasting() {}

    /**
     * Returns false with no side effects when any check fails or the world refuses the entity; the
     * cooldown and escape-crystal record are written only after the pearl is really spawned.
     */
    static boolean launch(ServerPlayer player) {
        if (!player.isAlive() || player.isSpectator()
                || player.getCooldowns().isOnCooldown(Items.ENDER_PEARL) || !TeleportBlockData.allowTeleport(player)) {
            return false;
        }
        ThrownEnderpearl pearl = new ThrownEnderpearl(player.serverLevel(), player);
        pearl.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0f, 1.5f, 1.0f);
        if (!player.serverLevel().addFreshEntity(pearl)) return false;
        player.getCooldowns().addCooldown(Items.ENDER_PEARL, CombatSpell.ENDER_PEARL.cooldownTicks());
        EscapeCrystalEvents.recordEnderPearlUse(player);
        return true;
    }
}
