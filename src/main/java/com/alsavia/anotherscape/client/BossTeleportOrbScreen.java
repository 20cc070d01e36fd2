/*
 * Lists every boss-district cache as a button, sorted by name and paged seven at a time, and sends
 * the chosen one's menu ID through the container menu to the server. Each rebuild clears and
 * regenerates all widgets from the page number alone, so the paging buttons only change that
 * number and rebuild. The menu ID is the boss's position in the district ID list, taken before
 * sorting, so buttons keep sending the right ID in any display order.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.arena.EmeraldBossDistrict;
import com.alsavia.anotherscape.item.BossTeleportOrbMenu;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class BossTeleportOrbScreen extends AbstractContainerScreen<BossTeleportOrbMenu> {
    private static final int PANEL_WIDTH = 272;
    private static final int PANEL_HEIGHT = 244;
    private static final int BUTTON_WIDTH = 232;
    private static final int BUTTON_HEIGHT = 18;
    private static final int BUTTON_SPACING = 23;
    /**
     * With 23-pixel spacing, seven rows end at 48 + 6 × 23 + 18 = 204, just above the paging
     * buttons at 210.
     */
    private static final int ENTRIES_PER_PAGE = 7;

    private int pageIndex;

    public BossTeleportOrbScreen(BossTeleportOrbMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = PANEL_WIDTH;
        imageHeight = PANEL_HEIGHT;
    }

    @Override
    protected void init() {
        super.init();
        rebuildWidgets();
    }

    @Override
    protected void rebuildWidgets() {
        clearWidgets();
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
        List<Entry> bosses = new ArrayList<>();
        List<String> ids = EmeraldBossDistrict.ids();
        for (int index = 0; index < ids.size(); index++) {
            String bossId = ids.get(index);
            String label = EmeraldBossDistrict.byId(bossId)
                    .map(EmeraldBossDistrict.CacheLocation::displayName)
                    .orElse(bossId);
            // Index in ids() becomes the menu ID: if ids() is [b, a], sorting shows a with ID 1
            // before b with ID 0.
            bosses.add(new Entry(label, index));
        }
        bosses.sort(Comparator.comparing(Entry::label, String.CASE_INSENSITIVE_ORDER));
        // Ceiling division, at least one page: 15 bosses give (15 + 6) / 7 = 3 pages; pageIndex is
        // then clamped into 0..2.
        int pageCount = Math.max(1, (bosses.size() + ENTRIES_PER_PAGE - 1) / ENTRIES_PER_PAGE);
        pageIndex = Math.max(0, Math.min(pageIndex, pageCount - 1));
        int first = pageIndex * ENTRIES_PER_PAGE;
        int last = Math.min(bosses.size(), first + ENTRIES_PER_PAGE);
        int buttonX = leftPos + 20;
        int buttonY = topPos + 48;
        for (int index = first; index < last; index++) {
            Entry entry = bosses.get(index);
            addRenderableWidget(Button.builder(Component.literal(entry.label()),
                            ignored -> chooseDestination(entry.menuId()))
                    .bounds(buttonX, buttonY + (index - first) * BUTTON_SPACING, BUTTON_WIDTH, BUTTON_HEIGHT)
                    .build());
        }
        // Paging buttons appear only with more than one page and do not wrap around.
        if (pageCount > 1) {
            addRenderableWidget(Button.builder(Component.literal("< Previous"), ignored -> changePage(-1))
                    .bounds(leftPos + 20, topPos + 210, 88, BUTTON_HEIGHT).build());
            addRenderableWidget(Button.builder(Component.literal("Next >"), ignored -> changePage(1))
                    .bounds(leftPos + PANEL_WIDTH - 108, topPos + 210, 88, BUTTON_HEIGHT).build());
        }
    }

    private record Entry(String label, int menuId) {}

    private void changePage(int amount) {
        // May step outside the valid range; the rebuild's clamp pulls it back to the first or last
        // page.
        pageIndex += amount;
        rebuildWidgets();
    }

    private void chooseDestination(int id) {
        // Nothing is sent unless a player and game mode exist and the menu's own handler accepts
        // the ID.
        if (minecraft == null || minecraft.player == null || minecraft.gameMode == null
                || !menu.clickMenuButton(minecraft.player, id)) {
            return;
        }
        // Sends the same container and button ID to the server, where the menu handles the click
        // again.
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.fill(leftPos - 4, topPos - 4, leftPos + PANEL_WIDTH + 4, topPos + PANEL_HEIGHT + 4, 0xFF24130A);
        graphics.fill(leftPos, topPos, leftPos + PANEL_WIDTH, topPos + PANEL_HEIGHT, 0xFF5A321C);
        graphics.fill(leftPos + 3, topPos + 3, leftPos + PANEL_WIDTH - 3, topPos + PANEL_HEIGHT - 3, 0xFF17120E);
        // A 1-pixel divider below the title and subtitle, drawn over the inner fill.
        graphics.fill(leftPos + 14, topPos + 38, leftPos + PANEL_WIDTH - 14, topPos + 39, 0xFFB98032);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Coordinates are relative to the panel's corner, so PANEL_WIDTH / 2 centres each line and
        // the footer sits at 233 inside the 244-pixel panel.
        graphics.drawCenteredString(font, title, PANEL_WIDTH / 2, 10, 0xFFF4D88B);
        graphics.drawCenteredString(font, Component.literal("Choose a standalone boss room"), PANEL_WIDTH / 2, 25, 0xFFB9A37E);
        graphics.drawCenteredString(font, Component.literal("Consumed only after a successful teleport"), PANEL_WIDTH / 2, 233, 0xFFFF5555);
    }
}
