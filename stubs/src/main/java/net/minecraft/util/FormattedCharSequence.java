// Stand-in for Minecraft's net.minecraft.util.FormattedCharSequence: a line of styled text, kept as its plain string.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = () -> "";
    String text();
    static FormattedCharSequence forward(String text, Style style) { return () -> text; }
}
