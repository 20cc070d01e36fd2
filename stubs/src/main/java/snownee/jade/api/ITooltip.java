// Stand-in for Jade's snownee.jade.api.ITooltip: only what AnotherScape calls.
package snownee.jade.api;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
public interface ITooltip {
    void add(Component component);
    void replace(ResourceLocation tag, Component component);
}
