package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.item.PortableStorageMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * Screen of the rune pouch, herb sack, seed box, gem bag, log basket and plank sack. The panel is
 * as tall as the menu's storage grid, whose row count sets where the player inventory starts.
 */
public final class PortableStorageScreen extends AbstractContainerScreen<PortableStorageMenu> {
    private static final int BACKGROUND = 0xFF2A2118;
    private static final int PANEL = 0xFFC8A66A;
    private static final int SLOT = 0xFF6E5638;
    private static final int SLOT_INNER = 0xFFF0D69D;
    private static final int TEXT = 0xFFF8E8BC;
    private static final int DARK_TEXT = 0xFF3C2B18;

    public PortableStorageScreen(PortableStorageMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 176;
        // The hotbar starts 58 below the inventory grid and is 18 tall, plus a 6-pixel margin.
        imageHeight = menu.playerInventoryY() + 82;
        // The label sits in the 15-pixel gap above the inventory grid.
        inventoryLabelY = menu.playerInventoryY() - 11;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, BACKGROUND);
        int storageWidth = menu.storageType().columns() * 18;
        graphics.fill(leftPos + menu.storageX() - 4, topPos + PortableStorageMenu.STORAGE_SLOT_Y - 4,
                leftPos + menu.storageX() + storageWidth + 4,
                topPos + PortableStorageMenu.STORAGE_SLOT_Y + menu.storageType().rows() * 18 + 4, PANEL);
        graphics.fill(leftPos + PortableStorageMenu.PLAYER_INVENTORY_X - 4, topPos + menu.playerInventoryY() - 13,
                leftPos + imageWidth - 4, topPos + imageHeight - 4, PANEL);
        // The -1 makes each 18-pixel frame sit around the 16-pixel item area at the slot position,
        // so a partly filled last row shows only its real slots.
        for (Slot slot : menu.slots) {
            drawSlot(graphics, leftPos + slot.x - 1, topPos + slot.y - 1);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font, title, 8, 6, TEXT, false);
        graphics.drawString(font, playerInventoryTitle, 8, inventoryLabelY, DARK_TEXT, false);
    }

    private static void drawSlot(GuiGraphics graphics, int x, int y) {
        graphics.fill(x, y, x + 18, y + 18, SLOT);
        graphics.fill(x + 1, y + 1, x + 17, y + 17, SLOT_INNER);
    }
}
