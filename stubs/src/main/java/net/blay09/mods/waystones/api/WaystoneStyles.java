// Stand-in for Waystones' net.blay09.mods.waystones.api.WaystoneStyles: only what AnotherScape calls.
package net.blay09.mods.waystones.api;
import net.minecraft.resources.ResourceLocation;
public final class WaystoneStyles {
    public static final WaystoneStyle BLACKSTONE = new WaystoneStyle(ResourceLocation.fromNamespaceAndPath("waystones", "blackstone_waystone"));
    private WaystoneStyles() {
    }
}
