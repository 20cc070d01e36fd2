// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox: a text field keeping its value, cursor,
// max length, filter and responder; typed characters, Backspace and Delete edit the value. Draws nothing.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32, cursor;
    private boolean editable = true;
    private Predicate<String> filter = s -> true;
    private Consumer<String> responder;
    private Component hint;
    public EditBox(Font font, int x, int y, int width, int height, Component message) { this(font, x, y, width, height, null, message); }
    public EditBox(Font font, int x, int y, int width, int height, EditBox previous, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        if (previous != null) setValue(previous.getValue());
    }
    public String getValue() { return value; }
    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
        if (responder != null) responder.accept(value);
    }
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) { value = value.substring(0, maxLength); cursor = Math.min(cursor, maxLength); if (responder != null) responder.accept(value); }
    }
    public void setFilter(Predicate<String> filter) { this.filter = filter; }
    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public void setEditable(boolean editable) { this.editable = editable; }
    public void setHint(Component hint) { this.hint = hint; }
    public int getCursorPosition() { return cursor; }
    public void setCursorPosition(int position) { cursor = Math.max(0, Math.min(value.length(), position)); }
    public void insertText(String text) {
        if (!editable) return;
        String next = value.substring(0, cursor) + text + value.substring(cursor);
        // An insert that would pass maxLength is dropped whole; Minecraft cuts it to the room
        // left.
        if (next.length() > maxLength || !filter.test(next)) return;
        value = next; cursor += text.length();
        if (responder != null) responder.accept(value);
    }
    private void deleteAt(int from, int to) {
        if (!editable || from < 0 || to > value.length() || from >= to) return;
        String next = value.substring(0, from) + value.substring(to);
        if (!filter.test(next)) return;
        value = next; cursor = from;
        if (responder != null) responder.accept(value);
    }
    @Override public boolean charTyped(char codePoint, int modifiers) {
        if (!isFocused() || !editable || Character.isISOControl(codePoint)) return false;
        insertText(String.valueOf(codePoint));
        return true;
    }
    /**
     * Modifiers are ignored, so Ctrl shortcuts such as select all, copy and paste do nothing here,
     * unlike Minecraft.
     */
    @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!isFocused()) return false;
        switch (keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE -> deleteAt(cursor - 1, cursor);
            case GLFW.GLFW_KEY_DELETE -> deleteAt(cursor, cursor + 1);
            case GLFW.GLFW_KEY_LEFT -> setCursorPosition(cursor - 1);
            case GLFW.GLFW_KEY_RIGHT -> setCursorPosition(cursor + 1);
            case GLFW.GLFW_KEY_HOME -> setCursorPosition(0);
            case GLFW.GLFW_KEY_END -> setCursorPosition(value.length());
            default -> { return false; }
        }
        return true;
    }
    /**
     * The cursor lands at a fixed 6 px a character from the text start, not by the glyph widths
     * Minecraft measures.
     */
    @Override public void onClick(double mouseX, double mouseY) { setCursorPosition((int) ((mouseX - getX() - 4) / Font.CHAR_WIDTH)); }
    @Override protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (value.isEmpty() && hint != null) graphics.drawString(font, hint, getX() + 4, getY() + (height - 8) / 2, 0x707070);
        else graphics.drawString(font, value, getX() + 4, getY() + (height - 8) / 2, 0xE0E0E0);
    }
}
