// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.AbstractContainerScreen: a screen over a
// menu, centred from imageWidth/imageHeight; slots are not drawn, but renderTooltip draws the hovered slot's tooltip.
// A mouse click finds the slot under it and clicks it through the game mode (a click while carrying a stack puts it
// down on release; no drag spreading); Escape or the inventory key closes the menu.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen implements MenuAccess<T> {
    protected final T menu;
    protected final Component playerInventoryTitle;
    protected int imageWidth = 176, imageHeight = 166;
    protected int leftPos, topPos;
    protected int titleLabelX = 8, titleLabelY = 6, inventoryLabelX = 8, inventoryLabelY = 166 - 94;
    public AbstractContainerScreen(T menu, Inventory playerInventory, Component title) {
        super(title);
        this.menu = menu;
        this.playerInventoryTitle = Component.translatable("container.inventory");
    }
    @Override public T getMenu() { return menu; }
    public int getGuiLeft() { return leftPos; }
    public int getGuiTop() { return topPos; }
    @Override protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }
    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        renderBg(graphics, partialTick, mouseX, mouseY);
        graphics.pose().pushPose();
        graphics.pose().translate((float) leftPos, (float) topPos, 0.0F);
        renderLabels(graphics, mouseX, mouseY);
        graphics.pose().popPose();
    }
    protected abstract void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY);
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.drawString(font, title, titleLabelX, titleLabelY, 0x404040, false);
        graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0x404040, false);
    }
    /** The tooltip of the stack in the slot under the mouse, while nothing is carried. */
    protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        Slot hovered = findSlot(mouseX, mouseY);
        if (menu.getCarried().isEmpty() && hovered != null && hovered.hasItem()) graphics.renderTooltip(font, hovered.getItem(), mouseX, mouseY);
    }
    protected void containerTick() { }
    /**
     * containerTick runs every tick here, unlike Minecraft, which runs it only while the player is
     * alive and otherwise closes the container.
     */
    @Override public final void tick() { super.tick(); containerTick(); }
    @Override public boolean isPauseScreen() { return false; }
    private boolean placing;
    private int placingButton;
    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        // Other buttons are swallowed with no action here, unlike Minecraft, which sends a CLONE
        // click for the pick-block button in creative mode.
        if (button != 0 && button != 1) return true;
        Slot slot = findSlot(mouseX, mouseY);
        int slotId = clickedSlotId(slot, mouseX, mouseY, button);
        if (!menu.getCarried().isEmpty()) {
            placing = true;
            placingButton = button;
        } else {
            ClickType type = slotId != AbstractContainerMenu.SLOT_CLICKED_OUTSIDE && hasShiftDown() ? ClickType.QUICK_MOVE
                    : slotId == AbstractContainerMenu.SLOT_CLICKED_OUTSIDE ? ClickType.THROW : ClickType.PICKUP;
            slotClicked(slot, slotId, button, type);
        }
        return true;
    }
    @Override public boolean mouseReleased(double mouseX, double mouseY, int button) {
        super.mouseReleased(mouseX, mouseY, button);
        if (!placing || button != placingButton) return false;
        placing = false;
        Slot slot = findSlot(mouseX, mouseY);
        if (!menu.getCarried().isEmpty()) slotClicked(slot, clickedSlotId(slot, mouseX, mouseY, button), button, ClickType.PICKUP);
        return true;
    }
    private int clickedSlotId(Slot slot, double mouseX, double mouseY, int button) {
        return slot != null ? slot.index : hasClickedOutside(mouseX, mouseY, leftPos, topPos, button) ? AbstractContainerMenu.SLOT_CLICKED_OUTSIDE : -1;
    }
    private Slot findSlot(double mouseX, double mouseY) {
        for (Slot slot : menu.slots) if (isHovering(slot.x, slot.y, 16, 16, mouseX, mouseY) && slot.isActive()) return slot;
        return null;
    }
    protected boolean isHovering(int x, int y, int width, int height, double mouseX, double mouseY) {
        double relX = mouseX - leftPos, relY = mouseY - topPos;
        return relX >= x - 1 && relX < x + width + 1 && relY >= y - 1 && relY < y + height + 1;
    }
    protected boolean hasClickedOutside(double mouseX, double mouseY, int left, int top, int button) {
        return mouseX < left || mouseY < top || mouseX >= left + imageWidth || mouseY >= top + imageHeight;
    }
    protected void slotClicked(Slot slot, int slotId, int mouseButton, ClickType type) {
        if (slot != null) slotId = slot.index;
        minecraft.gameMode.handleInventoryMouseClick(menu.containerId, slotId, mouseButton, type, minecraft.player);
    }
    @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (super.keyPressed(keyCode, scanCode, modifiers)) return true;
        // Only the inventory key is handled here, unlike Minecraft, which also treats number keys
        // as hotbar swaps and the drop key as a throw from the hovered slot.
        if (!minecraft.options.keyInventory.matches(keyCode, scanCode)) return false;
        onClose();
        return true;
    }
    @Override public void onClose() {
        minecraft.player.closeContainer();
        super.onClose();
    }
}
