/*
 * Wraps an existing Tier and replaces only its durability. Every getter except getUses forwards to
 * the base tier, so speed, damage bonus, drop rules, enchantability and repair ingredient stay
 * exactly those of the base.
 */
package com.alsavia.anotherscape.item;

import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.Block;

/**
 * A tier that behaves like its base in everything but the number of uses.
 */
public record DurabilityTier(Tier base, int uses) implements Tier {
    /**
     * Returns the wrapper typed as a plain Tier; for example, withUses(base, 500) gives 500 uses
     * with all other stats taken from base.
     */
    public static Tier withUses(Tier base, int uses) {
        return new DurabilityTier(base, uses);
    }

    @Override
    public int getUses() {
        return uses;
    }

    @Override
    public float getSpeed() {
        return base.getSpeed();
    }

    @Override
    public float getAttackDamageBonus() {
        return base.getAttackDamageBonus();
    }

    @Override
    public TagKey<Block> getIncorrectBlocksForDrops() {
        return base.getIncorrectBlocksForDrops();
    }

    @Override
    public int getEnchantmentValue() {
        return base.getEnchantmentValue();
    }

    @Override
    public Ingredient getRepairIngredient() {
        return base.getRepairIngredient();
    }
}
