/*
 * Draws a charge bar and label above the experience level while the player is using a
 * MagicWeaponItem. The fill is the ticks used divided by the weapon's charge duration, and at full
 * charge the colour and text change to show "Charged". register must be given the GUI layer
 * registration event for the layer to appear.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.item.MagicWeaponItem;

import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

public final class MagicChargeHudOverlay {
    private static final ResourceLocation LAYER_ID = ResourceLocation.fromNamespaceAndPath("anotherscape", "magic_charge");
    private static final int BAR_WIDTH = 74;
    private static final int BAR_HEIGHT = 5;

    private MagicChargeHudOverlay() {
    }

    public static void register(RegisterGuiLayersEvent event) {
        event.registerAbove(VanillaGuiLayers.EXPERIENCE_LEVEL, LAYER_ID, MagicChargeHudOverlay::render);
    }

    private static void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        Player player = minecraft.player;
        // Nothing is drawn when there is no player, the HUD is hidden or no item is in use.
        if (player == null || minecraft.options.hideGui || !player.isUsingItem()) {
            return;
        }
        ItemStack stack = player.getUseItem();
        if (!(stack.getItem() instanceof MagicWeaponItem magicWeapon)) {
            return;
        }

        // The minimum of 1 prevents division by zero when a weapon reports zero or negative
        // duration.
        int fullTicks = Math.max(1, magicWeapon.chargeDurationTicks());
        // For example, a 40-tick charge held for 30 ticks gives progress 0.75, a fill of 54 of 72
        // pixels and the text "1.5s / 2.0s".
        int usedTicks = Math.min(player.getTicksUsingItem(), fullTicks);
        float progress = Math.min(1.0F, usedTicks / (float) fullTicks);
        // Two is subtracted for the one-pixel inset on each side of the dark track.
        int filledWidth = Math.round((BAR_WIDTH - 2) * progress);
        int x = (graphics.guiWidth() - BAR_WIDTH) / 2;
        int y = graphics.guiHeight() - 49;
        int fillColor = progress >= 1.0F ? 0xFFE3F56B : 0xFF66D9EF;
        String text = progress >= 1.0F ? "Charged" : String.format(Locale.ROOT, "%.1fs / %.1fs", usedTicks / 20.0F, fullTicks / 20.0F);
        int textX = (graphics.guiWidth() - minecraft.font.width(text)) / 2;

        // The translucent backdrop reaches 12 pixels above the bar so it also covers the label
        // drawn at y - 10.
        graphics.fill(x - 2, y - 12, x + BAR_WIDTH + 2, y + BAR_HEIGHT + 2, 0x88000000);
        graphics.fill(x, y, x + BAR_WIDTH, y + BAR_HEIGHT, 0xFF1A1A1A);
        graphics.fill(x + 1, y + 1, x + 1 + filledWidth, y + BAR_HEIGHT - 1, fillColor);
        graphics.drawString(minecraft.font, text, textX, y - 10, 0xFFFFFFFF);
    }
}
