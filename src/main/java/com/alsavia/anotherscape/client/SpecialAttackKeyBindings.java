/*
 * Adds a rebindable combat key, K by default, that asks the server to toggle the player's special
 * attack. The binding must be registered through the key mapping event before it can take input.
 * After each client tick, every queued press sends one toggle payload, but only in-world with no
 * screen open. The client never changes the armed state itself; it waits for the server.
 */
package com.alsavia.anotherscape.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.alsavia.anotherscape.combat.ToggleSpecialAttackPayload;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "anotherscape", value = Dist.CLIENT)
public final class SpecialAttackKeyBindings {
    private static final String CATEGORY = "key.categories.anotherscape.combat";

    /**
     * IN_GAME context limits conflicts to other in-game bindings.
     */
    private static final KeyMapping TOGGLE_SPECIAL_ATTACK = new KeyMapping(
        "key.anotherscape.toggle_special_attack",
        KeyConflictContext.IN_GAME,
        InputConstants.Type.KEYSYM,
        InputConstants.KEY_K,
        CATEGORY
    );

    private SpecialAttackKeyBindings() {
    }

    public static void register(RegisterKeyMappingsEvent event) {
        event.register(TOGGLE_SPECIAL_ATTACK);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a player, level, or with any screen open, nothing is read or sent this tick.
        if (minecraft.player == null || minecraft.level == null || minecraft.screen != null) {
            return;
        }

        // Draining every pending click means several presses within one tick each send their own
        // toggle request.
        while (TOGGLE_SPECIAL_ATTACK.consumeClick()) {
            PacketDistributor.sendToServer(new ToggleSpecialAttackPayload());
        }
    }
}
