// Stand-in for Minecraft's net.minecraft.client.gui.LayeredDraw: HUD layers drawn in order.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.DeltaTracker;

public class LayeredDraw {
    @FunctionalInterface
    public interface Layer { void render(GuiGraphics graphics, DeltaTracker deltaTracker); }
    private final List<Layer> layers = new ArrayList<>();
    public LayeredDraw add(Layer layer) { layers.add(layer); return this; }
    /**
     * Layers get no z translation between them, unlike Minecraft.
     */
    public void render(GuiGraphics graphics, DeltaTracker deltaTracker) { for (Layer layer : layers) layer.render(graphics, deltaTracker); }
}
