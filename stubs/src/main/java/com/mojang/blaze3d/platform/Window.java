// Stand-in for Mojang's com.mojang.blaze3d.platform.Window: a fixed window size, no display.
package com.mojang.blaze3d.platform;

public class Window {
    private int guiScaledWidth, guiScaledHeight;
    public Window(int guiScaledWidth, int guiScaledHeight) { this.guiScaledWidth = guiScaledWidth; this.guiScaledHeight = guiScaledHeight; }
    public int getGuiScaledWidth() { return guiScaledWidth; }
    public int getGuiScaledHeight() { return guiScaledHeight; }
}
