// Stand-in for Minecraft's net.minecraft.tags.DamageTypeTags: only what AnotherScape calls.
package net.minecraft.tags;

public class DamageTypeTags {
}
