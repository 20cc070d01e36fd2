// Stand-in for Minecraft's net.minecraft.tags.TagKey: only what AnotherScape calls.
package net.minecraft.tags;

public class TagKey<A> {
}
