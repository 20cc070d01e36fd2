/*
 * Gives a player in water a short upward push after they bump into a wall, so they can climb out
 * onto a ledge. A horizontal collision sets a ten-tick countdown held per player in a weak map.
 * While ticks remain, vertical speed is raised to at least 0.42 each tick. Leaving the water,
 * riding, spectating or flying clears the countdown.
 */
package com.alsavia.anotherscape.player;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class WaterExitAssist {
    private static final double EXIT_UPWARD_SPEED = 0.42D;
    private static final int ASSIST_TICKS = 10;
    /**
     * Weak keys let player objects that are no longer used drop out of the map.
     */
    private static final Map<Player, Integer> ACTIVE_ASSISTS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private WaterExitAssist() {}

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        if (player.isPassenger() || player.isSpectator() || player.getAbilities().flying || !player.isInWater()) {
            ACTIVE_ASSISTS.remove(player);
            return;
        }

        // Bumping into a wall while in water (re)starts a short window of upward boost.
        int ticks = player.horizontalCollision ? ASSIST_TICKS : ACTIVE_ASSISTS.getOrDefault(player, 0);
        // Zero means no collision this tick and no window still open.
        if (ticks <= 0) {
            return;
        }
        // A collision stores 9 after boosting, and later ticks count 9 down to 1, removing the
        // entry at 1. That makes ten boosted ticks in total.
        if (ticks == 1) {
            ACTIVE_ASSISTS.remove(player);
        } else {
            ACTIVE_ASSISTS.put(player, ticks - 1);
        }

        Vec3 movement = player.getDeltaMovement();
        // An ascent already faster than the boost is left alone.
        if (movement.y < EXIT_UPWARD_SPEED) {
            player.setDeltaMovement(movement.x, EXIT_UPWARD_SPEED, movement.z);
            if (player instanceof ServerPlayer serverPlayer) {
                // Marks the entity so the changed motion is sent to the client.
                serverPlayer.hurtMarked = true;
            }
        }
    }
}
