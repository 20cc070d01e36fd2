// Stand-in for Jade's snownee.jade.api.IWailaCommonRegistration: only what AnotherScape calls.
package snownee.jade.api;
import net.minecraft.world.level.block.Block;
public interface IWailaCommonRegistration {
    void registerBlockDataProvider(IServerDataProvider<BlockAccessor> provider, Class<? extends Block> blockClass);
}
