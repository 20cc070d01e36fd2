// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RenderGuiEvent: the HUD being drawn.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.bus.api.Event;

public abstract class RenderGuiEvent extends Event {
    private final GuiGraphics guiGraphics;
    private final DeltaTracker partialTick;
    protected RenderGuiEvent(GuiGraphics guiGraphics, DeltaTracker partialTick) { this.guiGraphics = guiGraphics; this.partialTick = partialTick; }
    public GuiGraphics getGuiGraphics() { return guiGraphics; }
    public DeltaTracker getPartialTick() { return partialTick; }
    public static class Pre extends RenderGuiEvent { public Pre(GuiGraphics g, DeltaTracker d) { super(g, d); } }
    public static class Post extends RenderGuiEvent { public Post(GuiGraphics g, DeltaTracker d) { super(g, d); } }
}
