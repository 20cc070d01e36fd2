/*
 * Defines a client key mapping, M by default and active only in game, that opens
 * OsrsWorldMapScreen when pressed. register must be handed the key-mapping registration event by
 * other code, while the tick handler is picked up through the annotation.
 */
package com.alsavia.anotherscape.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import org.lwjgl.glfw.GLFW;

/** Client-only key binding that opens the OSRS world map screen. */
@EventBusSubscriber(modid = "anotherscape", value = Dist.CLIENT)
public final class OsrsWorldMapKeyBinding {
    private static final KeyMapping OPEN_MAP = new KeyMapping(
            "key.anotherscape.open_osrs_world_map",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_M,
            "key.categories.anotherscape.utility");

    private OsrsWorldMapKeyBinding() {}

    public static void register(RegisterKeyMappingsEvent event) {
        event.register(OPEN_MAP);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Drains every press queued since the last tick. Presses made with no player, or while
        // another screen is open, are consumed and dropped rather than saved for later.
        while (OPEN_MAP.consumeClick()) {
            if (minecraft.player == null || minecraft.screen != null) {
                continue;
            }
            minecraft.setScreen(new OsrsWorldMapScreen());
        }
    }

}
