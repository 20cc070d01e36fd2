// Stand-in for Minecraft's net.minecraft.resources.ResourceLocation: only what AnotherScape calls.
package net.minecraft.resources;

public class ResourceLocation {
}
