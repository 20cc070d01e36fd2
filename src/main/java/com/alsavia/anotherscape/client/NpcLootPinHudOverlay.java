/*
 * Adds a HUD layer above the experience level that lists pinned loot items as an icon and a name
 * on a two-tone panel. It draws nothing when there are no pins or the GUI is hidden.
 */
package com.alsavia.anotherscape.client;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

public final class NpcLootPinHudOverlay {
    private static final ResourceLocation LAYER_ID =
            ResourceLocation.fromNamespaceAndPath("anotherscape", "npc_loot_pins");

    private NpcLootPinHudOverlay() {
    }

    public static void register(RegisterGuiLayersEvent event) {
        event.registerAbove(VanillaGuiLayers.EXPERIENCE_LEVEL, LAYER_ID, NpcLootPinHudOverlay::render);
    }

    private static void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.options.hideGui || NpcLootPinClient.pins().isEmpty()) {
            return;
        }

        int x = 6;
        // The panel sits 190 pixels above the bottom of the screen, but never closer than 6 pixels
        // to the top.
        int y = Math.max(6, graphics.guiHeight() - 190);
        int width = 152;
        // Each row is 20 pixels plus 8 of padding. Every pin is counted, including ids skipped
        // below.
        int height = 8 + NpcLootPinClient.pins().size() * 20;
        // Matched by HudLayout.end after the rows, with the outer rectangle, border included,
        // passed to begin.
        HudLayout.begin(graphics, HudLayout.Panel.LOOT, x - 2, y - 2, width + 4, height + 4);

        graphics.fill(x - 2, y - 2, x + width + 2, y + height + 2, 0xB00B0906);
        graphics.fill(x, y, x + width, y + height, 0xD021170D);

        int rowY = y + 4;
        for (ResourceLocation itemId : NpcLootPinClient.pins()) {
            Item item = BuiltInRegistries.ITEM.getOptional(itemId).orElse(Items.AIR);
            if (item == Items.AIR) {
                continue;
            }

            ItemStack stack = new ItemStack(item);
            graphics.renderItem(stack, x + 3, rowY);
            // The name is cut to width − 27 = 125 pixels, which fits after the 16-pixel icon at
            // x+3 and the text start at x+23.
            String name = minecraft.font.plainSubstrByWidth(stack.getHoverName().getString(), width - 27);
            graphics.drawString(minecraft.font, name, x + 23, rowY + 4, 0xFFF6E1A7, true);
            rowY += 20;
        }
        HudLayout.end(graphics);
    }
}
