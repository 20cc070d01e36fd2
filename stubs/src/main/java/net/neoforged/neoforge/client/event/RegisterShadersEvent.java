// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterShadersEvent: hands each registered shader
// to its callback at once.
package net.neoforged.neoforge.client.event;

import java.util.function.Consumer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.bus.api.Event;

public class RegisterShadersEvent extends Event {
    private final ResourceManager resourceProvider;
    public RegisterShadersEvent(ResourceManager resourceProvider) { this.resourceProvider = resourceProvider; }
    public ResourceManager getResourceProvider() { return resourceProvider; }
    /**
     * NeoForge calls onLoaded only after the shaders finish loading, not during registration.
     */
    public void registerShader(ShaderInstance shader, Consumer<ShaderInstance> onLoaded) { onLoaded.accept(shader); }
}
