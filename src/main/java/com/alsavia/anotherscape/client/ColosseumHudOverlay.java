/*
 * Holds the most recent Colosseum payload in static fields set by accept and, while it is active,
 * draws a panel at the lower left of the HUD after each GUI render showing the wave, phase and
 * mutations. Every frame reads whatever payload arrived last, so the panel stays on screen until a
 * payload arrives with active false.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.arena.ColosseumHudPayload;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

@EventBusSubscriber(modid = "anotherscape", value = Dist.CLIENT)
public final class ColosseumHudOverlay {
    private static boolean active;
    private static int wave;
    private static String phase = "";
    private static List<String> mutations = List.of();

    private ColosseumHudOverlay() {
    }

    public static void accept(ColosseumHudPayload payload) {
        active = payload.active();
        wave = payload.wave();
        phase = payload.phase();
        mutations = payload.mutations();
    }

    @SubscribeEvent
    public static void onRenderHud(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!active || minecraft.player == null || minecraft.options.hideGui) {
            return;
        }

        GuiGraphics graphics = event.getGuiGraphics();
        int lineHeight = minecraft.font.lineHeight + 2;
        // Two header lines plus one row per mutation, with at least one row kept for the "No
        // mutations yet" placeholder; with three mutations and the default 9-pixel font, lines is
        // 5 and panelHeight is 10 + 5 * 11 = 65.
        int lines = 2 + Math.max(1, mutations.size());
        int panelHeight = 10 + lines * lineHeight;
        int left = 7;
        // The panel grows upward from a fixed bottom edge 39 pixels above the screen bottom, so
        // more mutations push the top higher instead of moving the bottom.
        int bottom = graphics.guiHeight() - 39;
        int top = bottom - panelHeight;
        int panelWidth = 174;
        graphics.fill(left - 3, top - 3, left + panelWidth + 3, bottom + 3, 0xB0100B07);
        graphics.fill(left - 1, top - 1, left + panelWidth + 1, bottom + 1, 0xD04F2C12);
        graphics.fill(left, top, left + panelWidth, bottom, 0xD018120C);

        graphics.drawString(minecraft.font, Component.literal("Fortis Colosseum"), left + 5, top + 5, 0xFFFFD37A, true);
        // Math.max makes a wave of 0 or below display as 1.
        graphics.drawString(minecraft.font,
                Component.literal("Wave " + Math.max(1, wave) + "/12 - " + phase),
                left + 5, top + 5 + lineHeight, 0xFFE6C697, false);

        int y = top + 5 + lineHeight * 2;
        if (mutations.isEmpty()) {
            graphics.drawString(minecraft.font, Component.literal("No mutations yet"), left + 5, y, 0xFF9C9388, false);
            return;
        }
        for (String mutation : mutations) {
            graphics.drawString(minecraft.font, Component.literal("- " + mutation), left + 5, y, 0xFFF1A85B, false);
            y += lineHeight;
        }
    }
}
