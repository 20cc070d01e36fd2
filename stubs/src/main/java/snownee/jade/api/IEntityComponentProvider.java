// Stand-in for Jade's snownee.jade.api.IEntityComponentProvider: only what AnotherScape implements.
package snownee.jade.api;
import net.minecraft.resources.ResourceLocation;
import snownee.jade.api.config.IPluginConfig;
public interface IEntityComponentProvider {
    void appendTooltip(ITooltip tooltip, EntityAccessor accessor, IPluginConfig config);
    ResourceLocation getUid();
}
