/*
 * Draws the active quest as a translucent HUD panel in the top-left corner: the quest name, one
 * line per objective with its progress, and a destination hint for the first unfinished objective.
 * The layer added by register calls render each frame. Render draws nothing when there is no
 * player, the GUI is hidden, no quest is active, or the tracker is switched off in
 * QuestTrackerCommands. Panel height comes from panelHeight and the highlighted objective from
 * currentObjectiveIndex, both reading progress through QuestClient.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.quest.QuestGuideCatalog;
import com.alsavia.anotherscape.quest.QuestType;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

public final class QuestTrackerHudOverlay {
    private static final ResourceLocation LAYER_ID = ResourceLocation.fromNamespaceAndPath(
            "anotherscape", "quest_tracker");
    private static final int COMPACT_OBJECTIVE_THRESHOLD = 9;
    private static final float COMPACT_SCALE = 0.75F;
    private static final int PANEL_X = 8;
    private static final int PANEL_Y = 8;
    private static final int PANEL_WIDTH = 188;
    private static final int TITLE_HEIGHT = 19;
    private static final int OBJECTIVE_HEIGHT = 11;

    private QuestTrackerHudOverlay() {
    }

    public static void register(RegisterGuiLayersEvent event) {
        event.registerBelowAll(LAYER_ID, QuestTrackerHudOverlay::render);
    }

    private static void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        QuestType quest = QuestClient.active();
        if (minecraft.player == null || minecraft.options.hideGui || quest == null
                || !QuestTrackerCommands.isVisible()) {
            return;
        }
        // Only long lists shrink, and only outside compact mode: 12 objectives give 0.75, so the
        // reported width becomes round(191 × 0.75) = 143, while 8 objectives stay at full size.
        float scale = HudLayout.compactQuest() || quest.objectives().size() < COMPACT_OBJECTIVE_THRESHOLD
                ? 1.0F
                : COMPACT_SCALE;
        // A value of -1 means every objective has met its target, so no guide or destination line
        // is shown.
        int currentObjective = currentObjectiveIndex(quest);
        QuestGuideCatalog.ObjectiveGuide guide = currentObjective < 0
                ? null
                : QuestGuideCatalog.objective(quest.objectives().get(currentObjective).id()).orElse(null);
        Component destination = guide == null ? Component.empty() : Component.literal("Where: " + guide.destination());
        int height = panelHeight(minecraft, quest, destination, guide != null);
        // Receives the scaled outer size, which is 3 units larger in each direction than the text
        // area, and is paired with HudLayout.end after the pose is popped.
        HudLayout.begin(graphics, HudLayout.Panel.QUEST, 5, 5,
                Math.round((PANEL_WIDTH + 3) * scale), Math.round((height + 3) * scale));
        graphics.pose().pushPose();
        graphics.pose().translate(PANEL_X, PANEL_Y, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        // Drawn in scaled panel space starting at -3,-3, so the background reaches 3 units past
        // the text on the top and left.
        graphics.fill(-3, -3, PANEL_WIDTH, height, 0x88000000);
        graphics.drawString(minecraft.font, quest.displayName(), 0, 0, 0xFFFFD76A);
        int objectiveY = TITLE_HEIGHT - 6;
        for (int index = 0; index < quest.objectives().size(); index++) {
            // In compact mode only the current objective is drawn, matching the single row that
            // panelHeight reserves.
            if (HudLayout.compactQuest() && index != currentObjective) {
                continue;
            }
            QuestType.Objective objective = quest.objectives().get(index);
            int progress = QuestClient.progress(index);
            boolean complete = progress >= objective.target();
            int color = complete ? 0xFF70D47B : 0xFFFFFFFF;
            String marker = index == currentObjective ? "> " : (complete ? "[x] " : "  ");
            String line = marker + objective.description() + " " + progress + "/" + objective.target();
            // Lines are cut to 180 pixels, 8 less than the panel width, so long descriptions stay
            // inside the background.
            graphics.drawString(minecraft.font, minecraft.font.plainSubstrByWidth(line, PANEL_WIDTH - 8),
                    0, objectiveY, color);
            objectiveY += OBJECTIVE_HEIGHT;
        }
        if (guide != null) {
            graphics.drawWordWrap(minecraft.font, destination, 0, objectiveY + 2, PANEL_WIDTH - 8, 0xFFFFD76A);
        }
        graphics.pose().popPose();
        HudLayout.end(graphics);
    }

    private static int panelHeight(
            Minecraft minecraft, QuestType quest, Component destination, boolean hasDestination) {
        // Each wrapped destination line adds 9, plus a 5-unit gap; three objectives and one
        // wrapped line give 19 + 33 + 14 = 66.
        int destinationHeight = hasDestination ? minecraft.font.split(destination, PANEL_WIDTH - 8).size() * 9 + 5 : 0;
        return TITLE_HEIGHT + (HudLayout.compactQuest() ? 1 : quest.objectives().size()) * OBJECTIVE_HEIGHT
                + destinationHeight;
    }

    private static int currentObjectiveIndex(QuestType quest) {
        for (int index = 0; index < quest.objectives().size(); index++) {
            if (QuestClient.progress(index) < quest.objectives().get(index).target()) {
                return index;
            }
        }
        return -1;
    }
}
