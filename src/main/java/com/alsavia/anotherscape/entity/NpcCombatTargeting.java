/*
 * Decides whether an NPC may attack a player, excluding null, dead, creative and spectator
 * players; the boolean overload holds the same rule without a Player object.
 */
package com.alsavia.anotherscape.entity;

import net.minecraft.world.entity.player.Player;

public final class NpcCombatTargeting {
    private NpcCombatTargeting() {
    }

    public static boolean canAttack(final Player player) {
        return player != null && canAttack(
                player.isAlive(), player.isCreative(), player.isSpectator());
    }

    static boolean canAttack(final boolean alive,
                             final boolean creative,
                             final boolean spectator) {
        return alive && !creative && !spectator;
    }
}
