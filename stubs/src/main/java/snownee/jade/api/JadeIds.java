// Stand-in for Jade's snownee.jade.api.JadeIds: only the id AnotherScape reads.
package snownee.jade.api;
import net.minecraft.resources.ResourceLocation;
public final class JadeIds {
    public static final ResourceLocation CORE_OBJECT_NAME = ResourceLocation.fromNamespaceAndPath("jade", "object_name");
    private JadeIds() {
    }
}
