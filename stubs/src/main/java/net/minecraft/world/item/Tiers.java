// Stand-in for Minecraft's net.minecraft.world.item.Tiers: the vanilla tool materials.
package net.minecraft.world.item;

import java.util.Locale;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.Block;

public enum Tiers implements Tier {
    WOOD(59, 2.0F, 0.0F, 15), STONE(131, 4.0F, 1.0F, 5), IRON(250, 6.0F, 2.0F, 14),
    DIAMOND(1561, 8.0F, 3.0F, 10), GOLD(32, 12.0F, 0.0F, 22), NETHERITE(2031, 9.0F, 4.0F, 15);
    private final int uses; private final float speed; private final float damage; private final int enchantmentValue;
    Tiers(int uses, float speed, float damage, int enchantmentValue) { this.uses = uses; this.speed = speed; this.damage = damage; this.enchantmentValue = enchantmentValue; }
    @Override public int getUses() { return uses; }
    @Override public float getSpeed() { return speed; }
    @Override public float getAttackDamageBonus() { return damage; }
    @Override public int getEnchantmentValue() { return enchantmentValue; }
    /**
     * Always empty here, unlike Minecraft, where each tier is repaired with its material, such as
     * planks, iron ingots or diamonds.
     */
    @Override public Ingredient getRepairIngredient() { return Ingredient.EMPTY; }
    @Override public TagKey<Block> getIncorrectBlocksForDrops() { return TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("incorrect_for_" + (this == WOOD ? "wooden" : name().toLowerCase(Locale.ROOT)) + "_tool")); }
}
