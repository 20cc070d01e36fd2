/*
 * Draws a client-side quest journal as a bordered book page with three switchable views: a
 * recommended path, a quest list with details, and help topics. init builds the fixed buttons plus
 * one button per quest and per help topic, and updateVisibleWidgets then shows, enables and
 * positions only those that belong to the current view and scroll window. render draws the page,
 * delegates to the view's drawing method, and then lets the widgets draw on top. Quest status is
 * read from QuestClient every frame. The four scroll offsets are shared state that init, the
 * select methods, mouseScrolled and the render methods all keep clamped to their lists.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.quest.QuestGuideCatalog;
import com.alsavia.anotherscape.quest.QuestType;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class QuestJournalScreen extends Screen {
    /**
     * The tab buttons switch between these views, and render and mouseScrolled branch on them.
     */
    public enum View { PATH, QUESTS, HELP }

    /**
     * Fixed panel size in pixels. Each method recomputes the centred left/top from the current
     * screen size instead of storing it.
     */
    private static final int WIDTH = 410, HEIGHT = 230;
    /**
     * Number of list rows or entries shown at once. These also set the upper limit of each scroll
     * offset, which is the list size minus this count, floored at 0.
     */
    private static final int VISIBLE_QUESTS = 6, VISIBLE_TOPICS = 5;
    private static final int VISIBLE_OBJECTIVES = 4, VISIBLE_HELP_ENTRIES = 3;
    /**
     * Colours are ARGB with a fully opaque alpha byte.
     */
    private static final int PAGE = 0xFFEAD6A8, PAGE_ALT = 0xFFF3E4C1;
    private static final int BINDING = 0xFF513921, DIVIDER = 0xFFC3A66B;
    private static final int HEADING = 0xFF5C3B18, TEXT = 0xFF382718, MUTED = 0xFF765C3B;
    private static final int GOOD = 0xFF397A36, WARNING = 0xFF9A2D20, GOLD = 0xFF816019;

    /**
     * EnumMap iterates in ordinal order, and updateVisibleWidgets turns each quest's ordinal into
     * its row index.
     */
    private final Map<QuestType, Button> questButtons = new EnumMap<>(QuestType.class);
    private final List<Button> topicButtons = new ArrayList<>();
    /**
     * Defaults to the tutorial quest, but the constructor replaces it with the active quest when
     * there is one.
     */
    private View view; private QuestType selected = QuestType.TUTORIAL_ISLAND;
    /**
     * Requires the catalog to have at least one help topic, because getFirst throws on an empty
     * list.
     */
    private QuestGuideCatalog.HelpTopic selectedTopic = QuestGuideCatalog.helpTopics().getFirst();
    /**
     * These stay null until init runs, so updateVisibleWidgets returns early when called before
     * them.
     */
    private Button pathTab, questsTab, helpTab;
    private int questScrollOffset, topicScrollOffset, objectiveScrollOffset, helpEntryScrollOffset;

    public QuestJournalScreen() { this(View.PATH); }
    public QuestJournalScreen(View initialView) {
        super(Component.literal("Adventurer's Guide"));
        // A null view falls back to the Path view.
        this.view = initialView == null ? View.PATH : initialView;
        if (QuestClient.active() != null) selected = QuestClient.active();
    }

    @Override
    protected void init() {
        // Both button collections are emptied so that each call rebuilds them only from the
        // buttons created in this call.
        super.init(); questButtons.clear(); topicButtons.clear();
        // Centres the panel, so a screen 854 wide gives left = (854 - 410) / 2 = 222.
        int left = (width - WIDTH) / 2, top = (height - HEIGHT) / 2;
        addRenderableWidget(Button.builder(Component.literal("Library"), button -> LibraryClient.open())
            .bounds(left + 8, top + 5, 50, 16).build());
        addRenderableWidget(Button.builder(Component.literal("Done"), button -> onClose())
            .bounds(left + WIDTH - 46, top + 5, 38, 16).build());
        // The label is computed from the tracker's visibility, so it is rebuilt after each toggle
        // to show the new state.
        addRenderableWidget(Button.builder(helperLabel(), button -> {
            QuestTrackerCommands.toggle();
            button.setMessage(helperLabel());
        }).bounds(left + 312, top + 27, 90, 18)
            .tooltip(Tooltip.create(Component.literal(
                "Show or hide the quest tracker and tutorial guidance trail."))).build());
        // The tab references are kept so updateVisibleWidgets can disable the tab of the view
        // already shown.
        pathTab = addRenderableWidget(Button.builder(Component.literal("Path"),
            button -> switchView(View.PATH)).bounds(left + 105, top + 27, 65, 18).build());
        questsTab = addRenderableWidget(Button.builder(Component.literal("Quests"),
            button -> switchView(View.QUESTS)).bounds(left + 174, top + 27, 65, 18).build());
        helpTab = addRenderableWidget(Button.builder(Component.literal("Help"),
            button -> switchView(View.HELP)).bounds(left + 243, top + 27, 65, 18).build());

        // Scrolls so the selected quest is the top row, but no further than the last full page.
        // With 10 quests and ordinal 8, min(8, 4) = 4 shows rows 4 to 9. With fewer than 6 quests
        // the result is floored to 0.
        questScrollOffset = Math.max(0, Math.min(selected.ordinal(), QuestType.values().length - VISIBLE_QUESTS));
        objectiveScrollOffset = defaultObjectiveOffset(selected);
        for (QuestType quest : QuestType.values()) {
            // Every quest button starts at the same bounds, and updateVisibleWidgets moves the
            // visible ones to their rows.
            Button button = Button.builder(label(quest), value -> selectQuest(quest)).bounds(left + 10, top + 68, 118, 20).build();
            questButtons.put(quest, button); addRenderableWidget(button);
        }
        List<QuestGuideCatalog.HelpTopic> topics = QuestGuideCatalog.helpTopics();
        // indexOf returns -1 when the remembered topic is not in the list, and the max turns that
        // into 0.
        int selectedTopicIndex = Math.max(0, topics.indexOf(selectedTopic));
        topicScrollOffset = Math.max(0, Math.min(selectedTopicIndex, topics.size() - VISIBLE_TOPICS));
        for (QuestGuideCatalog.HelpTopic topic : topics) {
            Button button = Button.builder(Component.literal(topic.title()), value -> selectTopic(topic))
                .bounds(left + 10, top + 68, 118, 20).build();
            topicButtons.add(button); addRenderableWidget(button);
        }
        // Applies the current view and offsets to the buttons just created.
        updateVisibleWidgets();
    }

    /**
     * Quest button labels are fixed when the buttons are built, so this rebuilds them from the
     * current QuestClient state.
     */
    void applyServerState() {
        for (Map.Entry<QuestType, Button> entry : questButtons.entrySet()) entry.getValue().setMessage(label(entry.getKey()));
    }

    private static Component helperLabel() {
        return Component.literal("Quest helper: " + (QuestTrackerCommands.isVisible() ? "ON" : "OFF"));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Calls the inherited background directly because this class overrides renderBackground
        // with an empty body. The background is therefore drawn once beneath the journal and never
        // over it.
        super.renderBackground(graphics, mouseX, mouseY, partialTick);
        int left = (width - WIDTH) / 2, top = (height - HEIGHT) / 2;
        int right = left + WIDTH, bottom = top + HEIGHT;
        // The binding is a 4-pixel frame drawn first, and the page is filled inside it.
        graphics.fill(left - 4, top - 4, right + 4, bottom + 4, BINDING);
        graphics.fill(left, top, right, bottom, PAGE);
        graphics.drawCenteredString(font, title, (left + right) / 2, top + 9, HEADING);
        switch (view) {
            case PATH -> renderPath(graphics, left, top, right, bottom, mouseX, mouseY);
            case QUESTS -> renderQuests(graphics, left, top, right, bottom);
            case HELP -> renderHelp(graphics, left, top, right, bottom);
        }
        // Widgets are drawn last so the buttons appear above the page art.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Asks the catalog for up to three recommended quests. The first one becomes the featured
     * card, and all of them are listed as "road ahead" rows that mouseClicked treats as click
     * targets.
     */
    private void renderPath(GuiGraphics graphics, int left, int top, int right, int bottom, int mouseX, int mouseY) {
        Set<QuestType> completed = completedQuests();
        List<QuestType> recommendations = QuestGuideCatalog.recommendations(completed, QuestClient.active(), 3);
        graphics.drawString(font, "RECOMMENDED PROGRESSION", left + 16, top + 52, HEADING, false);
        String summary = completed.size() + "/" + QuestType.values().length + " quests complete";
        graphics.drawString(font, summary, right - 16 - font.width(summary), top + 52, MUTED, false);

        // An empty recommendation list draws the closing message and skips the card and the rows.
        if (recommendations.isEmpty()) {
            graphics.fill(left + 10, top + 65, right - 10, top + 137, PAGE_ALT);
            graphics.drawCenteredString(font, "Every quest is complete!", (left + right) / 2, top + 84, GOOD);
            graphics.drawCenteredString(font,
                "Explore raids, diaries, combat achievements, projects, and the Collection Log.",
                (left + right) / 2, top + 103, TEXT);
            return;
        }

        QuestType current = recommendations.getFirst();
        QuestGuideCatalog.QuestGuide guide = QuestGuideCatalog.quest(current);
        // Whether the featured quest is the active one decides if the card shows the current
        // objective or the quest's starting directions.
        boolean active = current == QuestClient.active();
        graphics.fill(left + 10, top + 65, right - 10, top + 137, PAGE_ALT);
        // A 5-pixel accent stripe on the card's left edge is green for the active quest and amber
        // otherwise.
        graphics.fill(left + 10, top + 65, left + 15, top + 137, active ? 0xFF4F8A46 : 0xFFC78B2A);
        int textX = left + 22, textWidth = 366, y = top + 70;
        graphics.drawString(font, active ? "ACTIVE PRIORITY" : "RECOMMENDED NEXT",
            textX, y, active ? GOOD : GOLD, false);
        graphics.drawString(font, current.displayName(), textX, y + 12, HEADING, false);
        graphics.drawString(font, guide.chapter(), right - 18 - font.width(guide.chapter()), y + 12, MUTED, false);
        y += 24;
        if (active) {
            int objectiveIndex = currentObjectiveIndex(current);
            QuestType.Objective objective = current.objectives().get(objectiveIndex);
            // Every objective id reached here must have a catalog guide, because orElseThrow
            // throws during rendering otherwise.
            QuestGuideCatalog.ObjectiveGuide objectiveGuide = QuestGuideCatalog.objective(objective.id()).orElseThrow();
            // plainSubstrByWidth cuts the text to 366 pixels so it stays on one line inside the
            // card.
            graphics.drawString(font, font.plainSubstrByWidth("Next: " + objective.description(), textWidth),
                textX, y, HEADING, false);
            y += 13;
            graphics.drawString(font, font.plainSubstrByWidth("Where: " + objectiveGuide.destination(), textWidth),
                textX, y, GOLD, false);
            y += 13;
            drawWrapped(graphics, objectiveGuide.directions(), textX, y, textWidth, TEXT);
        } else {
            graphics.drawString(font, font.plainSubstrByWidth("Start: " + guide.startLocation(), textWidth),
                textX, y, GOLD, false);
            y += 13;
            drawWrapped(graphics, guide.startDirections(), textX, y, textWidth, TEXT);
        }

        graphics.drawString(font, "ROAD AHEAD - click a quest to inspect it", left + 12, top + 144, HEADING, false);
        // Rows are 18 pixels apart, starting at top + 159. mouseClicked's hit band starts at top +
        // 157 (the hover top) and spans 54 = 3 × 18 pixels.
        int rowY = top + 159;
        for (int index = 0; index < recommendations.size(); index++) {
            QuestType quest = recommendations.get(index);
            boolean rowHovered = mouseX >= left + 10 && mouseX < right - 10
                && mouseY >= rowY - 2 && mouseY < rowY + 14;
            if (rowHovered) graphics.fill(left + 10, rowY - 2, right - 10, rowY + 14, 0x32FFFFFF);
            // A quest is ACTIVE if it is QuestClient's active quest. Otherwise it is AVAILABLE
            // when the completed set contains all its prerequisites, which is also true when it
            // has none, and LOCKED otherwise.
            String status = quest == QuestClient.active() ? "ACTIVE"
                : completed.containsAll(quest.prerequisites()) ? "AVAILABLE" : "LOCKED";
            int color = "ACTIVE".equals(status) ? GOOD : "AVAILABLE".equals(status) ? GOLD : WARNING;
            graphics.drawString(font, (index + 1) + ". " + quest.displayName(), left + 18, rowY, TEXT, false);
            graphics.drawString(font, status, right - 18 - font.width(status), rowY, color, false);
            rowY += 18;
        }
        graphics.drawCenteredString(font, "This route is a recommendation; any available quest may be chosen.",
            (left + right) / 2, bottom - 11, MUTED);
    }

    /**
     * The quest list on the left is made of the quest buttons themselves. This method draws only
     * the scroll markers and the selected quest's detail pane on the right.
     */
    private void renderQuests(GuiGraphics graphics, int left, int top, int right, int bottom) {
        int dividerX = left + 137;
        graphics.fill(dividerX, top + 50, dividerX + 2, bottom - 9, DIVIDER);
        graphics.drawString(font, "ALL QUESTS", left + 10, top + 52, HEADING, false);
        drawScrollMarkers(graphics, left + 124, top + 53, bottom - 14,
            questScrollOffset, QuestType.values().length, VISIBLE_QUESTS);

        // The local width shadows the screen's width field. The pane is right - (left + 147) - 9 =
        // 254 pixels wide.
        int detailX = dividerX + 10, width = right - detailX - 9, y = top + 53;
        String title = selected.displayName() + (selected.membersQuest() ? " [Members]" : "");
        graphics.drawString(font, font.plainSubstrByWidth(title, width), detailX, y, HEADING, false); y += 12;
        // drawWrapped returns the y below the last wrapped line, so each following line stacks
        // beneath however many lines the description used.
        y = drawWrapped(graphics, selected.description(), detailX, y, width, TEXT) + 2;
        String status = questStatus(selected);
        // Checked in priority order: completed is green, active is gold, startable is heading
        // brown, and locked is red.
        int statusColor = QuestClient.completed(selected) ? GOOD
            : QuestClient.active() == selected ? GOLD : prerequisitesMet(selected) ? HEADING : WARNING;
        graphics.drawString(font, font.plainSubstrByWidth(status, width), detailX, y, statusColor, false); y += 11;
        if (!selected.prerequisites().isEmpty()) {
            String requirement = "Requires: " + selected.prerequisites().stream()
                .map(QuestType::displayName).collect(Collectors.joining(", "));
            graphics.drawString(font, font.plainSubstrByWidth(requirement, width), detailX, y,
                prerequisitesMet(selected) ? GOOD : WARNING, false); y += 11;
        }
        // Imp Catcher's reward is wrapped because rewardSummary adds a named item for it. Every
        // other reward is cut to one line.
        if (selected == QuestType.IMP_CATCHER) {
            y = drawWrapped(graphics, rewardSummary(selected), detailX, y, width, GOLD) + 2;
        } else {
            graphics.drawString(font, font.plainSubstrByWidth(rewardSummary(selected), width),
                detailX, y, GOLD, false); y += 11;
        }

        int objectivesTop = y;
        int visibleObjectives = VISIBLE_OBJECTIVES;
        // The offset is clamped here as well so a shorter objective list never leaves it past the
        // end. Writers elsewhere keep it at 0 or above.
        int maxObjectiveOffset = Math.max(0, selected.objectives().size() - visibleObjectives);
        objectiveScrollOffset = Math.min(objectiveScrollOffset, maxObjectiveOffset);
        for (int row = 0; row < visibleObjectives; row++) {
            int objectiveIndex = objectiveScrollOffset + row;
            if (objectiveIndex >= selected.objectives().size()) break;
            QuestType.Objective objective = selected.objectives().get(objectiveIndex);
            // A finished quest counts every objective as met, the active quest reads live
            // per-index progress, and any other quest shows 0.
            int completedAmount = QuestClient.completed(selected) ? objective.target()
                : QuestClient.active() == selected ? QuestClient.progress(objectiveIndex) : 0;
            boolean complete = completedAmount >= objective.target();
            // Only the active quest has a current objective, the first one not yet met.
            boolean current = QuestClient.active() == selected
                && objectiveIndex == currentObjectiveIndex(selected);
            int color = complete ? GOOD : current ? GOLD : TEXT;
            String prefix = complete ? "[x] " : current ? "> " : "[ ] ";
            String progress = completedAmount + "/" + objective.target();
            // Leaves room for the right-aligned progress text plus a 10-pixel gap so the two never
            // overlap.
            String line = font.plainSubstrByWidth(prefix + objective.description(),
                width - font.width(progress) - 10);
            int lineY = objectivesTop + row * 11;
            graphics.drawString(font, line, detailX, lineY, color, false);
            graphics.drawString(font, progress, right - 9 - font.width(progress), lineY, color, false);
        }
        // Shows the visible range, so 9 objectives at offset 3 read "4-7/9".
        if (selected.objectives().size() > visibleObjectives) {
            String page = (objectiveScrollOffset + 1) + "-"
                + Math.min(selected.objectives().size(), objectiveScrollOffset + visibleObjectives)
                + "/" + selected.objectives().size();
            graphics.drawString(font, page, right - 9 - font.width(page),
                objectivesTop + visibleObjectives * 11, MUTED, false);
        }

        // The guidance box is anchored 59 pixels above the bottom, whatever the height of the
        // content above it.
        int guideTop = bottom - 59;
        graphics.fill(detailX - 4, guideTop - 3, right - 6, bottom - 10, PAGE_ALT);
        renderSelectedGuidance(graphics, detailX, guideTop, width);
    }

    /**
     * Picks one of three texts: the follow-up recommendation for a finished quest, the start
     * location and directions for a quest that is not active, or the current objective's
     * destination and directions for the active quest.
     */
    private void renderSelectedGuidance(GuiGraphics graphics, int x, int y, int width) {
        if (QuestClient.completed(selected)) {
            QuestGuideCatalog.QuestGuide guide = QuestGuideCatalog.quest(selected);
            graphics.drawString(font, "QUEST COMPLETE", x, y, GOOD, false);
            drawWrapped(graphics, guide.recommendation(), x, y + 11, width, TEXT);
        } else if (QuestClient.active() != selected) {
            QuestGuideCatalog.QuestGuide guide = QuestGuideCatalog.quest(selected);
            // The heading and its colour depend on whether the quest can be started now.
            graphics.drawString(font, prerequisitesMet(selected) ? "START HERE" : "WHEN UNLOCKED",
                x, y, prerequisitesMet(selected) ? GOLD : WARNING, false);
            graphics.drawString(font, font.plainSubstrByWidth("Where: " + guide.startLocation(), width),
                x, y + 11, GOLD, false);
            drawWrapped(graphics, guide.startDirections(), x, y + 22, width, TEXT);
        } else {
            QuestType.Objective objective = selected.objectives().get(currentObjectiveIndex(selected));
            QuestGuideCatalog.ObjectiveGuide guide = QuestGuideCatalog.objective(objective.id()).orElseThrow();
            graphics.drawString(font, "NEXT STEP", x, y, GOLD, false);
            graphics.drawString(font, font.plainSubstrByWidth("Where: " + guide.destination(), width),
                x, y + 11, GOLD, false);
            drawWrapped(graphics, guide.directions(), x, y + 22, width, TEXT);
        }
    }

    /**
     * Uses the same two-column layout as the quest view. Each entry's label is followed by its
     * explanation indented 8 pixels, and y accumulates so entries of different lengths stack.
     */
    private void renderHelp(GuiGraphics graphics, int left, int top, int right, int bottom) {
        int dividerX = left + 137;
        graphics.fill(dividerX, top + 50, dividerX + 2, bottom - 9, DIVIDER);
        graphics.drawString(font, "GUIDE TOPICS", left + 10, top + 52, HEADING, false);
        drawScrollMarkers(graphics, left + 124, top + 53, bottom - 14,
            topicScrollOffset, QuestGuideCatalog.helpTopics().size(), VISIBLE_TOPICS);

        int x = dividerX + 10, width = right - x - 9, y = top + 53;
        graphics.drawString(font, selectedTopic.title(), x, y, HEADING, false);
        y = drawWrapped(graphics, selectedTopic.summary(), x, y + 13, width, TEXT) + 5;
        int visibleEntries = VISIBLE_HELP_ENTRIES;
        int maxOffset = Math.max(0, selectedTopic.entries().size() - visibleEntries);
        helpEntryScrollOffset = Math.min(helpEntryScrollOffset, maxOffset);
        for (int row = 0; row < visibleEntries; row++) {
            int entryIndex = helpEntryScrollOffset + row;
            if (entryIndex >= selectedTopic.entries().size()) break;
            QuestGuideCatalog.HelpEntry entry = selectedTopic.entries().get(entryIndex);
            graphics.drawString(font, entry.label(), x, y, GOLD, false);
            y = drawWrapped(graphics, entry.explanation(), x + 8, y + 11, width - 8, TEXT) + 5;
        }
        // The indicator appears only when there are more entries than fit, and it sits at the
        // bottom edge.
        if (selectedTopic.entries().size() > visibleEntries) {
            String page = (helpEntryScrollOffset + 1) + "-"
                + Math.min(selectedTopic.entries().size(), helpEntryScrollOffset + visibleEntries)
                + "/" + selectedTopic.entries().size() + " - scroll for more";
            graphics.drawString(font, page, right - 9 - font.width(page), bottom - 11, MUTED, false);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only left clicks (button 0) in the Path view are handled here. Every other click goes to
        // the widgets.
        if (view == View.PATH && button == 0) {
            int left = (width - WIDTH) / 2, top = (height - HEIGHT) / 2, right = left + WIDTH;
            int firstRowY = top + 157;
            if (mouseX >= left + 10 && mouseX < right - 10
                    && mouseY >= firstRowY && mouseY < firstRowY + 54) {
                // The row is the offset divided by the 18-pixel spacing, so a click at top + 180
                // gives (180 - 157) / 18 = 1, the second row.
                int index = (int) ((mouseY - firstRowY) / 18);
                // Recomputes the same recommendations render used, so the row index maps to the
                // quest drawn there as long as quest state has not changed since the frame.
                List<QuestType> recommendations = QuestGuideCatalog.recommendations(
                    completedQuests(), QuestClient.active(), 3);
                if (index >= 0 && index < recommendations.size()) {
                    selectQuest(recommendations.get(index));
                    // selectQuest runs first so the Quests view opens on the clicked quest with
                    // its objective offset already reset.
                    switchView(View.QUESTS);
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int left = (width - WIDTH) / 2, top = (height - HEIGHT) / 2;
        // Only the sign is used, so each scroll event moves one row. Scrolling up (positive)
        // lowers the offset.
        int direction = (int) Math.signum(scrollY);
        if (direction == 0) return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);

        // Left column region: scrolling here moves the quest or topic button list, so the buttons
        // are repositioned right away.
        if (mouseX >= left + 6 && mouseX < left + 135
                && mouseY >= top + 50 && mouseY < top + HEIGHT - 7) {
            if (view == View.QUESTS) {
                int maxOffset = Math.max(0, QuestType.values().length - VISIBLE_QUESTS);
                // Clamped to 0..maxOffset, so at offset 0 a scroll up stays at 0, and with offset
                // 2 a scroll down gives 3 if that is allowed.
                questScrollOffset = Math.max(0, Math.min(maxOffset, questScrollOffset - direction));
                updateVisibleWidgets();
                return true;
            }
            if (view == View.HELP) {
                int maxOffset = Math.max(0, QuestGuideCatalog.helpTopics().size() - VISIBLE_TOPICS);
                topicScrollOffset = Math.max(0, Math.min(maxOffset, topicScrollOffset - direction));
                updateVisibleWidgets();
                return true;
            }
        }
        // Right pane region: the objective and entry offsets are read at render time, so no widget
        // update is needed.
        if (mouseX >= left + 139 && mouseX < left + WIDTH - 6
                && mouseY >= top + 50 && mouseY < top + HEIGHT - 7) {
            if (view == View.QUESTS) {
                int maxOffset = Math.max(0, selected.objectives().size() - VISIBLE_OBJECTIVES);
                objectiveScrollOffset = Math.max(0, Math.min(maxOffset, objectiveScrollOffset - direction));
                return true;
            }
            if (view == View.HELP) {
                int maxOffset = Math.max(0, selectedTopic.entries().size() - VISIBLE_HELP_ENTRIES);
                helpEntryScrollOffset = Math.max(0, Math.min(maxOffset, helpEntryScrollOffset - direction));
                return true;
            }
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Left empty so that calls made through this override draw nothing. render draws the real
     * background itself before the page.
     */
    @Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}
    /**
     * Returning false keeps the game running while the journal is open.
     */
    @Override public boolean isPauseScreen() { return false; }

    /**
     * Every view change re-applies button visibility and enables all tabs except the new one.
     */
    private void switchView(View newView) { view = newView; updateVisibleWidgets(); }
    /**
     * Resetting the objective offset makes the active quest open scrolled to its current
     * objective, and any other quest open at the top.
     */
    private void selectQuest(QuestType quest) { selected = quest; objectiveScrollOffset = defaultObjectiveOffset(quest); }
    private void selectTopic(QuestGuideCatalog.HelpTopic topic) {
        // A new topic always starts at its first entry.
        selectedTopic = topic; helpEntryScrollOffset = 0;
    }

    private void updateVisibleWidgets() {
        // Guards against calls before init has created the tabs and buttons.
        if (pathTab == null) return;
        pathTab.active = view != View.PATH;
        questsTab.active = view != View.QUESTS;
        helpTab.active = view != View.HELP;
        int left = (width - WIDTH) / 2, top = (height - HEIGHT) / 2;
        for (Map.Entry<QuestType, Button> entry : questButtons.entrySet()) {
            int visibleIndex = entry.getKey().ordinal() - questScrollOffset;
            // Hidden buttons are also made inactive so they cannot be clicked or focused while off
            // screen.
            boolean visible = view == View.QUESTS && visibleIndex >= 0 && visibleIndex < VISIBLE_QUESTS;
            Button button = entry.getValue(); button.visible = visible; button.active = visible;
            // Quest rows are spaced 25 pixels apart, and topic rows below are spaced 28.
            if (visible) button.setPosition(left + 10, top + 68 + visibleIndex * 25);
        }
        List<QuestGuideCatalog.HelpTopic> topics = QuestGuideCatalog.helpTopics();
        for (int index = 0; index < topicButtons.size(); index++) {
            int visibleIndex = index - topicScrollOffset;
            boolean visible = view == View.HELP && visibleIndex >= 0 && visibleIndex < VISIBLE_TOPICS;
            Button button = topicButtons.get(index); button.visible = visible; button.active = visible;
            if (visible) {
                button.setPosition(left + 10, top + 68 + visibleIndex * 28);
                // Each visible topic button is relabelled with the title of the catalog topic at
                // the same index.
                button.setMessage(Component.literal(topics.get(index).title()));
            }
        }
    }

    private int drawWrapped(GuiGraphics graphics, String text, int x, int y, int width, int color) {
        Component component = Component.literal(text);
        graphics.drawWordWrap(font, component, x, y, width, color);
        // Advances 9 pixels per wrapped line, so 3 lines starting at y = 100 return 127.
        return y + font.split(component, width).size() * 9;
    }
    private void drawScrollMarkers(GuiGraphics graphics, int x, int top, int bottom,
            int offset, int total, int visible) {
        // Draws "^" when rows are hidden above and "v" when rows remain below. Otherwise a blank
        // is drawn.
        graphics.drawString(font, offset > 0 ? "^" : " ", x, top, MUTED, false);
        graphics.drawString(font, offset + visible < total ? "v" : " ", x, bottom, MUTED, false);
    }
    /**
     * Returns 0 for any quest that is not active. For the active quest it returns the first
     * objective whose progress is below its target, or the last index once all are met.
     */
    private int currentObjectiveIndex(QuestType quest) {
        if (QuestClient.active() != quest) return 0;
        for (int index = 0; index < quest.objectives().size(); index++) {
            if (QuestClient.progress(index) < quest.objectives().get(index).target()) return index;
        }
        return Math.max(0, quest.objectives().size() - 1);
    }
    private int defaultObjectiveOffset(QuestType quest) {
        if (QuestClient.active() != quest) return 0;
        // Scrolls so the current objective lands on the last visible row. Current index 5 with 4
        // visible gives 5 - 4 + 1 = 2, showing rows 2 to 5.
        return Math.max(0, currentObjectiveIndex(quest) - VISIBLE_OBJECTIVES + 1);
    }

    private static Set<QuestType> completedQuests() {
        // An EnumSet keeps the result ordered by quest ordinal.
        Set<QuestType> completed = EnumSet.noneOf(QuestType.class);
        for (QuestType quest : QuestType.values()) if (QuestClient.completed(quest)) completed.add(quest);
        return completed;
    }
    private static boolean prerequisitesMet(QuestType quest) {
        // allMatch is true for an empty prerequisite list, so quests without prerequisites count
        // as met.
        return quest.prerequisites().stream().allMatch(QuestClient::completed);
    }
    /**
     * Completed and active are checked first, so the tutorial gets its own unlock message only
     * while it is neither.
     */
    private static String questStatus(QuestType quest) {
        if (QuestClient.completed(quest)) return "Complete";
        if (QuestClient.active() == quest) return "Active quest - follow the highlighted step";
        if (quest == QuestType.TUTORIAL_ISLAND) return "Unlocks after three minutes of total play";
        return prerequisitesMet(quest) ? "Available - speak with the listed quest giver"
            : "Locked - complete the red prerequisite first";
    }
    private static Component label(QuestType quest) {
        if (QuestClient.completed(quest)) return Component.literal("[Done] " + quest.displayName());
        if (QuestClient.active() == quest) return Component.literal("[Active] " + quest.displayName());
        // The tutorial is labelled Locked whenever it is neither done nor active, even though it
        // has no prerequisite check.
        if (quest == QuestType.TUTORIAL_ISLAND || !prerequisitesMet(quest)) {
            return Component.literal("[Locked] " + quest.displayName());
        }
        return Component.literal("[Available] " + quest.displayName());
    }
    /**
     * The named item comes first, then coins when positive, then experience sorted by skill key
     * with the first letter capitalised. For example, 500 coins and {"magic": 875} give "Reward:
     * 500 GP + 875 Magic XP". If there are no rewards at all, the result is "Reward: Quest
     * completion".
     */
    private static String rewardSummary(QuestType quest) {
        List<String> rewards = new ArrayList<>();
        if (quest == QuestType.IMP_CATCHER) rewards.add("Amulet of Accuracy");
        if (quest.coinReward() > 0L) rewards.add(quest.coinReward() + " GP");
        quest.experienceRewards().entrySet().stream().sorted(Map.Entry.comparingByKey())
            .map(entry -> entry.getValue() + " " + Character.toUpperCase(entry.getKey().charAt(0))
                + entry.getKey().substring(1) + " XP").forEach(rewards::add);
        return "Reward: " + (rewards.isEmpty() ? "Quest completion" : String.join(" + ", rewards));
    }
}
