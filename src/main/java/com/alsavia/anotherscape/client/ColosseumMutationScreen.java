/*
 * Shows a container screen with up to three mutation choices from the menu, each as a button with
 * up to two wrapped lines of description beneath it. A click is first checked locally through the
 * menu's clickMenuButton and only then sent to the server as an inventory button click carrying
 * the same index.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.arena.ColosseumMutation;
import com.alsavia.anotherscape.arena.ColosseumMutationMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class ColosseumMutationScreen extends AbstractContainerScreen<ColosseumMutationMenu> {
    private static final int PANEL_WIDTH = 360;
    private static final int PANEL_HEIGHT = 224;
    private static final int BUTTON_WIDTH = 324;
    private static final int BUTTON_HEIGHT = 20;

    public ColosseumMutationScreen(ColosseumMutationMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = PANEL_WIDTH;
        this.imageHeight = PANEL_HEIGHT;
    }

    @Override
    protected void init() {
        super.init();
        for (int i = 0; i < 3; i++) {
            // Copy of i because the button lambda can only capture an effectively final value; an
            // empty choice gets no button, leaving a gap in its row.
            int choice = i;
            ColosseumMutation mutation = menu.choice(i).orElse(null);
            if (mutation != null) {
                int x = leftPos + 18;
                // Each button sits 4 pixels inside the 50-pixel card that renderBg draws at topPos
                // + 41 + i * 54, so every choice row spans 54 pixels.
                int y = topPos + 45 + i * 54;
                addRenderableWidget(Button.builder(mutation.buttonLabel(menu.choiceTier(i)), button ->
                        chooseMutation(choice))
                        .bounds(x, y, BUTTON_WIDTH, BUTTON_HEIGHT)
                        .build());
            }
        }
    }

    private void chooseMutation(int choice) {
        // If the local clickMenuButton rejects the choice, nothing is sent to the server.
        if (minecraft == null || minecraft.player == null || minecraft.gameMode == null
                || !menu.clickMenuButton(minecraft.player, choice)) {
            return;
        }
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, choice);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // super.render draws the background first, so widgets and labels appear on top of it.
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int left = leftPos;
        int top = topPos;
        graphics.fill(left - 5, top - 5, left + PANEL_WIDTH + 5, top + PANEL_HEIGHT + 5, 0xFF4B270B);
        graphics.fill(left, top, left + PANEL_WIDTH, top + PANEL_HEIGHT, 0xFF17100A);
        graphics.fill(left + 4, top + 4, left + PANEL_WIDTH - 4, top + 33, 0xFF6F3F16);
        for (int i = 0; i < 3; i++) {
            int y = top + 41 + i * 54;
            graphics.fill(left + 13, y, left + PANEL_WIDTH - 13, y + 50, 0x802D1D10);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // PANEL_WIDTH / 2 centres the text because label coordinates here are relative to the
        // panel, not the screen.
        graphics.drawCenteredString(font, title, PANEL_WIDTH / 2, 10, 0xFFFFDE8A);
        graphics.drawCenteredString(font,
                Component.literal("Wave " + menu.wave() + " cleared - choose the next mutation"),
                PANEL_WIDTH / 2, 23, 0xFFE6C38A);
        for (int i = 0; i < 3; i++) {
            ColosseumMutation mutation = menu.choice(i).orElse(null);
            if (mutation == null) {
                continue;
            }
            // This y is panel-relative; 68 lands just under the button, which ends at 45 + 20 =
            // 65, still inside the same card.
            int y = 68 + i * 54;
            int line = 0;
            // Wraps the description to the button width less 8 pixels and stops after two lines so
            // the text stays inside the card.
            for (var part : font.split(Component.literal(mutation.description()), BUTTON_WIDTH - 8)) {
                graphics.drawString(font, part, 22, y + line++ * (font.lineHeight + 1), 0xFFCFC4B5, false);
                if (line >= 2) {
                    break;
                }
            }
        }
    }

    @Override
    protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        super.renderTooltip(graphics, mouseX, mouseY);
    }
}
