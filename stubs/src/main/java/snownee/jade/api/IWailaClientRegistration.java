// Stand-in for Jade's snownee.jade.api.IWailaClientRegistration: only what AnotherScape calls.
package snownee.jade.api;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
public interface IWailaClientRegistration {
    void hideTarget(Block block);
    void registerBlockComponent(IBlockComponentProvider provider, Class<? extends Block> blockClass);
    void registerEntityComponent(IEntityComponentProvider provider, Class<? extends Entity> entityClass);
}
