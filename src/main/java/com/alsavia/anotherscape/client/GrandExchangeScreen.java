/*
 * Client screen for a trading menu. It draws its own panels and slot frames, lets the player
 * search the item registry for a wanted item and quantity, and turns clicks into server requests.
 * Most buttons send a numeric id through the vanilla container-button path: 0 lists, 1 claims, 2
 * and 3 page, and 10 to 13 act on market rows. Picking a search result or using the pouch sends a
 * custom payload instead. Each container tick reruns the search and resyncs button states from the
 * menu, so every widget field must tolerate being null before init runs.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.economy.GrandExchangeMenu;
import com.alsavia.anotherscape.economy.SetGrandExchangeSellCoinsPayload;
import com.alsavia.anotherscape.economy.SetGrandExchangeWantPayload;
import com.alsavia.anotherscape.item.CoinItem;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

public class GrandExchangeScreen extends AbstractContainerScreen<GrandExchangeMenu> {
    /**
     * Colours are ARGB ints as taken by GuiGraphics.fill and drawString; the top byte is alpha, so
     * values starting F0 or E0 are slightly translucent.
     */
    private static final int PANEL_BORDER = 0xFF4A3418;
    private static final int PANEL_BACKGROUND = 0xF017120A;
    private static final int SECTION_BORDER = 0xFF2B1E10;
    private static final int SECTION_BACKGROUND = 0xE01B140D;
    private static final int HEADER_TEXT = 0xFFF5E6B3;
    private static final int BODY_TEXT = 0xFFD1BF90;
    private static final int MUTED_TEXT = 0xFF9F8E6B;
    private static final int SLOT_BORDER = 0xFF78603A;
    private static final int SLOT_BACKGROUND = 0xFF17120B;
    private static final int SLOT_SHADOW = 0xFF0C0905;
    /**
     * Offsets are relative to the container origin: init adds leftPos/topPos for widgets, while
     * renderLabels uses them as they stand.
     */
    private static final int SEARCH_X = 104;
    private static final int SEARCH_Y = 20;
    private static final int SEARCH_WIDTH = 75;
    private static final int COUNT_X = 184;
    private static final int COUNT_WIDTH = 66;
    private static final int RESULT_ICON_X = 104;
    private static final int RESULT_BUTTON_X = 123;
    private static final int RESULT_Y = 40;
    private static final int RESULT_ROW_HEIGHT = 16;
    private static final int RESULT_BUTTON_WIDTH = 94;
    /**
     * Sizes both the searchButtons array and the scroll window over the matching results.
     */
    private static final int SEARCH_RESULT_COUNT = 3;
    /**
     * Built once when the class loads and shared by every instance, so the item registry must
     * already be filled by then.
     */
    private static final List<SearchEntry> ALL_SEARCH_ENTRIES = buildSearchEntries();

    private Button previousPageButton;
    private Button nextPageButton;
    private Button claimButton;
    /**
     * Index n of this array drives the menu's market row n and sends button id 10 + n.
     */
    private final Button[] rowButtons = new Button[4];
    private final Button[] searchButtons = new Button[SEARCH_RESULT_COUNT];
    private EditBox searchBox;
    private EditBox countBox;
    /**
     * matchingSearchResults holds at most 100 filtered entries; visibleSearchResults is a subList
     * view of it, windowed by searchScroll.
     */
    private List<SearchEntry> matchingSearchResults = List.of();
    private List<SearchEntry> visibleSearchResults = List.of();
    /**
     * First matching index shown, kept within 0 to matchingSearchResults.size() - 3.
     */
    private int searchScroll;

    public GrandExchangeScreen(GrandExchangeMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        // Set in the constructor so super.init can centre the 256x266 image when it computes
        // leftPos and topPos.
        this.imageWidth = 256;
        this.imageHeight = 266;
        this.inventoryLabelY = 177;
    }

    @Override
    protected void init() {
        super.init();

        // Widgets are created after super.init because their absolute positions depend on leftPos
        // and topPos.
        searchBox = addRenderableWidget(new EditBox(font, leftPos + SEARCH_X, topPos + SEARCH_Y, SEARCH_WIDTH, 14, Component.literal("Search want item")));
        searchBox.setHint(Component.literal("Search"));
        searchBox.setMaxLength(64);
        // Resetting scroll on every edit stops an old offset from pointing past a shorter match
        // list.
        searchBox.setResponder(value -> {
            searchScroll = 0;
            refreshSearchResults();
        });
        countBox = addRenderableWidget(new EditBox(font, leftPos + COUNT_X, topPos + SEARCH_Y, COUNT_WIDTH, 14, Component.literal("Want amount")));
        countBox.setHint(Component.literal("Qty"));
        // Nineteen digits can still exceed Long.MAX_VALUE (for example nineteen nines). The
        // parsers then catch NumberFormatException and use Long.MAX_VALUE.
        countBox.setMaxLength(19);
        // Only digits pass, so negative or signed input cannot be typed; empty is allowed so the
        // box can be cleared.
        countBox.setFilter(value -> value.isEmpty() || value.chars().allMatch(Character::isDigit));
        countBox.setValue("1");

        addRenderableWidget(Button.builder(Component.literal("List"), button -> clickMenuButton(0))
            .bounds(leftPos + 14, topPos + 54, 39, 18)
            .tooltip(Tooltip.create(Component.literal("List the left item for the right item stack")))
            .build());
        claimButton = addRenderableWidget(Button.builder(Component.literal("Claim"), button -> clickMenuButton(1))
            .bounds(leftPos + 56, topPos + 54, 45, 18)
            .tooltip(Tooltip.create(Component.literal("Collect completed trade payments")))
            .build());
        // Carries a value, so it goes as a payload with the parsed amount rather than as a bare
        // button id.
        addRenderableWidget(Button.builder(Component.literal("Use Pouch"), button ->
                PacketDistributor.sendToServer(new SetGrandExchangeSellCoinsPayload(pouchCoinAmount())))
            .bounds(leftPos + 14, topPos + 72, 87, 10)
            .tooltip(Tooltip.create(Component.literal("Use the Qty field as a pouch coin amount for Sell")))
            .build());

        previousPageButton = addRenderableWidget(Button.builder(Component.literal("<"), button -> clickMenuButton(2))
            .bounds(leftPos + 189, topPos + 4, 18, 14)
            .tooltip(Tooltip.create(Component.literal("Previous market page")))
            .build());
        nextPageButton = addRenderableWidget(Button.builder(Component.literal(">"), button -> clickMenuButton(3))
            .bounds(leftPos + 208, topPos + 4, 18, 14)
            .tooltip(Tooltip.create(Component.literal("Next market page")))
            .build());

        for (int row = 0; row < searchButtons.length; row++) {
            // Copies the loop variable so the lambda captures an effectively final value.
            int rowIndex = row;
            searchButtons[row] = addRenderableWidget(Button.builder(Component.literal("-"), button -> selectSearchResult(rowIndex))
                .bounds(leftPos + RESULT_BUTTON_X, topPos + RESULT_Y + row * RESULT_ROW_HEIGHT, RESULT_BUTTON_WIDTH, 14)
                .tooltip(Tooltip.create(Component.literal("Set this as the requested item")))
                .build());
        }

        for (int row = 0; row < 4; row++) {
            int rowIndex = row;
            // One pixel above the slot row at 94 + row * 22, so the 18-tall button lines up with
            // the 18-tall slot frame.
            int y = topPos + 94 + row * 22 - 1;
            rowButtons[row] = addRenderableWidget(Button.builder(Component.literal("Buy"), button -> clickMenuButton(10 + rowIndex))
                .bounds(leftPos + 126, y, 45, 18)
                .tooltip(Tooltip.create(Component.literal("Buy or cancel this offer")))
                .build());
        }

        // Syncs search buttons and market buttons immediately so the first frame does not show the
        // builder defaults.
        refreshSearchResults();
        updateButtons();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Menu data such as pages, offers and mailbox count can change while open, so button
        // states are re-read every tick.
        updateButtons();
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;

        // Draws an outer frame two pixels beyond the image, then the main panel; each renderPanel
        // call leaves a one-pixel border.
        renderPanel(guiGraphics, x - 2, y - 2, x + imageWidth + 2, y + imageHeight + 2, PANEL_BORDER, SECTION_BORDER);
        renderPanel(guiGraphics, x, y, x + imageWidth, y + imageHeight, SECTION_BORDER, PANEL_BACKGROUND);

        // Three sections: trade controls (y 14 to 86), market rows (88 to 180) and player
        // inventory (182 to the bottom).
        renderPanel(guiGraphics, x + 4, y + 14, x + imageWidth - 4, y + 86, SECTION_BORDER, SECTION_BACKGROUND);
        renderPanel(guiGraphics, x + 4, y + 88, x + imageWidth - 4, y + 180, SECTION_BORDER, SECTION_BACKGROUND);
        renderPanel(guiGraphics, x + 4, y + 182, x + imageWidth - 4, y + imageHeight - 4, SECTION_BORDER, SECTION_BACKGROUND);

        // Frames for the Sell and Want slots under their labels, then an offered and a requested
        // slot for each of four market rows.
        renderSlot(guiGraphics, x + 17, y + 22);
        renderSlot(guiGraphics, x + 53, y + 22);
        for (int row = 0; row < 4; row++) {
            int rowY = y + 94 + row * 22;
            renderSlot(guiGraphics, x + 17, rowY);
            renderSlot(guiGraphics, x + 83, rowY);
        }

        // The inventory grid is 3 rows of 18 pixels (54) plus a 4-pixel gap, which puts the hotbar
        // at 186 + 58.
        renderSlotGrid(guiGraphics, x + 8, y + 186, 9, 3);
        renderSlotGrid(guiGraphics, x + 8, y + 186 + 58, 9, 1);
    }

    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Coordinates here are relative to the container origin, because AbstractContainerScreen
        // translates before calling renderLabels.
        int titleX = (imageWidth - font.width(title)) / 2;
        guiGraphics.drawString(font, title, titleX, 5, HEADER_TEXT, false);

        guiGraphics.drawString(font, "Sell", 17, 14, BODY_TEXT, false);
        guiGraphics.drawString(font, "Want", 53, 14, BODY_TEXT, false);

        guiGraphics.drawString(font, "Search", SEARCH_X, 12, BODY_TEXT, false);
        guiGraphics.drawString(font, "Qty", COUNT_X, 12, BODY_TEXT, false);
        renderSearchIcons(guiGraphics);
        guiGraphics.drawString(font, "Market", 8, 83, BODY_TEXT, false);

        // Page is stored zero-based and shown one-based. The text is right-aligned so it ends at x
        // 100.
        String pageText = (menu.getCurrentPage() + 1) + "/" + menu.getTotalPages();
        guiGraphics.drawString(font, pageText, 100 - font.width(pageText), 83, MUTED_TEXT, false);
        guiGraphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, BODY_TEXT, false);

        for (int row = 0; row < 4; row++) {
            // Adds 5 to the slot row's y so text sits roughly centred beside the 16-pixel item.
            int rowY = 94 + row * 22 + 5;
            if (menu.hasOffer(row)) {
                ItemStack offered = menu.getOfferedDisplayStack(row);
                ItemStack requested = menu.getRequestedDisplayStack(row);
                guiGraphics.drawString(font, quantityLabel(offered), 37, rowY, BODY_TEXT, false);
                guiGraphics.drawString(font, "for", 62, rowY, MUTED_TEXT, false);
                guiGraphics.drawString(font, quantityLabel(requested), 103, rowY, BODY_TEXT, false);
            }
        }
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        // Runs after super.render so hovered-slot tooltips draw over widgets.
        renderTooltip(guiGraphics, mouseX, mouseY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The hit area starts at the icon column (x 104) and spans 94 + 22 pixels across three
        // 16-pixel rows. Scroll is only captured when more than three matches exist; otherwise it
        // falls through to super.
        if (isMouseWithin(mouseX, mouseY, leftPos + SEARCH_X, topPos + RESULT_Y, RESULT_BUTTON_WIDTH + 22, RESULT_ROW_HEIGHT * SEARCH_RESULT_COUNT)
                && matchingSearchResults.size() > SEARCH_RESULT_COUNT) {
            // Any wheel amount moves one row. Wheel up (positive) lowers the offset; with 5
            // matches maxScroll is 2, and scrolling up from 2 gives 1.
            int direction = (int) Math.signum(scrollY);
            if (direction != 0) {
                int maxScroll = Math.max(0, matchingSearchResults.size() - SEARCH_RESULT_COUNT);
                searchScroll = Math.max(0, Math.min(maxScroll, searchScroll - direction));
                updateVisibleSearchResults();
            }
            // Consumes the event even when the scroll amount is zero, so it never reaches super
            // over the result list.
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While a text box is focused, the inventory key would close the screen. Swallowing it
        // lets that letter be typed instead.
        if (isTextInputFocused() && minecraft != null && minecraft.options.keyInventory.matches(keyCode, scanCode)) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    private void clickMenuButton(int buttonId) {
        // gameMode is null when no level session is active, so the click is dropped then.
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, buttonId);
        }
    }

    private void updateButtons() {
        // Search is recomputed here, so the registry filter runs every tick as well as on each
        // edit.
        refreshSearchResults();
        if (previousPageButton != null) {
            previousPageButton.active = menu.canPageBack();
        }
        if (nextPageButton != null) {
            nextPageButton.active = menu.canPageForward();
        }
        if (claimButton != null) {
            claimButton.active = menu.getMailboxStackCount() > 0;
            claimButton.setTooltip(Tooltip.create(Component.literal("Collect " + menu.getMailboxStackCount() + " completed payment stack(s)")));
        }

        for (int row = 0; row < rowButtons.length; row++) {
            Button button = rowButtons[row];
            if (button != null) {
                boolean hasOffer = menu.hasOffer(row);
                boolean ownOffer = menu.isOwnOffer(row);
                // Every row with an offer is clickable; ownership only switches the label and
                // tooltip between Cancel and Buy.
                button.active = hasOffer;
                button.setMessage(Component.literal(ownOffer ? "Cancel" : "Buy"));
                button.setTooltip(Tooltip.create(Component.literal(offerButtonTooltip(row, ownOffer))));
            }
        }
    }

    private void selectSearchResult(int row) {
        // Rows past the current results are disabled, but the guard also covers a stale click
        // after results shrink.
        if (row < 0 || row >= visibleSearchResults.size()) {
            return;
        }

        SearchEntry entry = visibleSearchResults.get(row);
        PacketDistributor.sendToServer(new SetGrandExchangeWantPayload(entry.id(), requestedCount(entry.item())));
    }

    private void refreshSearchResults() {
        // searchBox is null before init, which makes the query blank.
        String query = searchBox == null ? "" : normalize(searchBox.getValue());
        if (query.isBlank()) {
            matchingSearchResults = List.of();
            visibleSearchResults = List.of();
            searchScroll = 0;
            updateSearchButtons();
            return;
        }

        // Matches substrings of the normalized label plus id. Only the first 100 matches in label
        // order are kept.
        matchingSearchResults = ALL_SEARCH_ENTRIES.stream()
            .filter(entry -> entry.searchText().contains(query))
            .limit(100)
            .toList();

        // Re-clamps because the match count can shrink: with 10 matches at scroll 7, narrowing to
        // 4 matches gives maxScroll 1, so scroll becomes 1.
        int maxScroll = Math.max(0, matchingSearchResults.size() - SEARCH_RESULT_COUNT);
        searchScroll = Math.max(0, Math.min(searchScroll, maxScroll));
        updateVisibleSearchResults();
    }

    private void updateVisibleSearchResults() {
        // Caps the end at the list size: 2 matches at scroll 0 give the view [0, 2).
        int visibleEnd = Math.min(matchingSearchResults.size(), searchScroll + SEARCH_RESULT_COUNT);
        visibleSearchResults = matchingSearchResults.subList(searchScroll, visibleEnd);
        updateSearchButtons();
    }

    private void updateSearchButtons() {
        for (int row = 0; row < searchButtons.length; row++) {
            Button button = searchButtons[row];
            if (button == null) {
                continue;
            }

            if (row < visibleSearchResults.size()) {
                SearchEntry entry = visibleSearchResults.get(row);
                button.active = true;
                // Leaves 8 pixels of padding inside the button; the tooltip carries the full label
                // and registry id.
                button.setMessage(Component.literal(trimToWidth(entry.label(), RESULT_BUTTON_WIDTH - 8)));
                button.setTooltip(Tooltip.create(Component.literal(entry.label() + " (" + entry.id() + ")")));
            } else {
                button.active = false;
                button.setMessage(Component.literal("-"));
                button.setTooltip(Tooltip.create(Component.literal("Search for an item")));
            }
        }
    }

    private void renderSearchIcons(GuiGraphics guiGraphics) {
        for (int row = 0; row < visibleSearchResults.size(); row++) {
            SearchEntry entry = visibleSearchResults.get(row);
            // Icons sit left of the buttons (x 104 versus 123); the -1 matches the button offset
            // used in init.
            int y = RESULT_Y + row * RESULT_ROW_HEIGHT - 1;
            guiGraphics.renderItem(new ItemStack(entry.item()), RESULT_ICON_X, y);
        }

        // Shown only when text is present but nothing matched; a blank box shows no message.
        if (searchBox != null && !searchBox.getValue().isBlank() && visibleSearchResults.isEmpty()) {
            guiGraphics.drawString(font, "No matches", RESULT_BUTTON_X, 43, MUTED_TEXT, false);
        }
    }

    /**
     * Empty or null box gives 1, and digits beyond long range give Long.MAX_VALUE. Coin items are
     * only floored at 1. Other items are clamped to their default max stack size, so "100" for a
     * 64-stack item gives 64 and "0" gives 1.
     */
    private long requestedCount(Item item) {
        long count = 1;
        if (countBox != null && !countBox.getValue().isBlank()) {
            try {
                count = Long.parseLong(countBox.getValue());
            } catch (NumberFormatException ignored) {
                count = Long.MAX_VALUE;
            }
        }
        return item instanceof CoinItem ? Math.max(1, count) : Math.max(1, Math.min(count, item.getDefaultMaxStackSize()));
    }

    /**
     * Same parsing as requestedCount but with no stack cap, since the value is a coin amount; "0"
     * still becomes 1.
     */
    private long pouchCoinAmount() {
        long amount = 1;
        if (countBox != null && !countBox.getValue().isBlank()) {
            try {
                amount = Long.parseLong(countBox.getValue());
            } catch (NumberFormatException ignored) {
                amount = Long.MAX_VALUE;
            }
        }
        return Math.max(1, amount);
    }

    private String trimToWidth(String text, int width) {
        if (font.width(text) <= width) {
            return text;
        }
        // Reserves the ellipsis width first, floored at 0, so the result plus "..." fits within
        // the given width.
        return font.plainSubstrByWidth(text, Math.max(0, width - font.width("..."))) + "...";
    }

    private String offerButtonTooltip(int row, boolean ownOffer) {
        ItemStack offered = menu.getOfferedDisplayStack(row);
        ItemStack requested = menu.getRequestedDisplayStack(row);
        // Falls back to generic wording when either display stack is empty.
        if (offered.isEmpty() || requested.isEmpty()) {
            return ownOffer ? "Cancel and reclaim this listing" : "Buy this listing";
        }

        String offerText = describeStack(offered) + " for " + describeStack(requested);
        return ownOffer ? "Cancel " + offerText : "Buy " + offerText;
    }

    private String quantityLabel(ItemStack stack) {
        if (stack.isEmpty()) {
            return "";
        }
        // Coins show their total currency value in compact form; other items show their stack
        // count, as in "x16".
        return stack.getItem() instanceof CoinItem ? compactCoins(GrandExchangeMenu.currencyValue(stack)) : "x" + stack.getCount();
    }

    private String describeStack(ItemStack stack) {
        if (stack.isEmpty()) {
            return "nothing";
        }
        // %,d with Locale.ROOT groups digits with commas, so 1234567 becomes "1,234,567 coins".
        return stack.getItem() instanceof CoinItem
            ? String.format(Locale.ROOT, "%,d coins", GrandExchangeMenu.currencyValue(stack))
            : stack.getCount() + "x " + stack.getHoverName().getString();
    }

    /**
     * One decimal place with B, M or K suffixes: 12_345 gives "12.3K", 1_500_000 gives "1.5M", and
     * 999 stays "999".
     */
    private static String compactCoins(long value) {
        if (value >= 1_000_000_000L) {
            return String.format(Locale.ROOT, "%.1fB", value / 1_000_000_000D);
        }
        if (value >= 1_000_000L) {
            return String.format(Locale.ROOT, "%.1fM", value / 1_000_000D);
        }
        if (value >= 1_000L) {
            return String.format(Locale.ROOT, "%.1fK", value / 1_000D);
        }
        return Long.toString(value);
    }

    private void renderPanel(GuiGraphics guiGraphics, int left, int top, int right, int bottom, int borderColor, int fillColor) {
        // Fills the whole rectangle with the border colour, then insets the fill by one pixel so a
        // one-pixel outline remains.
        guiGraphics.fill(left, top, right, bottom, borderColor);
        guiGraphics.fill(left + 1, top + 1, right - 1, bottom - 1, fillColor);
    }

    private void renderSlotGrid(GuiGraphics guiGraphics, int left, int top, int columns, int rows) {
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                renderSlot(guiGraphics, left + column * 18, top + row * 18);
            }
        }
    }

    private void renderSlot(GuiGraphics guiGraphics, int left, int top) {
        // An 18x18 frame around the 16x16 item area at (left, top), with a one-pixel shadow along
        // the inner bottom and right edges.
        guiGraphics.fill(left - 1, top - 1, left + 17, top + 17, SLOT_BORDER);
        guiGraphics.fill(left, top, left + 16, top + 16, SLOT_BACKGROUND);
        guiGraphics.fill(left, top + 15, left + 16, top + 16, SLOT_SHADOW);
        guiGraphics.fill(left + 15, top, left + 16, top + 16, SLOT_SHADOW);
    }

    private boolean isMouseWithin(double mouseX, double mouseY, int x, int y, int width, int height) {
        // Bounds are half-open, so a point at x + width is outside.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private boolean isTextInputFocused() {
        // && binds tighter than ||, so each box is null-checked before its focus is read.
        return searchBox != null && searchBox.isFocused()
            || countBox != null && countBox.isFocused();
    }

    private static List<SearchEntry> buildSearchEntries() {
        // AIR is dropped because its stack is empty. Entries are sorted by display label ignoring
        // case, which fixes the order of search results.
        return BuiltInRegistries.ITEM.entrySet().stream()
            .map(entry -> new SearchEntry(entry.getKey().location(), entry.getValue()))
            .filter(entry -> entry.item() != Items.AIR)
            .sorted(Comparator.comparing(SearchEntry::label, String.CASE_INSENSITIVE_ORDER))
            .toList();
    }

    private static String normalize(String raw) {
        // Null becomes empty. Trimming and Locale.ROOT lowercasing make matching independent of
        // surrounding spaces and of the system locale.
        return raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
    }

    private record SearchEntry(ResourceLocation id, Item item, String label, String searchText) {
        private SearchEntry(ResourceLocation id, Item item) {
            // Label is the display name of a default stack of the item. The empty searchText
            // argument is replaced by the compact constructor.
            this(id, item, new ItemStack(item).getHoverName().getString(), "");
        }

        private SearchEntry {
            // The compact constructor reassigns the parameter before the fields are set, so every
            // construction path derives searchText from label and id, for example "stone
            // minecraft:stone".
            searchText = normalize(label + " " + id);
        }
    }

}
