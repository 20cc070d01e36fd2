/*
 * Draws a two-page book screen: loot sources listed on the left and the selected source's drops on
 * the right, under a Drop Tables tab and a Collection Log tab. The search text and the current tab
 * together decide filteredEntries through applySearch. The selection is kept as an id and looked
 * up again in the full catalog on each use, so it survives filtering and scrolling. Rendering,
 * clicks, scrolling and tooltips each recompute the centred book origin and share the scroll
 * offsets and visibleDrops, so their row geometry has to stay in step. Clicking a drop toggles a
 * pin for its item, and the log and kill-count data come from client-side lookups.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.loot.CollectionLogData;
import com.alsavia.anotherscape.loot.NpcLootTableCatalog;
import com.alsavia.anotherscape.loot.OsrsNpcDrops;
import com.alsavia.anotherscape.magic.SpellElement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public final class NpcLootTableScreen extends Screen {
    /**
     * Book size in GUI pixels; the book is centred, so every handler derives left and top from
     * these two values.
     */
    private static final int BOOK_WIDTH = 470;
    private static final int BOOK_HEIGHT = 304;
    /**
     * Width of the source column; the detail pane starts 10 pixels to its right and is BOOK_WIDTH
     * - LIST_WIDTH - 20 = 252 pixels wide.
     */
    private static final int LIST_WIDTH = 198;
    private static final int NPC_ROW_HEIGHT = 18;
    private static final int DROP_ROW_HEIGHT = 23;
    /**
     * Rows shown at once; scroll offsets are clamped so a full page of 12 source rows or 7 drop
     * rows stays filled when the list is long enough.
     */
    private static final int VISIBLE_NPCS = 12;
    private static final int VISIBLE_DROPS = 7;
    /**
     * Colors are packed ARGB with full alpha in the top byte.
     */
    private static final int BINDING = 0xFF76502D;
    private static final int PAGE = 0xFFF0D9AB;
    private static final int PAGE_ALT = 0xFFF8E9C8;
    private static final int OUTLINE = 0xFFC49B60;
    private static final int TEXT = 0xFF38240F;
    private static final int MUTED = 0xFF735633;
    private static final int BOSS = 0xFF9C4A14;
    private static final int PINNED = 0xFF3E7C2D;
    private static final int COLLECTED = 0xFF2E7D32;
    private static final int MISSING = 0xFF8B7A62;
    /**
     * Rarity colors serve as the drop row border, accent strip and chance text; UNCOMMON has the
     * same value as COLLECTED.
     */
    private static final int COMMON = 0xFF686868;
    private static final int UNCOMMON = 0xFF2E7D32;
    private static final int RARE = 0xFF2864B7;
    private static final int EPIC = 0xFF7B3FA1;
    private static final int LEGENDARY = 0xFFB3261E;
    private static final int AIR_WEAKNESS = 0xFFF2F2F2;
    private static final int WATER_WEAKNESS = 0xFF2775D3;
    private static final int EARTH_WEAKNESS = 0xFF2E8B3D;
    private static final int FIRE_WEAKNESS = 0xFFD23B2D;

    /**
     * Full catalog, read once per screen; selected() and the collection log totals always search
     * this list, never the filtered one.
     */
    private final List<NpcLootTableCatalog.NpcEntry> allEntries = NpcLootTableCatalog.entries();
    /**
     * Starts as the same list object; applySearch later replaces it with the tab's list or a
     * filtered copy.
     */
    private List<NpcLootTableCatalog.NpcEntry> filteredEntries = allEntries;
    private EditBox searchBox;
    private Button dropTablesTab;
    private Button collectionLogTab;
    /**
     * Selection by id rather than by row index, so it stays valid across filtering and scrolling;
     * null means nothing is selected.
     */
    private ResourceLocation selectedId;
    private Tab selectedTab = Tab.DROP_TABLES;
    /**
     * Index in filteredEntries of the first visible row; every search resets it to 0.
     */
    private int npcScroll;
    /**
     * Index in visibleDrops of the first visible drop row; reset on a new selection or search.
     */
    private int dropScroll;

    /**
     * Preselects the first catalog entry so the detail pane has content before any click; an empty
     * catalog leaves selectedId null.
     */
    public NpcLootTableScreen() {
        super(Component.literal("Loot Tables & Collection Log"));
        if (!this.allEntries.isEmpty()) {
            this.selectedId = this.allEntries.getFirst().id();
        }
    }

    @Override
    protected void init() {
        // Integer division centres the book; a 640-wide screen gives left = (640 - 470) / 2 = 85,
        // and a screen narrower than the book gives a negative left.
        int left = (this.width - BOOK_WIDTH) / 2;
        int top = (this.height - BOOK_HEIGHT) / 2;
        // addRenderableWidget returns its argument, so the field is the same instance that is
        // drawn and receives input.
        this.searchBox = this.addRenderableWidget(new EditBox(this.font, left + 12, top + 35, 174, 16,
                Component.literal("Search sources or rewards")));
        this.searchBox.setHint(Component.literal("Sources or rewards"));
        this.searchBox.setMaxLength(64);
        // Every edit of the box refilters the source list at once.
        this.searchBox.setResponder(this::applySearch);
        this.addRenderableWidget(Button.builder(Component.literal("Combat Achievements"),
                               button -> CombatAchievementClient.open())
                       .bounds(left + LIST_WIDTH + 12, top + 35, 132, 16)
                       .build());
        this.addRenderableWidget(Button.builder(Component.literal("Library"),
                               button -> LibraryClient.open())
                       .bounds(left + LIST_WIDTH + 148, top + 35, 62, 16)
                       .build());
        int detailLeft = left + LIST_WIDTH + 10;
        int detailWidth = BOOK_WIDTH - LIST_WIDTH - 20;
        // The two tabs split the detail width around a 4-pixel gap: (252 - 4) / 2 = 124 pixels
        // each.
        int tabWidth = (detailWidth - 4) / 2;
        this.dropTablesTab = this.addRenderableWidget(Button.builder(Component.literal("Drop Tables"),
                        button -> selectTab(Tab.DROP_TABLES))
                .bounds(detailLeft, top + 57, tabWidth, 18)
                .build());
        this.collectionLogTab = this.addRenderableWidget(Button.builder(Component.literal("Collection Log"),
                        button -> selectTab(Tab.COLLECTION_LOG))
                .bounds(detailLeft + tabWidth + 4, top + 57, tabWidth, 18)
                .build());
        // Syncs the tabs' active flags and builds the first filtered list from the box's text,
        // which also resets both scroll offsets.
        updateTabButtons();
        applySearch(this.searchBox.getValue());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // super.render calls renderBackground, which is emptied below, so the backdrop is drawn
        // here once, under the book; otherwise it would cover the pages.
        super.renderBackground(graphics, mouseX, mouseY, partialTick);
        int left = (this.width - BOOK_WIDTH) / 2;
        int top = (this.height - BOOK_HEIGHT) / 2;
        renderBook(graphics, left, top);
        renderNpcList(graphics, left, top, mouseX, mouseY);
        renderDetails(graphics, left, top, mouseX, mouseY);
        // Widgets are drawn after the pages so the search box and buttons sit on top of them.
        super.render(graphics, mouseX, mouseY, partialTick);
        // Drawn last so the tooltip overlays the widgets.
        renderDropTooltip(graphics, left, top, mouseX, mouseY);
    }

    /**
     * Left empty on purpose; render already drew the backdrop before the book.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Widgets such as the search box and tabs get the click first.
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        int left = (this.width - BOOK_WIDTH) / 2;
        int top = (this.height - BOOK_HEIGHT) / 2;
        // Must match the y that renderNpcList uses for its first row.
        int listTop = top + 60;
        if (inside(mouseX, mouseY, left + 8, listTop, LIST_WIDTH - 16, VISIBLE_NPCS * NPC_ROW_HEIGHT)) {
            // Maps pixels to a row: a click 40 pixels below listTop falls in row 40 / 18 = 2,
            // which is then shifted by npcScroll.
            int row = (int) (mouseY - listTop) / NPC_ROW_HEIGHT;
            int index = this.npcScroll + row;
            // Empty rows below a short list are inside the hit box but hold no entry, so those
            // clicks fall through.
            if (index >= 0 && index < this.filteredEntries.size()) {
                this.selectedId = this.filteredEntries.get(index).id();
                // A newly selected source shows its drop list from the top.
                this.dropScroll = 0;
                return true;
            }
        }

        NpcLootTableCatalog.NpcEntry selected = selected();
        int detailLeft = left + LIST_WIDTH + 10;
        // Must match dropTop in renderDetails and renderDropTooltip, or clicks would hit a
        // different row than the one drawn.
        int dropTop = top + 118;
        var visibleDrops = visibleDrops(selected);
        if (selected != null && inside(mouseX, mouseY, detailLeft, dropTop, BOOK_WIDTH - LIST_WIDTH - 20,
                VISIBLE_DROPS * DROP_ROW_HEIGHT)) {
            int row = (int) (mouseY - dropTop) / DROP_ROW_HEIGHT;
            int index = this.dropScroll + row;
            if (index >= 0 && index < visibleDrops.size()) {
                // Pins are keyed by item registry id, so the same item reached from two sources
                // toggles one pin.
                var itemId = BuiltInRegistries.ITEM.getKey(visibleDrops.get(index).stack().getItem());
                if (itemId != null) NpcLootPinClient.toggle(itemId);
                // The click is consumed even when no registry key was found.
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Only the sign of the vertical wheel is used, so each notch moves one row; a positive
        // value scrolls toward the top.
        int direction = (int) Math.signum(scrollY);
        if (direction == 0) return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        int left = (this.width - BOOK_WIDTH) / 2;
        // The pane is picked by horizontal position alone: anything left of the divider scrolls
        // the source list, even outside the book.
        if (mouseX < left + LIST_WIDTH) {
            // The upper bound keeps the last page full: 20 entries give 20 - 12 = 8, and 5 entries
            // give 0.
            this.npcScroll = clamp(this.npcScroll - direction, 0,
                    Math.max(0, this.filteredEntries.size() - VISIBLE_NPCS));
        } else {
            NpcLootTableCatalog.NpcEntry selected = selected();
            int size = visibleDrops(selected).size();
            this.dropScroll = clamp(this.dropScroll - direction, 0, Math.max(0, size - VISIBLE_DROPS));
        }
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the book is open.
        return false;
    }

    private void renderBook(GuiGraphics graphics, int left, int top) {
        // A 4-pixel binding frame is filled first, then the page is filled over its middle.
        graphics.fill(left - 4, top - 4, left + BOOK_WIDTH + 4, top + BOOK_HEIGHT + 4, BINDING);
        graphics.fill(left, top, left + BOOK_WIDTH, top + BOOK_HEIGHT, PAGE);
        // Vertical divider between the two panes, starting below the header.
        graphics.fill(left + LIST_WIDTH - 2, top + 30, left + LIST_WIDTH + 3, top + BOOK_HEIGHT, OUTLINE);
        graphics.drawCenteredString(this.font, this.title, left + BOOK_WIDTH / 2, top + 10, TEXT);
        String subtitle = this.selectedTab == Tab.COLLECTION_LOG
                ? "Important uniques only"
                : "Search NPCs, activities, or rewards";
        graphics.drawString(this.font, subtitle, left + 12, top + 23, MUTED, false);
        // Both totals cover the whole catalog, not the search result, and are recomputed every
        // frame.
        int totalUniques = totalTrackableDrops();
        int collectedUniques = collectedTrackableDrops();
        String pinText = this.selectedTab == Tab.COLLECTION_LOG
                ? "Uniques " + collectedUniques + "/" + totalUniques
                : "Pins " + NpcLootPinClient.pins().size() + "/8";
        // Green only when every unique in the log is collected; in every other case the text turns
        // BOSS-colored once 8 or more pins exist, and PINNED-colored below that.
        graphics.drawString(this.font, pinText, left + BOOK_WIDTH - this.font.width(pinText) - 12, top + 23,
                this.selectedTab == Tab.COLLECTION_LOG && collectedUniques >= totalUniques && totalUniques > 0
                        ? COLLECTED
                        : NpcLootPinClient.pins().size() >= 8 ? BOSS : PINNED, false);
    }

    private void renderNpcList(GuiGraphics graphics, int left, int top, int mouseX, int mouseY) {
        int x = left + 8;
        int y = top + 60;
        int rowWidth = LIST_WIDTH - 16;
        // Draws at most VISIBLE_NPCS rows, and fewer at the end of the list.
        int end = Math.min(this.filteredEntries.size(), this.npcScroll + VISIBLE_NPCS);
        for (int index = this.npcScroll; index < end; index++) {
            NpcLootTableCatalog.NpcEntry entry = this.filteredEntries.get(index);
            int row = index - this.npcScroll;
            int rowY = y + row * NPC_ROW_HEIGHT;
            boolean selected = entry.id().equals(this.selectedId);
            boolean hovered = inside(mouseX, mouseY, x, rowY, rowWidth, NPC_ROW_HEIGHT - 1);
            graphics.fill(x, rowY, x + rowWidth, rowY + NPC_ROW_HEIGHT - 1, OUTLINE);
            graphics.fill(x + 1, rowY + 1, x + rowWidth - 1, rowY + NPC_ROW_HEIGHT - 2,
                    selected ? 0xFFFFF3D2 : hovered ? 0xFFF7E5BE : PAGE_ALT);
            // The activity flag beats the boss flag; the prefixes are padded to the same length.
            String prefix = entry.activity() ? "ACT   " : entry.boss() ? "BOSS  " : "NPC   ";
            String kills = entry.boss() ? "KC " + CollectionLogClient.kills(entry.id()) : "";
            // Leaves room for the right-aligned kill count plus a 7-pixel gap.
            int nameWidth = rowWidth - 8 - (kills.isEmpty() ? 0 : this.font.width(kills) + 7);
            // plainSubstrByWidth cuts the text to fit without adding an ellipsis.
            String name = this.font.plainSubstrByWidth(prefix + entry.name(), nameWidth);
            graphics.drawString(this.font, name, x + 4, rowY + 5,
                    entry.boss() ? BOSS : TEXT, false);
            if (!kills.isEmpty()) {
                graphics.drawString(this.font, kills, x + rowWidth - this.font.width(kills) - 4, rowY + 5,
                        MUTED, false);
            }
        }

        if (this.filteredEntries.isEmpty()) {
            graphics.drawString(this.font, "No source or reward matches.", x + 4, y + 5, MUTED, false);
        }
        // Counts the filtered sources, not the whole catalog.
        String count = this.filteredEntries.size() + " sources";
        graphics.drawString(this.font, count, x + rowWidth - this.font.width(count), top + BOOK_HEIGHT - 15,
                MUTED, false);
    }

    private void renderDetails(GuiGraphics graphics, int left, int top, int mouseX, int mouseY) {
        NpcLootTableCatalog.NpcEntry selected = selected();
        int x = left + LIST_WIDTH + 10;
        int width = BOOK_WIDTH - LIST_WIDTH - 20;
        // Null when selectedId is null or matches no catalog entry.
        if (selected == null) {
            graphics.drawString(this.font,
                    this.selectedTab == Tab.COLLECTION_LOG
                            ? "No important uniques match this search."
                            : "Select a reward source.",
                    x, top + 82, MUTED, false);
            return;
        }

        String sectionTitle = this.selectedTab == Tab.COLLECTION_LOG
                ? "IMPORTANT UNIQUE REWARDS"
                : selected.activity() ? "ACTIVITY REWARDS"
                : selected.boss() ? "BOSS DROP TABLE" : "NPC DROP TABLE";
        graphics.drawString(this.font, sectionTitle, x, top + 80,
                selected.boss() ? BOSS : MUTED, false);
        graphics.drawString(this.font, this.font.plainSubstrByWidth(selected.name(), width),
                x, top + 92, TEXT, false);
        if (selected.boss()) {
            long kills = CollectionLogClient.kills(selected.id());
            long bestTicks = CollectionLogClient.bestTicks(selected.id());
            // A best time is shown only when it is positive, so 0 means no recorded time.
            String record = "KC " + kills + (bestTicks > 0L ? "  PB " + formatTicks(bestTicks) : "");
            graphics.drawString(this.font, record, x + width - this.font.width(record),
                    top + 92, BOSS, false);
        }
        if (this.selectedTab == Tab.COLLECTION_LOG) {
            String progress = "Collected " + collectedDrops(selected) + "/" + trackableDrops(selected);
            // The collected and trackable counts each rebuild the unique list on every call, so
            // this line recomputes them several times per frame.
            graphics.drawString(this.font, progress, x, top + 104,
                    collectedDrops(selected) >= trackableDrops(selected) && trackableDrops(selected) > 0
                            ? COLLECTED
                            : MUTED, false);
        } else if (selected.activity()) {
            graphics.drawString(this.font, "Hover rewards for amounts and conditions.",
                    x, top + 104, MUTED, false);
        } else {
            // The +50% figure is fixed text; this screen does not compute it.
            String weakness = selected.weakness().displayName() + " weakness: +50%";
            graphics.drawString(this.font, weakness, x, top + 104,
                    weaknessColor(selected.weakness()), false);
        }

        var visibleDrops = visibleDrops(selected);
        int dropTop = top + 118;
        // Bounds the loop to one page starting at dropScroll.
        int end = Math.min(visibleDrops.size(), this.dropScroll + VISIBLE_DROPS);
        for (int index = this.dropScroll; index < end; index++) {
            var drop = visibleDrops.get(index);
            int row = index - this.dropScroll;
            int rowY = dropTop + row * DROP_ROW_HEIGHT;
            var itemId = BuiltInRegistries.ITEM.getKey(drop.stack().getItem());
            boolean pinned = itemId != null && NpcLootPinClient.isPinned(itemId);
            boolean showLogState = this.selectedTab == Tab.COLLECTION_LOG;
            boolean trackable = CollectionLogData.isTrackable(drop);
            // The obtained lookup runs only on the log tab; on the drop table tab it stays false
            // and the pin color is used instead.
            boolean obtained = showLogState && trackable && itemId != null
                    && CollectionLogClient.obtained(selected.id(), itemId);
            boolean hovered = inside(mouseX, mouseY, x, rowY, width, DROP_ROW_HEIGHT - 1);
            int rarityColor = rarityColor(drop.displayRarity());

            // Three fills: a border in the rarity color, a pale inner fill (lighter on hover),
            // then a 3-pixel accent strip on the left.
            graphics.fill(x, rowY, x + width, rowY + DROP_ROW_HEIGHT - 1, rarityColor);
            graphics.fill(x + 1, rowY + 1, x + width - 1, rowY + DROP_ROW_HEIGHT - 2,
                    hovered ? rarityHoverBackground(drop.displayRarity())
                            : rarityBackground(drop.displayRarity()));
            graphics.fill(x + 1, rowY + 1, x + 4, rowY + DROP_ROW_HEIGHT - 2, rarityColor);
            // The 16-pixel item icon sits at x + 5, and the text starts at x + 25 to clear it.
            graphics.renderItem(drop.stack(), x + 5, rowY + 3);

            String marker = this.selectedTab == Tab.COLLECTION_LOG && trackable
                    ? obtained ? "[+] " : "[-] "
                    : "";
            // width - 94 keeps the name clear of the right-aligned chance text.
            String name = this.font.plainSubstrByWidth(marker + drop.stack().getHoverName().getString(),
                    width - 94);
            int nameColor = showLogState
                    ? obtained ? COLLECTED : MISSING
                    : pinned ? PINNED : TEXT;
            graphics.drawString(this.font, name,
                    x + 25, rowY + 4, nameColor, false);
            String detail = countText(drop);
            if (this.selectedTab == Tab.COLLECTION_LOG && obtained) {
                // itemId is non-null here, because obtained is only true when it was found.
                detail += " | Logged x" + CollectionLogClient.count(selected.id(), itemId);
            }
            graphics.drawString(this.font, this.font.plainSubstrByWidth(detail, width - 91),
                    x + 25, rowY + 13, MUTED, false);
            String chance = drop.chanceText();
            graphics.drawString(this.font, chance, x + width - this.font.width(chance) - 5,
                    rowY + 8, pinned ? PINNED : rarityColor, false);
        }

        if (visibleDrops.isEmpty()) {
            graphics.drawString(this.font,
                    this.selectedTab == Tab.COLLECTION_LOG
                            ? "This source has no important uniques."
                            : "This source has no configured rewards.",
                    x + 4, dropTop + 7, MUTED, false);
        }
        String footer = this.selectedTab == Tab.COLLECTION_LOG
                ? "[+] collected  [-] missing  |  Click to pin."
                : "Click any drop to pin it to the HUD.";
        graphics.drawString(this.font, footer, x, top + BOOK_HEIGHT - 15, MUTED, false);
    }

    private int totalTrackableDrops() {
        // Sums over the whole catalog, so a source's uniques count even when the search hides it.
        return this.allEntries.stream().mapToInt(this::trackableDrops).sum();
    }

    private int collectedTrackableDrops() {
        return this.allEntries.stream().mapToInt(this::collectedDrops).sum();
    }

    private int trackableDrops(NpcLootTableCatalog.NpcEntry entry) {
        return uniqueTrackableDrops(entry).size();
    }

    /**
     * Counts only deduplicated trackable items, so the result never exceeds trackableDrops for the
     * same entry.
     */
    private int collectedDrops(NpcLootTableCatalog.NpcEntry entry) {
        int count = 0;
        for (var drop : uniqueTrackableDrops(entry)) {
            var itemId = BuiltInRegistries.ITEM.getKey(drop.stack().getItem());
            if (itemId != null && CollectionLogClient.obtained(entry.id(), itemId)) count++;
        }
        return count;
    }

    /**
     * Click, scroll, tooltip and rendering all take rows from this method, so their indexes refer
     * to the same list; on the log tab the list is rebuilt on every call.
     */
    private List<OsrsNpcDrops.DisplayDrop> visibleDrops(NpcLootTableCatalog.NpcEntry entry) {
        if (entry == null) return List.of();
        return this.selectedTab == Tab.COLLECTION_LOG ? uniqueTrackableDrops(entry) : entry.drops();
    }

    /**
     * Deduplicates by item id, keeping the first drop of each item in catalog order, so an item
     * listed at several quantities counts once; drops without a registry key are skipped and the
     * result is immutable.
     */
    private List<OsrsNpcDrops.DisplayDrop> uniqueTrackableDrops(NpcLootTableCatalog.NpcEntry entry) {
        Map<ResourceLocation, OsrsNpcDrops.DisplayDrop> uniqueDrops = new LinkedHashMap<>();
        for (var drop : entry.drops()) {
            if (!CollectionLogData.isTrackable(drop)) continue;
            var itemId = BuiltInRegistries.ITEM.getKey(drop.stack().getItem());
            if (itemId != null) uniqueDrops.putIfAbsent(itemId, drop);
        }
        return List.copyOf(uniqueDrops.values());
    }

    // Two game ticks make one tenth of a second.
    private static String formatTicks(long ticks) {
        // Halves ticks into tenths: 2500 ticks give 1250 tenths, which is 2 minutes, 5 seconds, 0
        // tenths, or "2:05.0"; 130 ticks give 65 tenths, or "6.5s". Negative input clamps to 0.
        long totalTenths = Math.max(0L, ticks) / 2L;
        long minutes = totalTenths / 600L;
        long seconds = (totalTenths / 10L) % 60L;
        long tenths = totalTenths % 10L;
        return minutes > 0L
                ? String.format("%d:%02d.%d", minutes, seconds, tenths)
                : String.format("%d.%ds", seconds, tenths);
    }

    /**
     * Has no default branch, so every rarity constant must have a case or the switch expression
     * will not compile.
     */
    private static int rarityColor(OsrsNpcDrops.DisplayRarity rarity) {
        return switch (rarity) {
            case COMMON -> COMMON;
            case UNCOMMON -> UNCOMMON;
            case RARE -> RARE;
            case EPIC -> EPIC;
            case LEGENDARY -> LEGENDARY;
        };
    }

    private static int weaknessColor(SpellElement weakness) {
        return switch (weakness) {
            case AIR -> AIR_WEAKNESS;
            case WATER -> WATER_WEAKNESS;
            case EARTH -> EARTH_WEAKNESS;
            case FIRE -> FIRE_WEAKNESS;
            // Any other element falls back to the muted text color.
            default -> MUTED;
        };
    }

    private static int rarityBackground(OsrsNpcDrops.DisplayRarity rarity) {
        return switch (rarity) {
            case COMMON -> 0xFFE0DED9;
            case UNCOMMON -> 0xFFDCEAD5;
            case RARE -> 0xFFD9E5F1;
            case EPIC -> 0xFFE7DAEE;
            case LEGENDARY -> 0xFFF0D8D3;
        };
    }

    /**
     * Hover variants are lighter shades of the same hues as rarityBackground.
     */
    private static int rarityHoverBackground(OsrsNpcDrops.DisplayRarity rarity) {
        return switch (rarity) {
            case COMMON -> 0xFFF0EEE8;
            case UNCOMMON -> 0xFFEBF5E5;
            case RARE -> 0xFFE9F2FA;
            case EPIC -> 0xFFF3EAF7;
            case LEGENDARY -> 0xFFF9E7E3;
        };
    }

    private void renderDropTooltip(GuiGraphics graphics, int left, int top, int mouseX, int mouseY) {
        NpcLootTableCatalog.NpcEntry selected = selected();
        if (selected == null) return;
        int x = left + LIST_WIDTH + 10;
        int width = BOOK_WIDTH - LIST_WIDTH - 20;
        int dropTop = top + 118;
        // Same hit box as the drop area in mouseClicked.
        if (!inside(mouseX, mouseY, x, dropTop, width, VISIBLE_DROPS * DROP_ROW_HEIGHT)) return;
        var visibleDrops = visibleDrops(selected);
        // mouseY is already an int here, so this division picks the same row as the click handler
        // for points inside the box.
        int index = this.dropScroll + (mouseY - dropTop) / DROP_ROW_HEIGHT;
        if (index < 0 || index >= visibleDrops.size()) return;

        var drop = visibleDrops.get(index);
        // Copied into a mutable list because lines are appended below.
        List<Component> lines = new ArrayList<>(getTooltipFromItem(this.minecraft, drop.stack()));
        lines.add(Component.literal("Quantity: " + quantityText(drop) + " | " + drop.chanceText())
                .withStyle(ChatFormatting.GOLD));
        if (!drop.note().isBlank()) {
            lines.add(Component.literal(drop.note()).withStyle(ChatFormatting.GRAY));
        }
        if (selected.activity() && !selected.description().isBlank()) {
            lines.add(Component.literal(selected.description()).withStyle(ChatFormatting.DARK_GRAY));
        }
        // Every line is wrapped to 300 pixels before drawing.
        List<FormattedCharSequence> wrapped = lines.stream()
                .flatMap(line -> this.font.split(line, 300).stream())
                .toList();
        graphics.renderTooltip(this.font, wrapped, mouseX, mouseY);
    }

    private void applySearch(String value) {
        // Null counts as empty; the query is trimmed and lower-cased with the root locale, but the
        // catalog's search strings are matched with contains as they are, without lower-casing
        // them here.
        String query = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        // The log tab lists only sources that have at least one trackable drop.
        var tabEntries = this.selectedTab == Tab.COLLECTION_LOG
                ? this.allEntries.stream().filter(entry -> trackableDrops(entry) > 0).toList()
                : this.allEntries;
        this.filteredEntries = query.isBlank() ? tabEntries : tabEntries.stream()
                .filter(entry -> matchesSearch(entry, query))
                .toList();
        this.npcScroll = 0;
        this.dropScroll = 0;
        // Keeps the selection if it passed the filter; otherwise selects the first match, or null
        // when nothing matches.
        if (this.filteredEntries.stream().noneMatch(entry -> entry.id().equals(this.selectedId))) {
            this.selectedId = this.filteredEntries.isEmpty() ? null : this.filteredEntries.getFirst().id();
        }
    }

    private boolean matchesSearch(NpcLootTableCatalog.NpcEntry entry, String query) {
        // The drop table tab matches the entry's searchText alone; the log tab also checks item
        // names.
        if (this.selectedTab == Tab.DROP_TABLES) return entry.searchText().contains(query);
        if (entry.sourceSearchText().contains(query)) return true;
        // Only the log tab gets here, so these are the unique trackable drops; each item can match
        // by display name, full id, or path with underscores as spaces, so rune_scimitar also
        // matches "rune scimitar".
        for (var drop : visibleDrops(entry)) {
            var itemId = BuiltInRegistries.ITEM.getKey(drop.stack().getItem());
            String itemText = drop.stack().getHoverName().getString();
            if (itemId != null) itemText += " " + itemId + " " + itemId.getPath().replace('_', ' ');
            if (itemText.toLowerCase(Locale.ROOT).contains(query)) return true;
        }
        return false;
    }

    private void selectTab(Tab tab) {
        // Clicking the current tab does nothing, so scroll and search state are kept.
        if (this.selectedTab == tab) return;
        this.selectedTab = tab;
        updateTabButtons();
        // searchBox is null until init has run.
        applySearch(this.searchBox == null ? "" : this.searchBox.getValue());
    }

    private void updateTabButtons() {
        // The current tab's button is made inactive, so it cannot be clicked again.
        if (this.dropTablesTab != null) this.dropTablesTab.active = this.selectedTab != Tab.DROP_TABLES;
        if (this.collectionLogTab != null) this.collectionLogTab.active = this.selectedTab != Tab.COLLECTION_LOG;
    }

    private NpcLootTableCatalog.NpcEntry selected() {
        if (this.selectedId == null) return null;
        // Linear search over the full catalog, repeated several times per frame by the render and
        // input code.
        return this.allEntries.stream()
                .filter(entry -> entry.id().equals(this.selectedId))
                .findFirst()
                .orElse(null);
    }

    private static String countText(OsrsNpcDrops.DisplayDrop drop) {
        // A note, if present, replaces the quantity line.
        if (!drop.note().isBlank()) return drop.note();
        String count = quantityText(drop);
        // A non-blank group marks the drop as one choice from a group.
        return drop.group().isBlank() ? "Qty " + count : "Qty " + count + " (one from group)";
    }

    private static String quantityText(OsrsNpcDrops.DisplayDrop drop) {
        // Shows a single number when the range is one value, such as "3", or a range such as
        // "2-5".
        return drop.minCount() == drop.maxCount()
                ? Integer.toString(drop.minCount())
                : drop.minCount() + "-" + drop.maxCount();
    }

    private static int clamp(int value, int minimum, int maximum) {
        // Callers always pass 0 as the minimum and a maximum of at least 0, so minimum never
        // exceeds maximum.
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        // Half-open bounds, so a point on the right or bottom edge lies outside the box.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /**
     * The two views of the right pane; the choice also changes the source filter and the search
     * rules.
     */
    private enum Tab {
        DROP_TABLES,
        COLLECTION_LOG
    }
}
