// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterGuiLayersEvent: orders HUD layers by id,
// keeping the order the project asks for (below all, above a layer).
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;

public class RegisterGuiLayersEvent extends Event {
    private final List<Map.Entry<ResourceLocation, LayeredDraw.Layer>> layers;
    public RegisterGuiLayersEvent(List<Map.Entry<ResourceLocation, LayeredDraw.Layer>> layers) { this.layers = layers; }
    public RegisterGuiLayersEvent() { this(new ArrayList<>()); }
    public List<Map.Entry<ResourceLocation, LayeredDraw.Layer>> getLayers() { return layers; }
    private int indexOf(ResourceLocation id) {
        for (int i = 0; i < layers.size(); i++) if (layers.get(i).getKey().equals(id)) return i;
        return -1;
    }
    private void insert(int index, ResourceLocation id, LayeredDraw.Layer layer) {
        if (indexOf(id) >= 0) throw new IllegalArgumentException("Layer already registered: " + id);
        layers.add(index, Map.entry(id, layer));
    }
    public void registerBelowAll(ResourceLocation id, LayeredDraw.Layer layer) { insert(0, id, layer); }
    /**
     * An unknown other layer puts the new one on top here, where NeoForge throws
     * IllegalArgumentException.
     */
    public void registerAbove(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) { int i = indexOf(other); insert(i < 0 ? layers.size() : i + 1, id, layer); }
}
