/*
 * Draws the fish barrel and tackle box screen from flat colour fills, with no texture. renderBg
 * paints a dark backdrop, a light panel sized from the menu's COLUMNS and ROWS around the storage
 * grid, and a second panel around the player inventory, then frames every slot the menu holds.
 * renderLabels draws titles relative to the screen's top-left corner, and render draws tooltips
 * after the base pass.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.item.FishingStorageMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * Screen of the fish barrel and tackle box: the menu's four rows of seven storage slots above the
 * player inventory.
 */
public final class FishingStorageScreen extends AbstractContainerScreen<FishingStorageMenu> {
    /**
     * All colours are ARGB with a full 0xFF alpha, as the fill and text calls expect.
     */
    private static final int BACKGROUND = 0xFF2A2118;
    private static final int PANEL = 0xFFC8A66A;
    private static final int SLOT = 0xFF6E5638;
    private static final int SLOT_INNER = 0xFFF0D69D;
    private static final int TEXT = 0xFFF8E8BC;
    private static final int DARK_TEXT = 0xFF3C2B18;

    public FishingStorageScreen(FishingStorageMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 176;
        // The hotbar starts 58 below the inventory grid and is 18 tall, plus a 6-pixel margin:
        // 105 + 82 = 187.
        imageHeight = FishingStorageMenu.PLAYER_INVENTORY_Y + 82;
        // The label sits 11 pixels above the inventory grid, inside the panel that starts 13
        // pixels above it.
        inventoryLabelY = FishingStorageMenu.PLAYER_INVENTORY_Y - 11;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // Tooltips come after super.render, so they draw over the slots and items.
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, BACKGROUND);
        // The panel reaches 4 pixels past the grid on every side, and slots sit on an 18-pixel
        // pitch.
        graphics.fill(leftPos + FishingStorageMenu.STORAGE_SLOT_X - 4, topPos + FishingStorageMenu.STORAGE_SLOT_Y - 4,
                leftPos + FishingStorageMenu.STORAGE_SLOT_X + FishingStorageMenu.COLUMNS * 18 + 4,
                topPos + FishingStorageMenu.STORAGE_SLOT_Y + FishingStorageMenu.ROWS * 18 + 4, PANEL);
        // This panel starts 13 pixels above the grid so the inventory label falls inside it, and
        // it stops 4 pixels short of the right and bottom edges.
        graphics.fill(leftPos + FishingStorageMenu.PLAYER_INVENTORY_X - 4, topPos + FishingStorageMenu.PLAYER_INVENTORY_Y - 13,
                leftPos + imageWidth - 4, topPos + imageHeight - 4, PANEL);
        // The -1 makes each 18-pixel frame sit around the 16-pixel item area at the slot position.
        for (Slot slot : menu.slots) {
            drawSlot(graphics, leftPos + slot.x - 1, topPos + slot.y - 1);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // The false turns off the text shadow.
        graphics.drawString(font, title, 8, 6, TEXT, false);
        graphics.drawString(font, playerInventoryTitle, 8, inventoryLabelY, DARK_TEXT, false);
    }

    private static void drawSlot(GuiGraphics graphics, int x, int y) {
        // A 1-pixel SLOT border is left around the 16 by 16 SLOT_INNER fill.
        graphics.fill(x, y, x + 18, y + 18, SLOT);
        graphics.fill(x + 1, y + 1, x + 17, y + 17, SLOT_INNER);
    }
}
