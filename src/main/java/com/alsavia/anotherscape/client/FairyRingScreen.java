/*
 * Lists every fairy ring destination as a paged grid of buttons, sixteen per page in two columns
 * of eight. rebuildWidgets recomputes the page count, clamps the current page and rebuilds all
 * buttons, and runs again on every page change. The paging buttons and mouse scrolling both go
 * through changePage. Choosing a destination sends its absolute list index as a container button
 * click, first checked against the local menu and then forwarded to the server.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.world.osrs.FairyRingMenu;
import com.alsavia.anotherscape.world.osrs.FairyRingNetwork;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class FairyRingScreen extends AbstractContainerScreen<FairyRingMenu> {
    private static final int PANEL_WIDTH = 420;
    private static final int PANEL_HEIGHT = 254;
    private static final int COLUMNS = 2;
    private static final int ROWS = 8;
    private static final int ENTRIES_PER_PAGE = COLUMNS * ROWS;
    private static final int BUTTON_WIDTH = 188;
    private static final int BUTTON_HEIGHT = 18;
    /**
     * Zero-based current page, kept across rebuilds and clamped whenever the pages are recounted.
     */
    private int page;
    private int pageCount = 1;
    /**
     * First shown destination index (inclusive) and end index (exclusive), used by the page label.
     */
    private int firstVisibleDestination;
    private int lastVisibleDestination;

    public FairyRingScreen(FairyRingMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = PANEL_WIDTH;
        this.imageHeight = PANEL_HEIGHT;
    }

    @Override
    protected void init() {
        super.init();
        // All widget creation happens in rebuildWidgets, so paging reuses the same layout code as
        // the first open.
        rebuildWidgets();
    }

    @Override
    protected void rebuildWidgets() {
        clearWidgets();
        // Recomputed here because this method also runs on page changes, keeping the panel
        // centred.
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;

        var destinations = FairyRingNetwork.DESTINATIONS;
        // Ceiling division with a floor of one page; e.g. 37 destinations give (37 + 15) / 16 = 3
        // pages, and an empty list still gives 1.
        pageCount = Math.max(1, (destinations.size() + ENTRIES_PER_PAGE - 1) / ENTRIES_PER_PAGE);
        // Keeps the saved page in range if the destination count has shrunk.
        page = Math.max(0, Math.min(page, pageCount - 1));

        int first = page * ENTRIES_PER_PAGE;
        int last = Math.min(destinations.size(), first + ENTRIES_PER_PAGE);
        firstVisibleDestination = first;
        lastVisibleDestination = last;
        for (int index = first; index < last; index++) {
            int local = index - first;
            // Fills column-major: the first eight entries go down the left column; e.g. local
            // index 10 lands in column 1, row 2.
            int column = local / ROWS;
            int row = local % ROWS;
            FairyRingNetwork.Destination destination = destinations.get(index);
            // The button id is the absolute list index, so the menu can look up the destination
            // regardless of page.
            final int menuId = index;
            addRenderableWidget(Button.builder(destination.label(), ignored -> chooseDestination(menuId))
                    .bounds(leftPos + 16 + column * 200, topPos + 46 + row * 23, BUTTON_WIDTH, BUTTON_HEIGHT)
                    .build());
        }

        Button previous = Button.builder(Component.literal("< Previous"), ignored -> changePage(-1))
                .bounds(leftPos + 18, topPos + PANEL_HEIGHT - 25, 90, BUTTON_HEIGHT)
                .build();
        // The paging buttons are disabled at either end of the range.
        previous.active = page > 0;
        addRenderableWidget(previous);

        Button next = Button.builder(Component.literal("Next >"), ignored -> changePage(1))
                .bounds(leftPos + PANEL_WIDTH - 108, topPos + PANEL_HEIGHT - 25, 90, BUTTON_HEIGHT)
                .build();
        next.active = page + 1 < pageCount;
        addRenderableWidget(next);
    }

    private void changePage(int amount) {
        // Clamps to the valid range and skips the rebuild when the page would not change.
        int nextPage = Math.max(0, Math.min(page + amount, pageCount - 1));
        if (nextPage == page) return;
        page = nextPage;
        rebuildWidgets();
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling up (positive) goes to the previous page and scrolling down to the next.
        int direction = (int) Math.signum(scrollY);
        if (direction == 0) return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        int previousPage = page;
        changePage(-direction);
        // The scroll is consumed only when the page actually changed; otherwise it falls through
        // to the default handling.
        return page != previousPage || super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private void chooseDestination(int id) {
        if (minecraft == null || minecraft.player == null || minecraft.gameMode == null) return;
        // The click is applied to the local menu first and only sent to the server if the menu
        // accepts that id.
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
        graphics.fill(leftPos - 4, topPos - 4, leftPos + PANEL_WIDTH + 4, topPos + PANEL_HEIGHT + 4, 0xFF182016);
        graphics.fill(leftPos, topPos, leftPos + PANEL_WIDTH, topPos + PANEL_HEIGHT, 0xFF3F5637);
        graphics.fill(leftPos + 3, topPos + 3, leftPos + PANEL_WIDTH - 3, topPos + PANEL_HEIGHT - 3, 0xFF141A12);
        graphics.fill(leftPos + 14, topPos + 35, leftPos + PANEL_WIDTH - 14, topPos + 36, 0xFF8FCB73);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Label coordinates are relative to the panel, so x 210 is its horizontal centre.
        graphics.drawCenteredString(font, title, 210, 10, 0xFFDDF6C8);
        graphics.drawCenteredString(font, Component.literal("Choose from all " + FairyRingNetwork.DESTINATIONS.size()
                + " three-letter destinations"), 210, 23, 0xFF9DB98C);
        // Converts to a 1-based inclusive range; e.g. page 2 of 37 destinations reads "17-32 of
        // 37".
        String range = FairyRingNetwork.DESTINATIONS.isEmpty()
                ? "0 destinations"
                : (firstVisibleDestination + 1) + "-" + lastVisibleDestination + " of "
                        + FairyRingNetwork.DESTINATIONS.size();
        graphics.drawCenteredString(font, Component.literal("Page " + (page + 1) + " of " + pageCount
                + "  |  " + range), 210, 234, 0xFF9DB98C);
    }
}
