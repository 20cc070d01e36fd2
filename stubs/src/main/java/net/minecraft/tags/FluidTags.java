// Stand-in for Minecraft's net.minecraft.tags.FluidTags: only what AnotherScape calls.
package net.minecraft.tags;

public class FluidTags {
}
