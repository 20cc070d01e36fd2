// Stand-in for Waystones' net.blay09.mods.waystones.api.WaystoneTypes: only what AnotherScape calls.
package net.blay09.mods.waystones.api;
import java.util.Locale;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.DyeColor;
public final class WaystoneTypes {
    public static final ResourceLocation WAYSTONE = ResourceLocation.fromNamespaceAndPath("waystones", "waystone");
    private WaystoneTypes() {
    }
    public static Optional<ResourceLocation> getSharestone(DyeColor color) {
        if (color == null) return Optional.empty();
        return Optional.of(ResourceLocation.fromNamespaceAndPath("waystones", String.valueOf(color).toLowerCase(Locale.ROOT) + "_sharestone"));
    }
}
