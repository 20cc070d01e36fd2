// Stand-in for Waystones' net.blay09.mods.waystones.api.WaystoneStyle: only what AnotherScape calls.
package net.blay09.mods.waystones.api;
import net.minecraft.resources.ResourceLocation;
public record WaystoneStyle(ResourceLocation id) {
}
