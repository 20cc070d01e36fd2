/*
 * Shows a fixed 320×170 panel offering a one-time pick between two starter pets, each shown as a
 * doubled-size item icon above a choose button. A click runs the menu's own button handling on the
 * client first, and only when that accepts the choice is the button click sent to the server with
 * the container id. Neither Escape nor the inventory key closes the screen. Label coordinates are
 * relative to the panel's top-left corner, while background and icon positions add leftPos and
 * topPos.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.generated.OsrsGeneratedContent;
import com.alsavia.anotherscape.skill.StarterPetChoiceMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public final class StarterPetChoiceScreen extends AbstractContainerScreen<StarterPetChoiceMenu> {
    private static final int PANEL_WIDTH = 320;
    private static final int PANEL_HEIGHT = 170;
    private static final int BUTTON_WIDTH = 126;

    public StarterPetChoiceScreen(StarterPetChoiceMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The base screen centres the panel using these sizes, which sets leftPos and topPos
        // before init runs.
        this.imageWidth = PANEL_WIDTH;
        this.imageHeight = PANEL_HEIGHT;
    }

    @Override
    protected void init() {
        super.init();
        // Both buttons share one row; the right one starts at 320 - 24 - 126 = 170, mirroring the
        // left one's 24-pixel margin.
        int y = topPos + 112;
        addRenderableWidget(Button.builder(
            Component.literal("Choose Baron"), button -> choose(0)
        ).bounds(leftPos + 24, y, BUTTON_WIDTH, 20).build());

        addRenderableWidget(Button.builder(
            Component.literal("Choose Greatish Guardian"), button -> choose(1)
        ).bounds(leftPos + PANEL_WIDTH - 24 - BUTTON_WIDTH, y, BUTTON_WIDTH, 20).build());
    }

    /**
     * Choice 0 is the Baron and 1 is the Greatish Guardian, the same ids the menu and server
     * receive.
     */
    private void choose(int choice) {
        if (minecraft == null || minecraft.player == null || minecraft.gameMode == null) {
            return;
        }
        // A choice the local menu rejects is never sent to the server.
        if (menu.clickMenuButton(minecraft.player, choice)) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, choice);
        }
    }

    /**
     * Escape is disabled, so the player cannot back out of the choice.
     */
    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The inventory key cannot close the screen either.
        if (minecraft != null && minecraft.options.keyInventory.matches(keyCode, scanCode)) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Draws an outer frame 5 pixels wide, then the dark body, then a title strip across the
        // top 30 pixels inside a 4-pixel inset.
        graphics.fill(leftPos - 5, topPos - 5, leftPos + PANEL_WIDTH + 5,
            topPos + PANEL_HEIGHT + 5, 0xFF614111);
        graphics.fill(leftPos, topPos, leftPos + PANEL_WIDTH, topPos + PANEL_HEIGHT,
            0xFF17130C);
        graphics.fill(leftPos + 4, topPos + 4, leftPos + PANEL_WIDTH - 4,
            topPos + 34, 0xFF835A18);

        // The two translucent cards are 136 pixels wide, centred at x 86 and 234, which match the
        // pet name labels.
        graphics.fill(leftPos + 18, topPos + 42, leftPos + 154, topPos + 142,
            0x803B2D18);
        graphics.fill(leftPos + 166, topPos + 42, leftPos + 302, topPos + 142,
            0x803B2D18);
        // Scaled 2×, the 16-pixel icon becomes 32 pixels, so x 70 puts its centre at 86, over the
        // left card.
        renderLargeItem(graphics,
            new ItemStack(OsrsGeneratedContent.BARON_PET_ITEM.get()), leftPos + 70, topPos + 58);
        renderLargeItem(graphics,
            new ItemStack(OsrsGeneratedContent.TEMPLE_GUARDIAN_PET_ITEM.get()),
            leftPos + 218, topPos + 58);
    }

    /**
     * The pose is pushed and popped around the scale so the doubling does not carry over into
     * later drawing.
     */
    private static void renderLargeItem(GuiGraphics graphics, ItemStack stack, int x, int y) {
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0.0F);
        graphics.pose().scale(2.0F, 2.0F, 1.0F);
        graphics.renderItem(stack, 0, 0);
        graphics.pose().popPose();
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Labels are drawn in panel-relative coordinates, so PANEL_WIDTH / 2 centres the text
        // without adding leftPos.
        graphics.drawCenteredString(font, title, PANEL_WIDTH / 2, 11, 0xFFFFE5A3);
        graphics.drawCenteredString(font,
            Component.literal("Choose one Soulbound companion"),
            PANEL_WIDTH / 2, 25, 0xFFEACB82);
        graphics.drawCenteredString(font, Component.literal("Baron"), 86, 92, 0xFFFFFFFF);
        graphics.drawCenteredString(font,
            Component.literal("Greatish Guardian"), 234, 92, 0xFFFFFFFF);
        graphics.drawCenteredString(font,
            Component.literal("This choice is permanent."),
            PANEL_WIDTH / 2, 149, 0xFFFFA06A);
    }
}
