/*
 * Defines four key mappings for a ridden SailingBoatEntity and turns their presses into server
 * packets. register adds the mappings to the key-mapping event. On each client tick, onClientTick
 * drains every key's queued presses and sends one payload per press, but only while the player
 * rides a SailingBoatEntity.
 */
package com.alsavia.anotherscape.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.alsavia.anotherscape.entity.BoatFacilityActionPayload;
import com.alsavia.anotherscape.entity.SailingBoatEntity;
import com.alsavia.anotherscape.entity.ToggleLargeBoatSailPayload;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/** Shipboard shortcuts for toggling the sail, salvage, cargo and nets. */
@EventBusSubscriber(modid = "anotherscape", value = Dist.CLIENT)
public final class LargeBoatKeyBindings {
    private static final String CATEGORY = "key.categories.anotherscape.utility";
    private static final KeyMapping TOGGLE_SAIL = new KeyMapping(
            "key.anotherscape.toggle_large_boat_sail", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_V, CATEGORY);
    private static final KeyMapping SALVAGE = new KeyMapping(
            "key.anotherscape.boat_salvage", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_B, CATEGORY);
    private static final KeyMapping NETS = new KeyMapping(
            "key.anotherscape.boat_nets", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_N, CATEGORY);
    private static final KeyMapping CARGO = new KeyMapping(
            "key.anotherscape.boat_cargo", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_I, CATEGORY);

    private LargeBoatKeyBindings() {
    }

    public static void register(RegisterKeyMappingsEvent event) {
        event.register(TOGGLE_SAIL);
        event.register(SALVAGE);
        event.register(CARGO);
        event.register(NETS);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Nothing is handled without a player and level, or while any screen is open.
        if (minecraft.player == null || minecraft.level == null || minecraft.screen != null) return;
        // Each loop drains every press queued since the last check, so a press made while not
        // aboard is used up and sends nothing, rather than waiting for later.
        while (NETS.consumeClick()) {
            if (minecraft.player.getVehicle() instanceof SailingBoatEntity) {
                // Nets send facility action 2, salvage 1 and cargo 0; within one tick the payloads
                // go out in the order of these loops.
                PacketDistributor.sendToServer(new BoatFacilityActionPayload(2));
            }
        }
        while (SALVAGE.consumeClick()) {
            if (minecraft.player.getVehicle() instanceof SailingBoatEntity) {
                PacketDistributor.sendToServer(new BoatFacilityActionPayload(1));
            }
        }
        while (CARGO.consumeClick()) {
            if (minecraft.player.getVehicle() instanceof SailingBoatEntity) {
                PacketDistributor.sendToServer(new BoatFacilityActionPayload(0));
            }
        }
        while (TOGGLE_SAIL.consumeClick()) {
            // The toggle goes out only if the boat reports an installed sail, and its payload
            // always carries true.
            if (minecraft.player.getVehicle() instanceof SailingBoatEntity boat && boat.hasInstalledSail()) {
                PacketDistributor.sendToServer(new ToggleLargeBoatSailPayload(true));
            }
        }
    }
}
