// Stand-in for Minecraft's net.minecraft.resources.ResourceKey: only what AnotherScape calls.
package net.minecraft.resources;

public class ResourceKey<A> {
}
