package com.alsavia.anotherscape.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Tier;

/**
 * Tumeken's shadow and its corrupted form. Like every magic weapon, only a full charge casts.
 */
public final class ShadowMagicWeaponItem extends MagicWeaponItem {
    public ShadowMagicWeaponItem(MagicSpell spell, Tier tier, int damageBonus, float attackSpeed, Item.Properties properties) {
        super(spell, tier, damageBonus, attackSpeed, properties);
    }
}
