/*
 * Shows the menu's jewelry destinations as a column of buttons, six per page, inside a fixed 256
 * by 224 panel centred on screen. Choosing one first runs the menu's clickMenuButton locally. Only
 * if that returns true is the button click, with the destination's index in the full list, sent
 * through the game mode. Paging changes pageIndex and rebuilds every button, and rebuildWidgets
 * clamps the index, so paging past either end stays on the nearest valid page.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.item.TeleportJewelryMenu;
import com.alsavia.anotherscape.world.osrs.TeleportJewelry;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** Paged destination picker for teleport jewelry. */
public final class TeleportJewelryScreen extends AbstractContainerScreen<TeleportJewelryMenu> {
    private static final int PANEL_WIDTH = 256;
    private static final int PANEL_HEIGHT = 224;
    private static final int BUTTON_WIDTH = 216;
    private static final int BUTTON_HEIGHT = 18;
    private static final int BUTTON_SPACING = 23;
    private static final int ENTRIES_PER_PAGE = 6;
    private int pageIndex;

    public TeleportJewelryScreen(TeleportJewelryMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The base container screen centres the panel from these, and renderBg draws it at the
        // same size.
        this.imageWidth = PANEL_WIDTH;
        this.imageHeight = PANEL_HEIGHT;
    }

    @Override
    protected void init() {
        super.init();
        // The rebuildWidgets override below never calls init, so calling it from here does not
        // recurse.
        rebuildWidgets();
    }

    @Override
    protected void rebuildWidgets() {
        clearWidgets();
        // Recomputed here because paging calls rebuildWidgets without going through init.
        this.leftPos = (this.width - this.imageWidth) / 2;
        this.topPos = (this.height - this.imageHeight) / 2;
        List<TeleportJewelry.Destination> entries = this.menu.jewelry().destinations();
        // At least one page, so an empty list clamps to page 0 with no destination buttons. For
        // example, 8 entries give (8 + 5) / 6 = 2 pages.
        int pageCount = Math.max(1, (entries.size() + ENTRIES_PER_PAGE - 1) / ENTRIES_PER_PAGE);
        // Clamps the index left by changePage; for example, Next on the last page comes back to
        // that page.
        pageIndex = Math.max(0, Math.min(pageIndex, pageCount - 1));
        int first = pageIndex * ENTRIES_PER_PAGE;
        int last = Math.min(entries.size(), first + ENTRIES_PER_PAGE);
        int x = this.leftPos + 20;
        int y = this.topPos + 48;
        for (int index = first; index < last; index++) {
            TeleportJewelry.Destination destination = entries.get(index);
            // The id is the index in the full list, not within the page: the second button on page
            // two sends 7.
            int menuId = index;
            addRenderableWidget(Button.builder(Component.literal(destination.displayName()), ignored -> chooseDestination(menuId))
                    .bounds(x, y + (index - first) * BUTTON_SPACING, BUTTON_WIDTH, BUTTON_HEIGHT)
                    .build());
        }
        // Paging buttons are never disabled; the clamp above keeps them from leaving the valid
        // range.
        if (pageCount > 1) {
            addRenderableWidget(Button.builder(Component.literal("< Previous"), ignored -> changePage(-1))
                    .bounds(this.leftPos + 20, this.topPos + 190, 88, 18)
                    .build());
            addRenderableWidget(Button.builder(Component.literal("Next >"), ignored -> changePage(1))
                    .bounds(this.leftPos + PANEL_WIDTH - 108, this.topPos + 190, 88, 18)
                    .build());
        }
    }

    private void changePage(int amount) {
        pageIndex += amount;
        rebuildWidgets();
    }

    private void chooseDestination(int id) {
        if (minecraft == null || minecraft.player == null || minecraft.gameMode == null
                || !this.menu.clickMenuButton(minecraft.player, id)) {
            return;
        }
        minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, id);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        this.renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // A 4-pixel border outside the panel, then the panel and an inner area inset by 3.
        graphics.fill(this.leftPos - 4, this.topPos - 4,
                this.leftPos + PANEL_WIDTH + 4, this.topPos + PANEL_HEIGHT + 4, 0xFF24130A);
        graphics.fill(this.leftPos, this.topPos, this.leftPos + PANEL_WIDTH, this.topPos + PANEL_HEIGHT,
                0xFF5A321C);
        graphics.fill(this.leftPos + 3, this.topPos + 3,
                this.leftPos + PANEL_WIDTH - 3, this.topPos + PANEL_HEIGHT - 3, 0xFF17120E);
        // One-pixel rule under the two header lines drawn in renderLabels.
        graphics.fill(this.leftPos + 14, this.topPos + 38,
                this.leftPos + PANEL_WIDTH - 14, this.topPos + 39, 0xFFB98032);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Label coordinates are relative to the panel's corner, so PANEL_WIDTH / 2 centres the
        // text.
        graphics.drawCenteredString(this.font, this.title, PANEL_WIDTH / 2, 10, 0xFFF4D88B);
        graphics.drawCenteredString(this.font,
                Component.literal("Choose a teleport destination"), PANEL_WIDTH / 2, 25, 0xFFB9A37E);
    }
}
