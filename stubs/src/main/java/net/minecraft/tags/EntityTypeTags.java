// Stand-in for Minecraft's net.minecraft.tags.EntityTypeTags: only what AnotherScape calls.
package net.minecraft.tags;

public class EntityTypeTags {
}
