// Stand-in for Minecraft's net.minecraft.world.item.enchantment.EnchantmentHelper: only what AnotherScape calls.
package net.minecraft.world.item.enchantment;

public class EnchantmentHelper {
}
