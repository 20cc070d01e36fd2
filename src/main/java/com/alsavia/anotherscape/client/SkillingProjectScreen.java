/*
 * Draws a centered 394 by 224 panel with two progress sections, a farming contract and a
 * construction project. Both sections read from SkillingProjectClient.state() on every frame, so
 * the panel always shows the state that call returns at draw time. init places a Library button
 * and a Done button using the same centered origin that render recomputes each frame, so the
 * buttons stay aligned with the panel after a resize. The game keeps running while the screen is
 * open.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.skill.SkillingProjectPayload;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class SkillingProjectScreen extends Screen {
    private static final int WIDTH = 394;
    private static final int HEIGHT = 224;

    public SkillingProjectScreen() {
        super(Component.literal("Skilling Projects"));
    }

    @Override
    protected void init() {
        int left = (this.width - WIDTH) / 2;
        int top = (this.height - HEIGHT) / 2;
        addRenderableWidget(Button.builder(Component.literal("Library"), button -> LibraryClient.open())
                .bounds(left + 12, top + 8, 56, 18)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Done"), button -> onClose())
                .bounds(left + WIDTH - 58, top + 8, 46, 18)
                .build());
    }

    /**
     * Left empty because super.render, called last in render, would otherwise paint the background
     * over the panel; render draws the background itself before anything else.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(graphics, mouseX, mouseY, partialTick);
        SkillingProjectPayload state = SkillingProjectClient.state();
        int left = (this.width - WIDTH) / 2;
        int top = (this.height - HEIGHT) / 2;
        int right = left + WIDTH;
        int bottom = top + HEIGHT;
        graphics.fill(left - 4, top - 4, right + 4, bottom + 4, 0xFF4C3922);
        graphics.fill(left, top, right, bottom, 0xFFE9D7AC);
        graphics.drawCenteredString(this.font, this.title, (left + right) / 2, top + 12, 0xFF543819);
        renderSection(graphics, left + 14, top + 45, right - 14, "Farming Contract", "Harvest mature " + state.crop(),
                state.farmProgress(), state.farmTarget(), "Contracts completed: " + state.farmCompletions(), 0xFF4E8A39);
        renderSection(graphics, left + 14, top + 126, right - 14, "Construction Project", "Place building materials for: " + state.project(),
                state.buildProgress(), state.buildTarget(), "Projects completed: " + state.projectCompletions(), 0xFFB27A36);
        graphics.drawCenteredString(this.font, "Farming level 20 enables automatic mature-crop replanting; sneak to bypass.",
                (left + right) / 2, bottom - 17, 0xFF695239);
        // Called last so the buttons added in init are drawn on top of the panel and sections.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    private void renderSection(GuiGraphics graphics, int left, int top, int right, String title, String objective,
                               int progress, int target, String footer, int color) {
        // Each section is 67 pixels tall; the title, objective, bar, count and footer sit at fixed
        // offsets inside it.
        graphics.fill(left, top, right, top + 67, 0xFFF3E5C3);
        graphics.drawString(this.font, title, left + 8, top + 7, 0xFF5A3C1D, false);
        graphics.drawString(this.font, objective, left + 8, top + 22, 0xFF4A3824, false);
        int barLeft = left + 8;
        int barRight = right - 8;
        // Inner bar width times progress capped at target, divided by target with a floor of 1, so
        // a zero target gives an empty bar instead of a division by zero. Example: the section
        // spans 366 pixels, the bar 350 and the inner fill area 348, so 5 of 20 gives 348 * 5 / 20
        // = 87 pixels, and progress above target fills the bar fully.
        int fill = Math.round((float) ((barRight - barLeft - 2) * Math.min(target, progress)) / Math.max(1, target));
        graphics.fill(barLeft, top + 37, barRight, top + 45, 0xFF755F42);
        graphics.fill(barLeft + 1, top + 38, barLeft + 1 + fill, top + 44, color);
        // Right-aligns the count text with the bar's right end, on the same row as the objective.
        graphics.drawString(this.font, progress + "/" + target, barRight - this.font.width(progress + "/" + target), top + 24, 0xFF6A4A25, false);
        graphics.drawString(this.font, footer, left + 8, top + 51, 0xFF765A35, false);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
