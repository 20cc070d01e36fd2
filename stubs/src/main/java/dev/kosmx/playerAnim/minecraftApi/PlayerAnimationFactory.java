// Stand-in for playerAnimator's dev.kosmx.playerAnim.minecraftApi.PlayerAnimationFactory: builds a player's animation layer for a registered id.
package dev.kosmx.playerAnim.minecraftApi;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
public interface PlayerAnimationFactory {
    FactoryHolder ANIMATION_DATA_FACTORY = new FactoryHolder();
    IAnimation invoke(AbstractClientPlayer player);
    final class FactoryHolder {
        private final Map<ResourceLocation, PlayerAnimationFactory> factories = new LinkedHashMap<>();
        public synchronized void registerFactory(ResourceLocation id, int priority, PlayerAnimationFactory factory) {
            // The priority is ignored, so layers keep registration order, whereas playerAnimator
            // stacks layers by priority.
            factories.put(id, factory);
        }
        synchronized Map<ResourceLocation, IAnimation> build(AbstractClientPlayer player) {
            Map<ResourceLocation, IAnimation> layers = new LinkedHashMap<>();
            factories.forEach((id, factory) -> layers.put(id, factory.invoke(player)));
            return layers;
        }
    }
}
