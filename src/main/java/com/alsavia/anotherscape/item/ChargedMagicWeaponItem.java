package com.alsavia.anotherscape.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Tier;

/**
 * Charged staff such as the Eye of Ayak. It keeps MagicWeaponItem's rule that only a full charge
 * casts, and pays its runes per cast like every other magic weapon.
 */
public final class ChargedMagicWeaponItem extends MagicWeaponItem {
    public ChargedMagicWeaponItem(MagicSpell spell, Tier tier, int damageBonus, float attackSpeed, Item.Properties properties) {
        super(spell, tier, damageBonus, attackSpeed, properties);
    }
}
