/*
 * Draws a two-column bank screen: on the left, a coin amount box with Deposit and Withdraw
 * buttons, a 54-slot bank grid and the player's inventory; on the right, paging, search, page
 * naming and, for personal storage only, loadout preset controls. Paging, page buying and
 * inventory deposit go to the server as menu button ids through the game mode. Search, rename and
 * preset requests go as BankActionPayload messages tagged with the container id, and coin moves go
 * as TransferBankCoinsPayload. The screen keeps no bank data of its own: each tick it rereads the
 * menu's synced state to enable buttons and refresh the page name, and a few ticks after the
 * search text stops changing it sends the query.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.economy.BankActionPayload;
import com.alsavia.anotherscape.economy.PrivateBankMenu;
import com.alsavia.anotherscape.economy.TransferBankCoinsPayload;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Coordinates passed to widgets are absolute (offset by leftPos/topPos), while those in
 * renderLabels are relative to the panel's top-left corner.
 */
public final class PrivateBankScreen extends AbstractContainerScreen<PrivateBankMenu> {
    private static final int BACKGROUND = 0xFF2A2118;
    private static final int PANEL = 0xFFC8A66A;
    private static final int SLOT = 0xFF6E5638;
    private static final int TEXT = 0xFFF8E8BC;
    private static final int MUTED_TEXT = 0xFFCDBB8E;
    /**
     * The button fields are kept so updatePageButtons can toggle them each tick; the amount and
     * search boxes are read when their actions fire.
     */
    private EditBox amountBox;
    private Button previousPageButton;
    private Button nextPageButton;
    private Button buyPageButton;
    private EditBox searchBox;
    private EditBox pageNameBox;
    private Button renameButton;
    /**
     * Last page name taken from the menu, so the name box is overwritten only when the server's
     * name changes and not on every tick while the player types.
     */
    private String displayedPageName = "";
    /**
     * Zero-based preset slot cycling through 0 to 2 and shown to the player as 1 to 3; as a field
     * it survives init running again.
     */
    private int presetIndex;
    /**
     * Ticks left before a typed query is sent automatically; 0 means no search is pending.
     */
    private int searchDelay;

    public PrivateBankScreen(
            PrivateBankMenu menu,
            Inventory inventory,
            Component title) {
        super(menu, inventory, title);
        this.imageWidth = 332;
        this.imageHeight = 248;
        // Places the inventory label just above the player inventory grid, which starts at y 166.
        this.inventoryLabelY = 155;
    }

    @Override
    protected void init() {
        super.init();
        amountBox = addRenderableWidget(new EditBox(font,
                leftPos + 8,
                topPos + 29,
                58,
                15,
                Component.literal("Coin amount")));
        amountBox.setHint(Component.literal("All"));
        // Nineteen digits covers every positive long, but 19-digit values above Long.MAX_VALUE
        // still fail to parse; transfer turns those into Long.MAX_VALUE.
        amountBox.setMaxLength(19);
        // Only digits are accepted, so signs, spaces and decimals never reach Long.parseLong.
        amountBox.setFilter(value -> value.isEmpty()
                || value.chars().allMatch(Character::isDigit));
        addRenderableWidget(Button.builder(
                        Component.literal("Deposit"),
                        button -> transfer(true))
                .bounds(leftPos + 70, topPos + 28, 62, 17)
                .build());
        addRenderableWidget(Button.builder(
                        Component.literal("Withdraw"),
                        button -> transfer(false))
                .bounds(leftPos + 136, topPos + 28, 60, 17)
                .build());
        // The numeric ids given to click are read by the server-side menu; here 2 is previous
        // page, 3 next page, 4 buy page and 5 deposit inventory, matching the button labels.
        previousPageButton = addRenderableWidget(Button.builder(
                        Component.literal("<"),
                        button -> click(2))
                .bounds(leftPos + 200, topPos + 50, 24, 18)
                .build());
        previousPageButton.setTooltip(Tooltip.create(
                Component.literal("Previous " + storageLabel() + " page")));
        nextPageButton = addRenderableWidget(Button.builder(
                        Component.literal(">"),
                        button -> click(3))
                .bounds(leftPos + 300, topPos + 50, 24, 18)
                .build());
        nextPageButton.setTooltip(Tooltip.create(
                Component.literal("Next " + storageLabel() + " page")));
        buyPageButton = addRenderableWidget(Button.builder(
                        Component.literal("Buy page"),
                        button -> click(4))
                .bounds(leftPos + 200, topPos + 143, 124, 20)
                .build());
        searchBox = addRenderableWidget(new EditBox(font,
                leftPos + 200, topPos + 29, 88, 16,
                Component.literal("Search all bank pages")));
        searchBox.setMaxLength(64);
        searchBox.setHint(Component.literal("Search all pages"));
        // Each edit restarts a five-tick countdown, so fast typing sends one search after the last
        // keystroke rather than one per character.
        searchBox.setResponder(value -> searchDelay = 5);
        addRenderableWidget(Button.builder(
                        Component.literal("Find"), b -> search())
                .bounds(leftPos + 292, topPos + 28, 32, 18)
                .build());
        pageNameBox = addRenderableWidget(new EditBox(font,
                leftPos + 200, topPos + 75, 124, 16,
                Component.literal("Personal page label")));
        pageNameBox.setMaxLength(24);
        pageNameBox.setHint(Component.literal("Name this page"));
        // Cleared so the freshly built name box is filled from the menu on the first
        // updatePageButtons call, including after init runs again.
        displayedPageName = "";
        renameButton = addRenderableWidget(Button.builder(
                        Component.literal("Name page"),
                        b -> action("rename",
                                pageNameBox.getValue(), 0))
                .bounds(leftPos + 200, topPos + 95, 124, 18)
                .build());
        addRenderableWidget(Button.builder(
                        Component.literal("Deposit inventory"),
                        b -> click(5))
                .bounds(leftPos + 200, topPos + 119, 124, 20)
                .tooltip(Tooltip.create(Component.literal(
                        "Deposit main inventory only. Hotbar, equipped armour and offhand stay with you.")))
                .build());
        // Preset controls exist only for personal storage; group storage screens never create
        // them.
        if (!menu.isGroupStorage()) {
            addRenderableWidget(Button.builder(
                            Component.literal("Preset " + (presetIndex + 1)), b -> {
                                presetIndex = (presetIndex + 1) % 3;
                                b.setMessage(Component.literal("Preset "
                                        + (presetIndex + 1)));
                            })
                    .bounds(leftPos + 200, topPos + 190, 124, 18)
                    .build());
            addRenderableWidget(Button.builder(
                            Component.literal("Save"), b -> {
                                // Saving replaces a preset, so it needs Shift held at click time;
                                // a plain click does nothing.
                                if (hasShiftDown()) {
                                    action("save_preset", "", presetIndex);
                                }
                            })
                    .bounds(leftPos + 200, topPos + 212, 60, 18)
                    .tooltip(Tooltip.create(Component.literal(
                            "Shift-click to save/replace this inventory, armour and offhand preset.")))
                    .build());
            addRenderableWidget(Button.builder(
                            Component.literal("Load"),
                            b -> action("load_preset", "", presetIndex))
                    .bounds(leftPos + 264, topPos + 212, 60, 18)
                    .tooltip(Tooltip.create(Component.literal(
                            "Restore from your bank. Missing items or insufficient space leave everything unchanged. Accessories are unchanged.")))
                    .build());
        }
        // Run once here so buttons start in the right enabled state instead of waiting for the
        // first tick.
        updatePageButtons();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        updatePageButtons();
        // Fires only on the tick the countdown goes from 1 to 0: text edited at tick 0 and again
        // at tick 2 is searched at tick 7.
        if (searchDelay > 0 && --searchDelay == 0) search();
    }

    @Override
    protected void renderBg(
            GuiGraphics graphics,
            float partialTick,
            int mouseX,
            int mouseY) {
        graphics.fill(leftPos,
                topPos,
                leftPos + imageWidth,
                topPos + imageHeight,
                BACKGROUND);
        graphics.fill(leftPos + 4,
                topPos + 46,
                leftPos + imageWidth - 4,
                topPos + imageHeight - 4,
                PANEL);
        // The one-pixel offsets put each 18-pixel frame around a 16-pixel item area; this 9 by 6
        // grid covers 162 by 108 pixels, the same area mouseClicked guards.
        drawSlots(graphics,
                leftPos + 24 - 1,
                topPos + 48 - 1,
                9,
                6);
        drawSlots(graphics,
                leftPos + 24 - 1,
                topPos + 166 - 1,
                9,
                3);
        // The hotbar row begins 57 pixels below the inventory origin, three 18-pixel rows plus a
        // small gap.
        drawSlots(graphics,
                leftPos + 24 - 1,
                topPos + 166 + 57,
                9,
                1);
    }

    @Override
    protected void renderLabels(
            GuiGraphics graphics,
            int mouseX,
            int mouseY) {
        graphics.drawString(font,
                title,
                8,
                6,
                TEXT,
                false);
        graphics.drawString(font,
                "Pouch: " + menu.carriedCoins(),
                8,
                18,
                MUTED_TEXT,
                false);
        String bank = "Banked: " + menu.bankedCoins();
        graphics.drawString(font,
                bank,
                imageWidth - font.width(bank) - 8,
                18,
                MUTED_TEXT,
                false);
        // currentPage is zero-based, so page index 0 with 4 visible pages reads "Page 1/4", or
        // "Search 1/4" while results are shown.
        String pages = (menu.searching()
                ? "Search "
                : "Page ") + (menu.currentPage() + 1)
                + "/" + menu.visiblePages();
        // x 262 is the centre of the right-hand column (200 plus half of the 124-pixel widget
        // width).
        graphics.drawCenteredString(font,
                pages,
                262,
                54,
                0xFF3C2B18);
        // Each unlocked page holds 54 slots, so 3 pages reads "162 item slots".
        String capacity = menu.unlockedPages() * 54 + " item slots";
        graphics.drawCenteredString(font,
                capacity,
                262,
                178,
                SLOT);
        if (menu.isGroupStorage()) {
            graphics.drawCenteredString(font,
                    "Shared by your GIM team",
                    262, 195, SLOT);
        }
        // When canBuyPage is false the price line shows the 15-page cap message instead of a cost.
        String price = menu.canBuyPage()
                ? "Cost: " + formatCoins(menu.nextPagePrice())
                : "15-page maximum";
        graphics.drawCenteredString(font,
                price,
                262,
                166,
                0xFF3C2B18);
        graphics.drawString(font,
                playerInventoryTitle,
                24,
                inventoryLabelY,
                0xFF3C2B18,
                false);
    }

    @Override
    public void render(
            GuiGraphics graphics,
            int mouseX,
            int mouseY,
            float partialTick) {
        // Order matters here: super.render draws the dimmed background first, then widgets and
        // slots, then the tooltip so it draws on top.
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }

    private void click(int buttonId) {
        // Guards against the client or its game mode being absent, in which case the click is
        // dropped without sending.
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(
                    menu.containerId, buttonId);
        }
    }

    private void updatePageButtons() {
        // The null checks let this run whether or not init has created the widgets yet.
        if (pageNameBox != null) {
            if (!displayedPageName.equals(menu.pageName())) {
                displayedPageName = menu.pageName();
                // While search results are shown the box is emptied and, below, locked, so a
                // rename cannot be sent while results rather than a single page are displayed.
                pageNameBox.setValue(menu.searching()
                        ? ""
                        : displayedPageName);
            }
            pageNameBox.setEditable(!menu.searching());
            renameButton.active = !menu.searching();
        }
        if (previousPageButton != null) {
            previousPageButton.active = menu.canPageBack();
        }
        if (nextPageButton != null) {
            nextPageButton.active = menu.canPageForward();
        }
        if (buyPageButton != null) {
            buyPageButton.active = menu.canBuyPage();
            buyPageButton.setMessage(Component.literal(
                    menu.canBuyPage()
                            ? "Buy page"
                            : "Max pages"));
            // Example tooltip with 3 pages unlocked and a price of 250000: "Buy page 4 for 250,000
            // coins (bank balance first, then pouch)".
            buyPageButton.setTooltip(Tooltip.create(Component.literal(
                    menu.canBuyPage()
                            ? "Buy page " + (menu.unlockedPages() + 1)
                            + " for " + formatCoins(menu.nextPagePrice())
                            + " coins (bank balance first, then pouch)"
                            : "Your " + storageLabel()
                            + " has reached the 15-page cap")));
        }
    }

    private String storageLabel() {
        return menu.isGroupStorage() ? "group storage" : "bank";
    }

    private void search() {
        // Resetting the countdown cancels any pending delayed search, so Find or Enter does not
        // cause a second identical request a few ticks later.
        searchDelay = 0;
        action("search", searchBox.getValue(), 0);
    }

    private void action(
            String action,
            String text,
            int index) {
        // One payload type carries every text-based request; the action string selects the
        // operation, and text and index are its arguments, unused ones sent as "" or 0.
        PacketDistributor.sendToServer(
                new BankActionPayload(menu.containerId,
                        action,
                        text,
                        index));
    }

    @Override
    public boolean keyPressed(
            int key,
            int scan,
            int modifiers) {
        // While a text box is focused, every key except Escape goes to it
        if (key != 256 && (searchBox.isFocused()
                || pageNameBox.isFocused()
                || amountBox.isFocused())) {
            // Key 257 in the search box sends the query at once instead of waiting for the
            // countdown.
            if (key == 257 && searchBox.isFocused()) {
                search();
            }
            // The key is passed to the focused EditBox and then consumed, so letters typed into a
            // box do not also trigger the container's key bindings.
            if (getFocused() instanceof EditBox box) {
                box.keyPressed(key, scan, modifiers);
            }
            return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }

    @Override
    public boolean mouseClicked(
            double x,
            double y,
            int button) {
        // Ignore clicks on bank slots until the server confirms the typed query
        boolean waitingForSearch = !searchBox.getValue().strip()
                .toLowerCase(Locale.ROOT)
                .equals(menu.confirmedQuery());
        // Only the bank grid is blocked; the player inventory and widgets stay clickable while a
        // search is pending.
        if (waitingForSearch
                && x >= leftPos + 24 - 1
                && x < leftPos + 24 + 162
                && y >= topPos + 48 - 1
                && y < topPos + 48 + 108) {
            return true;
        }
        return super.mouseClicked(x, y, button);
    }

    private void transfer(boolean deposit) {
        // A blank box sends 0 while the box shows its "All" hint.
        long amount = 0L;
        if (amountBox != null
                && !amountBox.getValue().isBlank()) {
            try {
                amount = Long.parseLong(amountBox.getValue());
            } catch (NumberFormatException ignored) {
                // Since the filter allows only digits, parsing can fail here only on overflow, so
                // a value too large for a long is sent as the largest possible amount.
                amount = Long.MAX_VALUE;
            }
        }
        // Coin transfers carry no container id, unlike menu clicks and bank actions.
        PacketDistributor.sendToServer(
                new TransferBankCoinsPayload(amount, deposit));
    }

    private static void drawSlots(
            GuiGraphics graphics,
            int x,
            int y,
            int columns,
            int rows) {
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                // Slots sit on an 18-pixel pitch; the outer fill is the border, and the inner
                // 16-pixel fill inset by one pixel is the slot face.
                int slotX = x + column * 18;
                int slotY = y + row * 18;
                graphics.fill(slotX,
                        slotY,
                        slotX + 18,
                        slotY + 18,
                        SLOT);
                graphics.fill(slotX + 1,
                        slotY + 1,
                        slotX + 17,
                        slotY + 17,
                        0xFFF0D69D);
            }
        }
    }

    private static String formatCoins(long amount) {
        // Locale.ROOT keeps grouping fixed regardless of the player's locale, so 1234567 always
        // becomes "1,234,567".
        return String.format(Locale.ROOT,
                "%,d",
                amount);
    }
}
