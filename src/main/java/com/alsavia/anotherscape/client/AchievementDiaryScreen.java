/*
 * Shows the achievement diary as a centred 420 by 258 panel with one button per region on the left
 * and the chosen region's task list on the right. Pressing a region button changes `selected`, and
 * the next render reads it to draw that region's tasks with their client-side progress. `init`
 * places the widgets and `render` recomputes the same panel origin every frame, so the drawn frame
 * and the buttons stay aligned.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.diary.DiaryRegion;
import com.alsavia.anotherscape.diary.DiaryTask;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class AchievementDiaryScreen extends Screen {
    private static final int WIDTH = 420, HEIGHT = 258;
    private final Map<DiaryRegion, Button> buttons = new EnumMap<>(DiaryRegion.class);
    /**
     * Starts on LUMBRIDGE so the right-hand page has content before any region button is pressed.
     */
    private DiaryRegion selected = DiaryRegion.LUMBRIDGE;

    public AchievementDiaryScreen() { super(Component.literal("Achievement Diaries")); }

    @Override protected void init() {
        // Centres the panel in the GUI; for example, a 640 by 360 GUI gives left 110 and top 51.
        int left = (this.width - WIDTH) / 2, top = (this.height - HEIGHT) / 2;
        for (int i = 0; i < DiaryRegion.values().length; i++) {
            DiaryRegion region = DiaryRegion.values()[i];
            // Region buttons stack 29 px apart, starting 48 px below the top. Each lambda captures
            // its own loop `region`. The label, including its "[Done] " prefix, is computed only
            // when `init` runs.
            Button button = Button.builder(label(region), b -> selected = region).bounds(left + 12, top + 48 + i * 29, 128, 23).build();
            buttons.put(region, button);
            addRenderableWidget(button);
        }
        addRenderableWidget(Button.builder(Component.literal("Library"), b -> LibraryClient.open()).bounds(left + 12, top + 8, 56, 18).build());
        addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose()).bounds(left + WIDTH - 58, top + 8, 46, 18).build());
    }

    @Override public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Draws the background explicitly because the `renderBackground` override below is empty,
        // so `super.render` at the end does not paint it again over the panel.
        super.renderBackground(g, mouseX, mouseY, partialTick);
        int left = (this.width - WIDTH) / 2, top = (this.height - HEIGHT) / 2, right = left + WIDTH, bottom = top + HEIGHT;
        // Draws a 4 px dark border, then the parchment fill on top of it.
        g.fill(left - 4, top - 4, right + 4, bottom + 4, 0xff4a3821);
        g.fill(left, top, right, bottom, 0xffe9d7ac);
        // A 2 px divider between the 128 px button column and the task page, which starts at x
        // offset 168.
        g.fill(left + 151, top + 36, left + 153, bottom - 12, 0xffb99a61);
        g.drawCenteredString(font, this.title, (left + right) / 2, top + 12, 0xff543819);
        int cx = left + 168, cy = top + 50;
        g.drawString(font, selected.displayName() + " Diary", cx, cy, 0xff70461d, false);
        cy += 24;
        for (DiaryTask task : DiaryTask.forRegion(selected)) {
            // Clamps the displayed progress to the target, so a counter of 12 against a target of
            // 10 shows "10/10" and counts as done.
            long progress = Math.min(task.target(), DiaryClient.progress(task));
            boolean done = progress >= task.target();
            g.drawString(font, (done ? "[x] " : "[ ] ") + task.description(), cx, cy, done ? 0xff397a36 : 0xff49351f, false);
            String value = progress + "/" + task.target();
            // Right-aligns the counter 14 px inside the panel edge by subtracting its measured
            // text width.
            g.drawString(font, value, right - 14 - font.width(value), cy, done ? 0xff397a36 : 0xff735638, false);
            cy += 28;
        }
        g.drawString(font, "Region reward: " + selected.reward() + " carried GP", cx, bottom - 34, 0xff815c20, false);
        // The reward line switches wording and colour on the same completion check used for the
        // "[Done] " label.
        g.drawString(font, DiaryClient.completed(selected) ? "Reward claimed" : "Complete every task to claim automatically", cx, bottom - 20, DiaryClient.completed(selected) ? 0xff397a36 : 0xff67513a, false);
        // Draws the widgets last so the buttons sit on top of the panel fill.
        super.render(g, mouseX, mouseY, partialTick);
    }

    @Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}
    @Override public boolean isPauseScreen() { return false; }
    private static Component label(DiaryRegion region) { return Component.literal((DiaryClient.completed(region) ? "[Done] " : "") + region.displayName()); }
}
