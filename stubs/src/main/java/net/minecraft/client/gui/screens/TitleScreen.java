// Stand-in for Minecraft's net.minecraft.client.gui.screens.TitleScreen: the main menu; keeps its fading flag and
// logo renderer, adds no vanilla buttons and draws nothing.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.LogoRenderer;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    private final boolean fading;
    private final LogoRenderer logoRenderer;
    public TitleScreen() { this(false); }
    public TitleScreen(boolean fading) { this(fading, null); }
    public TitleScreen(boolean fading, LogoRenderer logoRenderer) {
        super(Component.translatable("narrator.screen.title"));
        this.fading = fading;
        this.logoRenderer = logoRenderer == null ? new LogoRenderer(false) : logoRenderer;
    }
    protected void renderPanorama(GuiGraphics graphics, float partialTick) { }
    @Override public boolean isPauseScreen() { return false; }
    @Override public boolean shouldCloseOnEsc() { return false; }
}
