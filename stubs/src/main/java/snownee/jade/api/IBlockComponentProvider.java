// Stand-in for Jade's snownee.jade.api.IBlockComponentProvider: only what AnotherScape implements.
package snownee.jade.api;
import net.minecraft.resources.ResourceLocation;
import snownee.jade.api.config.IPluginConfig;
public interface IBlockComponentProvider {
    void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config);
    ResourceLocation getUid();
}
