// Stand-in for the client half of the host's startup: posts the client registration events on the mod bus.
package host;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

final class ClientStart {
    private ClientStart() {}

    static void post(IEventBus modBus) {
        Launcher.post(modBus, new EntityRenderersEvent.RegisterLayerDefinitions(new EntityModelSet()));
        Launcher.post(modBus, new EntityRenderersEvent.RegisterRenderers());
        Launcher.post(modBus, new RegisterKeyMappingsEvent(Minecraft.getInstance().options));
        Launcher.post(modBus, new RegisterMenuScreensEvent());
        Launcher.post(modBus, new RegisterGuiLayersEvent());
        Launcher.post(modBus, new RegisterColorHandlersEvent.Block());
        Launcher.post(modBus, new RegisterColorHandlersEvent.Item());
        Launcher.post(modBus, new RegisterClientExtensionsEvent());
        Launcher.post(modBus, new RegisterClientReloadListenersEvent());
        Launcher.post(modBus, new FMLClientSetupEvent());
    }
}
