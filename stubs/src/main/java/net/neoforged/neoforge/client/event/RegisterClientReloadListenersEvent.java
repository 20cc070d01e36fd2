// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent: collects the
// client resource reload listeners.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.bus.api.Event;

public class RegisterClientReloadListenersEvent extends Event {
    private final List<ResourceManagerReloadListener> listeners = new ArrayList<>();
    /**
     * Accepts only a ResourceManagerReloadListener here, where NeoForge's takes any
     * PreparableReloadListener.
     */
    public void registerReloadListener(ResourceManagerReloadListener listener) { listeners.add(listener); }
    public List<ResourceManagerReloadListener> getListeners() { return listeners; }
}
