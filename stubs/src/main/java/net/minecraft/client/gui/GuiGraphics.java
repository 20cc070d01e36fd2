// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics: keeps the pose stack, GUI size and scissor
// stack; every draw call does nothing and text calls return where the text would end.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final int width, height;
    private final MultiBufferSource.BufferSource bufferSource;
    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.width = minecraft.getWindow().getGuiScaledWidth();
        this.height = minecraft.getWindow().getGuiScaledHeight();
        this.bufferSource = bufferSource;
    }
    public GuiGraphics() { this(Minecraft.getInstance(), Minecraft.getInstance().renderBuffers().bufferSource()); }
    public PoseStack pose() { return pose; }
    public MultiBufferSource.BufferSource bufferSource() { return bufferSource; }
    public int guiWidth() { return width; }
    public int guiHeight() { return height; }
    public void flush() { }
    public void setColor(float red, float green, float blue, float alpha) { }
    public void enableScissor(int minX, int minY, int maxX, int maxY) { scissors.push(new int[] {minX, minY, maxX, maxY}); }
    public void disableScissor() { scissors.poll(); }
    public boolean containsPointInScissor(int x, int y) {
        int[] s = scissors.peek();
        return s == null || x >= s[0] && x < s[2] && y >= s[1] && y < s[3];
    }
    public void fill(int minX, int minY, int maxX, int maxY, int color) { }
    public void fill(int minX, int minY, int maxX, int maxY, int z, int color) { }
    public void fillGradient(int minX, int minY, int maxX, int maxY, int colorFrom, int colorTo) { }
    public void hLine(int minX, int maxX, int y, int color) { }
    public void vLine(int x, int minY, int maxY, int color) { }
    public void renderOutline(int x, int y, int width, int height, int color) { }
    public int drawString(Font font, String text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) { return x + font.width(text) + (dropShadow ? 1 : 0); }
    public int drawString(Font font, Component text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) { return x + font.width(text) + (dropShadow ? 1 : 0); }
    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) { return drawString(font, text, x, y, color, true); }
    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) { return x + font.width(text) + (dropShadow ? 1 : 0); }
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
    public void renderItem(ItemStack stack, int x, int y) { }
    public void renderItem(ItemStack stack, int x, int y, int seed) { }
    public void renderFakeItem(ItemStack stack, int x, int y) { }
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) { }
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y, String text) { }
    public void renderTooltip(Font font, ItemStack stack, int mouseX, int mouseY) { }
    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) { }
    public void renderTooltip(Font font, List<? extends FormattedCharSequence> lines, int mouseX, int mouseY) { }
    public void renderComponentTooltip(Font font, List<? extends Component> lines, int mouseX, int mouseY) { }
}
