// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.FurnaceScreen: the furnace menu's screen. Nothing
// is drawn but the hovered slot's tooltip.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.FurnaceMenu;

public class FurnaceScreen extends AbstractContainerScreen<FurnaceMenu> {
    public FurnaceScreen(FurnaceMenu menu, Inventory inventory, Component title) { super(menu, inventory, title); }
    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }
    /**
     * This is empty here, unlike Minecraft, which draws the furnace background, flame and progress
     * arrow.
     */
    @Override protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) { }
}
