// Stand-in for Jade's snownee.jade.api.EntityAccessor: only what AnotherScape calls.
package snownee.jade.api;
import net.minecraft.world.entity.Entity;
public interface EntityAccessor {
    Entity getEntity();
}
