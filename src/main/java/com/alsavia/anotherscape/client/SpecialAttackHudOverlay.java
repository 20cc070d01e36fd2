/*
 * Draws a special attack energy bar with a label above the experience level on the HUD. The values
 * come from the energy and armed state cached by SpecialAttackClient. The bar shows whenever the
 * player holds a weapon with a special attack profile, has one armed, or has energy below 100. Its
 * fill and label turn yellow while armed and stay green and white otherwise.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.combat.SpecialAttackData;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

public final class SpecialAttackHudOverlay {
    private static final ResourceLocation LAYER_ID = ResourceLocation.fromNamespaceAndPath(
        "anotherscape", "special_attack"
    );
    private static final int BAR_WIDTH = 92;
    private static final int BAR_HEIGHT = 7;

    private SpecialAttackHudOverlay() {
    }

    public static void register(RegisterGuiLayersEvent event) {
        // The layer must be registered through this event for render to be called.
        event.registerAbove(VanillaGuiLayers.EXPERIENCE_LEVEL, LAYER_ID, SpecialAttackHudOverlay::render);
    }

    private static void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        Player player = minecraft.player;
        if (player == null || minecraft.options.hideGui) {
            return;
        }

        boolean holdingSpecialWeapon = SpecialAttackData.profileFor(player.getMainHandItem()) != null;
        int energy = SpecialAttackClient.energy();
        // Hidden only when all three hold: no special weapon in hand, nothing armed, and energy
        // full.
        if (!holdingSpecialWeapon && !SpecialAttackClient.armed() && energy >= 100) {
            return;
        }

        int x = (graphics.guiWidth() - BAR_WIDTH) / 2;
        int y = graphics.guiHeight() - 64;
        // The inner fill is 90 pixels wide at most; at 50 energy it is round(90 × 50 / 100) = 45
        // pixels.
        int filled = Math.round((BAR_WIDTH - 2) * energy / 100.0F);
        int fillColor = SpecialAttackClient.armed() ? 0xFFFFD84D : 0xFF39D353;
        String label = SpecialAttackClient.armed()
            ? "Special attack armed • " + energy + "%"
            : "Special attack • " + energy + "%";
        int labelX = (graphics.guiWidth() - minecraft.font.width(label)) / 2;
        // The panel box spans whichever is wider, the label or the bar, and starts 12 pixels above
        // the bar so it covers the label line too; end must follow once drawing is done.
        HudLayout.begin(
            graphics,
            HudLayout.Panel.SPECIAL,
            Math.min(labelX, x - 2) - 2,
            y - 12,
            Math.max(BAR_WIDTH + 4, minecraft.font.width(label)) + 4,
            BAR_HEIGHT + 14
        );
        // The dark backing reaches 12 pixels above the bar to sit behind the label, drawn at y -
        // 10.
        graphics.fill(x - 2, y - 12, x + BAR_WIDTH + 2, y + BAR_HEIGHT + 2, 0x99000000);
        graphics.fill(x, y, x + BAR_WIDTH, y + BAR_HEIGHT, 0xFF161616);
        graphics.fill(x + 1, y + 1, x + 1 + filled, y + BAR_HEIGHT - 1, fillColor);
        graphics.drawString(minecraft.font, label, labelX, y - 10,
            SpecialAttackClient.armed() ? 0xFFFFE38A : 0xFFFFFFFF);
        HudLayout.end(graphics);
    }
}
