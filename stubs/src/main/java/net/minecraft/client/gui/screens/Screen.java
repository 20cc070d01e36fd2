// Stand-in for Minecraft's net.minecraft.client.gui.screens.Screen: keeps title, size, widgets and focus; init,
// input forwarding to widgets and closing run for real, rendering draws nothing.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public abstract class Screen {
    protected final Component title;
    public int width, height;
    protected Minecraft minecraft;
    protected Font font;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private AbstractWidget focused;
    private static boolean shiftDown;
    protected Screen(Component title) { this.title = title; }
    public Component getTitle() { return title; }
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft; this.font = minecraft.font; this.width = width; this.height = height;
        clearWidgets(); init();
    }
    public void resize(Minecraft minecraft, int width, int height) { this.width = width; this.height = height; rebuildWidgets(); }
    protected void init() { }
    protected void rebuildWidgets() { clearWidgets(); init(); }
    public void tick() { }
    public void removed() { }
    public void onClose() { minecraft.setScreen(null); }
    public boolean isPauseScreen() { return true; }
    public boolean shouldCloseOnEsc() { return true; }
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        for (AbstractWidget widget : List.copyOf(widgets)) widget.render(graphics, mouseX, mouseY, partialTick);
    }
    /**
     * This draws nothing in this stub, unlike Minecraft, which draws the menu background (blur or
     * panorama in menus) behind the widgets.
     */
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { }
    protected <T extends AbstractWidget> T addRenderableWidget(T widget) { widgets.add(widget); return widget; }
    protected void clearWidgets() { widgets.clear(); focused = null; }
    public List<AbstractWidget> children() { return widgets; }
    public AbstractWidget getFocused() { return focused; }
    public void setFocused(AbstractWidget widget) {
        if (focused != null) focused.setFocused(false);
        focused = widget;
        if (widget != null) widget.setFocused(true);
    }
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && shouldCloseOnEsc()) { onClose(); return true; }
        return focused != null && focused.keyPressed(keyCode, scanCode, modifiers);
    }
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) { return false; }
    public boolean charTyped(char codePoint, int modifiers) { return focused != null && focused.charTyped(codePoint, modifiers); }
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (AbstractWidget widget : List.copyOf(widgets)) {
            if (widget.mouseClicked(mouseX, mouseY, button)) { setFocused(widget); return true; }
        }
        return false;
    }
    public void mouseMoved(double mouseX, double mouseY) { }
    public boolean mouseReleased(double mouseX, double mouseY, int button) { return false; }
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) { return false; }
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) { return false; }
    public net.minecraft.sounds.Music getBackgroundMusic() { return null; }
    public static List<Component> getTooltipFromItem(Minecraft minecraft, net.minecraft.world.item.ItemStack stack) {
        return stack.getTooltipLines(net.minecraft.world.item.Item.TooltipContext.of(minecraft.level), minecraft.player, net.minecraft.world.item.TooltipFlag.NORMAL);
    }
    /**
     * This returns a static flag that nothing here sets, so it stays false, unlike Minecraft,
     * which reads whether either shift key is held in the window.
     */
    public static boolean hasShiftDown() { return shiftDown; }
}
