// Stand-in for Minecraft's net.minecraft.tags.ItemTags: only what AnotherScape calls.
package net.minecraft.tags;

public class ItemTags {
}
