// Stand-in for Minecraft's net.minecraft.tags.EnchantmentTags: only what AnotherScape calls.
package net.minecraft.tags;

public class EnchantmentTags {
}
