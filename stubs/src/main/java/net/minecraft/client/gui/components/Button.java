// Stand-in for Minecraft's net.minecraft.client.gui.components.Button: a widget whose click or Enter runs its
// OnPress; built directly or through Button.builder. Draws nothing.
package net.minecraft.client.gui.components;

import java.util.function.Supplier;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import org.lwjgl.glfw.GLFW;

public class Button extends AbstractWidget {
    public interface OnPress { void onPress(Button button); }
    public interface CreateNarration { MutableComponent createNarrationMessage(Supplier<MutableComponent> defaultNarration); }
    protected static final CreateNarration DEFAULT_NARRATION = Supplier::get;
    protected final OnPress onPress;
    protected final CreateNarration createNarration;
    protected Button(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration createNarration) {
        super(x, y, width, height, message);
        this.onPress = onPress; this.createNarration = createNarration;
    }
    protected Button(Builder builder) {
        this(builder.x, builder.y, builder.width, builder.height, builder.message, builder.onPress, builder.createNarration);
        setTooltip(builder.tooltip);
    }
    public static Builder builder(Component message, OnPress onPress) { return new Builder(message, onPress); }
    public void onPress() { onPress.onPress(this); }
    @Override public void onClick(double mouseX, double mouseY) { onPress(); }
    /**
     * Enter, Space and keypad Enter press the button as in Minecraft, but no click sound is
     * played.
     */
    @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!active || !visible) return false;
        if (keyCode != GLFW.GLFW_KEY_ENTER && keyCode != GLFW.GLFW_KEY_SPACE && keyCode != GLFW.GLFW_KEY_KP_ENTER) return false;
        onPress();
        return true;
    }
    /**
     * Only the label is recorded; Minecraft also draws the button sprite, and it scrolls a label
     * too wide for the button.
     */
    @Override protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderString(graphics, net.minecraft.client.Minecraft.getInstance().font, active ? 0xFFFFFF : 0xA0A0A0);
    }
    public void renderString(GuiGraphics graphics, Font font, int color) {
        graphics.drawCenteredString(font, getMessage(), getX() + getWidth() / 2, getY() + (getHeight() - 8) / 2, color);
    }
    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private Tooltip tooltip;
        private int x, y, width = 150, height = 20;
        private CreateNarration createNarration = DEFAULT_NARRATION;
        public Builder(Component message, OnPress onPress) { this.message = message; this.onPress = onPress; }
        public Builder pos(int x, int y) { this.x = x; this.y = y; return this; }
        public Builder width(int width) { this.width = width; return this; }
        public Builder size(int width, int height) { this.width = width; this.height = height; return this; }
        public Builder bounds(int x, int y, int width, int height) { return pos(x, y).size(width, height); }
        public Builder tooltip(Tooltip tooltip) { this.tooltip = tooltip; return this; }
        public Builder createNarration(CreateNarration createNarration) { this.createNarration = createNarration; return this; }
        public Button build() { return build(Button::new); }
        public Button build(java.util.function.Function<Builder, Button> factory) { return factory.apply(this); }
    }
}
