/*
 * Shows a seven-tab destination picker for the orb's container menu, with the selected tab's
 * entries as buttons, six to a page. Each rebuild regenerates the whole widget set from two pieces
 * of state, the selected tab and the page number, so tab and paging clicks only change that state
 * and rebuild. Entries come from the raid, boss-district, world, fairy-ring, quetzal and jewellery
 * lists, each given a numeric menu ID; a click runs the menu's button handler locally and then
 * sends the same ID to the server.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.arena.EmeraldBossDistrict;
import com.alsavia.anotherscape.arena.RaidDestination;
import com.alsavia.anotherscape.item.AwakenersOrbMenu;
import com.alsavia.anotherscape.world.osrs.FairyRingNetwork;
import com.alsavia.anotherscape.world.osrs.OsrsWorldDestination;
import com.alsavia.anotherscape.world.osrs.QuetzalTransportNetwork;
import com.alsavia.anotherscape.world.osrs.TeleportJewelry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class AwakenersOrbScreen extends AbstractContainerScreen<AwakenersOrbMenu> {
    private static final int PANEL_WIDTH = 272;
    private static final int PANEL_HEIGHT = 264;
    private static final int BUTTON_WIDTH = 232;
    private static final int BUTTON_HEIGHT = 18;
    private static final int BUTTON_SPACING = 23;
    private static final int ENTRIES_PER_PAGE = 6;

    private Page page = Page.RAIDS;
    private int pageIndex;

    public AwakenersOrbScreen(AwakenersOrbMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Set before init runs, so the inherited centering and the panel fills both use the panel
        // size rather than the default container size.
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
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
        clearWidgets();
        int tabY = topPos + 39;
        int tabWidth = 56;
        int gap = 4;
        // Centres one row of four tabs: 4 × 56 + 3 × 4 = 236 pixels, so the first tab starts 18
        // pixels in from the left edge of the 272-pixel panel.
        int firstTabX = leftPos + (PANEL_WIDTH - (tabWidth * 4 + gap * 3)) / 2;
        Page[] pages = Page.values();
        for (int index = 0; index < pages.length; index++) {
            // Tabs wrap after four, so the seven pages take two rows, the second 21 pixels lower.
            int row = index / 4;
            int column = index % 4;
            addTab(pages[index], firstTabX + (tabWidth + gap) * column, tabY + row * 21, tabWidth);
        }

        List<Entry> entries = entries();
        // Ceiling division with a floor of one page: 13 entries give (13 + 5) / 6 = 3 pages, and
        // an empty list still gives one page with no entry buttons.
        int pageCount = Math.max(1, (entries.size() + ENTRIES_PER_PAGE - 1) / ENTRIES_PER_PAGE);
        // Clamps the stored page so that paging past either end, or switching to a shorter list,
        // lands on the first or last valid page.
        pageIndex = Math.max(0, Math.min(pageIndex, pageCount - 1));
        int first = pageIndex * ENTRIES_PER_PAGE;
        int last = Math.min(entries.size(), first + ENTRIES_PER_PAGE);
        int buttonX = leftPos + 20;
        int buttonY = topPos + 88;
        for (int index = first; index < last; index++) {
            Entry entry = entries.get(index);
            // Row is counted within the page, so the first entry on every page sits at the top
            // slot and the sixth ends at 88 + 5 × 23 = 203.
            int row = index - first;
            addRenderableWidget(Button.builder(entry.label(), button -> chooseDestination(entry.menuId()))
                    .bounds(buttonX, buttonY + row * BUTTON_SPACING, BUTTON_WIDTH, BUTTON_HEIGHT)
                    .build());
        }

        // Previous and Next are added only when there is more than one page; they do not wrap, and
        // the clamp above absorbs a step beyond either end.
        if (pageCount > 1) {
            addRenderableWidget(Button.builder(Component.literal("< Previous"), button -> changePage(-1))
                    .bounds(leftPos + 20, topPos + 234, 88, BUTTON_HEIGHT).build());
            addRenderableWidget(Button.builder(Component.literal("Next >"), button -> changePage(1))
                    .bounds(leftPos + PANEL_WIDTH - 108, topPos + 234, 88, BUTTON_HEIGHT).build());
        }
    }

    private void addTab(Page candidate, int x, int y, int width) {
        Button button = Button.builder(Component.literal(candidate.label), ignored -> selectPage(candidate))
                .bounds(x, y, width, BUTTON_HEIGHT)
                .build();
        // The tab for the current page is disabled, which both marks it as selected and stops a
        // redundant rebuild.
        button.active = page != candidate;
        addRenderableWidget(button);
    }

    private void selectPage(Page selected) {
        if (page == selected) {
            return;
        }
        page = selected;
        // Resets to the first page because the page number of the old list has no meaning in the
        // new one.
        pageIndex = 0;
        rebuildWidgets();
    }

    private void changePage(int amount) {
        // May leave pageIndex out of range for a moment; the rebuild clamps it before any slice is
        // taken.
        pageIndex += amount;
        rebuildWidgets();
    }

    private List<Entry> entries() {
        List<Entry> result = new ArrayList<>();
        if (page == Page.RAIDS) {
            for (RaidDestination destination : RaidDestination.values()) {
                // Raids tab needs both flags, so a destination that is a raid but hidden from the
                // orb is left out.
                if (destination.isVisibleInOrb() && destination.isRaid()) {
                    result.add(new Entry(destination.displayName(), destination.menuId()));
                }
            }
        } else if (page == Page.BOSSES) {
            for (RaidDestination destination : RaidDestination.values()) {
                if (destination.isBossTabDestination()) {
                    result.add(new Entry(destination.displayName(), destination.menuId()));
                }
            }
            List<String> ids = EmeraldBossDistrict.ids();
            for (int index = 0; index < ids.size(); index++) {
                String id = ids.get(index);
                String label = EmeraldBossDistrict.byId(id)
                        .map(EmeraldBossDistrict.CacheLocation::displayName)
                        .orElse(id);
                // District bosses are numbered by their position in ids(), offset by 100, so the
                // ID is fixed before sorting reorders the list.
                result.add(new Entry(Component.literal(label), 100 + index));
            }
        } else if (page == Page.TOWNS || page == Page.HOTSPOTS) {
            OsrsWorldDestination.Category category = page == Page.TOWNS
                    ? OsrsWorldDestination.Category.TOWN
                    : OsrsWorldDestination.Category.HOTSPOT;
            for (OsrsWorldDestination destination : OsrsWorldDestination.values()) {
                if (destination.category() == category) {
                    // Each family adds its own offset to its index or ID (1000 for world
                    // destinations, 2000 fairy rings, 3000 jewellery, 4000 quetzals); the fourth
                    // quetzal site, for example, is sent as 4003.
                    result.add(new Entry(Component.literal(destination.displayName()), 1000 + destination.menuId()));
                }
            }
        } else if (page == Page.FAIRY_RINGS) {
            for (int index = 0; index < FairyRingNetwork.DESTINATIONS.size(); index++) {
                FairyRingNetwork.Destination destination = FairyRingNetwork.DESTINATIONS.get(index);
                // Fairy rings pass their code as the sort key, so that tab is ordered by code
                // rather than by label text.
                result.add(new Entry(destination.label(), 2000 + index, destination.code()));
            }
        } else if (page == Page.QUETZALS) {
            for (int index = 0; index < QuetzalTransportNetwork.DESTINATIONS.size(); index++) {
                QuetzalTransportNetwork.Destination destination = QuetzalTransportNetwork.DESTINATIONS.get(index);
                result.add(new Entry(Component.literal(destination.name()), 4000 + index));
            }
        } else {
            List<TeleportJewelry.OrbDestination> destinations = TeleportJewelry.orbDestinations();
            for (int index = 0; index < destinations.size(); index++) {
                TeleportJewelry.OrbDestination destination = destinations.get(index);
                result.add(new Entry(Component.literal(destination.displayName()), 3000 + index));
            }
        }
        // Sorting happens after IDs are assigned, so order changes only the layout and never the
        // ID a button sends.
        result.sort(Comparator.comparing(Entry::sortKey, String.CASE_INSENSITIVE_ORDER));
        return result;
    }

    private void chooseDestination(int id) {
        // The click goes no further when the client has no player or game mode, or when the menu's
        // own handler rejects the ID, so nothing is sent in those cases.
        if (minecraft == null || minecraft.player == null || minecraft.gameMode == null
                || !menu.clickMenuButton(minecraft.player, id)) {
            return;
        }
        // Sends the container ID and button ID to the server, which runs the matching button
        // handler on its copy of the menu.
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // super.render draws the background first, so the panel fill from renderBg and the
        // widgets appear on top of it.
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int left = leftPos;
        int top = topPos;
        // Layered fills, each drawn over the last: a 4-pixel outer border, the panel frame, an
        // inner area inset by 3, and a 1-pixel divider under the title and prompt.
        graphics.fill(left - 4, top - 4, left + PANEL_WIDTH + 4, top + PANEL_HEIGHT + 4, 0xFF24130A);
        graphics.fill(left, top, left + PANEL_WIDTH, top + PANEL_HEIGHT, 0xFF5A321C);
        graphics.fill(left + 3, top + 3, left + PANEL_WIDTH - 3, top + PANEL_HEIGHT - 3, 0xFF17120E);
        graphics.fill(left + 14, top + 34, left + PANEL_WIDTH - 14, top + 35, 0xFFB98032);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Label coordinates are relative to the panel's top-left corner, so PANEL_WIDTH / 2 is its
        // horizontal centre.
        graphics.drawCenteredString(font, title, PANEL_WIDTH / 2, 10, 0xFFF4D88B);
        graphics.drawCenteredString(font, Component.literal(page.prompt), PANEL_WIDTH / 2, 23, 0xFFB9A37E);
        // Only the raids tab shows the risk warning; every other tab shows the return hint in the
        // same footer spot.
        if (page == Page.RAIDS) {
            graphics.drawCenteredString(font, Component.translatable("menu.anotherscape.awakeners_orb.risk_warning"),
                    PANEL_WIDTH / 2, 253, 0xFFFF5555);
        } else {
            graphics.drawCenteredString(font, Component.literal("Sneak-use the orb to return."), PANEL_WIDTH / 2,
                    253, 0xFF55FF55);
        }
    }

    private record Entry(Component label, int menuId, String sortKey) {
        /**
         * Most entries sort by their displayed text; the full constructor lets a caller sort by a
         * different key.
         */
        private Entry(Component label, int menuId) {
            this(label, menuId, label.getString());
        }
    }

    /**
     * Declaration order sets the order and position of the tabs; each label is the tab text and
     * each prompt is drawn under the title.
     */
    private enum Page {
        RAIDS("Raids", "Choose a raid entrance"),
        BOSSES("Bosses", "Choose a standalone boss room"),
        TOWNS("Towns", "Choose a town or settlement"),
        HOTSPOTS("Hotspots", "Choose an activity or landmark"),
        FAIRY_RINGS("Fairy Rings", "Choose any fairy-ring code"),
        QUETZALS("Quetzals", "Choose a Varlamore landing site"),
        JEWELLERY("Jewellery", "Choose any jewellery teleport");

        private final String label;
        private final String prompt;

        Page(String label, String prompt) {
            this.label = label;
            this.prompt = prompt;
        }
    }
}
