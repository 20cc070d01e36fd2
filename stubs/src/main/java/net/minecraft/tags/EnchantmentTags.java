// Stand-in for Minecraft's net.minecraft.tags.EnchantmentTags: the Enchantment tags the mod names.
package net.minecraft.tags;

import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;

public final class EnchantmentTags {
    private EnchantmentTags() {}
    public static final TagKey<Enchantment> CURSE = create("curse");
    public static final TagKey<Enchantment> IN_ENCHANTING_TABLE = create("in_enchanting_table");
    private static TagKey<Enchantment> create(String name) { return TagKey.create(Registries.ENCHANTMENT, ResourceLocation.withDefaultNamespace(name)); }
}
