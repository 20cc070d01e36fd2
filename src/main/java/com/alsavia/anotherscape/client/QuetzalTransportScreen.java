/*
 * Shows a fixed-size container screen with one button per Quetzal destination, laid out in two
 * columns of seven rows. A button press first asks the client copy of the menu whether the choice
 * is valid. When it is, the button index goes to the server as an inventory button click.
 * Background and labels are drawn from flat fills and literal text rather than a texture.
 */
package com.alsavia.anotherscape.client;

import com.alsavia.anotherscape.world.osrs.QuetzalTransportMenu;
import com.alsavia.anotherscape.world.osrs.QuetzalTransportNetwork;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class QuetzalTransportScreen extends AbstractContainerScreen<QuetzalTransportMenu> {
    private static final int PANEL_WIDTH = 420;
    private static final int PANEL_HEIGHT = 226;
    private static final int BUTTON_WIDTH = 188;
    private static final int BUTTON_HEIGHT = 18;
    private static final int BUTTON_SPACING = 23;
    private static final int ROWS = 7;

    public QuetzalTransportScreen(QuetzalTransportMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Set before init so the inherited init centers leftPos and topPos on this 420 by 226
        // panel.
        imageWidth = PANEL_WIDTH;
        imageHeight = PANEL_HEIGHT;
    }

    @Override
    protected void init() {
        super.init();
        int firstX = leftPos + 17;
        int secondX = leftPos + PANEL_WIDTH - BUTTON_WIDTH - 17;
        int firstY = topPos + 49;
        for (int index = 0; index < QuetzalTransportNetwork.DESTINATIONS.size(); index++) {
            QuetzalTransportNetwork.Destination destination = QuetzalTransportNetwork.DESTINATIONS.get(index);
            // Copied to a local because the loop variable changes and so cannot be captured by the
            // lambda.
            int menuId = index;
            // Index 9 gives column 1 and row 2, so its button sits at leftPos + 215 and topPos +
            // 95; any column other than 0 uses the second x.
            int column = index / ROWS;
            int row = index % ROWS;
            addRenderableWidget(Button.builder(
                    Component.literal(destination.name()), ignored -> chooseDestination(menuId))
                    .bounds(column == 0 ? firstX : secondX, firstY + row * BUTTON_SPACING,
                            BUTTON_WIDTH, BUTTON_HEIGHT).build());
        }
    }

    private void chooseDestination(int id) {
        if (minecraft == null || minecraft.player == null || minecraft.gameMode == null) {
            return;
        }
        // The id sent is the destination's list index, so button order must match
        // QuetzalTransportNetwork.DESTINATIONS on both sides.
        if (menu.clickMenuButton(minecraft.player, id)) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.fill(leftPos - 4, topPos - 4, leftPos + PANEL_WIDTH + 4,
                topPos + PANEL_HEIGHT + 4, 0xFF17210F);
        graphics.fill(leftPos, topPos, leftPos + PANEL_WIDTH, topPos + PANEL_HEIGHT, 0xFF516B2D);
        graphics.fill(leftPos + 3, topPos + 3, leftPos + PANEL_WIDTH - 3,
                topPos + PANEL_HEIGHT - 3, 0xFF11170C);
        // One-pixel gold divider under the subtitle, inset 14 pixels from each side.
        graphics.fill(leftPos + 14, topPos + 39, leftPos + PANEL_WIDTH - 14,
                topPos + 40, 0xFFC9A64A);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Label coordinates are relative to the panel's top-left corner, so PANEL_WIDTH / 2 is its
        // horizontal center.
        graphics.drawCenteredString(font, title, PANEL_WIDTH / 2, 10, 0xFFF1DE8A);
        graphics.drawCenteredString(font,
                Component.literal("Choose a Varlamore landing site"), PANEL_WIDTH / 2, 25, 0xFFB8C98A);
        graphics.drawCenteredString(font,
                Component.literal("All fourteen landing sites are available"), PANEL_WIDTH / 2, 213,
                0xFF839D62);
    }
}
