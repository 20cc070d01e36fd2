// Stand-in for Minecraft's net.minecraft.world.level.block.entity.SignText: the four lines of one sign face (immutable).
package net.minecraft.world.level.block.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;

public class SignText {
    private final Component[] messages, filtered;
    private final DyeColor color;
    private final boolean glowing;
    public SignText() { this(new Component[]{Component.empty(), Component.empty(), Component.empty(), Component.empty()}, null, DyeColor.BLACK, false); }
    public SignText(Component[] messages, Component[] filtered, DyeColor color, boolean glowing) { this.messages = messages; this.filtered = filtered != null ? filtered : messages; this.color = color; this.glowing = glowing; }
    public boolean hasGlowingText() { return glowing; }
    /**
     * Both this and setColor always build a new object here; the game returns the same one when
     * nothing changes.
     */
    public SignText setHasGlowingText(boolean g) { return new SignText(messages, filtered, color, g); }
    public DyeColor getColor() { return color; }
    public SignText setColor(DyeColor c) { return new SignText(messages, filtered, c, glowing); }
    public Component getMessage(int line, boolean filteredText) { return (filteredText ? filtered : messages)[line]; }
    public Component[] getMessages(boolean filteredText) { return (filteredText ? filtered : messages).clone(); }
    public SignText setMessage(int line, Component text) { return setMessage(line, text, text); }
    public SignText setMessage(int line, Component text, Component filteredText) {
        Component[] m = messages.clone(), f = filtered.clone();
        m[line] = text; f[line] = filteredText;
        return new SignText(m, f, color, glowing);
    }
}
