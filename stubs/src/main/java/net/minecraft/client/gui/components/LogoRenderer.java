// Stand-in for Minecraft's net.minecraft.client.gui.components.LogoRenderer: the title logo; draws nothing.
package net.minecraft.client.gui.components;

public class LogoRenderer {
    private final boolean keepLogoThroughFade;
    public LogoRenderer(boolean keepLogoThroughFade) { this.keepLogoThroughFade = keepLogoThroughFade; }
    public boolean keepLogoThroughFade() { return keepLogoThroughFade; }
}
