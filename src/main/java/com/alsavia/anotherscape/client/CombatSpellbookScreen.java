/*
 * Draws a centred spellbook panel for picking a combat spell from the active book, with a spell
 * grid on the left, a details column on the right and one tab per book along the bottom. The
 * fields selected, activeBook, magicLevel and alchemyTargeting are shared by render and
 * mouseClicked, and both recompute the same layout from the screen size so click areas match the
 * drawn cells. Choosing a spell or book updates local state first and then sends a payload to the
 * server, and applyServerState lets later server data override that state. Picking the
 * high-alchemy spell keeps the screen open and swaps the grid for an inventory picker until the
 * player picks a stack, goes back or stops.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.magic.CombatSpell;
import com.alsavia.anotherscape.magic.HighAlchemyCancelPayload;
import com.alsavia.anotherscape.magic.HighAlchemyRequestPayload;
import com.alsavia.anotherscape.magic.HighAlchemyValues;
import com.alsavia.anotherscape.magic.SpellBookType;
import com.alsavia.anotherscape.magic.SpellSpecial;
import com.alsavia.anotherscape.skill.SelectCombatSpellPayload;
import com.alsavia.anotherscape.skill.SelectSpellBookPayload;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

/** Renders a quick locked/unlocked combat spell grid while the book is open. */
public final class CombatSpellbookScreen extends Screen {
    /**
     * Size of the panel. Every other position below is an offset from its top-left corner, which
     * is centred with integer division.
     */
    private static final int BOOK_WIDTH = 410;
    private static final int BOOK_HEIGHT = 286;
    private static final int GRID_LEFT = 18;
    private static final int GRID_TOP = 58;
    /**
     * Spell cells step by 38 px. With six columns the grid runs from 18 to 242 (18 + 5*38 + 34),
     * which ends before the divider drawn at DETAILS_LEFT - 8 = 246.
     */
    private static final int CELL_SIZE = 34;
    private static final int CELL_GAP = 4;
    private static final int COLUMNS = 6;
    private static final int DETAILS_LEFT = 254;
    private static final int DETAILS_WIDTH = 138;
    /**
     * Alchemy picker cells step by 26 px from x offset 12. Nine columns end at 12 + 8*26 + 24 =
     * 244, also left of the divider.
     */
    private static final int INVENTORY_CELL_SIZE = 24;
    private static final int INVENTORY_CELL_GAP = 2;
    private static final int INVENTORY_COLUMNS = 9;
    private static final int BOOK_TAB_GAP = 4;
    private static final int BOOK_TAB_HEIGHT = 18;
    /**
     * Never null once constructed. The constructor, applyServerState and selectBook all assign a
     * fallback, and those fallbacks use getFirst, which assumes every book has at least one spell.
     */
    private CombatSpell selected;
    private SpellBookType activeBook;
    private int magicLevel;
    /**
     * When true, render and mouseClicked switch from the spell grid to the inventory picker. It is
     * cleared whenever the active book changes.
     */
    private boolean alchemyTargeting;
    /**
     * Filled by init, so it is empty until then. refreshBookButtons called earlier simply has
     * nothing to update.
     */
    private final Map<SpellBookType, Button> bookButtons = new EnumMap<>(SpellBookType.class);

    /**
     * A null spell falls back to DEFAULT, a null book to that spell's own book, and the level is
     * clamped to at least 1.
     */
    public CombatSpellbookScreen(CombatSpell selected, SpellBookType activeBook, int magicLevel) {
        super(Component.literal("Combat Spellbook"));
        this.selected = selected == null ? CombatSpell.DEFAULT : selected;
        this.activeBook = activeBook == null ? this.selected.book() : activeBook;
        this.magicLevel = Math.max(1, magicLevel);
    }

    /**
     * Unlike the constructor, a null book from the server means NORMAL. Targeting mode is dropped
     * only if the book actually changed. A spell from another book is replaced by the book's first
     * spell, even if that spell is locked.
     */
    public void applyServerState(CombatSpell selected, SpellBookType activeBook, int magicLevel) {
        SpellBookType serverBook = activeBook == null ? SpellBookType.NORMAL : activeBook;
        if (this.activeBook != serverBook) {
            alchemyTargeting = false;
        }
        this.activeBook = serverBook;
        this.selected = selected != null && selected.book() == this.activeBook
                ? selected
                : CombatSpell.forBook(this.activeBook).getFirst();
        this.magicLevel = Math.max(1, magicLevel);
        refreshBookButtons();
    }

    @Override
    protected void init() {
        super.init();
        int left = (width - BOOK_WIDTH) / 2;
        int top = (height - BOOK_HEIGHT) / 2;
        addRenderableWidget(Button.builder(Component.literal("Library"), button -> LibraryClient.open())
                .bounds(left + BOOK_WIDTH - 70, top + 8, 58, 18)
                .build());
        // init runs again whenever the screen is resized, so the old tab buttons are forgotten
        // before new ones are built.
        bookButtons.clear();
        SpellBookType[] books = SpellBookType.values();
        int availableWidth = BOOK_WIDTH - 28;
        // The exhaustive switch in theme() shows four books, so availableWidth 382 gives tabWidth
        // (382 - 12) / 4 = 92. tabsWidth is then 380, and tabLeft = left + 15 re-centres the
        // pixels lost to integer division.
        int tabWidth = (availableWidth - BOOK_TAB_GAP * (books.length - 1)) / books.length;
        int tabsWidth = tabWidth * books.length + BOOK_TAB_GAP * (books.length - 1);
        int tabLeft = left + (BOOK_WIDTH - tabsWidth) / 2;
        // Places the tabs so their bottom edge sits 5 px above the bottom of the page (top + 263
        // to top + 281).
        int tabTop = top + BOOK_HEIGHT - BOOK_TAB_HEIGHT - 5;
        for (int index = 0; index < books.length; index++) {
            SpellBookType book = books[index];
            // Each lambda captures its own loop book, so every tab selects its own book.
            Button bookButton = Button.builder(Component.literal(book.displayName()), button -> selectBook(book))
                    .bounds(tabLeft + index * (tabWidth + BOOK_TAB_GAP), tabTop, tabWidth, BOOK_TAB_HEIGHT)
                    .build();
            bookButtons.put(book, addRenderableWidget(bookButton));
        }
        refreshBookButtons();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The background is painted here directly because the overridden renderBackground below
        // does nothing. That keeps super.render from painting over the panel.
        super.renderBackground(graphics, mouseX, mouseY, partialTick);
        int left = (width - BOOK_WIDTH) / 2;
        int top = (height - BOOK_HEIGHT) / 2;
        Theme theme = theme();
        renderFrame(graphics, left, top, theme);
        // Only one mode is drawn per frame, and each mode's grid returns what the mouse is over so
        // its details pane can describe it.
        if (alchemyTargeting) {
            ItemStack hovered = renderAlchemyInventory(graphics, left, top, mouseX, mouseY, theme);
            renderAlchemyDetails(graphics, left, top, hovered, theme);
        } else {
            CombatSpell hovered = renderSpellGrid(graphics, left, top, mouseX, mouseY, theme);
            // A hovered spell previews in the details pane. Otherwise the selected spell is shown.
            renderDetails(graphics, left, top, hovered == null ? selected : hovered, theme);
        }
        // Widgets (Library and the book tabs) are drawn last so they sit on top of the panel.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The background is drawn once at the start of render instead.
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int left = (width - BOOK_WIDTH) / 2;
        int top = (height - BOOK_HEIGHT) / 2;
        if (alchemyTargeting) {
            // These rectangles match the two bars filled in renderAlchemyDetails. "Stop auto-alch"
            // (top + 190) tells the server to cancel and closes the screen, while "Back to spells"
            // (top + 166) only leaves targeting mode locally.
            if (within(mouseX, mouseY, left + DETAILS_LEFT, top + 190, DETAILS_WIDTH, 18)) {
                PacketDistributor.sendToServer(new HighAlchemyCancelPayload());
                onClose();
                return true;
            }
            if (within(mouseX, mouseY, left + DETAILS_LEFT, top + 166, DETAILS_WIDTH, 18)) {
                alchemyTargeting = false;
                return true;
            }
            // Same 36-cell geometry as renderAlchemyInventory. A click on any cell is consumed,
            // but only a stack with a positive alch value sends a request with its real inventory
            // slot and closes the screen.
            for (int displayIndex = 0; displayIndex < 36; displayIndex++) {
                int column = displayIndex % INVENTORY_COLUMNS;
                int row = displayIndex / INVENTORY_COLUMNS;
                int x = left + 12 + column * (INVENTORY_CELL_SIZE + INVENTORY_CELL_GAP);
                int y = top + GRID_TOP + row * (INVENTORY_CELL_SIZE + INVENTORY_CELL_GAP);
                if (!within(mouseX, mouseY, x, y, INVENTORY_CELL_SIZE, INVENTORY_CELL_SIZE)) continue;
                int inventorySlot = inventorySlot(displayIndex);
                ItemStack stack = minecraft.player == null
                        ? ItemStack.EMPTY
                        : minecraft.player.getInventory().getItem(inventorySlot);
                if (isAlchemizable(stack)) {
                    PacketDistributor.sendToServer(new HighAlchemyRequestPayload(inventorySlot));
                    onClose();
                }
                return true;
            }
            // Clicks outside the cells fall through so the tab and Library buttons still work.
            return super.mouseClicked(mouseX, mouseY, button);
        }
        // A click on a locked spell is consumed without changing anything. An unlocked spell
        // becomes selected and is sent to the server. High alchemy then enters targeting mode, and
        // every other spell closes the screen.
        List<CombatSpell> spells = CombatSpell.forBook(activeBook);
        for (int index = 0; index < spells.size(); index++) {
            int column = index % COLUMNS;
            int row = index / COLUMNS;
            int x = left + GRID_LEFT + column * (CELL_SIZE + CELL_GAP);
            int y = top + GRID_TOP + row * (CELL_SIZE + CELL_GAP);
            if (!within(mouseX, mouseY, x, y, CELL_SIZE, CELL_SIZE)) {
                continue;
            }
            CombatSpell spell = spells.get(index);
            if (magicLevel < spell.requiredMagicLevel()) {
                return true;
            }
            selected = spell;
            PacketDistributor.sendToServer(new SelectCombatSpellPayload(spell.id()));
            if (spell.special() == SpellSpecial.HIGH_ALCHEMY) {
                alchemyTargeting = true;
                return true;
            }
            onClose();
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Draws a 5 px binding border around the page, a header rule at top + 43 and a vertical
     * divider between the grid and the details that stops 30 px above the bottom.
     */
    private void renderFrame(GuiGraphics graphics, int left, int top, Theme theme) {
        int right = left + BOOK_WIDTH;
        int bottom = top + BOOK_HEIGHT;
        graphics.fill(left - 5, top - 5, right + 5, bottom + 5, theme.binding());
        graphics.fill(left, top, right, bottom, theme.page());
        graphics.fill(left + 10, top + 43, right - 10, top + 45, theme.rule());
        graphics.fill(left + DETAILS_LEFT - 8, top + 54, left + DETAILS_LEFT - 6, bottom - 30, theme.rule());
        graphics.drawCenteredString(font, Component.literal(activeBook.displayName() + " Spellbook"),
                (left + right) / 2, top + 10, theme.title());
        graphics.drawString(font, Component.literal("Magic " + magicLevel), left + 14, top + 29, theme.text(), false);
        graphics.drawString(font, Component.literal(alchemyTargeting ? "Choose a stack" : "One equipped book"),
                right - 111, top + 29, theme.muted(), false);
    }

    /**
     * Re-clicking the current book does nothing. Otherwise local state switches immediately and
     * only the book choice is sent, with the new selected spell chosen on the client.
     */
    private void selectBook(SpellBookType book) {
        if (book == null || book == activeBook) {
            return;
        }
        alchemyTargeting = false;
        activeBook = book;
        selected = firstAvailableSpell(book);
        refreshBookButtons();
        PacketDistributor.sendToServer(new SelectSpellBookPayload(book.id()));
    }

    /**
     * Returns the first spell in book order whose level is at most magicLevel. If none qualify,
     * for example level 1 in a book whose lowest requirement is 50, it returns the first spell,
     * which is locked.
     */
    private CombatSpell firstAvailableSpell(SpellBookType book) {
        List<CombatSpell> spells = CombatSpell.forBook(book);
        return spells.stream()
                .filter(spell -> spell.requiredMagicLevel() <= magicLevel)
                .findFirst()
                .orElse(spells.getFirst());
    }

    /**
     * The active book's tab is disabled and all other tabs are enabled.
     */
    private void refreshBookButtons() {
        for (Map.Entry<SpellBookType, Button> entry : bookButtons.entrySet()) {
            entry.getValue().active = entry.getKey() != activeBook;
        }
    }

    /**
     * Cells are laid out row-major. For example, index 7 is column 1, row 1, so the cell sits at
     * (left + 56, top + 96). The method returns the hovered spell, or null if none.
     */
    private CombatSpell renderSpellGrid(GuiGraphics graphics, int left, int top, int mouseX, int mouseY, Theme theme) {
        CombatSpell hovered = null;
        List<CombatSpell> spells = CombatSpell.forBook(activeBook);
        for (int index = 0; index < spells.size(); index++) {
            CombatSpell spell = spells.get(index);
            int column = index % COLUMNS;
            int row = index / COLUMNS;
            int x = left + GRID_LEFT + column * (CELL_SIZE + CELL_GAP);
            int y = top + GRID_TOP + row * (CELL_SIZE + CELL_GAP);
            boolean hover = within(mouseX, mouseY, x, y, CELL_SIZE, CELL_SIZE);
            boolean unlocked = magicLevel >= spell.requiredMagicLevel();
            if (hover) {
                hovered = spell;
            }
            // Fill priority is locked, then selected, then hovered, then plain. A locked spell
            // never shows as selected or hovered even when it is.
            int fill = !unlocked ? theme.locked() : spell == selected ? theme.selected()
                    : hover ? theme.hover() : theme.cell();
            // The outer fill in the rule colour, then a fill inset by 1 px, leaves a 1 px border
            // around each cell.
            graphics.fill(x, y, x + CELL_SIZE, y + CELL_SIZE, theme.rule());
            graphics.fill(x + 1, y + 1, x + CELL_SIZE - 1, y + CELL_SIZE - 1, fill);
            renderSpellIcon(graphics, spell, x, y);
            if (!unlocked) {
                // Dims the icon band and marks the spell with a red X when the player's level is
                // too low.
                graphics.fill(x + 4, y + 2, x + CELL_SIZE - 4, y + 22, 0x88000000);
                graphics.drawCenteredString(font, Component.literal("X"), x + CELL_SIZE / 2, y + 8, 0xFFFF7777);
            }
            int levelColor = unlocked ? theme.text() : 0xFFFF7777;
            graphics.drawCenteredString(font, Component.literal("Lv " + spell.requiredMagicLevel()),
                    x + CELL_SIZE / 2, y + CELL_SIZE - 10, levelColor);
        }
        return hovered;
    }

    /**
     * Without a texture icon, a 16 px item is drawn at x + 9, which is (34 - 16) / 2. The ender
     * pearl and boat spells get fixed items, and every other spell uses its icon rune's item.
     */
    private void renderSpellIcon(GuiGraphics graphics, CombatSpell spell, int x, int y) {
        CombatSpellIcons.Icon icon = CombatSpellIcons.icon(spell);
        if (icon == null) {
            graphics.renderItem(new ItemStack(spell == CombatSpell.ENDER_PEARL
                    ? Items.ENDER_PEARL
                    : spell == CombatSpell.BOAT_CALL ? Items.OAK_BOAT : spell.iconRune().item()), x + 9, y + 4);
            return;
        }
        int iconX = x + (CELL_SIZE - icon.width()) / 2;
        // Centres the texture horizontally in the cell and vertically in a 20 px band starting at
        // y + 2. A 16x16 icon lands at (x + 9, y + 4), the same spot as the item fallback.
        int iconY = y + 2 + (20 - icon.height()) / 2;
        // The whole texture is drawn at 1:1, since the region size equals the texture size.
        graphics.blit(icon.texture(), iconX, iconY, 0.0F, 0.0F, icon.width(), icon.height(), icon.width(), icon.height());
    }

    /**
     * The spell may be the hovered one rather than the selected one, so the locked state and the
     * "Selected spell" line are worked out per call. Text that could be long is shortened to the
     * column width with fit.
     */
    private void renderDetails(GuiGraphics graphics, int left, int top, CombatSpell spell, Theme theme) {
        int x = left + DETAILS_LEFT;
        int y = top + 59;
        boolean unlocked = magicLevel >= spell.requiredMagicLevel();
        graphics.drawString(font, fit(spell.displayName(), DETAILS_WIDTH), x, y, theme.title(), false);
        graphics.drawString(font, Component.literal("Magic level " + spell.requiredMagicLevel()), x, y + 16,
                unlocked ? theme.text() : 0xFFFF7777, false);
        graphics.drawString(font, Component.literal(unlocked ? "Unlocked" : "Locked"), x, y + 28,
                unlocked ? 0xFF5ED070 : 0xFFFF7777, false);
        graphics.drawString(font, fit(spell.summary(), DETAILS_WIDTH), x, y + 48, theme.text(), false);

        // The boat spell lists what powers it instead of a rune cost.
        graphics.drawString(font, Component.literal(spell == CombatSpell.BOAT_CALL ? "Powered by" : "Rune cost"),
                x, y + 69, theme.muted(), false);
        graphics.drawString(font, fit(spell.compactCost(), DETAILS_WIDTH), x, y + 81, theme.text(), false);

        graphics.drawString(font,
                Component.literal(spell == selected ? "Selected spell" : "Click to select"),
                x, y + 107, spell == selected ? theme.title() : theme.muted(), false);
        // Only the listed specials get extra hint lines, and all other spells stop after the
        // selection line.
        if (spell.special() == SpellSpecial.BOAT_CALL) {
            graphics.drawString(font, "Click to choose a boat", x, y + 121, theme.muted(), false);
            graphics.drawString(font, "Fit a teleport focus", x, y + 133, theme.muted(), false);
            graphics.drawString(font, "Needs nearby open water", x, y + 145, theme.muted(), false);
        } else if (spell.special() == SpellSpecial.HIGH_ALCHEMY) {
            graphics.drawString(font, fit("Click to choose a stack", DETAILS_WIDTH), x, y + 121, theme.muted(), false);
        } else if (spell.special() == SpellSpecial.TELEKINETIC_GRAB) {
            graphics.drawString(font, "Aim at a ground drop", x, y + 121, theme.muted(), false);
            graphics.drawString(font, "Right-click Air or Law", x, y + 133, theme.muted(), false);
            graphics.drawString(font, "Works through railings", x, y + 145, theme.muted(), false);
        } else if (spell.special() == SpellSpecial.ENDER_PEARL) {
            graphics.drawString(font, "Aim, then right-click", x, y + 121, theme.muted(), false);
            graphics.drawString(font, "Air, Law, or a staff", x, y + 133, theme.muted(), false);
            graphics.drawString(font, "Normal pearl damage", x, y + 145, theme.muted(), false);
        } else if (spell.special() == SpellSpecial.ELYTRA_BOOST) {
            graphics.drawString(font, "Glide with an Elytra", x, y + 121, theme.muted(), false);
            graphics.drawString(font, "Air, Law, or a staff", x, y + 133, theme.muted(), false);
            graphics.drawString(font, "Firework-style boost", x, y + 145, theme.muted(), false);
        }
    }

    /**
     * Shows rows 0 to 2 as main inventory and row 3 as the hotbar, using the slot mapping in
     * inventorySlot. Stacks with no alch value are greyed. Returns the hovered stack, or EMPTY.
     */
    private ItemStack renderAlchemyInventory(GuiGraphics graphics, int left, int top,
                                             int mouseX, int mouseY, Theme theme) {
        ItemStack hovered = ItemStack.EMPTY;
        for (int displayIndex = 0; displayIndex < 36; displayIndex++) {
            int column = displayIndex % INVENTORY_COLUMNS;
            int row = displayIndex / INVENTORY_COLUMNS;
            int x = left + 12 + column * (INVENTORY_CELL_SIZE + INVENTORY_CELL_GAP);
            int y = top + GRID_TOP + row * (INVENTORY_CELL_SIZE + INVENTORY_CELL_GAP);
            int inventorySlot = inventorySlot(displayIndex);
            ItemStack stack = minecraft.player == null
                    ? ItemStack.EMPTY
                    : minecraft.player.getInventory().getItem(inventorySlot);
            boolean hover = within(mouseX, mouseY, x, y, INVENTORY_CELL_SIZE, INVENTORY_CELL_SIZE);
            boolean alchable = isAlchemizable(stack);
            graphics.fill(x, y, x + INVENTORY_CELL_SIZE, y + INVENTORY_CELL_SIZE, theme.rule());
            graphics.fill(x + 1, y + 1, x + INVENTORY_CELL_SIZE - 1, y + INVENTORY_CELL_SIZE - 1,
                    !alchable ? theme.locked() : hover ? theme.hover() : theme.cell());
            if (!stack.isEmpty()) {
                graphics.renderItem(stack, x + 4, y + 3);
                graphics.renderItemDecorations(font, stack, x + 4, y + 3);
                if (!alchable) {
                    graphics.fill(x + 2, y + 2, x + INVENTORY_CELL_SIZE - 2, y + INVENTORY_CELL_SIZE - 2,
                            0x66000000);
                }
            }
            if (hover) {
                hovered = stack;
            }
        }
        return hovered;
    }

    /**
     * Also draws the two bars that mouseClicked tests. Their y ranges (166 to 184 and 190 to 208)
     * must stay in step with that method.
     */
    private void renderAlchemyDetails(GuiGraphics graphics, int left, int top, ItemStack hovered, Theme theme) {
        int x = left + DETAILS_LEFT;
        int y = top + 59;
        graphics.drawString(font, fit("High Alchemy", DETAILS_WIDTH), x, y, theme.title(), false);
        graphics.drawString(font, Component.literal("5 Fire + 1 Nature"), x, y + 16, theme.text(), false);
        graphics.drawString(font, Component.literal("65 Magic XP each"), x, y + 29, theme.muted(), false);
        if (hovered != null && !hovered.isEmpty()) {
            // A stack with no positive value shows red text and a no-value message instead of
            // prices.
            long value = isAlchemizable(hovered) ? HighAlchemyValues.value(hovered) : 0L;
            graphics.drawString(font, fit(hovered.getHoverName().getString(), DETAILS_WIDTH), x, y + 51,
                    value > 0L ? theme.text() : 0xFFFF7777, false);
            graphics.drawString(font, Component.literal(value > 0L
                            ? String.format("%,d coins each", value)
                            : "No Wiki alch value"),
                    x, y + 66, value > 0L ? 0xFFFFD45A : 0xFFFF7777, false);
            // The stack total is shown only for counts above 1, and it saturates rather than
            // overflowing.
            if (value > 0L && hovered.getCount() > 1) {
                graphics.drawString(font, Component.literal(String.format("%,d stack total",
                        safeMultiply(value, hovered.getCount()))), x, y + 80, theme.muted(), false);
            }
        } else {
            graphics.drawString(font, fit("Choose an inventory stack", DETAILS_WIDTH), x, y + 51, theme.text(), false);
            graphics.drawString(font, fit("Casts one item at a time", DETAILS_WIDTH), x, y + 65, theme.muted(), false);
            graphics.drawString(font, fit("until the stack is gone", DETAILS_WIDTH), x, y + 77, theme.muted(), false);
        }
        graphics.fill(x, top + 166, x + DETAILS_WIDTH, top + 184, theme.rule());
        graphics.drawCenteredString(font, Component.literal("Back to spells"),
                x + DETAILS_WIDTH / 2, top + 171, theme.text());
        graphics.fill(x, top + 190, x + DETAILS_WIDTH, top + 208, 0xFF7A2929);
        graphics.drawCenteredString(font, Component.literal("Stop auto-alch"),
                x + DETAILS_WIDTH / 2, top + 195, 0xFFFFFFFF);
    }

    /**
     * Maps display order to inventory slots. Display 0 maps to slot 9, display 26 (row 2, column
     * 8) to slot 35, and display 27 to 35 (row 3) to hotbar slots 0 to 8.
     */
    private static int inventorySlot(int displayIndex) {
        int row = displayIndex / INVENTORY_COLUMNS;
        int column = displayIndex % INVENTORY_COLUMNS;
        return row == 3 ? column : 9 + row * INVENTORY_COLUMNS + column;
    }

    /**
     * False for a null stack, an empty stack or any stack whose value is zero or less.
     */
    private static boolean isAlchemizable(ItemStack stack) {
        return stack != null && !stack.isEmpty() && HighAlchemyValues.value(stack) > 0L;
    }

    /**
     * Returns Long.MAX_VALUE instead of wrapping. For example, value 2^62 with count 4 exceeds
     * MAX_VALUE / 4 and returns MAX_VALUE. Clamping the divisor to 1 avoids dividing by zero for a
     * count of 0.
     */
    private static long safeMultiply(long value, int count) {
        return value > Long.MAX_VALUE / Math.max(1, count) ? Long.MAX_VALUE : value * count;
    }

    /**
     * Builds a fresh palette on every call, so once per frame. The arguments run in record order:
     * binding, page, rule, text, muted, cell, hover, selected, locked. The switch has no default,
     * so adding a book requires a new case here.
     */
    private Theme theme() {
        return switch (activeBook) {
            case NORMAL -> new Theme(0xFF3C271B, 0xFFE7D6AF, 0xFF9B7746, 0xFF3A2518,
                    0xFF6C5132, 0xFFF0E2C3, 0xFFF9EDCF, 0xFFFFE59A, 0xFF806F63);
            case ANCIENT -> new Theme(0xFF171323, 0xFF29233B, 0xFF6C5C8E, 0xFFF0E9FF,
                    0xFFB7A9D0, 0xFF39314E, 0xFF4A3E65, 0xFF675085, 0xFF302B38);
            case ARCEUUS -> new Theme(0xFF17261E, 0xFF26382D, 0xFF66866C, 0xFFE8F4E8,
                    0xFFA9C2AD, 0xFF334A3A, 0xFF45614B, 0xFF5F765A, 0xFF2D332F);
            case LUNAR -> new Theme(0xFF111F3C, 0xFF20375D, 0xFF668AC0, 0xFFF0F6FF,
                    0xFFAEC3E3, 0xFF2B4772, 0xFF396092, 0xFF5579A9, 0xFF293545);
        };
    }

    /**
     * Truncates to a prefix that leaves room for "..", so the result stays within maxWidth.
     */
    private String fit(String value, int maxWidth) {
        if (font.width(value) <= maxWidth) {
            return value;
        }
        return font.plainSubstrByWidth(value, Math.max(0, maxWidth - font.width(".."))) + "..";
    }

    /**
     * The range is half-open, so the right and bottom edges are excluded. Neighbouring cells can
     * never both match, and the gaps between cells belong to no cell.
     */
    private static boolean within(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /**
     * The title colour is the same as the text colour.
     */
    private record Theme(int binding, int page, int rule, int text, int muted,
                         int cell, int hover, int selected, int locked) {
        private int title() {
            return text;
        }
    }
}
