// Stand-in for Minecraft's net.minecraft.client.gui.Gui: the in-game overlay; holds the chat and the HUD layers,
// seeded with vanilla's layer ids (their own drawing is left out), and draws them between RenderGuiEvent.Pre and .Post.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

public class Gui {
    private final ChatComponent chat = new ChatComponent();
    private final List<Map.Entry<ResourceLocation, LayeredDraw.Layer>> layers = new ArrayList<>();
    public Gui() {
        for (ResourceLocation id : List.of(VanillaGuiLayers.CAMERA_OVERLAYS, VanillaGuiLayers.CROSSHAIR, VanillaGuiLayers.HOTBAR,
                VanillaGuiLayers.EXPERIENCE_LEVEL, VanillaGuiLayers.EFFECTS, VanillaGuiLayers.CHAT)) {
            layers.add(Map.entry(id, (graphics, deltaTracker) -> { }));
        }
    }
    public ChatComponent getChat() { return chat; }
    /** The layers in drawing order, as RegisterGuiLayersEvent orders them. */
    public List<Map.Entry<ResourceLocation, LayeredDraw.Layer>> layers() { return layers; }
    public void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(graphics, deltaTracker));
        for (Map.Entry<ResourceLocation, LayeredDraw.Layer> layer : List.copyOf(layers)) layer.getValue().render(graphics, deltaTracker);
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, deltaTracker));
    }
}
