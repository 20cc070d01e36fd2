/*
 * Draws the party board for a RaidPartyBoardMenu as a fixed 372×326 panel with two tabs: a paged
 * list of every RaidDestination to pick from, and a paged list of hosted parties to join. The
 * buttons are rebuilt from values the menu syncs (selected destination, party destination, role,
 * party size, open parties), and containerTick rebuilds them whenever one of those changes. Hosted
 * listings arrive separately: the screen asks the server for them with a refresh payload, and the
 * static receiveListings hands the reply to the open screen. Most actions go through choose as
 * numbered menu button clicks. Joining a specific host sends its own payload carrying the leader's
 * id.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.arena.RaidDestination;
import com.alsavia.anotherscape.arena.RaidPartyBoardJoinPayload;
import com.alsavia.anotherscape.arena.RaidPartyBoardListingsPayload;
import com.alsavia.anotherscape.arena.RaidPartyBoardMenu;
import com.alsavia.anotherscape.arena.RaidPartyBoardRefreshPayload;
import com.alsavia.anotherscape.arena.RaidPartyManager;

import java.util.Arrays;
import java.util.List;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public final class RaidPartyBoardScreen extends AbstractContainerScreen<RaidPartyBoardMenu> {

    private static final int PANEL_WIDTH = 372;
    private static final int PANEL_HEIGHT = 326;
    private static final int ACTIVITIES_PER_PAGE = 5;
    private static final int PARTIES_PER_PAGE = 6;
    private static final int TAB_ACTIVITIES = 0;
    private static final int TAB_HOSTS = 1;
    private static final int TEXT = 0xFFF1D9A4;
    private static final int MUTED = 0xFFB9A37E;
    private static final int GOLD = 0xFFFFC44D;
    private static final int GREEN = 0xFF75E075;
    private static final int RED = 0xFFFF6868;

    private int tab = TAB_ACTIVITIES;
    private int activityPage;
    private int hostPage;
    /**
     * Starts at the lowest int, so the first listings payload is always accepted whatever its
     * revision.
     */
    private int listingRevision = Integer.MIN_VALUE;
    /**
     * Stays empty until the server answers a refresh request, so open-party counts on activity
     * buttons read zero until then.
     */
    private List<RaidPartyManager.Listing> listings = List.of();
    /**
     * Snapshot of the menu values at the last rebuild. Every rebuildWidgets overwrites these
     * placeholders, starting with the one in init.
     */
    private int observedDestination = -1;
    private int observedPartyDestination = -2;
    private int observedRole = -1;
    private int observedSize = -1;
    private int observedOpenParties = -1;

    public RaidPartyBoardScreen(RaidPartyBoardMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = PANEL_WIDTH;
        imageHeight = PANEL_HEIGHT;
    }

    @Override
    protected void init() {
        super.init();
        // Widgets are built here, not by the base class, because this class overrides
        // rebuildWidgets to lay out its own buttons.
        rebuildWidgets();
        requestListings();
    }

    @Override
    protected void rebuildWidgets() {
        clearWidgets();
        // Recomputed on every rebuild because rebuilds also happen mid-session after state
        // changes, not only on resize.
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
        addTabs();
        if (tab == TAB_HOSTS) {
            addHostWidgets();
        } else {
            addActivityWidgets();
        }
        // Recording the snapshot last keeps containerTick from seeing the state it just drew as a
        // change and rebuilding again on every tick.
        rememberObservedState();
    }

    private void addTabs() {
        Button activities = Button.builder(Component.literal("Choose Activity"),
                        button -> switchTab(TAB_ACTIVITIES))
                .bounds(leftPos + 16, topPos + 29, 164, 20)
                .build();
        // The button for the tab already showing is disabled, which also marks it as the current
        // tab.
        activities.active = tab != TAB_ACTIVITIES;
        addRenderableWidget(activities);

        Button hosts = Button.builder(
                        Component.literal("Hosted Parties (" + listings.size() + ")"),
                        button -> switchTab(TAB_HOSTS))
                .bounds(leftPos + 192, topPos + 29, 164, 20)
                .build();
        hosts.active = tab != TAB_HOSTS;
        addRenderableWidget(hosts);
    }

    // Menu roles: 0 = not in a party, 1 = member, 2 = host.
    private void addActivityWidgets() {
        List<RaidDestination> destinations = Arrays.asList(RaidDestination.values());
        // The page is clamped before use, so a stale or overshot page from the arrow buttons falls
        // back into range.
        int pages = pageCount(destinations.size(), ACTIVITIES_PER_PAGE);
        activityPage = clampPage(activityPage, pages);
        int first = activityPage * ACTIVITIES_PER_PAGE;
        int last = Math.min(destinations.size(), first + ACTIVITIES_PER_PAGE);

        for (int index = first; index < last; index++) {
            RaidDestination destination = destinations.get(index);
            // The selected destination's row gets a "> " prefix. Its suffix counts only non-full
            // listings for that destination, for example "  •  2 open".
            boolean selected = destination.menuId() == menu.selectedDestinationId();
            int open = openPartyCount(destination);
            String suffix = open == 0 ? "" : "  •  " + open + " open";
            Component label = Component.literal(selected ? "> " : "")
                    .append(destination.displayName())
                    .append(Component.literal(suffix));
            addRenderableWidget(Button.builder(label, button -> choose(destination.menuId()))
                    .bounds(leftPos + 20, topPos + 72 + (index - first) * 25, 332, 20)
                    .build());
        }

        addPageButtons(activityPage, pages, 197, this::changeActivityPage);

        Button host = Button.builder(
                        Component.literal(menu.role() == 2
                                ? "Update Hosted Activity"
                                : "Host New Party"),
                        button -> choose(100))
                .bounds(leftPos + 20, topPos + 259, 158, 19)
                .build();
        // Members cannot host. A host sees "Update Hosted Activity" and someone outside a party
        // sees "Host New Party", and both are enabled.
        host.active = menu.role() != 1;
        addRenderableWidget(host);

        Button quickJoin = Button.builder(Component.literal("Join First Open Party"),
                        button -> choose(101))
                .bounds(leftPos + 194, topPos + 259, 158, 19)
                .build();
        // Uses the server-synced open party count for the selected destination, not the local
        // listings.
        quickJoin.active = menu.role() == 0 && menu.openParties() > 0;
        addRenderableWidget(quickJoin);

        addPartyControlButtons(283);
    }

    private void addHostWidgets() {
        int pages = pageCount(listings.size(), PARTIES_PER_PAGE);
        hostPage = clampPage(hostPage, pages);
        int first = hostPage * PARTIES_PER_PAGE;
        int last = Math.min(listings.size(), first + PARTIES_PER_PAGE);

        for (int index = first; index < last; index++) {
            RaidPartyManager.Listing listing = listings.get(index);
            // A listing is the player's own when its leader UUID matches the local player's. If
            // the player is missing, nothing counts as own.
            boolean own = minecraft != null && minecraft.player != null
                    && minecraft.player.getUUID().equals(listing.leaderId());
            Button join = Button.builder(Component.literal(own
                            ? "Yours"
                            : listing.size() >= listing.maximumSize() ? "Full" : "Join"),
                            button -> joinHosted(listing))
                    .bounds(leftPos + 316, topPos + 76 + (index - first) * 29, 40, 20)
                    .build();
            // Join is enabled only for another player's listing with room left, and only while
            // this player is in no party.
            join.active = !own && menu.role() == 0
                    && listing.size() < listing.maximumSize();
            addRenderableWidget(join);
        }

        addPageButtons(hostPage, pages, 251, this::changeHostPage);
        addPartyControlButtons(280);
    }

    /**
     * Shared by both tabs at different heights. Leave and roster need a party, and only a host can
     * start.
     */
    private void addPartyControlButtons(int y) {
        Button leave = Button.builder(Component.literal("Leave Party"),
                        button -> choose(102))
                .bounds(leftPos + 20, topPos + y, 104, 19)
                .build();
        leave.active = menu.role() != 0;
        addRenderableWidget(leave);

        Button roster = Button.builder(Component.literal("My Roster"),
                        button -> choose(104))
                .bounds(leftPos + 134, topPos + y, 104, 19)
                .build();
        roster.active = menu.role() != 0;
        addRenderableWidget(roster);

        Button start = Button.builder(Component.literal("Start Raid"),
                        button -> choose(103))
                .bounds(leftPos + 248, topPos + y, 104, 19)
                .build();
        start.active = menu.role() == 2;
        addRenderableWidget(start);
    }

    /**
     * The callback gets -1 or +1. Pages are not bounded here; the next rebuild clamps them, and
     * the arrows are disabled at either end.
     */
    private void addPageButtons(int page, int pages, int y, IntConsumer action) {
        if (pages <= 1) {
            return;
        }
        Button previous = Button.builder(Component.literal("<"), button -> action.accept(-1))
                .bounds(leftPos + 20, topPos + y, 28, 18)
                .build();
        previous.active = page > 0;
        addRenderableWidget(previous);

        Button next = Button.builder(Component.literal(">"), button -> action.accept(1))
                .bounds(leftPos + PANEL_WIDTH - 48, topPos + y, 28, 18)
                .build();
        next.active = page < pages - 1;
        addRenderableWidget(next);
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        if (observedDestination != menu.selectedDestinationId()
                || observedPartyDestination != menu.partyDestinationId()
                || observedRole != menu.role()
                || observedSize != menu.partySize()
                || observedOpenParties != menu.openParties()) {
            // When the selection changes, the activity page jumps to the one holding it: with five
            // per page, ordinal 7 gives page 1. This also runs when only role or size changed, so
            // a page picked by hand snaps back to the selection's page.
            RaidDestination.byMenuId(menu.selectedDestinationId())
                    .ifPresent(destination -> activityPage = destination.ordinal() / ACTIVITIES_PER_PAGE);
            rebuildWidgets();
        }
    }

    private void rememberObservedState() {
        observedDestination = menu.selectedDestinationId();
        observedPartyDestination = menu.partyDestinationId();
        observedRole = menu.role();
        observedSize = menu.partySize();
        observedOpenParties = menu.openParties();
    }

    private void switchTab(int target) {
        tab = target;
        // Listings are refetched each time the hosts tab opens, so it does not show only the list
        // from when the screen first opened.
        if (target == TAB_HOSTS) {
            requestListings();
        }
        rebuildWidgets();
    }

    private void changeActivityPage(int amount) {
        // May go out of range briefly; addActivityWidgets clamps it during the rebuild that
        // follows.
        activityPage += amount;
        rebuildWidgets();
    }

    private void changeHostPage(int amount) {
        hostPage += amount;
        rebuildWidgets();
    }

    private void requestListings() {
        // The container id lets the reply be matched back to this screen in receiveListings.
        PacketDistributor.sendToServer(new RaidPartyBoardRefreshPayload(menu.containerId));
    }

    private void joinHosted(RaidPartyManager.Listing listing) {
        PacketDistributor.sendToServer(new RaidPartyBoardJoinPayload(menu.containerId, listing.leaderId()));
    }

    private void choose(int id) {
        // The menu's own clickMenuButton must accept the id on the client first. Only then is the
        // click sent to the server through the game mode. With no player or game mode the click is
        // silently dropped.
        if (minecraft == null || minecraft.player == null || minecraft.gameMode == null
                || !menu.clickMenuButton(minecraft.player, id)) {
            return;
        }
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
    }

    /**
     * Network entry point. A payload whose container id is not the open board's is dropped, for
     * example a reply to a board that has since been closed.
     */
    public static void receiveListings(RaidPartyBoardListingsPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen instanceof RaidPartyBoardScreen screen
                && screen.menu.containerId == payload.containerId()) {
            screen.acceptListings(payload);
        }
    }

    private void acceptListings(RaidPartyBoardListingsPayload payload) {
        // Older revisions are ignored so a late reply cannot overwrite newer data. An equal
        // revision is accepted again.
        if (payload.revision() < listingRevision) {
            return;
        }
        listingRevision = payload.revision();
        listings = payload.listings();
        // The list may have shrunk: with 7 listings on page 1, a new list of 4 gives one page, so
        // hostPage is clamped back to 0.
        hostPage = clampPage(hostPage, pageCount(listings.size(), PARTIES_PER_PAGE));
        // Rebuilding refreshes the tab count, the join buttons and the open counts on activity
        // buttons.
        rebuildWidgets();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Layered fills: a dark outer border, a brown frame, the inner panel, then a gold divider
        // under the tabs at y 55.
        graphics.fill(leftPos - 4, topPos - 4, leftPos + PANEL_WIDTH + 4, topPos + PANEL_HEIGHT + 4,
                0xFF2A1608);
        graphics.fill(leftPos, topPos, leftPos + PANEL_WIDTH, topPos + PANEL_HEIGHT, 0xFF6B3F1E);
        graphics.fill(leftPos + 5, topPos + 5, leftPos + PANEL_WIDTH - 5, topPos + PANEL_HEIGHT - 5,
                0xFF19130D);
        graphics.fill(leftPos + 14, topPos + 55, leftPos + PANEL_WIDTH - 14, topPos + 56, 0xFFC18A3A);

        if (tab == TAB_HOSTS) {
            // Striped rows are drawn only for entries on this page: 8 listings on page 1 leave
            // max(0, 8 - 6) = 2 rows.
            int visible = Math.min(PARTIES_PER_PAGE,
                    Math.max(0, listings.size() - hostPage * PARTIES_PER_PAGE));
            for (int row = 0; row < visible; row++) {
                int y = topPos + 73 + row * 29;
                graphics.fill(leftPos + 16, y, leftPos + PANEL_WIDTH - 16, y + 25,
                        row % 2 == 0 ? 0xFF2D2418 : 0xFF241C13);
            }
        } else {
            // Backing box for the selected destination's details drawn by renderActivityLabels
            // between 222 and 246.
            graphics.fill(leftPos + 16, topPos + 218, leftPos + PANEL_WIDTH - 16, topPos + 253,
                    0xFF2D2418);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Coordinates here are panel-relative, as the container screen translates labels by
        // leftPos and topPos, so PANEL_WIDTH / 2 centres on the panel.
        graphics.drawCenteredString(font, title, PANEL_WIDTH / 2, 10, 0xFFF5D990);
        if (tab == TAB_HOSTS) {
            renderHostLabels(graphics);
        } else {
            renderActivityLabels(graphics);
        }
        renderPartySummary(graphics);
    }

    private void renderActivityLabels(GuiGraphics graphics) {
        graphics.drawCenteredString(font,
                Component.literal("Choose what you want to host or join"),
                PANEL_WIDTH / 2, 59, MUTED);

        List<RaidDestination> destinations = Arrays.asList(RaidDestination.values());
        int pages = pageCount(destinations.size(), ACTIVITIES_PER_PAGE);
        if (pages > 1) {
            String pageLabel = (activityPage + 1) + " / " + pages;
            graphics.drawCenteredString(font, pageLabel, PANEL_WIDTH / 2, 202, MUTED);
        }

        RaidDestination selected = RaidDestination.byMenuId(menu.selectedDestinationId())
                .orElse(RaidDestination.CHAMBERS_OF_XERIC);
        graphics.drawCenteredString(font, selected.displayName(), PANEL_WIDTH / 2, 222, GOLD);

        int maximum = RaidPartyManager.maximumPartySize(selected);
        // Pluralises the player count, so a maximum of 1 reads "Up to 1 player". Green marks safe
        // death and red marks dangerous death.
        String rules = "Up to " + maximum + " player" + (maximum == 1 ? "" : "s")
                + "  •  " + (selected.isSafeDeath() ? "Safe death" : "Dangerous — confirm Start twice");
        graphics.drawCenteredString(font, rules, PANEL_WIDTH / 2, 234,
                selected.isSafeDeath() ? GREEN : RED);

        graphics.drawCenteredString(font,
                "Open parties for this activity: " + menu.openParties(),
                PANEL_WIDTH / 2, 246, MUTED);
    }

    private void renderHostLabels(GuiGraphics graphics) {
        // Column headers line up with the row text at x 20, 142 and 282 below.
        graphics.drawString(font, "Host", 20, 61, MUTED, false);
        graphics.drawString(font, "Activity", 142, 61, MUTED, false);
        graphics.drawString(font, "Party", 280, 61, MUTED, false);

        if (listings.isEmpty()) {
            graphics.drawCenteredString(font, Component.literal("Nobody is hosting yet."),
                    PANEL_WIDTH / 2, 112, TEXT);
            graphics.drawCenteredString(font,
                    Component.literal("Choose an activity and host the first party."),
                    PANEL_WIDTH / 2, 127, MUTED);
            return;
        }

        // Uses the hostPage already clamped by the last rebuild or acceptListings, so first never
        // passes the list's end.
        int first = hostPage * PARTIES_PER_PAGE;
        int last = Math.min(listings.size(), first + PARTIES_PER_PAGE);
        for (int index = first; index < last; index++) {
            RaidPartyManager.Listing listing = listings.get(index);
            int y = 80 + (index - first) * 29;
            RaidDestination destination = RaidDestination.byMenuId(listing.destinationMenuId())
                    .orElse(null);
            // A listing whose destination id no longer resolves is still shown, named "Unknown".
            String destinationName = destination == null
                    ? "Unknown"
                    : destination.displayName().getString();
            // Names are cut to their column widths so they do not overlap the next column.
            graphics.drawString(font, fit(listing.leaderName(), 112), 20, y, GOLD, false);
            graphics.drawString(font, fit(destinationName, 128), 142, y, TEXT, false);
            graphics.drawString(font, listing.size() + "/" + listing.maximumSize(), 282, y,
                    listing.size() < listing.maximumSize() ? GREEN : RED, false);
        }

        int pages = pageCount(listings.size(), PARTIES_PER_PAGE);
        if (pages > 1) {
            graphics.drawCenteredString(font, (hostPage + 1) + " / " + pages,
                    PANEL_WIDTH / 2, 256, MUTED);
        }
    }

    private void renderPartySummary(GuiGraphics graphics) {
        String summary;
        int color;
        // Any role other than 0 counts as being in a party, and only role 2 reads as hosting.
        if (menu.role() == 0) {
            summary = "You are not currently in a party.";
            color = MUTED;
        } else {
            RaidDestination partyDestination = RaidDestination.byMenuId(menu.partyDestinationId())
                    .orElse(null);
            String name = partyDestination == null ? "Unknown activity" : partyDestination.displayName().getString();
            String role = menu.role() == 2 ? "Hosting" : "Joined";
            summary = role + ": " + name + "  •  " + menu.partySize() + "/"
                    + menu.maximumPartySize();
            color = GREEN;
        }
        graphics.drawCenteredString(font, fit(summary, 340), PANEL_WIDTH / 2, 309, color);
    }

    private int openPartyCount(RaidDestination destination) {
        // Counts only listings for this destination that still have room, matching the "Full" rule
        // on the hosts tab.
        return (int) listings.stream()
                .filter(listing -> listing.destinationMenuId() == destination.menuId())
                .filter(listing -> listing.size() < listing.maximumSize())
                .count();
    }

    private String fit(String text, int width) {
        // Text that fits comes back unchanged. Otherwise it is cut so the text plus "..." fits
        // within width. The max keeps the cut width from going negative when width is narrower
        // than the ellipsis.
        if (font.width(text) <= width) {
            return text;
        }
        return font.plainSubstrByWidth(text, Math.max(0, width - font.width("..."))) + "...";
    }

    private static int pageCount(int entries, int perPage) {
        // Ceiling division with a floor of one page: 7 entries at 5 per page give (7 + 4) / 5 = 2,
        // and 0 entries still give 1.
        return Math.max(1, (entries + perPage - 1) / perPage);
    }

    private static int clampPage(int page, int pages) {
        // Clamps to the range 0 to pages - 1: page 3 with 2 pages gives 1, and -1 gives 0.
        return Math.max(0, Math.min(page, Math.max(1, pages) - 1));
    }
}
