// Stand-in for Minecraft's net.minecraft.client.gui.Font: a plain measure of 6 px a character, 9 px a line; draws nothing,
// but keeps the text given to drawInBatch (what the level shows: name tags, hitsplats) until the frame takes it.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

/**
 * Text is measured at a fixed 6 px a character, where Minecraft sums each glyph's own advance, so
 * most strings measure differently here.
 */
public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;
    private final List<String> drawn = new ArrayList<>();
    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }
    public int width(String text) { return text == null ? 0 : text.length() * CHAR_WIDTH; }
    public int width(Component text) { return text == null ? 0 : width(text.getString()); }
    public int width(FormattedCharSequence text) { return text == null ? 0 : width(text.text()); }
    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        return text.length() <= chars ? text : text.substring(0, chars);
    }
    public List<String> splitLines(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        int chars = Math.max(1, maxWidth / CHAR_WIDTH);
        for (String paragraph : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                while (word.length() > chars) {
                    if (line.length() > 0) { lines.add(line.toString()); line.setLength(0); }
                    lines.add(word.substring(0, chars)); word = word.substring(chars);
                }
                if (line.length() > 0 && line.length() + 1 + word.length() > chars) { lines.add(line.toString()); line.setLength(0); }
                if (line.length() > 0) line.append(' ');
                line.append(word);
            }
            lines.add(line.toString());
        }
        return lines;
    }
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> result = new ArrayList<>();
        for (String line : splitLines(text.getString(), maxWidth)) result.add(Component.literal(line).getVisualOrderText());
        return result;
    }
    public int drawInBatch(FormattedCharSequence text, float x, float y, int color, boolean shadow, Matrix4f pose,
            MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        return drawInBatch(text.text(), x, y, color, shadow, pose, buffers, mode, backgroundColor, packedLight);
    }
    public int drawInBatch(Component text, float x, float y, int color, boolean shadow, Matrix4f pose,
            MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        return drawInBatch(text.getString(), x, y, color, shadow, pose, buffers, mode, backgroundColor, packedLight);
    }
    /**
     * Nothing reaches the buffers here; the text is only kept for takeDrawn, where Minecraft draws
     * it.
     */
    public int drawInBatch(String text, float x, float y, int color, boolean shadow, Matrix4f pose,
            MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        if (text != null && !text.isBlank()) drawn.add(text);
        return (int) x + width(text);
    }
    /** The text given to drawInBatch since the last call. */
    public List<String> takeDrawn() { List<String> taken = List.copyOf(drawn); drawn.clear(); return taken; }
}
