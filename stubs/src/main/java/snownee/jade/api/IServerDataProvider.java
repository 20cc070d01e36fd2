// Stand-in for Jade's snownee.jade.api.IServerDataProvider: only what AnotherScape implements.
package snownee.jade.api;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
public interface IServerDataProvider<T> {
    void appendServerData(CompoundTag data, T accessor);
    ResourceLocation getUid();
}
