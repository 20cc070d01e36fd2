/*
 * Client-side book screen that shows every skill with its level in a paged left column and, on the
 * right, the selected skill's level, experience bar, melee-training choice, cape purchase buttons
 * and either a searchable entry list or wrapped text pages. All view state lives in fields, and
 * init() rebuilds every widget from them, so each click changes fields and then calls
 * rebuildWidgets(). Server updates come in through applyServerState, and tick() rebuilds once the
 * search text, the server levels, the training choice or the boosted levels change. All positions
 * come from the window size through small layout helpers. Purchases and the training choice are
 * sent to the server as payloads and are not applied locally.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.herblore.SkillBoostEffect;
import com.alsavia.anotherscape.skill.BuyMaxCapePayload;
import com.alsavia.anotherscape.skill.BuySkillCapePayload;
import com.alsavia.anotherscape.skill.MeleeTrainingSkill;
import com.alsavia.anotherscape.skill.OsrsCombatLevel;
import com.alsavia.anotherscape.skill.SelectMeleeTrainingPayload;
import com.alsavia.anotherscape.skill.SkillBenefits;
import com.alsavia.anotherscape.skill.SkillCapeCatalog;
import com.alsavia.anotherscape.skill.SkillGuideCatalog;
import com.alsavia.anotherscape.skill.SkillGuideEntry;
import com.alsavia.anotherscape.skill.SkillMasteryRewards;
import com.alsavia.anotherscape.skill.SkillsBookData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

public final class SkillsBookScreen extends Screen {
    private static final int PAGE = 0xffeed9ac;
    private static final int OUTLINE = 0xffd2b27a;
    private static final int TEXT = 0xff352311;
    private static final int HEADING = 0xff5c3e18;
    private static final int GOOD = 0xff397a36;
    /**
     * LINE_HEIGHT is the vertical step per wrapped text line in the detail body; ROW_HEIGHT is the
     * step per button row, a 20-pixel button plus a 3-pixel gap.
     */
    private static final int LINE_HEIGHT = 11;
    private static final int ROW_HEIGHT = 23;

    /**
     * levels and experience always hold the normalized maps from SkillsBookData. progressDirty is
     * raised by applyServerState and cleared only in tick(), which then rebuilds.
     */
    private Map<String, Integer> levels; private Map<String, Long> experience; private MeleeTrainingSkill meleeTrainingSkill; private boolean progressDirty;
    /**
     * selectedIndex indexes SkillsBookData.SKILLS and listPage pages the skill column. activities
     * chooses the entry list (true) over the Notes text (false), and shortcuts chooses the agility
     * shortcut list over the progression list.
     */
    private int selectedIndex; private int listPage; private boolean activities = true; private boolean shortcuts;
    /**
     * A non-null selectedActivity switches the right panel from the list to one entry's text, and
     * locationView picks its location page over its details page. activityPage pages the entry
     * list and textPage pages the wrapped text.
     */
    private SkillGuideEntry selectedActivity; private boolean locationView; private int activityPage; private int textPage;
    /**
     * Wrapped text computed by detailLines() in init() and read by render() and textPageCount();
     * it stays empty until the first init().
     */
    private List<FormattedCharSequence> lines = List.of();
    /**
     * Snapshot of every effective level taken when the widgets were last built. Button labels bake
     * levels in, so tick() compares against this to catch boosts that start or wear off.
     */
    private List<Integer> displayedLevels = List.of();
    /**
     * search is the lasting copy of the query because the EditBox is recreated on each rebuild.
     * searchDirty defers that rebuild to tick() so the box is not replaced while its own responder
     * runs.
     */
    private String search = ""; private boolean availableOnly; private EditBox searchBox; private boolean searchDirty;

    public SkillsBookScreen() { this(SkillsBookData.defaultLevels(), SkillsBookData.defaultExperience()); }
    public SkillsBookScreen(Map<String, Integer> levels, Map<String, Long> experience) {
        this(levels, experience, MeleeTrainingSkill.DEFAULT);
    }

    /**
     * Both maps are normalized on entry, so later lookups see the same key set and clamped values.
     */
    public SkillsBookScreen(Map<String, Integer> levels, Map<String, Long> experience,
            MeleeTrainingSkill meleeTrainingSkill) {
        super(Component.translatable("item.anotherscape.skills_book"));
        this.levels = SkillsBookData.normalizedLevels(levels);
        this.experience = SkillsBookData.normalizedExperience(experience);
        this.meleeTrainingSkill = meleeTrainingSkill;
    }

    public void applyServerState(Map<String, Integer> levels, Map<String, Long> experience) {
        applyServerState(levels, experience, meleeTrainingSkill);
    }

    public void applyServerState(Map<String, Integer> levels, Map<String, Long> experience,
            MeleeTrainingSkill meleeTrainingSkill) {
        Map<String, Integer> updatedLevels = SkillsBookData.normalizedLevels(levels);
        // The |= keeps an earlier pending rebuild alive until tick() consumes it. Experience alone
        // does not set the flag, because render() reads experience every frame for the progress
        // bar.
        progressDirty |= !this.levels.equals(updatedLevels) || this.meleeTrainingSkill != meleeTrainingSkill;
        this.levels = updatedLevels; this.experience = SkillsBookData.normalizedExperience(experience);
        this.meleeTrainingSkill = meleeTrainingSkill;
    }

    /**
     * Runs on open and on every rebuildWidgets(). Pages are clamped here because a resize or a new
     * filter can shrink the page count below the stored page.
     */
    @Override protected void init() {
        displayedLevels = currentLevels();
        int left = left(); int top = top();
        button("Library", left + 10, top + 8, 62, () -> LibraryClient.open());
        // Clamping before computing first keeps the slot loop in range after the window shrinks.
        int perPage = skillRows() * skillColumns(); listPage = clampPage(listPage, skillPageCount());
        int first = listPage * perPage; int columnWidth = (spineOffset() - 20) / skillColumns();
        // The last page may be partial: with 25 skills and 20 per page, page 1 starts at 20 and
        // builds min(20, 5) = 5 buttons.
        for (int slot = 0; slot < Math.min(perPage, SkillsBookData.SKILLS.size() - first); slot++) {
            int index = first + slot; SkillsBookData.SkillEntry skill = SkillsBookData.SKILLS.get(index);
            // Slots fill each column top to bottom: slot / skillRows() picks the column and slot %
            // skillRows() the row, so with 10 rows slot 13 lands in column 1, row 3.
            int x = left + 10 + slot / skillRows() * columnWidth, y = top + 48 + slot % skillRows() * ROW_HEIGHT;
            // The anonymous subclass replaces the vanilla button look with a framed page-colored
            // box, icon, fitted title and right-aligned level; Supplier::get keeps the default
            // narration.
            Button skillButton = addRenderableWidget(new Button(x, y, columnWidth - 3, 20,
                    Component.literal(skill.title() + " " + effectiveLevel(skill.id())),
                    ignored -> selectSkill(index), Supplier::get) {
                @Override protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
                    graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), isHoveredOrFocused() ? HEADING : OUTLINE);
                    graphics.fill(getX() + 1, getY() + 1, getX() + getWidth() - 1, getY() + getHeight() - 1, index == selectedIndex ? 0xfff7efd7 : 0xfff3dec0);
                    renderSkillIcon(graphics, getX() + 3, getY() + 2, skill.id());
                    String level = Integer.toString(effectiveLevel(skill.id()));
                    int levelX = getX() + getWidth() - font.width(level) - 4;
                    graphics.drawString(font, fitText(skill.title(), levelX - getX() - 26), getX() + 22, getY() + 6, TEXT, false);
                    // The level turns GOOD whenever a boost lifts the effective level above the
                    // base level.
                    graphics.drawString(font, level, levelX, getY() + 6, effectiveLevel(skill.id()) > baseLevel(skill.id()) ? GOOD : HEADING, false);
                }
            });
            skillButton.setTooltip(Tooltip.create(Component.literal(
                    skill.title() + " - Level " + effectiveLevel(skill.id()) + " (base " + baseLevel(skill.id()) + ")")));
        }
        // The pager width spineOffset() - 23 keeps its next button left of the spine line drawn in
        // render().
        navigation(left + 10, spineOffset() - 23, listPage, skillPageCount(), direction -> { listPage += direction; rebuildWidgets(); });
        addMeleeTrainingButtons();
        addCapeButtons();
        // With an entry open, the tabs are back, Details and Location; the tab for the current
        // view is disabled to mark it as selected.
        if (selectedActivity != null) {
            int tabWidth = (detailWidth() - 8) / 3;
            button("< List", detailLeft(), tabsTop(), tabWidth, () -> { selectedActivity = null; textPage = 0; rebuildWidgets(); });
            Button details = button("Details", detailLeft() + tabWidth + 4, tabsTop(), tabWidth, () -> { locationView = false; textPage = 0; rebuildWidgets(); });
            details.active = locationView;
            // The last tab takes whatever width is left, so the three tabs fill detailWidth()
            // exactly despite integer division.
            Button location = button("Location", detailLeft() + 2 * (tabWidth + 4), tabsTop(), detailWidth() - 2 * (tabWidth + 4), () -> { locationView = true; textPage = 0; rebuildWidgets(); });
            location.active = !locationView;
        } else {
            // Only agility gets a third Shortcuts tab, so the other skills split the width between
            // two tabs.
            boolean agility = selectedSkill().id().equals("agility");
            int tabWidth = agility ? (detailWidth() - 8) / 3 : (detailWidth() - 4) / 2;
            Button notes = button("Notes", detailLeft(), tabsTop(), tabWidth, () -> { activities = false; textPage = 0; rebuildWidgets(); });
            notes.active = activities;
            Button unlocks = button("Progression", detailLeft() + tabWidth + 4, tabsTop(), agility ? tabWidth : detailWidth() - tabWidth - 4, () -> showActivities(false));
            // Progression is disabled only while the non-shortcut list is already showing; from
            // Notes or Shortcuts it stays clickable.
            unlocks.active = !activities || shortcuts;
            if (agility) {
                Button routes = button("Shortcuts", detailLeft() + 2 * (tabWidth + 4), tabsTop(), detailWidth() - 2 * (tabWidth + 4), () -> showActivities(true));
                routes.active = !activities || !shortcuts;
                routes.setTooltip(Tooltip.create(Component.literal("Browse shortcuts grouped by obstacle and required levels.")));
            }
        }
        // List mode builds a search box, level filter and entry buttons; every other mode shows
        // paged text from detailLines().
        if (activities && selectedActivity == null) {
            searchBox = addRenderableWidget(new EditBox(font, detailLeft(), controlsTop() + 2, Math.max(40, detailWidth() - 88), 16,
                    Component.literal(shortcuts ? "Search shortcuts" : "Search unlocks and boosts")));
            searchBox.setMaxLength(64); searchBox.setHint(Component.literal(shortcuts ? "Search shortcuts" : "Search progression")); searchBox.setValue(search);
            // The responder only records the value and resets to page 0. Rebuilding here would
            // discard the box being typed into, so tick() does it and restores focus and cursor.
            searchBox.setResponder(value -> { search = value; activityPage = 0; searchDirty = true; });
            // Toggling the filter resets to page 0 because the filtered list can be shorter than
            // the old page offset.
            Button filter = button(availableOnly ? "Levels met" : "All levels", detailLeft() + detailWidth() - 84, controlsTop(), 84, () -> { availableOnly = !availableOnly; activityPage = 0; rebuildWidgets(); });
            filter.setTooltip(Tooltip.create(Component.literal("Filter by all required skill levels. Tools, quests and purchases still apply.")));
            // The list is filtered once for the buttons; activityPageCount() filters again, so
            // both see the same search and filter state.
            List<SkillGuideEntry> entries = filteredActivities(); activityPage = clampPage(activityPage, activityPageCount());
            int offset = activityPage * activityRows();
            for (int row = 0; row < Math.min(activityRows(), entries.size() - offset); row++) {
                // The prefix shows the level needed in the selected skill, even when the entry
                // also requires other skills.
                SkillGuideEntry entry = entries.get(offset + row); String prefix = "Lv " + entry.levelFor(selectedSkill().id()) + " | ";
                String label = prefix + fitText(entry.title(), detailWidth() - font.width(prefix) - 12);
                Button activity = button(label, detailLeft(), bodyTop() + row * ROW_HEIGHT, detailWidth(), () -> {
                    selectedActivity = entry; locationView = false; textPage = 0; rebuildWidgets();
                });
                // setMessage swaps the plain label for a colored copy: green when every required
                // level is met, red otherwise.
                activity.setMessage(Component.literal(label).withStyle(levelsMet(entry) ? ChatFormatting.GREEN : ChatFormatting.RED));
                activity.setTooltip(Tooltip.create(Component.literal(
                        entry.title() + "\n" + entry.category() + " - " + (levelsMet(entry) ? "Levels met" : "Higher levels needed")
                        + "\nClick for requirements, tools and locations.")));
            }
            navigation(detailLeft(), detailWidth(), activityPage, activityPageCount(), direction -> { activityPage += direction; rebuildWidgets(); });
        } else {
            if (selectedActivity != null) {
                // The label reflects the pin state at build time, so the toggle rebuilds to flip
                // it.
                button(TrainingGoalClient.isPinned(selectedSkill().id(), selectedActivity.id()) ? "Unpin goal" : "Pin goal",
                        detailLeft(), controlsTop(), detailWidth(), () -> { TrainingGoalClient.toggle(selectedSkill().id(), selectedActivity.id()); rebuildWidgets(); })
                        .setTooltip(Tooltip.create(Component.literal(
                                "Track this activity on your HUD; verified resource and stall locations also appear on Xaero's map.")));
            }
            // lines must be assigned before textPageCount() runs, because the count reads
            // lines.size().
            lines = detailLines(); textPage = clampPage(textPage, textPageCount());
            navigation(detailLeft(), detailWidth(), textPage, textPageCount(), direction -> { textPage += direction; rebuildWidgets(); });
        }
    }

    /**
     * Choosing a skill clears the search, shortcut view, open entry and both pages, but keeps the
     * Notes/list choice and the level filter.
     */
    private void selectSkill(int index) {
        selectedIndex = index; shortcuts = false; search = ""; selectedActivity = null; activityPage = 0; textPage = 0; rebuildWidgets();
    }

    /**
     * The skill cape button sits at top + 70. The max cape button goes beside it in compact layout
     * and below it at top + 92 otherwise, which headerTop() mirrors.
     */
    private void addCapeButtons() {
        boolean compactCapes = compactDetails() && allSkillsMaxed();
        int capeWidth = compactCapes ? (detailWidth() - 4) / 2 : detailWidth();
        String shop = "Also sold at spawn's skillcape shop in the west market lane, between the fishing and gem stalls.";
        SkillCapeCatalog.forSkill(selectedSkill().id()).ifPresent(cape -> {
            int level = baseLevel(cape.skillId());
            // Uses the base level, so a boost cannot enable the cape purchase.
            boolean levelMet = level >= 99;
            // The click only sends a request; gold and level checks are left to the server's
            // handling of the payload.
            Button buy = button(!levelMet ? "Skill cape - requires level 99"
                    : compactCapes ? "Skill cape" : "Buy skill cape - 99,000 GP",
                    detailLeft(), top() + 70, capeWidth, () -> PacketDistributor.sendToServer(new BuySkillCapePayload(cape.skillId())));
            buy.active = levelMet;
            buy.setTooltip(Tooltip.create(Component.literal(cape.displayName()
                            + "\nRequires base level 99 " + selectedSkill().title() + " (you: " + level + ")."
                            + "\nPrice: 99,000 carried GP. Withdraw banked GP before buying.\n" + shop)));
        });
        if (allSkillsMaxed()) {
            button(compactCapes ? "Max cape" : "Buy Max cape - 99,000 GP",
                    compactCapes ? detailLeft() + capeWidth + 4 : detailLeft(),
                    top() + (compactCapes ? 70 : 92),
                    compactCapes ? detailWidth() - capeWidth - 4 : detailWidth(),
                    () -> PacketDistributor.sendToServer(new BuyMaxCapePayload(true)))
                    .setTooltip(Tooltip.create(Component.literal(
                            "Max cape - every skill at base level 99.\nPrice: 99,000"
                            + " carried GP. Withdraw banked GP before buying.\n" + shop)));
        }
    }

    /**
     * One button per MeleeTrainingSkill value on the row at top + 46, separated by 4-pixel gaps.
     */
    private void addMeleeTrainingButtons() {
        MeleeTrainingSkill[] choices = MeleeTrainingSkill.values();
        int buttonWidth = (detailWidth() - 8) / choices.length;
        for (int index = 0; index < choices.length; index++) {
            MeleeTrainingSkill choice = choices[index];
            int x = detailLeft() + index * (buttonWidth + 4);
            // The last button takes the remaining width: with 3 choices and detailWidth() 320,
            // buttonWidth is 104, x offsets are 0, 108 and 216, and the last width is 320 - 216 =
            // 104.
            int width = index == choices.length - 1 ? detailLeft() + detailWidth() - x : buttonWidth;
            Button training = addRenderableWidget(new Button(x, top() + 46, width, 20, Component.literal(choice.title()),
                    ignored -> PacketDistributor.sendToServer(new SelectMeleeTrainingPayload(choice.skillId())),
                    Supplier::get) {
                @Override protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
                    // The selection is read at draw time from meleeTrainingSkill, so it changes
                    // once the server's reply reaches applyServerState.
                    boolean selected = choice == meleeTrainingSkill;
                    graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(),
                            selected ? GOOD : isHoveredOrFocused() ? HEADING : OUTLINE);
                    graphics.fill(getX() + 1, getY() + 1, getX() + getWidth() - 1, getY() + getHeight() - 1,
                            selected ? 0xffd9e8bd : 0xfff3dec0);
                    graphics.drawCenteredString(font, fitText(choice.title(), getWidth() - 6),
                            getX() + getWidth() / 2, getY() + 6, selected ? GOOD : TEXT);
                }
            });
            // The current choice is disabled so clicking it again sends nothing.
            training.active = choice != meleeTrainingSkill;
            training.setTooltip(Tooltip.create(Component.literal(
                    choice == meleeTrainingSkill
                            ? "Selected melee training skill: " + choice.title()
                            : "Train " + choice.title() + " with melee attacks.")));
        }
    }

    /**
     * Switching between Progression and Shortcuts clears the search and pages but keeps the level
     * filter.
     */
    private void showActivities(boolean showShortcuts) {
        activities = true; shortcuts = showShortcuts; activityPage = 0; textPage = 0; search = ""; rebuildWidgets();
    }

    private Button button(String label, int x, int y, int width, Runnable action) {
        // Every button built here has a fixed height of 20 pixels.
        return addRenderableWidget(Button.builder(Component.literal(label), ignored -> action.run()).bounds(x, y, width, 20).build());
    }

    /**
     * Both arrows sit on the footer row and are disabled at the first or last page; the page
     * counter between them is drawn in render().
     */
    private void navigation(int x, int width, int page, int pages, IntConsumer action) {
        Button previous = button("<", x, footerTop(), 24, () -> action.accept(-1));
        previous.active = page > 0;
        previous.setTooltip(Tooltip.create(Component.literal("Previous page")));
        Button next = button(">", x + width - 24, footerTop(), 24, () -> action.accept(1));
        next.active = page + 1 < pages;
        next.setTooltip(Tooltip.create(Component.literal("Next page")));
    }

    /**
     * Builds the right panel's text for the current mode. Each paragraph is wrapped to the panel
     * and followed by one blank line.
     */
    private List<FormattedCharSequence> detailLines() {
        List<FormattedCharSequence> result = new ArrayList<>();
        if (selectedActivity == null) {
            paragraph(result, "Current level benefits", ChatFormatting.DARK_RED);
            paragraph(result, SkillBenefits.describe(selectedSkill().id(), effectiveLevel(selectedSkill().id())), ChatFormatting.BLACK);
            paragraph(result, "Level 99 rewards", ChatFormatting.DARK_RED);
            paragraph(result, SkillMasteryRewards.description()
                    + ", awarded automatically once per skill when you earn base level 99. Open Progression for details.", ChatFormatting.BLACK);
            // Picks the first entry in catalog order whose required level for this skill is above
            // the current effective level; the section is omitted if there is none.
            SkillGuideCatalog.progressionForSkill(selectedSkill().id()).stream()
                    .filter(entry -> entry.levelFor(selectedSkill().id()) > effectiveLevel(selectedSkill().id()))
                    .findFirst().ifPresent(next -> {
                        paragraph(result, "Next progression", ChatFormatting.DARK_RED);
                        paragraph(result, "Level " + next.levelFor(selectedSkill().id()) + ": " + next.title()
                                + ". Open Progression for every unlock and boost.", ChatFormatting.BLACK);
                    });
            paragraph(result, "About this skill", ChatFormatting.DARK_RED);
            paragraph(result, selectedSkill().overview(), ChatFormatting.BLACK);
            paragraph(result, "Practical guide", ChatFormatting.DARK_RED);
            paragraph(result, selectedSkill().guide(), ChatFormatting.BLACK);
        } else if (locationView) {
            paragraph(result, selectedActivity.title(), ChatFormatting.DARK_RED);
            paragraph(result, "Where to find it", ChatFormatting.DARK_RED);
            paragraph(result, selectedActivity.location(), ChatFormatting.BLACK);
        } else {
            paragraph(result, selectedActivity.title(), ChatFormatting.DARK_RED);
            paragraph(result, selectedActivity.category() + " - " + (levelsMet(selectedActivity) ? "Levels met" : "Higher levels needed"),
                    levelsMet(selectedActivity) ? ChatFormatting.DARK_GREEN : ChatFormatting.DARK_RED);
            paragraph(result, "Requirements", ChatFormatting.DARK_RED);
            for (SkillGuideEntry.Requirement requirement : selectedActivity.requirements()) {
                // Looks up the skill's display title and falls back to the raw skill id when none
                // matches.
                String name = SkillsBookData.SKILLS.stream().filter(skill -> skill.id().equals(requirement.skillId())).map(SkillsBookData.SkillEntry::title).findFirst().orElse(requirement.skillId());
                // A requirement marked baseLevel is checked against the unboosted level; all
                // others accept boosts.
                int current = requirement.baseLevel() ? baseLevel(requirement.skillId()) : effectiveLevel(requirement.skillId());
                paragraph(result, name + " " + requirement.level() + (requirement.baseLevel() ? " base" : "")
                        + " (you: " + current + ")",
                        current >= requirement.level() ? ChatFormatting.DARK_GREEN : ChatFormatting.DARK_RED);
            }
            paragraph(result, "How to use / train", ChatFormatting.DARK_RED);
            paragraph(result, selectedActivity.instructions(), ChatFormatting.BLACK);
        }
        // Drops the blank line added after the final paragraph so it never takes up a text row.
        if (!result.isEmpty()) result.removeLast();
        return List.copyOf(result);
    }

    private void paragraph(List<FormattedCharSequence> target, String text, ChatFormatting color) {
        // The wrap width is kept at least 1 so a very narrow window still gives a valid split.
        target.addAll(font.split(Component.literal(text).withStyle(color), Math.max(1, detailWidth() - 12)));
        target.add(FormattedCharSequence.EMPTY);
    }

    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The override below is empty, so the dimmed backdrop is drawn only by this explicit super
        // call, before the book. Widgets are drawn last by super.render so they sit above the page
        // art.
        super.renderBackground(graphics, mouseX, mouseY, partialTick);
        int left = left(); int top = top(); int right = left + bookWidth(); int bottom = top + bookHeight();
        graphics.fill(left - 4, top - 4, right + 4, bottom + 4, 0xff8b5a2f);
        graphics.fill(left, top, right, bottom, PAGE);
        graphics.fill(left + spineOffset(), top + 30, left + spineOffset() + 2, bottom - 8, OUTLINE);
        graphics.fill(left + 8, top + 30, right - 8, top + 31, OUTLINE);
        graphics.drawCenteredString(font, title, detailLeft() + detailWidth() / 2, top + 8, HEADING);
        // The combat level is computed from base levels only, so boosts never change it.
        graphics.drawCenteredString(font, "Combat level " + OsrsCombatLevel.calculate(baseLevel("attack"),
                baseLevel("strength"), baseLevel("defence"), baseLevel("hitpoints"), baseLevel("ranged"),
                baseLevel("magic"), baseLevel("prayer")), detailLeft() + detailWidth() / 2, top + 20, HEADING);
        graphics.drawString(font, "Skills", left + 12, top + 35, HEADING, false);
        graphics.drawString(font, fitText("Melee training: " + meleeTrainingSkill.title(), detailWidth()),
                detailLeft(), top + 35, HEADING, false);
        SkillsBookData.SkillEntry skill = selectedSkill(); renderSkillIcon(graphics, detailLeft(), headerTop(), skill.id());
        graphics.drawString(font, fitText(skill.title(), detailWidth() - 22), detailLeft() + 22, headerTop() + 3, HEADING, false);
        int effective = effectiveLevel(skill.id()); int base = baseLevel(skill.id());
        // A boosted skill shows its base in parentheses; an unboosted one shows it out of 99.
        String level = "Level " + effective + (effective > base ? " (" + base + " base)" : " / 99");
        graphics.drawString(font, level, detailLeft(), headerTop() + (compactDetails() ? 17 : 20), effective > base ? GOOD : TEXT, false);
        int barY = headerTop() + (compactDetails() ? 29 : 33);
        graphics.fill(detailLeft(), barY, detailLeft() + detailWidth(), barY + 5, OUTLINE);
        // A base of 99 fills the bar. A skill with no recorded experience is treated as having
        // exactly the threshold for its base level.
        float progress = base == 99 ? 1F : SkillsBookData.progressToNextLevel(experience.getOrDefault(skill.id(), SkillsBookData.experienceForLevel(base)));
        graphics.fill(detailLeft(), barY, detailLeft() + Math.round(detailWidth() * progress), barY + 5, GOOD);
        if (activities && selectedActivity == null) {
            if (!compactDetails()) graphics.drawString(font, fitText("Click an entry for details", detailWidth()), detailLeft(), bodyTop() - 12, HEADING, false);
        } else {
            // The scissor clips text to the body area so a long page cannot draw over the footer
            // controls.
            graphics.enableScissor(detailLeft(), bodyTop(), detailLeft() + detailWidth(), footerTop() - 5);
            int first = textPage * textRows();
            for (int row = 0; row < Math.min(textRows(), lines.size() - first); row++) {
                graphics.drawString(font, lines.get(first + row), detailLeft() + 4, bodyTop() + row * LINE_HEIGHT, TEXT, false);
            }
            graphics.disableScissor();
        }
        graphics.drawCenteredString(font, (listPage + 1) + " / " + skillPageCount(), left + spineOffset() / 2, footerTop() + 6, HEADING);
        boolean listing = activities && selectedActivity == null;
        // The right counter follows the entry list in list mode and the text pages otherwise,
        // matching which pager init() built.
        graphics.drawCenteredString(font, ((listing ? activityPage : textPage) + 1) + " / " + (listing ? activityPageCount() : textPageCount()), detailLeft() + detailWidth() / 2, footerTop() + 6, HEADING);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    @Override public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolls outside the book, and horizontal-only scrolls, go to the default handling.
        if (scrollY == 0 || mouseX < left() || mouseX >= left() + bookWidth() || mouseY < top() || mouseY >= top() + bookHeight()) {
            return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }
        // Scrolling up (positive scrollY) goes back a page. The pointer's side of detailLeft()
        // decides whether the skill list or the right panel pages.
        int direction = scrollY > 0 ? -1 : 1;
        if (mouseX < detailLeft()) listPage = clampPage(listPage + direction, skillPageCount());
        else if (activities && selectedActivity == null) activityPage = clampPage(activityPage + direction, activityPageCount());
        else textPage = clampPage(textPage + direction, textPageCount());
        rebuildWidgets(); return true;
    }

    @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While the search box has focus, every key except 256 goes to the box, so the paging keys
        // below type into the search instead.
        if (searchBox != null && searchBox.isFocused() && selectedActivity == null && keyCode != 256)
            return searchBox.keyPressed(keyCode, scanCode, modifiers);
        // With an entry open, key 256 or 259 returns to the list instead of closing the screen.
        if ((keyCode == 256 || keyCode == 259) && selectedActivity != null) {
            selectedActivity = null; textPage = 0; rebuildWidgets(); return true;
        }
        // Key 266 moves back a page and 267 forward, and only the right panel pages; the skill
        // column pages by scroll or buttons.
        if (keyCode == 266 || keyCode == 267) {
            int direction = keyCode == 266 ? -1 : 1;
            if (activities && selectedActivity == null) activityPage = clampPage(activityPage + direction, activityPageCount());
            else textPage = clampPage(textPage + direction, textPageCount());
            rebuildWidgets(); return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override public boolean isPauseScreen() { return false; }

    @Override public void tick() {
        // Rebuilds when the query changed, the server sent new levels or a new training choice, or
        // any boosted level differs from the snapshot in displayedLevels.
        if (searchDirty || progressDirty || !displayedLevels.equals(currentLevels())) {
            boolean searching = searchBox != null && searchBox.isFocused();
            // Focus and cursor are saved before the rebuild, because rebuildWidgets() replaces the
            // EditBox and loses both.
            searchDirty = false; progressDirty = false; int cursor = searchBox == null ? search.length() : searchBox.getCursorPosition(); rebuildWidgets();
            // searchBox now refers to the box that init() just created, so focus and cursor move
            // onto it.
            if (searching && searchBox != null) { setFocused(searchBox); searchBox.setCursorPosition(cursor); }
        }
    }

    private List<Integer> currentLevels() {
        return SkillsBookData.SKILLS.stream().map(skill -> effectiveLevel(skill.id())).toList();
    }

    /**
     * Four skills use vanilla item icons. All others draw a whole 16x16 texture at
     * textures/gui/skills/<id>.png in the anotherscape namespace.
     */
    private void renderSkillIcon(GuiGraphics graphics, int x, int y, String skillId) {
        ItemStack builtIn = switch (skillId) {
            case "defence" -> new ItemStack(Items.SHIELD);
            case "strength" -> new ItemStack(Items.IRON_SWORD);
            case "fletching" -> new ItemStack(Items.ARROW);
            case "firemaking" -> new ItemStack(Items.FLINT_AND_STEEL);
            default -> ItemStack.EMPTY;
        };
        if (!builtIn.isEmpty()) graphics.renderItem(builtIn, x, y);
        else graphics.blit(ResourceLocation.fromNamespaceAndPath("anotherscape", "textures/gui/skills/" + skillId + ".png"), x, y, 0, 0, 16, 16, 16, 16);
    }

    private SkillsBookData.SkillEntry selectedSkill() { return SkillsBookData.SKILLS.get(selectedIndex); }
    /**
     * A creative-mode player sees 99 for every skill. Otherwise a missing skill counts as level 1
     * before clamping.
     */
    private int baseLevel(String skill) {
        return minecraft != null && minecraft.player != null && minecraft.player.isCreative()
                ? 99
                : SkillsBookData.clampLevel(levels.getOrDefault(skill, 1));
    }
    /**
     * Effective level is the base level passed through SkillBoostEffect for the client player, so
     * active boosts count.
     */
    private int effectiveLevel(String skill) {
        return SkillBoostEffect.effectiveLevel(Minecraft.getInstance().player, skill, baseLevel(skill));
    }
    private boolean levelsMet(SkillGuideEntry entry) {
        // Passes both level lookups so the entry can check base-only and boostable requirements
        // separately.
        return entry.levelsMet(this::effectiveLevel, this::baseLevel);
    }

    private boolean allSkillsMaxed() {
        return SkillsBookData.SKILLS.stream().allMatch(skill -> baseLevel(skill.id()) == 99);
    }
    /**
     * The book is capped at 560x330 and otherwise leaves a 6-pixel margin on each side of a
     * smaller window.
     */
    private int bookWidth() { return Math.min(560, width - 12); }
    private int bookHeight() { return Math.min(330, height - 12); }
    private int left() { return (width - bookWidth()) / 2; }
    private int top() { return (height - bookHeight()) / 2; }
    /**
     * Two skill columns appear only when the book is at least 480 wide, and the spine moves from
     * 120 to 216 to fit them.
     */
    private int skillColumns() { return bookWidth() >= 480 ? 2 : 1; }
    private int spineOffset() { return skillColumns() == 2 ? 216 : 120; }
    private int detailLeft() { return left() + spineOffset() + 12; }
    private int detailWidth() { return bookWidth() - spineOffset() - 24; }
    private boolean compactDetails() { return bookHeight() < 300; }
    /**
     * Moves down 22 pixels for the skill cape row when the skill has a cape, and another 22 for
     * the max cape row unless compact layout puts it beside the skill cape. Non-compact with both
     * gives top + 114.
     */
    private int headerTop() {
        return top() + 70 + (SkillCapeCatalog.forSkill(selectedSkill().id()).isPresent() ? 22 : 0)
                + (allSkillsMaxed() && !compactDetails() ? 22 : 0);
    }
    private int tabsTop() { return headerTop() + (compactDetails() ? 36 : 43); }
    private int controlsTop() { return headerTop() + (compactDetails() ? 58 : 65); }
    private int bodyTop() {
        // The Notes text has no search row above it, so it starts 20 pixels higher (60 or 80
        // instead of 80 or 99).
        return headerTop() + (!activities && selectedActivity == null ? compactDetails() ? 60 : 80 : compactDetails() ? 80 : 99);
    }
    private int footerTop() { return top() + bookHeight() - 28; }
    /**
     * With bookHeight 330, footerTop - top is 302, so (302 - 52) / 23 gives 10 rows and 20 skills
     * per page in two columns.
     */
    private int skillRows() { return Math.max(1, (footerTop() - top() - 52) / ROW_HEIGHT); }
    private int activityRows() { return Math.max(1, (footerTop() - bodyTop() - 5) / ROW_HEIGHT); }
    private int textRows() { return Math.max(1, (footerTop() - bodyTop() - 5) / LINE_HEIGHT); }
    private int skillPageCount() { return pageCount(SkillsBookData.SKILLS.size(), skillRows() * skillColumns()); }
    private int activityPageCount() { return pageCount(filteredActivities().size(), activityRows()); }
    private List<SkillGuideEntry> filteredActivities() {
        String query = search.strip().toLowerCase(Locale.ROOT);
        // The shortcut list is used only for agility, so a stale shortcuts flag cannot apply to
        // another skill.
        List<SkillGuideEntry> entries = shortcuts && selectedSkill().id().equals("agility")
                ? SkillGuideCatalog.agilityShortcuts()
                : SkillGuideCatalog.progressionForSkill(selectedSkill().id());
        // Applies the level filter first, then a case-insensitive substring match over title,
        // category, instructions and location. An empty query matches every entry.
        return entries.stream()
                .filter(entry -> !availableOnly || levelsMet(entry))
                .filter(entry -> (entry.title() + " " + entry.category() + " " + entry.instructions() + " " + entry.location())
                .toLowerCase(Locale.ROOT).contains(query)).toList();
    }
    private int textPageCount() { return pageCount(lines.size(), textRows()); }
    /**
     * Ceiling division with a floor of 1, so an empty list still shows "1 / 1": 21 entries at 10
     * rows give 3 pages.
     */
    private static int pageCount(int count, int rows) { return Math.max(1, (count + rows - 1) / rows); }
    /**
     * Clamps into 0..count-1; because pageCount() is never below 1, the result is never negative.
     */
    private static int clampPage(int page, int count) { return Math.max(0, Math.min(page, count - 1)); }
    private String fitText(String text, int width) {
        // Text that is too wide is cut to the width minus the ellipsis width and then gets "...",
        // so the result fits within width.
        return font.width(text) <= width ? text : font.plainSubstrByWidth(text, Math.max(0, width - font.width("..."))) + "...";
    }
}
