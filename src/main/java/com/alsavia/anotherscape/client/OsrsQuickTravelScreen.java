/*
 * Builds a container screen that lists the menu's travel routes as a grid of destination buttons,
 * three columns wide and filled column by column. The constructor sizes the panel from the route
 * count and from whether any route charges a fare. init places one button per route index, and
 * renderLabels uses the same column and row arithmetic to print each fare under its button.
 * Clicking a button first checks the choice against the menu locally and, if it is accepted, sends
 * that index to the server as a container button click.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.world.osrs.OsrsQuickTravelCatalog;
import com.alsavia.anotherscape.world.osrs.OsrsQuickTravelMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class OsrsQuickTravelScreen extends AbstractContainerScreen<OsrsQuickTravelMenu> {
    private static final int PANEL_WIDTH = 420;
    private static final int BUTTON_WIDTH = 126;
    private static final int BUTTON_HEIGHT = 18;
    private static final int BUTTON_SPACING = 23;

    private final int rows;
    private final boolean paidTravel;
    private final int rowSpacing;

    public OsrsQuickTravelScreen(OsrsQuickTravelMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The row count is the route count divided by three, rounded up, and never drops below
        // one, so an empty list still gets one row; 7 routes give (7+2)/3 = 3 rows.
        rows = Math.max(1, (menu.routes().size() + 2) / 3);
        paidTravel = menu.routes().stream().anyMatch(route -> route.fareGp() > 0);
        // The extra 8 pixels per row leave room for the fare line drawn under each button.
        rowSpacing = paidTravel ? BUTTON_SPACING + 8 : BUTTON_SPACING;
        imageWidth = PANEL_WIDTH;
        // The 62 pixels cover the title, subtitle, divider and margins; with 3 paid rows the
        // height is 62 + 3 * 31 = 155.
        imageHeight = 62 + rows * rowSpacing;
    }

    @Override
    protected void init() {
        super.init();
        int firstX = leftPos + 12;
        int firstY = topPos + 45;
        for (int index = 0; index < menu.routes().size(); index++) {
            OsrsQuickTravelCatalog.Route route = menu.routes().get(index);
            int menuId = index;
            // Buttons are placed column-major: with 3 rows, index 4 lands in column 1, row 1.
            // Column 2 starts at x offset 12 + 2 * 135 = 282 and ends at 408, inside the 420-wide
            // panel.
            int column = index / rows;
            int row = index % rows;
            addRenderableWidget(Button.builder(Component.literal(route.destinationLabel()),
                    ignored -> chooseDestination(menuId))
                    .tooltip(Tooltip.create(Component.literal(route.destinationLabel()
                            + (route.fareGp() > 0 ? " - " + route.fareLabel() : ""))))
                    .bounds(firstX + column * (BUTTON_WIDTH + 9), firstY + row * rowSpacing, BUTTON_WIDTH, BUTTON_HEIGHT)
                    .build());
        }
    }

    private void chooseDestination(int id) {
        if (minecraft == null || minecraft.player == null || minecraft.gameMode == null) {
            return;
        }
        // The server message is sent only when the local menu accepts the index, so a rejected
        // choice never leaves the client.
        if (menu.clickMenuButton(minecraft.player, id)) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.fill(leftPos - 4, topPos - 4, leftPos + PANEL_WIDTH + 4,
                topPos + imageHeight + 4, 0xFF17210F);
        graphics.fill(leftPos, topPos, leftPos + PANEL_WIDTH, topPos + imageHeight,
                0xFF516B2D);
        graphics.fill(leftPos + 3, topPos + 3, leftPos + PANEL_WIDTH - 3,
                topPos + imageHeight - 3, 0xFF11170C);
        graphics.fill(leftPos + 14, topPos + 35, leftPos + PANEL_WIDTH - 14,
                topPos + 36, 0xFFC9A64A);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawCenteredString(font, title, PANEL_WIDTH / 2, 12, 0xFFF1DE8A);
        graphics.drawCenteredString(font,
                Component.literal(paidTravel ? "Choose a destination to pay and sail" : "Choose a destination"),
                PANEL_WIDTH / 2,
                25, 0xFFB8C98A);
        if (paidTravel) {
            for (int index = 0; index < menu.routes().size(); index++) {
                OsrsQuickTravelCatalog.Route route = menu.routes().get(index);
                graphics.drawCenteredString(font, Component.literal(route.fareLabel()),
                        12 + index / rows * (BUTTON_WIDTH + 9) + BUTTON_WIDTH / 2,
                        45 + (index % rows) * rowSpacing + BUTTON_HEIGHT + 1,
                        0xFFF1DE8A);
            }
        }
    }
}
