// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics: keeps the pose stack, GUI size and scissor
// stack, and the text drawn (at its place on the GUI; item stacks by their name and count; tooltips line by line
// beside the mouse); other draw calls do nothing and text calls return where the text would end.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector3f;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final int width, height;
    private final MultiBufferSource.BufferSource bufferSource;
    private final List<String> drawn = new ArrayList<>();
    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.width = minecraft.getWindow().getGuiScaledWidth();
        this.height = minecraft.getWindow().getGuiScaledHeight();
        this.bufferSource = bufferSource;
    }
    public GuiGraphics() { this(Minecraft.getInstance(), Minecraft.getInstance().renderBuffers().bufferSource()); }
    public PoseStack pose() { return pose; }
    /** The text drawn so far, one "x,y text" a draw. */
    public List<String> drawn() { return drawn; }
    private int keep(String text, int x, int y) {
        Vector3f at = pose.last().pose().transformPosition(x, y, 0.0F, new Vector3f());
        if (text != null && !text.isBlank()) drawn.add(Math.round(at.x) + "," + Math.round(at.y) + " " + text);
        return x;
    }
    public MultiBufferSource.BufferSource bufferSource() { return bufferSource; }
    public int guiWidth() { return width; }
    public int guiHeight() { return height; }
    /**
     * Does nothing, unlike Minecraft, where it ends the pending batch so that it is drawn before
     * what follows.
     */
    public void flush() { }
    /**
     * The color is ignored here; Minecraft sets the shader color for later draws.
     */
    public void setColor(float red, float green, float blue, float alpha) { }
    /**
     * The rectangle is pushed as given, not cut to the enclosing scissor as Minecraft does, so a
     * nested scissor can reach outside its parent.
     */
    public void enableScissor(int minX, int minY, int maxX, int maxY) { scissors.push(new int[] {minX, minY, maxX, maxY}); }
    /**
     * Popping an empty stack does nothing here; Minecraft throws an IllegalStateException.
     */
    public void disableScissor() { scissors.poll(); }
    public boolean containsPointInScissor(int x, int y) {
        int[] s = scissors.peek();
        return s == null || x >= s[0] && x < s[2] && y >= s[1] && y < s[3];
    }
    /**
     * Fills, outlines and blits draw nothing here, where Minecraft draws them.
     */
    public void fill(int minX, int minY, int maxX, int maxY, int color) { }
    public void fill(int minX, int minY, int maxX, int maxY, int z, int color) { }
    public void renderOutline(int x, int y, int width, int height, int color) { }
    public int drawString(Font font, String text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) { return keep(text, x, y) + font.width(text) + (dropShadow ? 1 : 0); }
    public int drawString(Font font, Component text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) { return keep(text.getString(), x, y) + font.width(text) + (dropShadow ? 1 : 0); }
    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) { return keep(text.text(), x, y) + font.width(text) + (dropShadow ? 1 : 0); }
    public void drawCenteredString(Font font, String text, int x, int y, int color) { drawString(font, text, x - font.width(text) / 2, y, color); }
    public void drawCenteredString(Font font, Component text, int x, int y, int color) { drawString(font, text, x - font.width(text) / 2, y, color); }
    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) { drawString(font, text, x - font.width(text) / 2, y, color); }
    public void drawWordWrap(Font font, Component text, int x, int y, int lineWidth, int color) {
        for (FormattedCharSequence line : font.split(text, lineWidth)) { drawString(font, line, x, y, color, false); y += font.lineHeight; }
    }
    public void blit(ResourceLocation texture, int x, int y, int uOffset, int vOffset, int width, int height) { }
    public void blit(ResourceLocation texture, int x, int y, float uOffset, float vOffset, int width, int height, int textureWidth, int textureHeight) { }
    public void blit(ResourceLocation texture, int x, int y, int width, int height, float uOffset, float vOffset, int uWidth, int vHeight, int textureWidth, int textureHeight) { }
    public void blit(int x, int y, int blitOffset, int width, int height, TextureAtlasSprite sprite) { }
    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) { }
    /**
     * Only the stack's name in brackets is recorded at the slot, instead of the item model
     * Minecraft draws.
     */
    public void renderItem(ItemStack stack, int x, int y) { if (!stack.isEmpty()) keep("[" + stack.getHoverName().getString() + "]", x, y); }
    public void renderItem(ItemStack stack, int x, int y, int seed) { renderItem(stack, x, y); }
    public void renderFakeItem(ItemStack stack, int x, int y) { renderItem(stack, x, y); }
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) { renderItemDecorations(font, stack, x, y, null); }
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y, String text) {
        if (stack.isEmpty() || stack.getCount() == 1 && text == null) return;
        String count = text == null ? String.valueOf(stack.getCount()) : text;
        drawString(font, count, x + 17 - font.width(count), y + 9, 0xFFFFFF, true);
    }
    public void renderTooltip(Font font, ItemStack stack, int mouseX, int mouseY) {
        renderComponentTooltip(font, net.minecraft.client.gui.screens.Screen.getTooltipFromItem(Minecraft.getInstance(), stack), mouseX, mouseY);
    }
    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) { renderTooltip(font, List.of(text.getVisualOrderText()), mouseX, mouseY); }
    // The box goes 12 right of and 12 above the mouse, left of it where it would pass the right edge, up where it would pass the
    // bottom; a line each 10 pixels, 2 more after the first.
    public void renderTooltip(Font font, List<? extends FormattedCharSequence> lines, int mouseX, int mouseY) {
        int boxWidth = lines.stream().mapToInt(font::width).max().orElse(0), boxHeight = lines.size() * 10;
        int x = mouseX + 12 + boxWidth > width ? Math.max(mouseX - 12 - boxWidth, 4) : mouseX + 12;
        int y = Math.min(mouseY - 12, height - boxHeight - 3);
        for (int line = 0; line < lines.size(); line++) drawString(font, lines.get(line), x, y + line * 10 + (line > 0 ? 2 : 0), 0xFFFFFF);
    }
    public void renderComponentTooltip(Font font, List<? extends Component> lines, int mouseX, int mouseY) {
        renderTooltip(font, lines.stream().map(Component::getVisualOrderText).toList(), mouseX, mouseY);
    }
}
