// Stand-in for Minecraft's net.minecraft.world.item.enchantment.ItemEnchantments: only what AnotherScape calls.
package net.minecraft.world.item.enchantment;

public class ItemEnchantments {
}
